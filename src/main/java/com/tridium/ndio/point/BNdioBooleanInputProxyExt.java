package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioPointTypeEnum;

import javax.baja.control.BBooleanPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read-only proxy for a boolean input. It may only sit under a BBooleanPoint, and a raw zero is
 * reported as true.
 */
public class BNdioBooleanInputProxyExt
  extends BNdioUniversalInputProxyExt
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Property pointType = newProperty(Flags.READONLY, BNdioPointTypeEnum.booleanInput, null);

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNdioBooleanInputProxyExt.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        // Both the inherited parent rules and the BBooleanPoint type must hold for the parent to
        // be accepted.
        if (super.isParentLegal(parent))
           if (parent instanceof BBooleanPoint) return true;
        return false;
    }

    public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

    public void read()
    {
        // While the point is not synchronized no read is made, and the last value stays as it was.
        if ( !pointSynchronized() ) return;
        
        try
        {
            BStatusBoolean value = readBooleanValue();
            // Update the point data
            readOk(value);
        }
        catch (Exception e) 
        {
            // point failed, log the exception message
            readFail(e.getMessage());
        }
    }

    /**
     * The raw reading is stored before conversion, so raw shows the hardware value while the logic
     * is inverted: raw 0 gives true and any other value gives false.
     */
    protected BStatusBoolean readBooleanValue()  throws Exception
    {
        // Read the value, use the I/O type and address
        int value = getBoard().readValue(0, getAddress());
        // Save the raw value using the stub
        setRaw(value);
        // A raw value of zero reads as true
        boolean bvalue = (value == 0) ? true : false;
        return new BStatusBoolean(bvalue);
    }
}
