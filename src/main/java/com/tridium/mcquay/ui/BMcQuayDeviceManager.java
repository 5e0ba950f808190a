/*
 * Shows McQuay devices and device folders in a Workbench table under either a network or a folder.
 * The inner Model chooses which component types become rows, which type can be created, and the
 * column set. The Controller keeps the default device commands. getNetwork and getDeviceFolder
 * work out the network or folder from the component being viewed, and both return null for any
 * other kind of component.
 */
package com.tridium.mcquay.ui;

import com.tridium.mcquay.BMcQuayDevice;
import com.tridium.mcquay.BMcQuayDeviceFolder;
import com.tridium.mcquay.BMcQuayNetwork;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 *  The Mcquay Devices manager class.
 *
 */
public class BMcQuayDeviceManager extends BDeviceManager {

    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMcQuayDeviceManager.class);

    protected MgrModel makeModel()
    {
        return new Model(this);
    }

    protected MgrController makeController()
    {
        return new Controller(this);
    }

    public BMcQuayNetwork getNetwork()
    {
        javax.baja.sys.BObject cur = this.getCurrentValue();
        // From a folder, the network is reached through the folder's getNetwork and then cast to
        // the McQuay network type.
        if (cur instanceof BMcQuayDeviceFolder) return (BMcQuayNetwork) ((BMcQuayDeviceFolder) cur).getNetwork();
        if (cur instanceof BMcQuayNetwork) return (BMcQuayNetwork) cur;
        return null;
    }


    public BMcQuayDeviceFolder getDeviceFolder()
    {
        javax.baja.sys.BObject cur = this.getCurrentValue();
        if (cur instanceof BMcQuayDeviceFolder) return (BMcQuayDeviceFolder) cur;
        return null;
    }


    BMcQuayDevice device;

    class Model extends DeviceModel
    {
        Model(BDeviceManager mgr)
        {
            super(mgr);
        }

        // MgrModel

        public Type[] getIncludeTypes()
        {
            // Folders are included with devices, so sub-folders appear as rows next to the
            // devices.
            return new Type[] {BMcQuayDevice.TYPE, BMcQuayDeviceFolder.TYPE};
        }

        public MgrTypeInfo[] getNewTypes()
        {
            // Only the device type is offered for creation; folders are listed but not offered
            // here.
            return new MgrTypeInfo[] { MgrTypeInfo.make(BMcQuayDevice.TYPE) };
        }

        // DeviceModel

        protected MgrColumn[] makeColumns()
        {
            // The integer argument of Path, Prop and Type is the column's flag set as MgrColumn
            // defines it; the two Prop columns show the device's node address properties.
            return new MgrColumn[]{
                    new MgrColumn.Name(),
                            new DeviceExtsColumn(new BMcQuayDevice()),
                            new MgrColumn.Path(2),
                            new MgrColumn.Prop(BMcQuayDevice.masterNodeL2Addr, 1),
                            new MgrColumn.Prop(BMcQuayDevice.slaveNodeL3Addr, 1),
                            new MgrColumn.Type(2),
            };
        }
    }

    class Controller extends DeviceController
    {
        Controller(BDeviceManager mgr)
        {
            super(mgr);
        }

        @Override
        public void updateCommands()
        {
            // Adds nothing to the inherited command handling.
            super.updateCommands();
        }
    }

}
