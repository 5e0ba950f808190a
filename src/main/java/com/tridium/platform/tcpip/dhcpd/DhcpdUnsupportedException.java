package com.tridium.platform.tcpip.dhcpd;

/**
 * Thrown when a dhcpd operation is not supported.
 *
 */
public class DhcpdUnsupportedException extends UnsupportedOperationException
{
  /**
   * This is unchecked because it extends UnsupportedOperationException. Code that catches that
   * base type will also catch this one.
   */
  public DhcpdUnsupportedException(String message)
  {
    super(message);
  }
}
