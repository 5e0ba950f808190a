/*
 * Provides a Workbench device manager for Modbus slave devices. It reuses the Modbus device
 * manager and swaps in an inner model whose offered new type and concrete device are both the
 * slave device. makeModel builds that model, which answers both of the base model's hooks.
 */
package com.tridium.modbusSlave.ui;

import com.tridium.modbusCore.BModbusDevice;
import com.tridium.modbusCore.ui.BModbusDeviceManager;
import com.tridium.modbusSlave.BModbusSlaveDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BModbusSlaveDeviceManager 
    extends BModbusDeviceManager
{
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
    @Override
    public Type getType()
    {
        return TYPE;
    }

    /**
     * Loaded once through the framework type system; getType returns it for every instance.
     */
    public static final Type TYPE
        = Sys.loadType(BModbusSlaveDeviceManager.class);

////////////////////////////////////////////////////////////////
// MgrEditor
////////////////////////////////////////////////////////////////

    protected MgrModel makeModel()
    {
        // Supplies the slave-specific model in place of the base manager's model.
        return new ModbusSlaveModel(this);
    }

////////////////////////////////////////////////////////////////
// MgrModel
////////////////////////////////////////////////////////////////

    /**
     * Manager model that creates Modbus slave devices.
     */
    public class ModbusSlaveModel extends ModbusModel
    {
        ModbusSlaveModel(BModbusSlaveDeviceManager manager)
        {
            // The enclosing manager is the outer instance of the inner ModbusModel superclass.
            super(manager);
        }
    
        @Override
        public MgrTypeInfo[] getNewTypes()
        {
            // A one-element array, so new-device creation offers only the slave device type.
            return MgrTypeInfo.makeArray(BModbusSlaveDevice.TYPE);
        }

        @Override
        protected BModbusDevice getModbusDeviceInstance()
        {
            // Returns a fresh slave device on each call, matching the type listed by getNewTypes.
            return new BModbusSlaveDevice();
        }
    }
}
