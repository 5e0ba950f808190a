/*
 * Builds the daemon update request that carries the enabled runtime profile names as one
 * URL-encoded value.
 */
package com.tridium.platform.daemon.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.baja.sys.BajaRuntimeException;

/**
 * This message is used to communicate the currently enabled runtime profiles to the platform.
 */
public class UpdateRuntimeProfilesEnabledMessage
  extends XmlResponseMessage
{
  public UpdateRuntimeProfilesEnabledMessage(String profileNames)
  {
    this.profileNames = profileNames;
  }

  public String getMessageString()
  {
    try
    {
      // Encodes each time the string is built, so a space becomes + and a comma %2C. The checked
      // exception cannot occur for UTF-8 but must still be caught, and it is rethrown unchecked.
      return String.format("updatedaemon?runtimeProfilesEnabled=%s",
        URLEncoder.encode(profileNames, StandardCharsets.UTF_8.name()));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public boolean isStateChangeMessage() { return true; }

  private final String profileNames;
}
