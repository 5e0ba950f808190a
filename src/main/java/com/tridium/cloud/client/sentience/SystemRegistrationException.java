/*
 * Unchecked BajaRuntimeException subtype, so methods throw it undeclared; constructors forward a
 * message and cause, a message, or nothing to the superclass.
 */
package com.tridium.cloud.client.sentience;

import javax.baja.sys.BajaRuntimeException;

/**
 * Exception thrown while registering a system with the cloud.
 *
 */
public class SystemRegistrationException extends BajaRuntimeException
{
  private static final long serialVersionUID = 6667412371874477984L;

  public SystemRegistrationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public SystemRegistrationException(String msg)
  {
    super(msg);
  }

  public SystemRegistrationException()
  {
    super();
  }

}
