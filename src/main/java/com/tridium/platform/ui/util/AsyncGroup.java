package com.tridium.platform.ui.util;

import javax.baja.nre.util.Array;

/**
 * AsyncGroup is a technique for collecting AsyncGroupMember objects together and can manage
 * their simultaneous activity.
 */
public class AsyncGroup
{
  /**
   * AsyncGroupMember has a Group associated with it, so it must be told about its
   * membership (join/leave).
   */
  public interface AsyncGroupMember
  {
    /**
     * Called by AsyncGroup while it holds the group lock, once for every member.
     */
    void startActive();
    void stopActive();
    void setAsyncGroup(AsyncGroup value);
    AsyncGroup getAsyncGroup();
  }

  /**
   * Add item to group.
   */
  public synchronized void add(AsyncGroupMember member)
  {
    // Adding the same member twice stores it twice, and it is then activated twice on each
    // startActive.
    members.add(member);
    member.setAsyncGroup(this);
  }

  /**
   * Remove item from group.
   */
  public synchronized void remove(AsyncGroupMember member)
  {
    members.remove(member);
    // The member's group is cleared even if it was not in this group.
    member.setAsyncGroup(null);
  }

  /**
   * Tell all members to startActive(). Guarantees visibility to other threads of updated members.
   */
  public synchronized void startActive()
  {
    // Every member, including the one whose thread called in, is started under the group lock, so
    // add and remove cannot change the list in the middle of the loop.
    members.forEach(AsyncGroupMember::startActive);
  }

  /**
   * Tell all members to stopActive(). Guarantees visibility to other threads of updated members.
   */
  public synchronized void stopActive()
  {
    members.forEach(AsyncGroupMember::stopActive);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private Array<AsyncGroupMember> members =
    new Array<>(AsyncGroupMember.class);
}
