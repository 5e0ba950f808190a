/*
 * Unchecked BajaRuntimeException subtype, so methods throw it undeclared; the constructors forward
 * a message and cause, a message, or nothing to the superclass.
 */
package com.tridium.cloud.client.sentience;

import javax.baja.sys.BajaRuntimeException;

/**
 * Exception thrown while authenticating a system with the cloud.
 *
 */
public class SystemAuthenticationException extends BajaRuntimeException
{
  private static final long serialVersionUID = 6667412371874477984L;

  public SystemAuthenticationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public SystemAuthenticationException(String msg)
  {
    super(msg);
  }

  public SystemAuthenticationException()
  {
    super();
  }

}
