/*
 * Provides the Workbench device manager for Modbus devices: a model that offers one device type,
 * sets a device address on each new device and lays out the table columns, and a controller whose
 * New command adds a batch of devices at consecutive addresses. makeModel and makeController pair
 * the two, and promptForNew casts the manager's model back to ModbusModel to reach its
 * address-taking newInstance. The two lexicons at the end supply the dialog's labels and error
 * text.
 */
package com.tridium.modbusCore.ui;

import com.tridium.modbusCore.BModbusDevice;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Workbench UI for managing Modbus devices.
 */
public class BModbusDeviceManager
    extends BDeviceManager
{
    // --- constructor --------------------------------------------------------    

    public BModbusDeviceManager() { }
    
    // --- Type ---------------------------------------------------------------    
    
    public Type getType() { return TYPE; }
    
    public static final Type TYPE = Sys.loadType(BModbusDeviceManager.class);
    
    // --- MgrModel and MgrController creation --------------------------------
    
    protected MgrModel makeModel()
    {
        // Must stay a ModbusModel, since ModbusController.promptForNew casts the model to that
        // class.
        return new ModbusModel(this);
    }
    
    protected MgrController makeController()
    {
        return new ModbusController(this);
    }
    
    // --- ModbusModel Class ---------------------------------------------------
    
    public class ModbusModel
        extends DeviceModel
    {
        public ModbusModel(BModbusDeviceManager manager)
        {
            super(manager);
        }
        
        public MgrTypeInfo[] getNewTypes()
        {
            return MgrTypeInfo.makeArray(BModbusDevice.TYPE);
        }
        
        /**
         * The address is applied only when the created component is a BModbusDevice; any other
         * type comes back with its default address.
         */
        public BComponent newInstance(MgrTypeInfo type, int address) throws Exception
        {
            BComponent obj = super.newInstance(type);
            
            if (obj instanceof BModbusDevice)
            {
                BModbusDevice dev = (BModbusDevice)obj;
                dev.setDeviceAddress(address);
            }    
            
            return obj;
        }
        
        /**
         * Default columns come first and subclass columns after them, so the shared layout keeps
         * its order whatever a subclass adds.
         */
        public MgrColumn[] makeColumns()
        {
            ArrayList<MgrColumn> list = new ArrayList<MgrColumn>();
            addDefaultModbusColumns(list);
            addCustomModbusColumns(list);
            return list.toArray(new MgrColumn[list.size()]);
        }
        
        public void addDefaultModbusColumns(List<MgrColumn> list)
        {
            list.add(new MgrColumn.Name());
            list.add(new MgrColumn.Type(3));
            // getModbusDeviceInstance supplies the argument to the extensions column, so a
            // subclass that overrides it changes what this column is built from.
            list.add(new DeviceExtsColumn(getModbusDeviceInstance()));
            list.add(new MgrColumn.Prop(BModbusDevice.status));
            list.add(new MgrColumn.Prop(BModbusDevice.enabled, 3));
            list.add(new MgrColumn.Prop(BModbusDevice.health, 2));
            list.add(new MgrColumn.Prop(BModbusDevice.deviceAddress, 1));
            list.add(new MgrColumn.Prop(BModbusDevice.modbusConfig, 3));
        }
        
        /**
         * Left empty here as a hook: a subclass overrides it to append its own columns after the
         * defaults.
         */
        public void addCustomModbusColumns(List<MgrColumn> list)
        {
        }
        
        protected BModbusDevice getModbusDeviceInstance()
        {
            return null;
        }
    }
    
    // --- ModbusController Class ---------------------------------------------
    
    public class ModbusController
        extends DeviceController
    {
        public ModbusController(BDeviceManager manager)
        {
            super(manager);
        }
        
        /**
         * Replaces the usual New prompt with one dialog that picks a type, a count and a start
         * address, then returns one edit row per device.
         */
        public MgrEdit promptForNew(Context cx)
                throws Exception
        {
            /////////////////////////////////////////
            // promptNew command override
            // allow for creating more than one device
            // and use typed interface for list 
            //
            MgrTypeInfo[] types = getManager().getModel().getNewTypes();
            if (types == null)
            {
               BDialog.error(getManager(), "Must override BAbstractManager.getNewTypes()");
               return null;
            }
                   
            // Form Grid Pane
            BComponent mockDevice = types[0].newInstance();
            // A throwaway instance of the first type is made only to read the facets of its
            // deviceAddress property.
            Property prop = mockDevice.getProperty("deviceAddress");

            // The property's max facet bounds the addresses, with 247 used when the facet is
            // absent.
            int maxAddress = prop.getFacets().geti("max", 247);
                                    
            BListDropDown typeField = new BListDropDown();
            for(int i = 0; i < types.length; i++) {
                typeField.getList().addItem(types[i]);
            }
            typeField.setSelectedIndex(0);       
            
            BTextField countField = new BTextField("1", 6); 
            BTextField startAddressField = new BTextField("1", 6);
            
            BGridPane grid = new BGridPane(2);
            grid.add(null, new BLabel(superLexicon.getText("add.type")));
            grid.add(null, typeField);
            grid.add(null, new BLabel(superLexicon.getText("add.count")));
            grid.add(null, countField);
            // The label text gets the maximum address, so the user sees the upper limit before
            // choosing a start.
            grid.add(null, new BLabel(lexicon.getText("devManager.add.start", new Object[]{new Integer(maxAddress)})));
            grid.add(null, startAddressField);
            
            // prompt user
            MgrTypeInfo type = null;
            int count = 0;
            int startAddress = 1;
            String title = newCommand.getLabel();
            
            boolean done = false;
            // The dialog reopens until the last address of the batch fits under the maximum;
            // non-numeric text makes parseInt throw, ending the prompt with an exception.
            for(; !done; ) {
                // 3 = ok/cancel buttons, 2 = cancel pressed
                int r = BDialog.open(getManager(), title, grid, 3);
                if (r == 2) return null;

                type = (MgrTypeInfo)typeField.getSelectedItem();
                count = Integer.parseInt(countField.getText());
                startAddress = Integer.parseInt(startAddressField.getText());

                // The last address is start + count - 1, e.g. start 240 and count 10 give 249,
                // which fails against a maximum of 247 and shows the error.
                if (startAddress + count - 1 > maxAddress) {
                    BDialog.error(getManager(), lexicon.getText("devManager.error.invalidCount", new Object[]{new Integer(maxAddress)}));
                }
                else {
                    done = true;
                }
            }

            // now we have our count
            MgrEdit edit = makeEdit(title);
            for(int i = 0; i < count; i++) {
                // An address out of range falls back to 1, e.g. start 0 with count 3 passes the
                // check above (0 + 3 - 1 = 2) and then yields devices at 1, 2 and 3.
                if (startAddress < 1 || startAddress > maxAddress) startAddress = 1;
                // Each row holds a device from ModbusModel.newInstance already carrying its
                // address, with all offered types available for the row.
                MgrEditRow row = new MgrEditRow(((ModbusModel)getManager().getModel()).newInstance(type, startAddress), null, types);
                edit.addRow(row);
                // The default name joins the type's display name with the address, escaped so it
                // is a valid slot name, e.g. a type shown as ModbusDevice at address 5 gives
                // ModbusDevice5.
                row.setDefaultName(SlotPath.escape(type.getDisplayName() + startAddress));
                startAddress++;
            }
            
            return edit;
        
        }
    }
        
    // --- Fields -------------------------------------------------------------

    static final Lexicon superLexicon = Lexicon.make(MgrController.class);
    /**
     * Holds this manager's own keys for the start-address label and the count error, while
     * superLexicon supplies the shared type and count labels.
     */
    static final Lexicon lexicon = Lexicon.make(BModbusDeviceManager.class);
}
