/*
 * Builds the getoutput query for one app and also keeps both flags in inherited fields.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * GetAppOutputMessage implementation.
 *
 */
public class GetAppOutputMessage
  extends GetOutputMessage
{

  /**
   * Constructor.
   */
  public GetAppOutputMessage(String appType, String appName, boolean follow, boolean updatesonly)
  {
    this.follow = follow;
    updatesOnly = updatesonly;
    path = new StringBuffer(appType);
    path.append("?action=getoutput");
    // The app type is also the query key, so type station with name a yields
    // station?action=getoutput&station=a.
    path.append("&").append(appType).append("=").append(HttpUtil.encodeUrl(appName));
    path.append("&follow=").append(follow);
    path.append("&updatesonly=").append(updatesonly);
  }

}
