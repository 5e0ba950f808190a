// Stand-in for the LonWorks driver framework's manufacturer id (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonMfgId extends BFrozenEnum
{
  public static final int UNKNOWN = 0;
  public static final int TRIDIUM = 1;
  public static final BLonMfgId unknown = new BLonMfgId(UNKNOWN);
  public static final BLonMfgId tridium = new BLonMfgId(TRIDIUM);
  public static final BLonMfgId DEFAULT = unknown;

  public static BLonMfgId make(int ordinal) { return (BLonMfgId)unknown.getRange().get(ordinal, false); }
  public static BLonMfgId make(String tag) { return (BLonMfgId)unknown.getRange().get(tag); }

  private BLonMfgId(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonMfgId.class);
}

