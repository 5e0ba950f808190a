/*
 * Lists the point ids of the device's control points that the caller may read, splitting long
 * lists into several response messages. runCommand filters the points by permission and works out
 * how many segments are needed. It sends each full segment except the last through the commands
 * extension at once, and leaves the final segment in the caller's response map. Segments carry
 * sequenceNum and segmentTotal. Any exception marks the command as an error with code 500.
 */
package com.tridium.nc.cmds;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.point.BCloudProxyExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

public final class RetrieveCloudPointsCommand
  implements ICloudSystemCommand
{
  /**
   * Constructor for the RetrieveCloudPointsCommand class
   *
   * @param commands extension command
   */
  public RetrieveCloudPointsCommand(BCloudCommandsDeviceExt commands)
  {
    setCommandName("RetrieveCloudPointsCommand");
    register(commands);
    device = (BCloudDevice) commands.getDevice();
  }

  @Override
  public void setCommandName(String cmdName)
  {
    this.commandName = cmdName;
  }
  
  @Override
  public String getCommandName()
  {
    return commandName;
  }
  
  /**
   * Run the Retrieve Points Command
   *
   * @param commandProperties - input params from received command
   * @param responseProperties - output return data structure for command
   * @param cx baja context
   */
  @Override
  public void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    //log the command received
    String messageId = (String) responseProperties.get(device.getConstant("CORRELATIONID"));
    log.fine(() ->  String.format("%s executing %s", commandName, messageId));
    
    // echo the command id in the response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    try
    {
      JSONArray pointArray = new JSONArray();
      int pointCount = 0;
      // The list is copied into an ArrayList because the fixed-size list from Arrays.asList cannot
      // have elements removed.
      ArrayList<BControlPoint> points = new ArrayList<>(Arrays.asList(device.getPoints().getPoints()));
      // drop the points the caller is not permitted to read
      for (int lcv = points.size()-1; lcv >= 0; lcv--)
      {
        // The loop walks from the end, so removing index lcv never shifts a point that is still to
        // be checked.
        BControlPoint controlPoint = points.get(lcv);

        BPermissions requiredPermission = BPermissions.adminRead;
        // Points on operator-level slots need only operator read; all others need admin read.
        if (Flags.isOperator(controlPoint.getParent(), controlPoint.getPropertyInParent()))
        {
          requiredPermission = BPermissions.operatorRead;
        }

        if (!controlPoint.getPermissions(cx).has(requiredPermission)) 
        {
          points.remove(lcv);
        }
      }

      // Send the point information in batches up to the batch size
      int msgTotal;
      Map<String, Object> respProperties;
      // Up to BATCH_SIZE points fit in one message, so the caller's own map is used and nothing is
      // sent early.
      if (points.size() <= RetrieveCloudPointsCommand.BATCH_SIZE)
      {
        msgTotal = 1;
        respProperties = responseProperties;
      }
      else
      {
        // This is ceiling division. For example, 2500 points give 2 full batches plus 1 partial,
        // so msgTotal is 3, while 2048 points give exactly 2.
        msgTotal = points.size()/(RetrieveCloudPointsCommand.BATCH_SIZE) + (points.size()%(RetrieveCloudPointsCommand.BATCH_SIZE) == 0 ? 0 : 1);
        // Intermediate segments use a separate map carrying the correlation id and command id,
        // which leaves the caller's map for the final segment only.
        respProperties = new HashMap<>();
        respProperties.put(device.getConstant("CORRELATIONID"), messageId);
      }
      respProperties.put(device.getConstant("COMMANDID"), commandID);

      for (BControlPoint point : points)
      {
        pointArray.put(((BCloudProxyExt) point.getProxyExt()).getPointId());
        pointCount++;
        // A full batch is sent only when more points follow, so the last batch, even an exactly
        // full one, is left for the final response. With 2500 points, segments 0 and 1 go out at
        // counts 1024 and 2048, and the remaining 452 become segment 2.
        if ((pointCount % (RetrieveCloudPointsCommand.BATCH_SIZE)) == 0 && pointCount < points.size())
        {
          respProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
          respProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
          respProperties.put("sequenceNum", (pointCount / (RetrieveCloudPointsCommand.BATCH_SIZE)) - 1);
          respProperties.put("segmentTotal", msgTotal);
          respProperties.put("points", pointArray);
          // The same map is reused and overwritten for each send, and a fresh array starts the
          // next segment.
          device.getCommands().sendResponse(respProperties, commandID, this.commandName);
          pointArray = new JSONArray();
        }
      }

      // The array can be empty here only when no readable points remain. In that case
      // respProperties is the same map as responseProperties, and the result is reported as
      // forbidden.
      if (pointArray.length() == 0)
      {
        responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"));
        responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_ACCESS_NOT_ALLOWED"));
        respProperties.put("sequenceNum", 0);
        respProperties.put("segmentTotal", 1);
        respProperties.put("points", pointArray);
        setStatus(responseProperties, CloudUtilities.CommandStatus.Success);
        log.fine(() -> String.format("%s complete %s", commandName, messageId));
        return;
      }

      responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));
      // The final segment's number is msgTotal-1, which is 0 in the single-message case.
      responseProperties.put("sequenceNum", msgTotal-1);
      responseProperties.put("segmentTotal", msgTotal);
      responseProperties.put("points", pointArray);
      setStatus(responseProperties, CloudUtilities.CommandStatus.Success);
    }
    catch (Exception e)
    {
      setStatus(responseProperties, CloudUtilities.CommandStatus.Error);
      setErrorMessage(responseProperties, e.toString());
      setErrorCode(responseProperties, 500);
    }
    log.fine(() -> String.format("%s complete %s", commandName, messageId));
  }

  private String commandName;
  private BCloudDevice device;
  private final static Logger log = Logger.getLogger("ncloud.command");

  private final static int BATCH_SIZE = 1024;
}
