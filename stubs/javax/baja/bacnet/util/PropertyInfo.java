// Stand-in for the BACnet driver's property information: the ASN.1 type and data type of a property of an object type (javax.baja.bacnet.util).
package javax.baja.bacnet.util;

public class PropertyInfo
{
  public PropertyInfo(int asnType, String type) { this.asnType = asnType; this.type = type; }

  /** The application tag of the property's value (-1 constructed). */
  public int getAsnType() { return asnType; }

  /** The type spec of the property's value ("bacnet:BacnetUnsigned", ...). */
  public String getType() { return type; }

  private final int asnType;
  private final String type;
}

