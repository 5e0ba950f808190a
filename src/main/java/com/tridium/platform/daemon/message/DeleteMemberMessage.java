package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.GroupAccount;
import com.tridium.nre.auth.NativeAccount;
import com.tridium.nre.auth.UserAccount;

/**
 * DeleteMemberMessage removes a user from a group on the remote device.
 *
 */
public class DeleteMemberMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Public constructor
   * @param group the group to remove the member from.
   * @param member the members to remove from the group.
   */
  public DeleteMemberMessage(GroupAccount group, UserAccount member)
  {
    userAccount = member;
    groupAccount = group;
    buf = new StringBuffer("acctmgt?update=delgrpmbr&");
    // The group's platform identifier takes priority over its name, just as in AddMemberMessage.
    if (group.getPlatformIdentifier() == null)
    {
      buf.append("group=");
      buf.append(HttpUtil.encodeUrl(group.getFullyQualifiedName()));
    }
    else
    {
      buf.append("groupid=");
      buf.append(HttpUtil.encodeUrl(group.getPlatformIdentifier()));
    }
    if (member.getPlatformIdentifier() == null)
    {
      buf.append("&member=");
      buf.append(HttpUtil.encodeUrl(member.getFullyQualifiedName()));
    }
    else
    {
      buf.append("&memberid=");
      buf.append(HttpUtil.encodeUrl(member.getPlatformIdentifier()));
    }
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for removing a group member is:
   * acctmgt?update=delgrpmbr&(group={group name}||groupid={id})&(member={member name}||memberid={id})
   */
  @Override
  public String getMessageString()
  {
    return buf.toString();
  }

  /**
   * Marked as true.
   *
   * @return true.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

  /**
   * Get the UserAccount.
   * @return the UserAccount.
   */
  public NativeAccount getUserAccount()
  {
    // The declared return type is NativeAccount, but the object returned is the UserAccount that
    // was passed in.
    return userAccount;
  }

  /**
   * Get the GroupAccount
   * @return the GroupAccount
   */
  public NativeAccount getGroupAccount()
  {
    return groupAccount;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private StringBuffer buf;
  private UserAccount userAccount;
  private GroupAccount groupAccount;
}
