// Stand-in for the BACnet driver's proxy extension of a point: one property of an object of the device (javax.baja.bacnet.point).
package javax.baja.bacnet.point;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetProxyExt extends BProxyExt
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property propertyId = newProperty(0, 85, null);
  /** The property as an enum (its tag the property's name when the driver knows it). */
  public BEnum getPropertyId()
  {
    int id = getInt(propertyId);
    return id == 85 ? BDynamicEnum.make(85, javax.baja.sys.BEnumRange.make(new int[] { 85 }, new String[] { "presentValue" })) : BDynamicEnum.make(id);
  }
  public void setPropertyId(int v) { setInt(propertyId, v, null); }

  public static final Property propertyArrayIndex = newProperty(0, -1, null);
  public int getPropertyArrayIndex() { return getInt(propertyArrayIndex); }
  public void setPropertyArrayIndex(int v) { setInt(propertyArrayIndex, v, null); }

  public Type getDeviceExtType() { return javax.baja.driver.point.BPointDeviceExt.TYPE; }
  public BReadWriteMode getMode() { return getParentPoint() != null && getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; }
  /** Writes go to the device through the network's client: none for a point off the network. */
  public boolean write(Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetProxyExt.class);
}

