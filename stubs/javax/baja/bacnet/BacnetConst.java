// Stand-in for the BACnet driver's constants (javax.baja.bacnet).
package javax.baja.bacnet;

public interface BacnetConst
{
  int OBJECT_NAME = 77;
  int LOG_BUFFER = 131;

  /** The names of the primitive application tags, by tag number. */
  String[] ASN_PRIMITIVE_TAGS = { "Null", "Boolean", "Unsigned", "Integer", "Real", "Double", "OctetString",
    "CharacterString", "BitString", "Enumerated", "Date", "Time", "ObjectIdentifier" };

  /** The context of slots the driver adds that are not written back to the device. */
  javax.baja.sys.Context noWrite = new javax.baja.sys.BasicContext();
}

