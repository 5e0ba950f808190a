package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BModuleContent;

/**
 * UpdateModuleContentMessage is a message that updates the
 * daemon's module install flag.
 */
public class UpdateModuleContentMessage extends XmlResponseMessage
{
  public UpdateModuleContentMessage(BModuleContent pFlag)
  {
    flag = pFlag;
  }

  /**
   * Sends the flag's tag, so flag must be non-null when the message string is built.
   */
  public String getMessageString() { return "updatedaemon?installFlag="+flag.getTag(); }
  public boolean isStateChangeMessage() { return true; }

  private final BModuleContent flag;

}
