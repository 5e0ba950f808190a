package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BBooleanPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the proxy point that is a child of one of the points on the
 * device.
 *
 */
public class BNrioBooleanInputProxyExt extends BUiProxyExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.nrio.points.BNrioBooleanInputProxyExt(2037344232)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "uiType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code uiType} property.
   * @see #getUiType
   */
  public static final Property uiType = newProperty(1, BUniversalInputTypeEnum.di_Normal, null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The type that describes BNrioBooleanInputProxyExt.
   */
  public static final Type TYPE = Sys.loadType(BNrioBooleanInputProxyExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


/**
 * Only allow this proxy extension to be a child of a BBooleanPoint.
 *
 */
@Override
public boolean isParentLegal(BComponent parent)
{
  // The parent must pass the base class check and also be a BBooleanPoint, so this extension
  // cannot sit under numeric or other point types.
  return super.isParentLegal(parent) && parent instanceof BBooleanPoint;
}

  /**
   * Inputs are never written to the device, so the mode is fixed regardless of configuration.
   */
  @Override
  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readonly;
  }

  /**
   * Refreshes the boolean value from the device's cached I/O status. It reports failure instead of
   * a stale value when the type or instance does not fit.
   */
  @Override
  public void ioValueChanged()
  {
    // The device is cast to BNrio16Module, so a device of any other class throws
    // ClassCastException here.
    BINrioIoStatus currentStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
    // Upper bound for valid instances comes from the status object, not from a constant.
    int maxInstance = currentStatus.getMaxUiInstance();
    // Reads only when the input type ordinal equals 1 and the instance lies in 1..maxInstance
    // inclusive. For example, with maxInstance 8, instances 0 and 9 both fail.
    if ((getUiType().getOrdinal() == 1) && (getInstance() >= 1) && (getInstance() <= maxInstance))
    {
      // A copy is changed so the current read value is not mutated before readOk receives the new
      // one.
      BStatusBoolean sbValue = (BStatusBoolean)getReadValue().newCopy();
      sbValue.setValue(currentStatus.getDi(getInstance()));
      readOk(sbValue);
    }
    else
    {
      // Both a wrong input type and an out-of-range instance report the same failure key.
      readFail("readFail.invalidInstanceOrData");
    }
  }
}
