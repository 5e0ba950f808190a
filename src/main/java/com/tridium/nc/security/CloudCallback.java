package com.tridium.nc.security;

import javax.security.auth.callback.Callback;

/**
 * The sign-in data of a cloud request that the cloud login module asks the callback handler for:
 * the calling application's id, its token (null when it sent none), the device (system) id the
 * request is for, and the request's message id.
 */
public class CloudCallback
  implements Callback
{
  public String getAppId() { return appId; }
  public void setAppId(String appId) { this.appId = appId; }

  public String getJwt() { return jwt; }
  public void setJwt(String jwt) { this.jwt = jwt; }

  public String getDeviceId() { return deviceId; }
  public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

  public String getMessageId() { return messageId; }
  public void setMessageId(String messageId) { this.messageId = messageId; }

  private String appId;
  private String jwt;
  private String deviceId;
  private String messageId;
}
