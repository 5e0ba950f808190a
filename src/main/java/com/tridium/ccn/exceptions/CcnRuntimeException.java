package com.tridium.ccn.exceptions;

import javax.baja.sys.BajaRuntimeException;

/**
 * CcnRuntimeException is the general exception for the Ccn driver.  These
 * exceptions extend BajaRuntimeException, so they can be thrown to
 * AX components.
 */
public class CcnRuntimeException extends BajaRuntimeException
{

  public CcnRuntimeException(int code)
  {
    super();
    this.code = code;

    // ccnCode alone decides hideStackTrace(). The constructors that take a code set it; the
    // Throwable-only constructor leaves it at 0.
    ccnCode = code;
  }

  public CcnRuntimeException(Throwable ex)
  {
    super(ex);
    this.ex = ex;
  }

  public CcnRuntimeException(int code, Object[] args)
  {
    this(code);
    this.args = args;

    ccnCode = code;
  }

  public CcnRuntimeException(int code, Object arg)
  {
    // This constructor stores the argument as the message.
    super(arg.toString());
    this.code = code;
    this.ccnCode = code;
  }

  public CcnRuntimeException(int code, Object[] args, Exception e)
  {
    this(code);
    // The whole args array becomes the single element of a new array, so getArgs() would return a
    // nested array of length one.
    Object[] myargs = new Object[1];
    myargs[0] = args;
    this.args = myargs;
    ex = e;
    initCause(e);

    ccnCode = code;
  }

  /**
   * Return true if BajaLog should hide the stack trace.
   */
  public boolean hideStackTrace()
  {
    switch (ccnCode)
    {
      // Only this one code suppresses the stack trace. Every other code, including 0, shows it.
      case 6488278:         return true;
      default:
    }
    return false;
  }

  public int getCode() { return code; }

  private int code;
  private Object[] args;
  private Throwable ex;

  int ccnCode;

}
