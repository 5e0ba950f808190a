package com.tridium.modbusCore.server.ui;

import com.tridium.modbusCore.server.point.BModbusServerBooleanProxyExt;
import com.tridium.modbusCore.server.point.BModbusServerNumericProxyExt;
import com.tridium.modbusCore.server.point.BModbusServerRegisterBitProxyExt;
import com.tridium.modbusCore.ui.BModbusPointManager;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.Sys;

/**
 * Workbench UI for managing Modbus points under Modbus devices.
 */
public class BModbusServerPointManager
    extends BModbusPointManager
{
    
    public javax.baja.sys.Type getType() { return TYPE; }
    /**
     * Registers the server manager type; getType() returns this constant.
     */
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BModbusServerPointManager.class);
    
    /**
     * Indicates whether this is a Modbus slave device.
     */
    protected boolean isModbusSlave()
    {
        // Always true here, so the base manager treats every device under this view as a slave
        // device.
        return true;
    }
    
    /** 
     * Create a new Modbus extension for a Modbus Register Bit Point.
     */
    protected BAbstractProxyExt makeModbusRegisterBitExt()
    {
        // Each factory override returns a fresh server-side ext, so no ext is shared between
        // points.
        return new BModbusServerRegisterBitProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus Boolean Point.
     */
    protected BAbstractProxyExt makeModbusBooleanExt()
    {
        return new BModbusServerBooleanProxyExt();
    }

    /**
     * Create a new Modbus extension for a Modbus Numeric Point.
     */
    protected BAbstractProxyExt makeModbusNumericExt()
    {
        return new BModbusServerNumericProxyExt();
    }
}
