package com.tridium.nc;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONStringer;
import com.tridium.json.JSONWriter;
import com.tridium.nc.devices.sentience.events.EventData;
import com.tridium.nc.point.BCloudProxyExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Utilities
 *
 */
public final class CloudUtilities {

  private CloudUtilities()
  {
  }

  public static BComponent getParent(BComponent child, Type parentType)
  {
    // The search starts at the child's parent, so the child is never returned even if it matches
    // the type. The result is null when no ancestor matches.
    BComplex parent = child.getParent();
    while (parent != null && !parent.getType().is(parentType))
    {
      parent = parent.getParent();
    }
    return (BComponent)parent;
  }

  /**
   * Returns the cloud point ID for a given point.
   *
   * A point ID is of the form station_name!id, where id is either the
   * handle of the point or, when handles are not used, the slot path
   * names of the point below its device's points folder joined by '/'.
   *
   * @param pExt point proxy ext
   * @return the pointId of the parent point
   */
  public static String makePointId(BCloudProxyExt pExt)
  {
    if (pExt.getCloudPointDeviceExt().getUseHandleForPointId())
    {
      BControlPoint pt = pExt.getParentPoint();
      String ptId = Sys.getStation().getStationName() + STATION_DELIMITER + pt.getHandle();
      ptLog.finest(() -> String.format("makePointId(); handle=%s, ptId=%s", pt.getHandle(), ptId));
      return ptId;
    }

    // Example: for the path Drivers/NiagaraCloudNetwork/dev/points/a/b, names 4 and up give "a/b",
    // so the ID becomes station!a/b. Points must be at least four levels deep.
    SlotPath fullPath = pExt.getParentPoint().getSlotPath();
    // skip the leading path names up to and including the device's points folder
    String ptId = Sys.getStation().getStationName() + STATION_DELIMITER +
      String.join("/", Arrays.copyOfRange(fullPath.getNames(), 4, fullPath.depth()));
    ptLog.finest(() -> String.format("makePointId(); fullPath=%s, ptId=%s", fullPath, ptId));
    return ptId;
  }

  /**
   * Returns the point corresponding to the pointId passed in.
   *
   * The pointId is expected in the form produced by makePointId, or
   * station_name|ord in the older form.
   *
   * @param pointId the cloud point ID
   * @return The point object or null if not found
   */
  public static BControlPoint getPoint(String pointId)
  {
    BControlPoint point = null;
    try
    {
      BOrd ptOrd = null;
      String stationName = Sys.getStation().getStationName();
      int stationNameLen = stationName.length();
      // A pointId shorter than the station name makes substring throw; the catch below logs it and
      // null is returned. The station name is compared without regard to case.
      if (stationName.equalsIgnoreCase(pointId.substring(0, stationNameLen)))
      {
        // The character right after the station name picks the format: '!' is the current form and
        // '|' the older form.
        char delim = pointId.charAt(stationNameLen);
        String abbrevPointId = "";
        if (delim == STATION_DELIMITER)
        {
          abbrevPointId = pointId.substring(stationNameLen + 1);
          BNiagaraCloudNetwork net = BNiagaraCloudNetwork.getNiagaraCloudNetwork();
          // Only the first device of the network is used to decide how IDs are resolved and which
          // points folder is searched.
          BCloudDevice dev = (BCloudDevice)net.getDevices()[0].as(BCloudDevice.class);
          if (dev.getPoints().getUseHandleForPointId())
          {
            ptOrd = BOrd.make("local:|station:|h:" + abbrevPointId);
          }
          else
          {
            ptOrd = BOrd.make(
              "local:|station:|" + net.getSlotPathOrd() + '/' + dev.getName() + "/points/" +
                abbrevPointId);
          }
        }
        else if (delim == OLD_STATION_DELIMITER)
        {
          abbrevPointId = pointId.substring(pointId.indexOf(OLD_STATION_DELIMITER) + 1);
          ptOrd = BOrd.make("local:|station:|" + abbrevPointId);
        }
        if (log.isLoggable(Level.FINER))
        {
          final BOrd fptOrd = ptOrd;
          final String fAbbrevPointId = abbrevPointId;
          log.finer(() -> String.format("getPoint(%s): abbrevPointId:%s, ptOrd:%s", pointId,
            fAbbrevPointId, fptOrd));
        }
        BValue value = (ptOrd != null) ? (BValue)ptOrd.get() : null;
        // A point is returned only if its proxy ext is a cloud proxy, so points from other drivers
        // resolve to null.
        if ((value instanceof BControlPoint) &&
          ((BControlPoint)value.as(BControlPoint.class)).getProxyExt().getType().is(BCloudProxyExt.TYPE))
        {
          point = (BControlPoint)value;
        }
      }
      else
      {
        if (ptLog.isLoggable(Level.WARNING))
        {
          ptLog.warning(String.format("Received ord %s not for this system", pointId));
        }
      }
    }
    catch (Exception e)
    {
      if (ptLog.isLoggable(Level.WARNING))
      {
        ptLog.warning(String.format("Could not resolve point ord: %s", pointId));
      }
    }
    final BControlPoint fPoint = point;
    if (ptLog.isLoggable(Level.FINER))
    {
      ptLog.finer(() -> String.format("Resolved pointId %s to point %s", pointId, (fPoint != null) ?
        String.valueOf(fPoint.getSlotPath()) : "null"));
    }
    return point;
  }

