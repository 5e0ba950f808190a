package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.GroupAccount;

/**
 * BasicNativeAuthMessageAX sets the authorization scheme on the remote device to
 * basic/native with the given user and admin groups.
 *
 */
public class BasicNativeAuthMessageAX
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   *
   * @param userGroup the user group
   * @param adminGroup the admin group
   */
  public BasicNativeAuthMessageAX(GroupAccount userGroup, GroupAccount adminGroup)
  {
    // The auth type is URL-encoded because the slash in "basic/native" would otherwise be read as
    // part of the path.
    buf = new StringBuffer("auth?update=true&authtype=" );
    buf.append(HttpUtil.encodeUrl("basic/native"));
    buf.append("&usergroup=");
    buf.append(HttpUtil.encodeUrl(userGroup.getFullyQualifiedName()));
    buf.append("&admingroup=");
    buf.append(HttpUtil.encodeUrl(adminGroup.getFullyQualifiedName()));
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for updating authentication information is
   * <code>
   * auth?update=true&authtype={encoded basic/native}&usergroup={user group}&admingroup={admin group}
   * </code>
   */
  @Override
  public String getMessageString()
  {
    return buf.toString();
  }

  /**
   * Get the connection flags
   *
   * @return the core auth connection flag (16)
   */
  @Override
  public int getConnectionFlags()
  {
    // The value 16 is the core auth connection flag. It is set because changing the auth scheme
    // needs that kind of connection.
    return 16;
  }

  /**
   * {@inheritDoc}
   *
   * This is a state change message.  Always return true.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private StringBuffer buf;
}
