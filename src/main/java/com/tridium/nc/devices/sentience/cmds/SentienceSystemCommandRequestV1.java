package com.tridium.nc.devices.sentience.cmds;

import com.tridium.json.JSONObject;
import com.tridium.nc.cmds.BCloudCommandQueue;
import com.tridium.nc.devices.sentience.SentienceCloudConstants;
import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * A system command the cloud asks the station to run: the fields Command, CommandId,
 * CommandParameters (an object), CallingIdentity and, when the cloud platform adds them,
 * CloudPlatformHeaders (which may carry the command, its id and the Auth token). A command is
 * queued at the priority its parameters name (the lowest by default) and reports its queued and
 * done status to the cloud.
 */
public class SentienceSystemCommandRequestV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return SentienceCloudConstants.SYSTEM_COMMAND;
  }

  /**
   * The headers the cloud platform added to the request, or null.
   */
  public JSONObject getCloudPlatformHeaders()
  {
    Object headers = getData("CloudPlatformHeaders");
    return headers instanceof JSONObject ? (JSONObject) headers : null;
  }

  @Override
  public Object getAuth()
  {
    JSONObject headers = getCloudPlatformHeaders();
    return headers != null && headers.has("Auth") ? headers.get("Auth") : super.getAuth();
  }

  @Override
  public int getPriority()
  {
    Object parameters = getData(SentienceCloudConstants.COMMANDPARAMETERS);
    if (parameters instanceof JSONObject && ((JSONObject) parameters).has(SentienceCloudConstants.PRIORITY))
    {
      return ((JSONObject) parameters).getInt(SentienceCloudConstants.PRIORITY);
    }
    return BCloudCommandQueue.getLowestPriority();
  }

  @Override
  public boolean getSuppressStatusResponse()
  {
    return false;
  }
}