  public static BCloudProxyExt cloudProxy(BControlPoint pt)
  {
    return (BCloudProxyExt)pt.getProxyExt().as(BCloudProxyExt.class);
  }

  /**
   * Determine if point reads are allowed: the network must allow point reads,
   * the point's ord must be allowed and the context must have read permission.
   *
   * @param network the cloud network
   * @param cx context to check for permission of point read
   */
  public static boolean isPointReadAllowed(BNiagaraCloudNetwork network, BControlPoint point, Context cx)
  {
    // Check for global read permission
    if (!network.getPointReadAllowed())
    {
      return false;
    }

    // Check that the point's ord only uses allowed schemes
    BOrd absoluteOrd = point.getAbsoluteOrd();
    // A point whose absolute ord has no path, or uses any scheme besides local, station, h or
    // slot, is denied.
    if (absoluteOrd == null || !isOrdAllowed(absoluteOrd))
    {
      return false;
    }

    else
    {
      // An operator-flagged slot needs only operator read permission; any other slot needs admin
      // read.
      if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
      {
        return point.getPermissions(cx).hasOperatorRead();
      }
      return point.getPermissions(cx).hasAdminRead();
    }
  }

  /**
   * Determine if point writes are allowed: the network must allow point writes,
   * the point's ord must be allowed and the context must have write permission.
   *
   * @param network the cloud network
   * @param cx context to check for permission of point write
   */
  public static boolean isPointWriteAllowed(BNiagaraCloudNetwork network, BControlPoint point, Context cx)
  {
    // Check for global write allowed
    if (!network.getPointWriteAllowed())
    {
      return false;
    }

    // Check that the point's ord only uses allowed schemes
    BOrd absoluteOrd = point.getAbsoluteOrd();
    if (absoluteOrd == null || !isOrdAllowed(absoluteOrd))
    {
      return false;
    }
    else
    {
      // Check for Operator or Admin write permission with context
      if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
      {
        return point.getPermissions(cx).hasOperatorWrite();
      }
      return point.getPermissions(cx).hasAdminWrite();
    }
  }

  private static boolean isOrdAllowed(BOrd parentOrd)
  {

    boolean allowed = true;
    OrdQuery[] queryList = parentOrd.parse();
    for (OrdQuery query : queryList)
    {
      String scheme = query.getScheme();
      if (!"local".equals(scheme) && !"station".equals(scheme) && !"h".equals(scheme) && !"slot".equals(scheme))
      {
        allowed = false;
        break;
      }
    }
    return allowed;
  }

