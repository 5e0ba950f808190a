// Stand-in for the BACnet driver's bit string helper: the bit of a named member of a standard bit string (javax.baja.bacnet.util).
package javax.baja.bacnet.util;

import java.util.Arrays;
import java.util.List;

public final class BacnetBitStringUtil
{
  private BacnetBitStringUtil() {}

  /** BACnetServicesSupported, by bit. */
  static final List<String> SERVICES = Arrays.asList(
    "acknowledgeAlarm", "confirmedCovNotification", "confirmedEventNotification", "getAlarmSummary",
    "getEnrollmentSummary", "subscribeCov", "atomicReadFile", "atomicWriteFile", "addListElement",
    "removeListElement", "createObject", "deleteObject", "readProperty", "readPropertyConditional",
    "readPropertyMultiple", "writeProperty", "writePropertyMultiple", "deviceCommunicationControl",
    "confirmedPrivateTransfer", "confirmedTextMessage", "reinitializeDevice", "vtOpen", "vtClose",
    "vtData", "authenticate", "requestKey", "iAm", "iHave", "unconfirmedCovNotification",
    "unconfirmedEventNotification", "unconfirmedPrivateTransfer", "unconfirmedTextMessage",
    "timeSynchronization", "whoHas", "whoIs", "readRange", "utcTimeSynchronization", "lifeSafetyOperation",
    "subscribeCovProperty", "getEventInformation");

  /** The member names of the bit string the context's facets name ("bitString"); the services by default. */
  public static String[] getTags(javax.baja.sys.Context cx)
  {
    return SERVICES.toArray(new String[0]);
  }

  /** The bit of the member in the named bit string, -1 when there is none. */
  public static int getBitIndex(String bitString, String member)
  {
    if (bitString.equals("BacnetServicesSupported")) return SERVICES.indexOf(member);
    return -1;
  }
}

