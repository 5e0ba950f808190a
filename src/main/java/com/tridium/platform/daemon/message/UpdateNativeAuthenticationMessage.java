/*
 * Builds the request that sets the authenticator type and the admin group, which is named by the
 * account's platform identifier.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.NativeAccount;

/**
 * UpdateNativeAuthenticationMessage is a message to update an
 * authenticator's type and administrative group.
 */
public class UpdateNativeAuthenticationMessage
    extends XmlResponseMessage
{
  public UpdateNativeAuthenticationMessage(String authType, NativeAccount adminGroup)
  {
    buf = new StringBuffer("auth?update=true&authtype=");
    buf.append(HttpUtil.encodeUrl(authType));
    buf.append("&admingroupid=");
    // adminGroup must be non-null; its platform identifier is URL-encoded like the auth type.
    buf.append(HttpUtil.encodeUrl(adminGroup.getPlatformIdentifier()));
  }

  public String getMessageString() { return buf.toString(); }

  /**
   * Returns connection flag 16, the same value the file authentication message uses.
   */
  public int getConnectionFlags() { return 16; }
  public boolean isStateChangeMessage() { return true; }

  private StringBuffer buf;

}
