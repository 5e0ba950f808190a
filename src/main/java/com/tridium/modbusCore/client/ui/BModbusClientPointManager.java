package com.tridium.modbusCore.client.ui;

import com.tridium.modbusCore.client.point.BModbusClientBooleanProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientEnumBitsProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientNumericBitsProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientNumericProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientRegisterBitProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientStringProxyExt;
import com.tridium.modbusCore.ui.BModbusPointManager;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.Sys;

/**
 * Workbench UI for managing Modbus points under Modbus devices.
 */
public class BModbusClientPointManager
        extends BModbusPointManager
{
    
    /** 
     * Create a new Modbus extension for a Modbus Register Bit Point.
     */
    protected BAbstractProxyExt makeModbusRegisterBitExt()
    {
        // Overrides the base factory hook so register-bit points made here get the client proxy
        // ext. A new instance is returned on every call, so no ext is shared between points.
        return new BModbusClientRegisterBitProxyExt();
    }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public javax.baja.sys.Type getType()
    {
        return TYPE;
    }
    
    /**
     * Registers this class with the type system; getType() must return this same constant.
     */
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BModbusClientPointManager.class);

    /**
     * Create a new Modbus extension for a Modbus Boolean Point.
     */
    protected BAbstractProxyExt makeModbusBooleanExt()
    {
        // Each factory override returns a fresh client-side ext, so every created point owns its
        // own extension.
        return new BModbusClientBooleanProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus Enum Bits Point.
     */
    protected BAbstractProxyExt makeModbusEnumBitsExt()
    {
        return new BModbusClientEnumBitsProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus Numeric Point.
     */
    protected BAbstractProxyExt makeModbusNumericExt()
    {
        // Numeric points created from this manager get the client numeric proxy ext.
        return new BModbusClientNumericProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus Numeric Bits Point.
     */
    protected BAbstractProxyExt makeModbusNumericBitsExt()
    {
        return new BModbusClientNumericBitsProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus String Point.
     */
    protected BAbstractProxyExt makeModbusStringExt()
    {
        // String points get the client string proxy ext.
        return new BModbusClientStringProxyExt();
    }
}
