package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.GroupAccount;
import com.tridium.nre.auth.UserAccount;

/**
 * AddMemberMessage adds a user to a group on the remote device.
 *
 */
public class AddMemberMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param group the group to add the member to.
   * @param member the member to add to the group.
   */
  public AddMemberMessage(GroupAccount group, UserAccount member)
  {
    userAccount = member;
    groupAccount = group;
    // The whole request is built once here, so later changes to the accounts do not change what is
    // sent.
    buf = new StringBuffer("acctmgt?update=addgrpmbr&");
    // A platform identifier, when present, is sent in place of the name, using the groupid key
    // instead of group.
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
    // The member is chosen the same way: memberid when an identifier exists, otherwise the
    // URL-encoded full name.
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
   * The message string for adding a group member is:
   * <pre>
   * acctmgt?update=addgrpmbr&(group={group name}||groupid={id})&(member={member name}||memberid={id})
   * </pre>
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
   * @return the UserAccount
   */
  public UserAccount getUserAccount()
  {
    return userAccount;
  }

  /**
   * Get the GroupAccount
   * @return the GroupAccount
   */
  public GroupAccount getGroupAccount()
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
