package com.tridium.platform.daemon.message;

/**
 * Request the list of apps on the platform, optionally restricted to one app type.
 *
 */
public class GetAppListMessage
  extends XmlResponseMessage
{
  private String appType;

  public GetAppListMessage()
  {
    this(null);
  }

  /**
   * Constructor with the app type as an agrument.
   * @param appType the app type to list, or null for all apps
   */
  public GetAppListMessage(String appType)
  {
    this.appType = appType;
  }

  /**
   * @return the URI for this app list message.
   */
  @Override
  public String getMessageString()
  {
    // Null lists every app through "applist". Otherwise the type doubles as the path, for example
    // "foo?action=list".
    if (appType == null)
    {
      return "applist";
    }
    else
    {
      return appType + "?action=list";
    }
  }
}
