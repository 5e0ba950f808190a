package com.tridium.obix.util;

/**
 * UnsupportedErr is thrown when an attempt is made to perform
 * an unsupported operation.
 *
 * 
 */
public class UnsupportedErr
  extends RuntimeException
{

  /**
   * Unchecked like PermissionErr, so callers may let it reach the encoder.
   */
  public UnsupportedErr() { super(); }

  /**
   * The argument names the operation that was refused.
   */
  public UnsupportedErr(String what) { super(what); } 

}
