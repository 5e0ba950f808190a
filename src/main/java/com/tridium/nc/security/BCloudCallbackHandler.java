package com.tridium.nc.security;

import com.tridium.authn.BCallbackHandler;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The cloud authentication scheme's callback handler: it answers the cloud login module with the
 * sign-in data of the request it was given (the calling application, its token, the device id and
 * the message id).
 */
@NiagaraType(agent = @AgentOn(types = { "nCloudDriver:CloudAuthenticationScheme" }))
public class BCloudCallbackHandler
  extends BCallbackHandler
{
  /**
   * The request to sign in, the id of the system (device) it was sent to, and its message id.
   */
  public void init(CloudDecodeMsg message, String deviceId, String messageId)
  {
    this.message = message;
    this.deviceId = deviceId;
    this.messageId = messageId;
  }

  @Override
  public void handle(Callback[] callbacks)
    throws UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (!(callback instanceof CloudCallback))
      {
        throw new UnsupportedCallbackException(callback);
      }
      Object appId;
      Object auth;
      if (message instanceof SentienceDecodeMsg)
      {
        appId = ((SentienceDecodeMsg) message).getCaller();
        auth = ((SentienceDecodeMsg) message).getAuth();
      }
      else
      {
        appId = message.getData("CallingIdentity");
        auth = message.getData("Auth");
      }
      CloudCallback cloudCallback = (CloudCallback) callback;
      cloudCallback.setAppId(appId == null ? null : appId.toString());
      cloudCallback.setJwt(auth instanceof String ? (String) auth : null);
      cloudCallback.setDeviceId(deviceId);
      cloudCallback.setMessageId(messageId);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudCallbackHandler.class);

  private CloudDecodeMsg message;
  private String deviceId;
  private String messageId;
}
