package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioIoTypeEnum;
import com.tridium.ndio.enums.BNdioPointTypeEnum;

import javax.baja.control.BBooleanPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read-write proxy for a boolean output under a BBooleanPoint. Unlike the input, a nonzero raw
 * value reads as true, and every read passes through the hardware override.
 */
public class BNdioBooleanOutputProxyExt
  extends BNdioOutputProxyExt
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Property pointType = newProperty(Flags.READONLY, BNdioPointTypeEnum.booleanOutput, null);

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNdioBooleanOutputProxyExt.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        if (super.isParentLegal(parent))
           if (parent instanceof BBooleanPoint) return true;
        return false;
    }

    public BReadWriteMode getMode() { return BReadWriteMode.readWrite; }

    public void read()
    {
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
     * Returns true only when the value reached the board. A write value with null status is never
     * sent.
     */
    public boolean write(Context cx)
    {
        // If not at steady state, remember to write again once steady state is reached
        if(!Sys.atSteadyState())
            pendingValue = true;
        // The pending flag above is set before this check, so a write refused during startup is
        // still retried once steady state is reached.
        if ( !pointSynchronized() ) return false;
        
        if(getWriteValue().getStatus().isNull())
            return false;
        boolean value = ((BStatusBoolean)getWriteValue()).getBoolean();
        
        try
        {
            writeBooleanValue(value);
            // The written value is reported back as the read value straight away, so the point
            // shows it before the next poll.
            writeOk(getWriteValue());
            // Update the point data
            readOk(new BStatusBoolean(value));        

            return true;
        }
        catch (Exception e) 
        {
            // write failed, log the exception message
            writeFail(e.getMessage());
            return false;
        }
    }

    // If a write is pending, write the value again
    public void atSteadyState()
        throws Exception
    {
        // A null context is passed here; write() reads the current write value itself.
        if(pendingValue)
            write(null);
    }

    /**
     * These flags identify this proxy as a boolean output only.
     */
    public boolean isUniversalInput() { return false; }
    public boolean isAnalogOutput() { return false; }
    public boolean isBooleanOutput() { return true; }

    public BNdioIoTypeEnum getIoType() { return BNdioIoTypeEnum.booleanOutput; }

    protected BStatusBoolean readBooleanValue() throws Exception
    {
        // Read the value, use the I/O type and address
        int value = getBoard().readValue(3, getAddress());
        // Save the raw value using the stub
        setRaw(value);
        // Update the point data
        boolean bvalue = (value == 0) ? false : true;      
        // Read the hardware override
        boolean orval = getBoard().readOverrideValue(3, getAddress());
        // Update the status point with the data
        BStatusBoolean svalue = new BStatusBoolean(bvalue);
        // Depending on the override settings, this may set the overridden, fault or alarm flags on
        // svalue and raise an alarm.
        getHardwareOverride().evaluate(svalue, orval);
        return svalue;
    }

    protected void writeBooleanValue(boolean value)  throws Exception
    {
        // Write the value to the I/O address
        boolean bvalue = value;
        // True is written as 1 and false as 0, which matches the read side where any nonzero value
        // reads as true.
        getBoard().writeValue(3, getAddress(), (bvalue == false) ? 0 : 1);
    }

    private boolean pendingValue = false;
}
