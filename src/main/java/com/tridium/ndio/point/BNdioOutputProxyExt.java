package com.tridium.ndio.point;

import javax.baja.control.BControlPoint;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioOutputProxyExt is the abstract base for all ND I/O output point
 * proxy extensions.
 */
public abstract class BNdioOutputProxyExt
  extends BNdioProxyExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property hardwareOverride = newProperty(0, new BNdioHardwareOverride(), null);
  
  /** Get the hardwareOverride property. */
  public BNdioHardwareOverride getHardwareOverride() { return (BNdioHardwareOverride)get(hardwareOverride); }
  
  /** Set the hardwareOverride property. */
  public void setHardwareOverride(BNdioHardwareOverride v) { set(hardwareOverride, v, null); }

//region Type

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioOutputProxyExt.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    /////////////////////////////////////////////////////////////////
    // Methods for Points
    /////////////////////////////////////////////////////////////////
    public boolean requiresPointSubscription()
    {
        // Point subscription is needed in order to support hardware override
        // alarms

        BNdioHardwareOverride override = getHardwareOverride();
        // If override alarms are not enabled, we do not need to subscribe
        if (!override.getAlarmEnable())
            return false;

        // Override alarms are enabled so we need to subscribe
        return true;
    }

    /**
     * Makes the parent point ask its extensions again whether subscription is required, for
     * example after alarmEnable changes. Does nothing when there is no parent point.
     */
    public void checkPointSubscription()
    {
        BControlPoint point = getParentPoint();
        if (point != null) 
            point.checkExtensionsRequireSubscription();    
    }

    /////////////////////////////////////////////////////////////////
    // Config
    /////////////////////////////////////////////////////////////////

    public void configOk() 
    { 
        // Once the configuration is valid, the tuning policy is asked to write the desired value
        // so the output is driven without waiting for the next change.
        super.configOk();
        
        getTuning().writeDesired();
    }
}
