// Stand-in for the BACnet driver's property identifier (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBacnetPropertyIdentifier extends BFrozenEnum
{
  public static final int OBJECT_NAME = 77;
  public static final int PROTOCOL_SERVICES_SUPPORTED = 97;
  public static final int VENDOR_IDENTIFIER = 120;
  public static final int LOG_BUFFER = 131;
  public static final int PROTOCOL_REVISION = 139;
  public static final int BACKUP_FAILURE_TIMEOUT = 153;
  public static final int CONFIGURATION_FILES = 154;
  public static final int BACKUP_AND_RESTORE_STATE = 338;
  public static final int BACKUP_PREPARATION_TIME = 339;
  public static final int FILE_SIZE = 42;
  public static final BBacnetPropertyIdentifier objectName = new BBacnetPropertyIdentifier(OBJECT_NAME);
  public static final BBacnetPropertyIdentifier protocolServicesSupported = new BBacnetPropertyIdentifier(PROTOCOL_SERVICES_SUPPORTED);
  public static final BBacnetPropertyIdentifier vendorIdentifier = new BBacnetPropertyIdentifier(VENDOR_IDENTIFIER);
  public static final BBacnetPropertyIdentifier logBuffer = new BBacnetPropertyIdentifier(LOG_BUFFER);
  public static final BBacnetPropertyIdentifier protocolRevision = new BBacnetPropertyIdentifier(PROTOCOL_REVISION);
  public static final BBacnetPropertyIdentifier backupFailureTimeout = new BBacnetPropertyIdentifier(BACKUP_FAILURE_TIMEOUT);
  public static final BBacnetPropertyIdentifier configurationFiles = new BBacnetPropertyIdentifier(CONFIGURATION_FILES);
  public static final BBacnetPropertyIdentifier backupAndRestoreState = new BBacnetPropertyIdentifier(BACKUP_AND_RESTORE_STATE);
  public static final BBacnetPropertyIdentifier backupPreparationTime = new BBacnetPropertyIdentifier(BACKUP_PREPARATION_TIME);
  public static final BBacnetPropertyIdentifier fileSize = new BBacnetPropertyIdentifier(FILE_SIZE);
  public static final BBacnetPropertyIdentifier DEFAULT = objectName;

  public static BBacnetPropertyIdentifier make(int ordinal) { return (BBacnetPropertyIdentifier)objectName.getRange().get(ordinal, false); }
  public static BBacnetPropertyIdentifier make(String tag) { return (BBacnetPropertyIdentifier)objectName.getRange().get(tag); }

  /** The tag of a property, or its number when it has none here. */
  public static String tag(int id)
  {
    // This stub's range holds only these ten properties. So a standard one such as 85
    // (presentValue in BACnet) gives "85", unlike the driver, whose enum names the standard
    // properties.
    for (int o : BBacnetPropertyIdentifier.objectName.getRange().getOrdinals()) if (o == id) return make(id).getTag();
    return String.valueOf(id);
  }

  private BBacnetPropertyIdentifier(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPropertyIdentifier.class);
}

