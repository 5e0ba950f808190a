// Stand-in for the BACnet driver's object of a device, as a component of its config extension (javax.baja.bacnet).
package javax.baja.bacnet;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetObject extends BComponent
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property objectName = newProperty(0, "", null);

  public static final Property pollFrequency = newProperty(0, javax.baja.driver.util.BPollFrequency.normal, null);

  /** The object's type (a dynamic enum for a proprietary type). */
  public javax.baja.sys.BEnum getObjectType()
  {
    int t = getObjectId().getObjectType();
    return javax.baja.bacnet.enums.BBacnetObjectType.isFixed(t) ? javax.baja.bacnet.enums.BBacnetObjectType.make(t) : javax.baja.sys.BDynamicEnum.make(t);
  }
  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }

  /** A component for the object. */
  public static BBacnetObject make(BBacnetObjectIdentifier id)
  {
    BBacnetObject o = id.getObjectType() == 10 ? new javax.baja.bacnet.config.BBacnetFile() : new BBacnetObject();
    o.setObjectId(id);
    return o;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObject.class);
}

