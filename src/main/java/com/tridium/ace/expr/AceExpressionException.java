package com.tridium.ace.expr;

import javax.baja.sys.BajaRuntimeException;

/**
 * The exception thrown whenever
 * a recoverable error is encountered during the AceExpression
 * runtime.
 * This is a runtime exception so as not to
 * distort the expr method API
 */
public class AceExpressionException
  extends BajaRuntimeException
{
  /**
   * Create an exception with the given message.
   *
   * @param msg The message
   */
  public AceExpressionException(String msg)
  {
    // Passes no cause, so only the message describes the failure.
    super(msg, null);
  }
}