  public static boolean canSendMessage(BCloudDevice cloudDevice)
  {
    // resolveConnector is called twice, so a null check and a connection check could each see a
    // different connector.
    return cloudDevice != null &&
      !cloudDevice.isDisabled() &&
      cloudDevice.getNiagaraCloudNetwork() != null &&
      !cloudDevice.getNiagaraCloudNetwork().isDisabled() &&
      cloudDevice.resolveConnector() != null &&
      cloudDevice.resolveConnector().isConnected();
  }

  public static String emptyJsonObject()
  {
    JSONWriter writer = new JSONStringer();
    writer.object();
    writer.endObject();
    return writer.toString();
  }

  public static List<EventData> buildEvent(BCloudDevice cloudDevice, String messageId,
                                          int responseCode, String responseText)
  {
    BICloudConnector connector = cloudDevice.resolveConnector();
    List<EventData> eventsList = new ArrayList<EventData>();
    JSONObject eventBody = new JSONObject();
    // The key names come from the device's constant mapping and not directly from the
    // CloudConstantNames strings.
    eventBody.put(cloudDevice.getConstant(CloudConstantNames.CORRELATIONID), messageId);
    eventBody.put(cloudDevice.getConstant(CloudConstantNames.RESPONSE_CODE), responseCode);
    eventBody.put(cloudDevice.getConstant(CloudConstantNames.ERROR_MESSAGE), responseText);
    EventData eventData = new EventData(UUID.randomUUID().toString(),
      BAbsTime.now().encodeToString(), connector.getId(), messageId, "command", eventBody,
      null, "system command update");
    eventsList.add(eventData);

    return eventsList;
  }

  public static String toStatusString(BStatus status)
  {
    // Example: a status whose text is ok becomes "ok" wrapped in quotes, ready to embed as a JSON
    // string.
    return "\"" + status.toString() + "\"";
  }

  public static void removeAll(BComponent comp, Class cls)
  {
    // The properties are copied to an array first, so removing some of them during the loop is
    // allowed. Matches are removed without looking inside them.
    Property[] props = comp.getPropertiesArray();
    for (Property prop : props)
    {
      if (cls.isInstance(comp.get(prop)))
      {
        comp.remove(prop);
      }
      else if (comp.get(prop).isComponent())
      {
        removeAll(comp.get(prop).asComponent(), cls);
      }
    }
  }

  public enum  CommandStatus {
    Unknown(0),
    Success(1),
    Error(2);

    private final int value;
    CommandStatus(int value)
    {
      this.value  = value;
    }
    public int getValue()
    {
      return value;
    }
  }
  /**
   * "nchsd:fallbackContext" - Fallback context
   *
   */
  public static final Context fallbackContext = new BasicContext() {
    // Equality is by identity only, so only this exact instance counts as the fallback context.
    @Override
    public boolean equals(Object obj)
    {
      return this == obj;
    }

    @Override
    public int hashCode()
    {
      return 1;
    }

    @Override
    public String toString()
    {
      return "nchsd:fallbackContext";
    }
  };

  /**
   * String used to delimit station name and ord in the pointId sent to and from cloud
   */
  public static final char STATION_DELIMITER     = '!';
  private static final char OLD_STATION_DELIMITER = '|';
  public static final String ESCAPED_QUOTE           = "\"";

  private static final Logger log = Logger.getLogger("ncloud");
  private static final Logger ptLog = Logger.getLogger("ncloud.point");

  public static final String CLOUD_POINT_READ_REQUEST = "CloudPointReadRequest";
  public static final String CLOUD_MULTI_POINT_READ_REQUEST = "CloudMultiPointReadRequest";
  public static final String CLOUD_POINT_WRITE_REQUEST = "CloudPointWriteRequest";
  public static final String CLOUD_MULTI_POINT_WRITE_REQUEST = "CloudMultiPointWriteRequest";
  public static final String CLOUD_ALARM_ACK_REQUEST = "CloudAlarmAckRequest";
  public static final String CLOUD_LAST_HISTORY_REPSONSE = "CloudLastHistoryResponse";
  public static final String CLOUD_COMMANDS_REPSONSE = "CloudCommandsResponse";
}
