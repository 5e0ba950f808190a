package javax.baja.history;

import java.io.IOException;
import java.util.Optional;

import javax.baja.control.BControlPoint;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryId identifies a history by the name of its device (the station that
 * made it) and its history name; its string form is "/device/history".
 * The device name "^" is the shorthand for the local station.
 */
public final class BHistoryId
  extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId(null, null);
  public static final BHistoryId DEFAULT = NULL;

  /** Make an id from a device name and a history name. */
  public static BHistoryId make(String deviceName, String historyName)
  {
    if (deviceName == null && historyName == null) return NULL;
    return new BHistoryId(deviceName, historyName);
  }

  /** Make an id from its string form "/device/history". */
  public static BHistoryId make(String s)
  {
    if (s == null || s.isEmpty() || s.equals("null")) return NULL;
    String body = s.startsWith("/") ? s.substring(1) : s;
    int slash = body.indexOf('/');
    if (slash < 0) throw new InvalidHistoryIdException(new BHistoryId(null, s));
    return new BHistoryId(body.substring(0, slash), body.substring(slash + 1));
  }

  /** The id of the history collected by the first history extension of a point, if any. */
  public static Optional<BHistoryId> getHistoryIdFromPoint(BControlPoint point)
  {
    BHistoryExt[] exts = point.getChildren(BHistoryExt.class);
    if (exts.length == 0) return Optional.empty();
    BHistoryId id = exts[0].getHistoryConfig().getId();
    return id.isNull() ? Optional.empty() : Optional.of(id);
  }

  /** A history name may not be empty nor hold a slash. */
  public static boolean isValidName(String name)
  {
    return name != null && !name.trim().isEmpty() && name.indexOf('/') < 0;
  }

  public static void validateName(String name)
  {
    if (!isValidName(name)) throw new HistoryNameException("Invalid history name: " + name);
  }

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  public String getDeviceName() { return deviceName; }

  /** The history name as shown: with its slot-path escapes undone. */
  public String getHistoryDisplayName()
  {
    return historyName == null ? "" : javax.baja.naming.SlotPath.unescape(historyName);
  }
  public String getHistoryName() { return historyName; }
  public boolean isNull() { return deviceName == null && historyName == null; }

  /** True if both names are set and valid. */
  public boolean isValid()
  {
    return deviceName != null && !deviceName.isEmpty() && isValidName(historyName);
  }

  /** The id with the device name of the given station written as "^". */
  public BHistoryId toShorthand(String stationName)
  {
    if (deviceName != null && deviceName.equals(stationName)) return make("^", historyName);
    return this;
  }

  /** True when the device name is the shorthand "^" (the station that holds the history). */
  public boolean isShorthand() { return "^".equals(deviceName); }

  /** The id with "^" replaced by the given station's name. */
  public BHistoryId fromShorthand(String stationName)
  {
    if ("^".equals(deviceName)) return make(stationName, historyName);
    return this;
  }

  public String encodeToString() { return isNull() ? "null" : "/" + deviceName + "/" + historyName; }

  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(s); }
    catch (RuntimeException e) { throw new IOException("Invalid history id: " + s); }
  }

  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  private final String deviceName;
  private final String historyName;
}
