package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * QueryRequestStateMessage is used to query the state of a request that was generated
 * by a DaemonMessage with a set Request ID.
 *
 */
public class QueryRequestStateMessage
  extends XmlResponseMessage
{
  public QueryRequestStateMessage(String requestId)
  {
    path = new StringBuffer("requeststate");

    // The request id is URL-encoded because it is supplied by the caller.
    path.append("?requestid=").append(HttpUtil.encodeUrl(requestId));
  }

  public String getMessageString()
  {
    return path.toString();
  }

  private final StringBuffer path;
}
