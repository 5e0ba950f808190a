/*
 * Requests the sshd path, or qnxsshd when isLegacy is true; the choice is fixed at construction.
 */
package com.tridium.platform.daemon.message;

/**
 * SshdMessage is a daemon message.
 */
public class SshdMessage extends XmlResponseMessage
{
  ////////////////////////////////////////////////////////////
  // Construction/Factory
  ////////////////////////////////////////////////////////////

  public SshdMessage(boolean isLegacy)
      { this.isLegacy = isLegacy; }

  ////////////////////////////////////////////////////////////
  // DaemonMessage
  ////////////////////////////////////////////////////////////

  public String getMessageString()
      { return isLegacy ? "qnxsshd" : "sshd"; }

  /**
   * Package-private and not final, so code in this package can change the path after construction.
   */
  boolean isLegacy;
}
