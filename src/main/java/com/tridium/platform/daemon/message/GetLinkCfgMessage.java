package com.tridium.platform.daemon.message;

/**
 * GetLinkCfgMessage is a daemon message used to retrieve
 * information about the link.cfg file.
 *
 */
public class GetLinkCfgMessage extends XmlResponseMessage
{
  public String getMessageString()
  {
    // Request for link.cfg information.
    return "linkcfg";
  }
}
