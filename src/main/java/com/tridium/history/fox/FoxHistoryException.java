/*
 * Unchecked exception the remote history space throws when a history channel call fails, keeping
 * the message and the underlying cause.
 */
package com.tridium.history.fox;

import javax.baja.sys.BajaRuntimeException;

public class FoxHistoryException extends BajaRuntimeException
{
  public FoxHistoryException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public FoxHistoryException(String msg)
  {
    super(msg);
  }
}
