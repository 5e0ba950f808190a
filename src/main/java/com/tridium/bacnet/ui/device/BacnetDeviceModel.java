/*
 * Defines the columns of the BACnet device manager table for BBacnetDevice components. Most
 * columns are property paths through config and deviceObject. Two custom columns handle editing:
 * DevId edits the object identifier, limited to the device type and numbering multi-row edits in
 * sequence. MacAddr shows and edits the MAC as text and writes back a whole new address, taking
 * the network number from the same row's colNetNum cell. colOid, colNetNum, colMacAddr, colUseCov
 * and colUseCovProperty are public because the learn code fills them in toRow. A separate, shorter
 * column set serves the change-id view.
 */
package com.tridium.bacnet.ui.device;

import com.tridium.bacnet.ui.fe.BBacnetObjectIdentifierFE;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.config.BBacnetConfigDeviceExt;
import javax.baja.bacnet.config.BBacnetDeviceObject;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetObjectType;
import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BacnetDeviceModel defines the columns
 * of the device manager table.
 *
 */
public class BacnetDeviceModel
  extends DeviceModel
{
  public BacnetDeviceModel(BBacnetDeviceManager manager)
  {
    super(manager);
  }

  public BBacnetDeviceManager getBacnetDeviceManager()
  {
    // The cast holds because the only constructor takes a BBacnetDeviceManager.
    return (BBacnetDeviceManager) getManager();
  }

  public MgrTypeInfo[] getNewTypes()
  {
    // The same type list the learn side returns from toTypes, so new and learned devices offer the
    // same choices.
    return getBacnetDeviceManager().toTypes();
  }

  protected MgrColumn[] makeColumns()
  {
    return cols;
  }

  protected MgrColumn colName = new MgrColumn.Name();
  /**
   * This name column is used only in the change-id column set, not in the main table.
   */
  protected MgrColumn colChgIdName = new MgrColumn.Name(5);
  protected MgrColumn colType = new MgrColumn.Type(3);
  /**
   * The extensions column is built from a fresh BBacnetDevice, which serves as the prototype for
   * which extensions exist.
   */
  protected MgrColumn colDeviceExts = new DeviceExtsColumn(new BBacnetDevice());
  /**
   * The object id is read from config, then deviceObject, then objectId. Edits go through DevId,
   * which restricts the type to device.
   */
  public MgrColumn colOid = new DevId(lexicon.getText("deviceManager.deviceId"),
                                      new Property[]
                                      {
                                        BBacnetDevice.config,
                                        BBacnetConfigDeviceExt.deviceObject,
                                        BBacnetDeviceObject.objectId
                                      },
                                      1
  );
  protected MgrColumn colStatus = new MgrColumn.Prop(BDevice.status);
  /**
   * Holds a BInteger, written by the learn side and read back by MacAddr.save when the MAC is
   * saved.
   */
  public MgrColumn colNetNum = new MgrColumn.PropPath(
    lexicon.getText("deviceManager.network"),
    new Property[]
    {
      BBacnetDevice.address,
      BBacnetAddress.networkNumber
    },
    1
  );
  /**
   * A custom column, because the MAC is stored as bytes plus an address type but edited as a
   * string.
   */
  public MgrColumn colMacAddr = new MacAddr();
  protected MgrColumn colMaxApdu = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.maxApdu"),
      new Property[]
      {
          BBacnetDevice.config,
          BBacnetConfigDeviceExt.deviceObject,
          BBacnetDeviceObject.maxAPDULengthAccepted
      },
      2
    );
  protected MgrColumn colSegment = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.segmentation"),
      new Property[] { BBacnetDevice.config, 
                       BBacnetConfigDeviceExt.deviceObject, 
                       BBacnetDeviceObject.segmentationSupported},
      2
    );
  protected MgrColumn colVName = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.vendorName"),
      new Property[] { BBacnetDevice.config, 
                       BBacnetConfigDeviceExt.deviceObject, 
                       BBacnetDeviceObject.vendorName},
      4
    );
  protected MgrColumn colMName = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.modelName"),
      new Property[] { BBacnetDevice.config, 
                       BBacnetConfigDeviceExt.deviceObject, 
                       BBacnetDeviceObject.modelName},
      4
    );
  protected MgrColumn colFwRev = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.fwRev"),
      new Property[] { BBacnetDevice.config, 
                        BBacnetConfigDeviceExt.deviceObject, 
                        BBacnetDeviceObject.firmwareRevision},
      4
    );
  protected MgrColumn colAppSwVer = new MgrColumn.PropPath(
      lexicon.getText("deviceManager.appSwVer"),
      new Property[] { BBacnetDevice.config, 
                       BBacnetConfigDeviceExt.deviceObject, 
                       BBacnetDeviceObject.applicationSoftwareVersion},
      4
    );
  protected MgrColumn colCharSet = new MgrColumn.Prop(
      lexicon.getText("deviceManager.charSet"), 
      BBacnetDevice.characterSet,
      2
    );
  protected MgrColumn colEnabled = new MgrColumn.Prop(BDevice.enabled, 3);
  protected MgrColumn colHealth = new MgrColumn.Prop(BDevice.health, 2);
  public MgrColumn colUseCov = new MgrColumn.Prop(BBacnetDevice.useCov, 3);
  public MgrColumn colUseCovProperty = new MgrColumn.Prop(BBacnetDevice.useCovProperty, 3);
  protected MgrColumn colMaxCovSub = new MgrColumn.Prop(BBacnetDevice.maxCovSubscriptions, 3);
  protected MgrColumn colCovSub = new MgrColumn.Prop(BBacnetDevice.covSubscriptions, 2);
  /**
   * Kept as a field but left out of cols, so it never shows in the table.
   */
  @Deprecated
  protected MgrColumn colPollFreq = new MgrColumn.Prop(BBacnetDevice.pollFrequency, 3);
  /**
   * Display order of the main table, which differs from the declaration order above.
   */
  protected MgrColumn[] cols = {
    colName,
    colType,
    colDeviceExts,
    colOid,
    colStatus,
    colNetNum,
    colMacAddr,
    colMaxApdu,
    colSegment,
    colVName,
    colMName,
    colFwRev,
    colAppSwVer,
    colCharSet,
    colHealth,
    colEnabled,
    colUseCov,
    colUseCovProperty,
    colMaxCovSub,
    colCovSub 

  };

  public MgrColumn[] getChangeIdColumns()
  {
    return changeIdCols;
  }

  /**
   * The reduced column set for changing device ids: name, type and object id.
   */
  protected MgrColumn[] changeIdCols = {
    colChgIdName,
    colType,
    colOid,
  };

  /**
   * Object-id column whose editor offers only the device object type.
   */
  static class DevId
    extends MgrColumn.PropPath
  {
    public DevId(String name, Property[] props, int flags)
    {
      super(name, props, flags);
      // The path is kept so toEditor can choose where to take facets from.
      this.props = props;
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // verify all the rows loaded from same editor class 
      BValue val = rows[0].getCell(colIndex);
      // If the selected rows hold values of different classes, no editor is offered (null is
      // returned).
      for (int i = 1; i < rows.length; ++i)
        if (rows[i].getCell(colIndex).getClass() != val.getClass())
          return null;

      // slight hack here to inherit facets from source component
      // strip out range facets and replace with device range
      BFacets facets;
      // Slot facets come from the target only for a single row and a one-property path. colOid has
      // a three-property path, so it always uses the static facets of its last property.
      if (rows.length == 1 && props.length == 1)
        facets = rows[0].getTarget().getSlotFacets(props[0]);
      else
        facets = props[props.length-1].getFacets();
      // Any inherited range facet is replaced by DEV_RANGE, which limits the editor's type choice
      // to device.
      facets = BFacets.make(facets, "range", DEV_RANGE);

      Context cx = rows[0].getManager().getCurrentContext();
      if (!facets.isNull())
        cx = new BasicContext(cx, facets);

      //try to reuse matching editor
      BWbFieldEditor editor = new BBacnetObjectIdentifierFE();
      // The open editor is reused only when it is exactly the same class; otherwise the new one is
      // kept.
      if (currentEditor != null && currentEditor.getClass() == editor.getClass())
        editor = (BWbFieldEditor)currentEditor;

      // load value into editor
      editor.loadValue(val, cx);
      return editor;
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
      throws Exception
    {
      // save value from field editor
       BWbFieldEditor fe = (BWbFieldEditor)editor;
      BBacnetObjectIdentifier id = (BBacnetObjectIdentifier)fe.saveValue();
      // With several rows, the instance number goes up by one per row in row order. For example,
      // an entry of 100 on three rows gives 100, 101 and 102.
      int inst = id.getInstanceNumber();

      // each following row gets the next instance number
      for (int i=0; i<rows.length; ++i)
        rows[i].setCell(colIndex, BBacnetObjectIdentifier.make(id.getObjectType(), inst + i));
    }

    Property[] props;
    /**
     * A one-entry range pairing ordinal 8 with the device type's tag.
     */
    BEnumRange DEV_RANGE = BEnumRange.make(
                              new int[] { 8 },
                              new String[] { BBacnetObjectType.device.getTag() }
                             );
  }

  /**
   * Shows the MAC as text and, on save, rebuilds the device's whole address from that text and the
   * row's network number.
   */
  static class MacAddr
    extends MgrColumn
  {
    public MacAddr()
    {
      super(lexicon.getText("deviceManager.mac"), 1);
    }

    public Object get(Object row)
    {
      BBacnetDevice dev = (BBacnetDevice)row;
      return BBacnetAddress.bytesToString(dev.getAddress().getAddressType(), dev.getAddress().getMacAddress().getBytes());
    }

    public BValue load(MgrEditRow row)
    {
      BBacnetDevice dev = (BBacnetDevice)row.getTarget();
      BBacnetAddress addr = dev.getAddress();
      return BString.make(BBacnetAddress.bytesToString(addr.getAddressType(), addr.getMacAddress().getBytes()));
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      // Reads the network number from the same row's colNetNum cell, so a network edited in that
      // row is saved together with the MAC.
      int netNum = ((BInteger) row.getCell(
                      ((BBacnetDeviceManager) row.getManager()).bacModel().colNetNum)
                    ).getInt();
      BBacnetDevice dev = (BBacnetDevice)row.getTarget();
      // Works on a copy, so the device's current address is only replaced by the single set call
      // below.
      BBacnetAddress addr = (BBacnetAddress )dev.getAddress().newCopy();

      addr.setNetworkNumber(netNum);
      //find MacAddress type by looking for the string delimiters of each
      //supported mac address type:
      String mac = ((BString) value).getString();
      int ndx = mac.indexOf(".");
      if (ndx > 0) addr.setAddressType(2);            //IP
      else 
      {
        ndx = mac.indexOf(":");
        if (ndx > 0) addr.setAddressType(1);          //Ethernet
        else
        {
          if (!mac.equals("null") && mac.length() <=4)  //short strings are MS/TP macs
            addr.setAddressType(3);
        }
      }
      // The MAC text is parsed with the type just chosen, so a wrong guess above changes how the
      // bytes are decoded.
      addr.setMac(BBacnetAddress.stringToBytes(addr.getAddressType(), 
                                               5, 
                                               ((BString)value).getString()), 
                  null);

      // The whole address is replaced in one set, using the caller's context.
      dev.set(BBacnetDevice.address, addr, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // The editor is built for the first row's value only; other selected rows are not compared.
      BString mac0 = (BString) rows[0].getCell(colIndex);
      
      // make a field editor for the first row's mac address
      BWbFieldEditor editor = BWbFieldEditor.makeFor(mac0, null);

      //try to reuse matching editor
      if (currentEditor != null && currentEditor.getClass() == editor.getClass())
        editor = (BWbFieldEditor)currentEditor;
      
      // load value into editor
      editor.loadValue(mac0, null);
      return editor;
    }

    /**
     * Every selected row gets the same MAC string; unlike DevId, no value is incremented per row.
     */
    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
      throws Exception
    {
      // Retrieve the new value from the editor
      BString mac = (BString)editor.saveValue();
      for (int i=0; i<rows.length; ++i)
        rows[i].setCell(colIndex, mac);
    }
  }


  /**
   * One static lexicon supplies the column labels used in this class, including the one built in
   * MacAddr's constructor.
   */
  static Lexicon lexicon = UiLexicon.makeUiLexicon(BacnetDeviceModel.class);
}
