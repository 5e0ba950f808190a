// Stand-in for the BACnet driver's ReinitializeDevice state (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetReinitializedDeviceState extends BFrozenEnum
{
  public static final int COLDSTART = 0;
  public static final int WARMSTART = 1;
  public static final int START_BACKUP = 2;
  public static final int END_BACKUP = 3;
  public static final int START_RESTORE = 4;
  public static final int END_RESTORE = 5;
  public static final int ABORT_RESTORE = 6;
  public static final BBacnetReinitializedDeviceState coldstart = new BBacnetReinitializedDeviceState(COLDSTART);
  public static final BBacnetReinitializedDeviceState warmstart = new BBacnetReinitializedDeviceState(WARMSTART);
  public static final BBacnetReinitializedDeviceState startBackup = new BBacnetReinitializedDeviceState(START_BACKUP);
  public static final BBacnetReinitializedDeviceState endBackup = new BBacnetReinitializedDeviceState(END_BACKUP);
  public static final BBacnetReinitializedDeviceState startRestore = new BBacnetReinitializedDeviceState(START_RESTORE);
  public static final BBacnetReinitializedDeviceState endRestore = new BBacnetReinitializedDeviceState(END_RESTORE);
  public static final BBacnetReinitializedDeviceState abortRestore = new BBacnetReinitializedDeviceState(ABORT_RESTORE);
  public static final BBacnetReinitializedDeviceState DEFAULT = coldstart;

  public static BBacnetReinitializedDeviceState make(int ordinal) { return (BBacnetReinitializedDeviceState)coldstart.getRange().get(ordinal, false); }
  public static BBacnetReinitializedDeviceState make(String tag) { return (BBacnetReinitializedDeviceState)coldstart.getRange().get(tag); }

  private BBacnetReinitializedDeviceState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetReinitializedDeviceState.class);
}

