/*
 * Builds the daemon output request path with the follow and updatesonly flags, and also keeps both
 * flags in inherited fields.
 */
package com.tridium.platform.daemon.message;

/**
 * GetOutputMessage implementation which returns daemon output.
 *
 */
public class GetDaemonOutputMessage
  extends GetOutputMessage
{

  /**
   * Constructor
   */
  public GetDaemonOutputMessage(boolean follow, boolean updatesonly)
  {
    this.follow = follow;
    updatesOnly = updatesonly;
    path = new StringBuffer("getdaemonoutput");
    // For example, true and false yield getdaemonoutput?follow=true&updatesonly=false.
    path.append("?follow=").append(follow);
    path.append("&updatesonly=").append(updatesonly);
  }

}
