/*
 * Builds the request that asks the cloud to route requests of chosen kinds to the station. encode
 * ignores its argument and writes the object type of each listed kind into a JSON array under the
 * register-commands field. getProperties tags the message with this class's own object type and
 * version.
 */
package com.tridium.nc.devices.sentience;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.devices.CloudEncodeMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the cloud to route the requests of the listed kinds to the station.
 */
public class SentienceRegisterCmdRequestV1
  implements CloudEncodeMsg
{
  /**
   * The kinds of request the station handles, with the object types the cloud sends them as.
   */
  public enum RegisterCommandTypes
  {
    SYSTEM_COMMAND_REQUEST(SentienceCloudConstants.SYSTEM_COMMAND),
    POINT_READ_REQUEST(SentienceCloudConstants.POINT_READ_COMMAND),
    POINT_WRITE_REQUEST(SentienceCloudConstants.POINT_WRITE_COMMAND),
    MULTI_POINT_READ_REQUEST(SentienceCloudConstants.MULTI_POINT_READ_COMMAND),
    MULTI_POINT_WRITE_REQUEST(SentienceCloudConstants.MULTI_POINT_WRITE_COMMAND),
    /**
     * Unlike the other kinds, the alarm ack object type is a literal here.
     */
    ALARM_ACK_REQUEST("AlarmAckRequest");

    RegisterCommandTypes(String objectType)
    {
      this.objectType = objectType;
    }

    public String getObjectType()
    {
      return objectType;
    }

    private final String objectType;
  }

  public SentienceRegisterCmdRequestV1(List<RegisterCommandTypes> cmds, BCloudDevice cloudDevice)
  {
    // The list is copied at construction, so later changes to the caller's list do not alter the
    // request; order and duplicates are kept.
    this.cmds = new ArrayList<>(cmds);
    this.cloudDevice = cloudDevice;
  }

  @Override
  public String getCommand()
  {
    return command;
  }

  @Override
  public String encode(Map<String, Object> properties)
  {
    JSONArray types = new JSONArray();
    for (RegisterCommandTypes cmd : cmds)
    {
      types.put(cmd.getObjectType());
    }
    // For the list [ALARM_ACK_REQUEST] the payload is an object whose register-commands field
    // holds ["AlarmAckRequest"].
    return new JSONObject().put(SentienceCloudConstants.REGISTERCOMMANDS, types).toString();
  }

  @Override
  public Map<String, String> getProperties(Map<String, Object> properties)
  {
    // The given properties only add a correlation id when they hold one; no NiagaraMessageType
    // property is added here.
    return SentienceCloudUtilities.buildProperties(command, version, cloudDevice, properties);
  }

  public static final String command = "RegisterCommandsRequest";
  public static final String version = "1";

  private final List<RegisterCommandTypes> cmds;
  private final BCloudDevice cloudDevice;
}
