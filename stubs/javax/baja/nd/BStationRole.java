// Stand-in for the station network API (javax.baja.nd): the role a remote station has towards this
// one in the system definition.
package javax.baja.nd;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStationRole
  extends BFrozenEnum
{
  public static final int PEER = 0;
  public static final int SUBORDINATE = 1;
  public static final int SUPERVISOR = 2;

  public static final BStationRole peer = new BStationRole(PEER);
  public static final BStationRole subordinate = new BStationRole(SUBORDINATE);
  public static final BStationRole supervisor = new BStationRole(SUPERVISOR);

  public static final BStationRole DEFAULT = peer;

  public boolean isPeer() { return getOrdinal() == PEER; }
  public boolean isSubordinate() { return getOrdinal() == SUBORDINATE; }
  public boolean isSupervisor() { return getOrdinal() == SUPERVISOR; }

  private BStationRole(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationRole.class);
}
