package com.tridium.nc.devices.sentience;

import com.tridium.json.JSONObject;
import com.tridium.nc.cmds.BCloudCommandQueue;
import com.tridium.nc.cmds.ICloudCommand;
import com.tridium.nc.devices.CloudDecodeMsg;

/**
 * A Sentience message the cloud sent: a JSON object whose fields getData gives. It names its
 * calling identity and may carry a token (Auth). The cloud's requests for points, alarms and
 * histories run at the highest priority and answer with their own replies only.
 */
public abstract class SentienceDecodeMsg
  implements CloudDecodeMsg, ICloudCommand
{
  @Override
  public void decode(String payload)
  {
    data = (payload == null || payload.trim().isEmpty()) ? new JSONObject() : new JSONObject(payload);
  }

  @Override
  public Object getData(String key)
  {
    return data == null ? null : data.opt(key);
  }

  /**
   * The identity of the application that sent the message, or null.
   */
  public String getCaller()
  {
    Object caller = getData(SentienceCloudConstants.CALLINGID);
    return caller == null ? null : caller.toString();
  }

  /**
   * The token the message carries for its sign-in, or null.
   */
  public Object getAuth()
  {
    return getData("Auth");
  }

  @Override
  public int getPriority()
  {
    return BCloudCommandQueue.getHighestPriority();
  }

  @Override
  public boolean getSuppressStatusResponse()
  {
    return true;
  }

  private JSONObject data;
}
