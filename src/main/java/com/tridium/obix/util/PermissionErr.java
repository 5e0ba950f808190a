package com.tridium.obix.util;

/**
 * PermissionErr is thrown when the requesting user is not
 * allowed to perform an operation.
 */
public class PermissionErr
  extends RuntimeException
{

  /**
   * Unchecked, so it can cross operation callbacks without being declared; BObixWatch.invoke
   * catches it and encodes it as the response.
   */
  public PermissionErr() { super(); }

  /**
   * The message is what the client sees once the error is encoded.
   */
  public PermissionErr(String msg) { super(msg); }

}
