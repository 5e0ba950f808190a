// Stand-in for the framework core (javax.baja.sys): the marker simple, a tag value that says only
// "present".
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BMarker extends BSimple implements BIDataValue, BIBoolean
{
  public static final BMarker MARKER = new BMarker();
  public static final BMarker DEFAULT = MARKER;

  private BMarker() {}

  public String encodeToString() { return "M"; }
  public BObject decodeFromString(String s) { return MARKER; }
  public String toString(Context cx) { return "marker"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMarker.class);
  /** A marker is there: true. */
  public boolean getBoolean() { return true; }
}
