// Stand-in for the BACnet driver's backup and restore state of a device (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetBackupState extends BFrozenEnum
{
  public static final int IDLE = 0;
  public static final int PREPARING_FOR_BACKUP = 1;
  public static final int PREPARING_FOR_RESTORE = 2;
  public static final int PERFORMING_A_BACKUP = 3;
  public static final int PERFORMING_A_RESTORE = 4;
  public static final int BACKUP_FAILURE = 5;
  public static final int RESTORE_FAILURE = 6;
  public static final BBacnetBackupState idle = new BBacnetBackupState(IDLE);
  public static final BBacnetBackupState preparingForBackup = new BBacnetBackupState(PREPARING_FOR_BACKUP);
  public static final BBacnetBackupState preparingForRestore = new BBacnetBackupState(PREPARING_FOR_RESTORE);
  public static final BBacnetBackupState performingABackup = new BBacnetBackupState(PERFORMING_A_BACKUP);
  public static final BBacnetBackupState performingARestore = new BBacnetBackupState(PERFORMING_A_RESTORE);
  public static final BBacnetBackupState backupFailure = new BBacnetBackupState(BACKUP_FAILURE);
  public static final BBacnetBackupState restoreFailure = new BBacnetBackupState(RESTORE_FAILURE);
  public static final BBacnetBackupState DEFAULT = idle;

  public static BBacnetBackupState make(int ordinal) { return (BBacnetBackupState)idle.getRange().get(ordinal, false); }
  public static BBacnetBackupState make(String tag) { return (BBacnetBackupState)idle.getRange().get(tag); }

  /** The tag of a state, or its number when it has none. */
  public static String tag(int ordinal) { return ordinal >= 0 && ordinal <= RESTORE_FAILURE ? make(ordinal).getTag() : String.valueOf(ordinal); }

  private BBacnetBackupState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetBackupState.class);
}

