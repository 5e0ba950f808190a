package com.tridium.ace.sys;

import javax.baja.sys.BajaRuntimeException;

/**
 * This exception is thrown by the Ace kit when an Ace application cannot
 * be loaded.  The exception may be by tools when a given application
 * file cannot be loaded.
 *
 */
public class AceException extends BajaRuntimeException
{
  /**
   * Wraps the underlying failure so callers see a readable message while the original exception is
   * kept as the cause.
   */
  public AceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public AceException(String msg)
  {
    super(msg);
  }

  public AceException()
  {
    super();
  }
}
