package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.point.BCloudPointDeviceExt;
import com.tridium.nc.point.BSetCovParameter;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * This command sets the change of value active on the specified points
 * Property Name : PayLoad
 * @see com.tridium.nc.point.BCloudPointDeviceExt#doSetCovActive
 */
public final class CovActiveCommand
  implements ICloudSystemCommand
{
  /**
   * Constructor for the Cov Active Command
   *
   * @param commands Command extension for registering the cov command
   */
  public CovActiveCommand(BCloudCommandsDeviceExt commands)
  {
    // The name is set before register so the registration can read it through getCommandName.
    setCommandName("CovActiveCommand");
    register(commands);
    // The device is assumed to be a BCloudDevice; any other device type fails this cast with a
    // ClassCastException.
    device = (BCloudDevice) commands.getDevice();
  }
  
  /**
   * Set the command name
   * @param cmdName the command name to set
   */
  @Override
  public void setCommandName(String cmdName)
  {
    this.commandName = cmdName;
  }
  
  /**
   * get the command name
   * @return the command name
   */
  @Override
  public String getCommandName()
  {
    return commandName;
  }
  
  /**
   * Run the cov active command.  Get the list of point ids that need to be set active
   * from the command payload, set cov active on each point and collect the results
   * per point id.
   *
   * @param commandProperties - input params from received command
   * @param responseProperties - response JSON object array
   * @param cx - baja context to run the command
   */
  @Override
  public void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    //log the command received
    String messageId = (String)responseProperties.get(device.getConstant("CORRELATIONID"));
    // The message is built lazily, so no string formatting happens unless FINE logging is enabled.
    log.fine(() ->  String.format("%s executing %s", commandName, messageId));
    
    //run the command
    BCloudPointDeviceExt pExt = device.getPoints();
    
    // echo the command id in the response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);
    
    // pull the points out of the payload
    JSONObject payload = new JSONObject(commandProperties.getString(device.getConstant("COMMAND_PAYLOAD")));
    // A payload without the point id array throws here, before the response code is set, leaving
    // only the echoed command id in the response.
    JSONArray points = payload.getJSONArray(device.getConstant("POINTIDS"));
    JSONObject covResults = new JSONObject();
  
    // iterate through the list of points to set cov active
    for( int i = 0; i < points.length(); i++)
    {
      String pointId = points.getString(i);
      // Points are handled one at a time in payload order; an exception from one point stops the
      // loop and the points after it are never set.
      final BBoolean result = pExt.doSetCovActive(BSetCovParameter.make(pointId, messageId), cx);
      
      // parse the response and store the result
      covResults.put(pointId, result.getBoolean());
    }
    
    // store the returned data in the response properties
    responseProperties.put("PointCOVStatuses", covResults);
    
    // report success
    responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    // The response reports success even when some points return false; callers must read the
    // per-point statuses for the real outcome.
    responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }
  
  private String commandName;
  private final BCloudDevice device;
  private final static Logger log = Logger.getLogger("ncloud.point");
  private final static Lexicon LEX = Lexicon.make("nCloudDriver");
}
