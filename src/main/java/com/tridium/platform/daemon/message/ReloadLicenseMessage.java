package com.tridium.platform.daemon.message;

/**
 * ReloadLicenseMessage is a daemon message to reload
 * all licenses.
 *
 */
public class ReloadLicenseMessage
  extends XmlResponseMessage
{
  public String getMessageString()
  {
    // Fixed query asking the daemon to reload licenses.
    return "updatedaemon?reloadLicenses=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
}
