/*
 * Checked Baja exception for the driver that carries an int code, optional arguments and an
 * optional wrapped cause. Each of these is read back through its own getter.
 */
package com.tridium.ccn.exceptions;

import javax.baja.sys.BajaException;

/**
 * Exception used within the Ccn driver
 */
public class CcnException extends BajaException
{
  
  private int code;
  private Object[] args;
  private Throwable ex;

  public CcnException(int code)
  {
    super();
    this.code = code;
  }

  public CcnException(int code, Object[] args)
  {
    this(code);
    this.args = args;
  }

  public CcnException(int code, Object arg)
  {
    this(code);
    // A single argument is wrapped in a one-element array, so getArgs returns the same shape
    // whichever constructor was used.
    Object[] args = {arg};
    this.args = args;
  }

  public CcnException(int code, int arg)
  {
    this(code, new Integer(arg));
  }

  public CcnException(int code, Object[] args, Exception e)
  {
    this(code, args);
    // The cause is kept only in this field and is not passed to the superclass, so it is read
    // through getRootException.
    ex = e;
  }

  public int getCode()
  {
    return code;
  }
  
  public Object[] getArgs()
  {
    return args;
  }

  public Throwable getRootException()
  {
    return ex;
  }

  /**
   * Return true if BajaLog should hide the stack trace.
   */
  public boolean hideStackTrace()
  {
    // Always returns false, so the stack trace is never hidden for this exception.
    return false;
  }
}
