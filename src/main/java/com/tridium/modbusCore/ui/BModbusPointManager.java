/*
 * Builds the Workbench table and add dialog for Modbus proxy points. The model chooses the column
 * set and the list of creatable types, and turns each chosen type, start address and offset into a
 * control point carrying a configured proxy extension. The controller's promptForNew asks for
 * type, count, start address and data type, checks the address against the type, then calls the
 * model once per offset and names each new row. The column classes read and write single proxy
 * extension properties and show blank cells for extensions that lack them. isModbusSlave switches
 * the column set, the type list, the address rules and whether register or status type may be
 * edited.
 */
package com.tridium.modbusCore.ui;

import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BAddressFormatEnum;
import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;
import com.tridium.modbusCore.enums.BStatusTypeEnum;
import com.tridium.modbusCore.point.BEnumBitsPoint;
import com.tridium.modbusCore.point.BEnumBitsWritable;
import com.tridium.modbusCore.point.BIModbusBooleanProxyExt;
import com.tridium.modbusCore.point.BIModbusEnumBitsProxyExt;
import com.tridium.modbusCore.point.BIModbusNumericBitsProxyExt;
import com.tridium.modbusCore.point.BIModbusNumericProxyExt;
import com.tridium.modbusCore.point.BIModbusReadProxyExt;
import com.tridium.modbusCore.point.BIModbusRegisterBitProxyExt;
import com.tridium.modbusCore.point.BIModbusStringProxyExt;
import com.tridium.modbusCore.point.BModbusProxyExt;
import com.tridium.modbusCore.point.BNumericBitsPoint;
import com.tridium.modbusCore.point.BNumericBitsWritable;
import com.tridium.modbusCore.point.BRegisterBitPoint;
import com.tridium.modbusCore.point.BRegisterBitWritable;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Point manager for Modbus proxy points.
 * Adds columns for the Modbus proxy extension properties (address, register type,
 * data type, status type and bit fields) and a dialog for adding a range of points.
 * Subclasses supply the actual proxy extensions.
 */
public class BModbusPointManager
  extends BPointManager
{
  /**
   * Returns the type registered for this class through Sys.loadType on the next line.
   */
  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BModbusPointManager.class);

//region "Manager"

////////////////////////////////////////////////////////////////
// Manager
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new ModbusPointModel(this); }

  /**
   * Make the instance used to control this managers behaviour
   */
  protected MgrController makeController()
  {
    // Supplies the controller whose promptForNew replaces the generic new-point prompt with the
    // start-address dialog.
    return new ModbusPointController(this);
  }

//endregion



//region "Columns"
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  static final Lexicon superLexicon = Lexicon.make(MgrController.class);
  /**
   * Text source for this module's column titles, dialog labels, default row names and address
   * error messages.
   */
  static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BModbusPointManager.class);
  /**
   * Driver lexicon, used only to fetch the "out" label for the value column.
   */
  static Lexicon driverLex = Lexicon.make("driver");
  static String lexOut = driverLex.getText("out");

  /**
   * The constructor argument is the column's flag set, passed through to MgrColumn unchanged.
   */
  MgrColumn colPath = new MgrColumn.Path(2);
  MgrColumn colName = new MgrColumn.Name();
  /**
   * ModbusType is used instead of the plain type column so that boolean, enum and numeric points
   * carrying bit extensions show their bit point types.
   */
  MgrColumn colType = new ModbusType(3);
  /**
   * Shows the point's string form under the driver's "out" title.
   */
  MgrColumn colValue = new MgrColumn.ToString(lexOut, 0);

  // Modbus proxy extension properties
  MgrColumn colPollFreq =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BModbusProxyExt.pollFrequency },
    3);

  /**
   * Reaches through the point's proxyExt slot to the Modbus dataAddress property.
   */
  MgrColumn colDataAddress =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BModbusProxyExt.dataAddress },
    3);

  /**
   * Register type, data type, status type and the bit columns are custom columns, so rows whose
   * extension lacks the property show blank cells instead of failing.
   */
  MgrColumn colRegType = new ModbusRegType();

  MgrColumn colDataType = new ModbusDataType();

  MgrColumn colStatusType = new ModbusStatusType();

  MgrColumn colBitNumber = new ModbusBitNumber();

  MgrColumn colBeginningBit = new ModbusBeginningBit();

  MgrColumn colNumberOfBits = new ModbusNumberOfBits();

  /**
   * The device facets live on the extension, while colFacets shows the point's own facets;
   * newInstance starts the device facets as a copy of the point facets.
   */
  MgrColumn colDeviceFacets =
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BModbusProxyExt.deviceFacets }, 3);

  /**
   * The point's own facets, read directly from the point rather than through the proxy extension.
   */
  MgrColumn colFacets = new MgrColumn.Prop(BControlPoint.facets, 3);

  /**
   * The extension's conversion property, shown beside the two facet columns it converts between.
   */
  MgrColumn colConversion = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BModbusProxyExt.conversion}, 3);

  /**
   * Enabled is a BProxyExt property, so this column shows it for any BProxyExt, not only Modbus
   * ones.
   */
  MgrColumn colEnabled =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.enabled },
      3);

  /**
   * Last value read from the device, taken from the extension's readValue.
   */
  MgrColumn colDeviceValue =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.readValue },
    2);

  /**
   * Despite the field name, this column shows the extension's writeValue.
   */
  MgrColumn colExeResult =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue },
    2);

  /**
   * Tuning policy name, read through the proxy extension.
   */
  MgrColumn colTuning = new MgrColumn.PropPath(
            new Property[]{BControlPoint.proxyExt, BProxyExt.tuningPolicyName}, 3);

  // read-only column for the absolute Modbus address of the point ext
  MgrColumn colAbsAddress = new ModbusAbsAddress();

  // read-only column for the data source of the point
  MgrColumn colDataSource = new ModbusDataSource();

  // read-only view of the proxy ext's fault cause
  MgrColumn colFaultCause =
    new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 2);

  // number of registers, for string points
  MgrColumn colNumRegisters = new ModbusNumRegisters();

  // Column set used when not acting as a Modbus slave
  MgrColumn[] modbusCols =
    {
      colPath, colName, colType, colValue, colEnabled, colTuning, colAbsAddress, colFaultCause,
      colPollFreq, colDataAddress,
      colRegType, colDataType, colStatusType,
      colBitNumber,
      colBeginningBit, colNumberOfBits,
      colDataSource, colNumRegisters,
      colDeviceFacets, colFacets,
      colConversion,
      colDeviceValue, colExeResult
    };

  // Column subset used when acting as a Modbus slave
  MgrColumn[] modbusSlaveCols =
      {
        colPath, colName, colType, colValue, colEnabled, colTuning,
        colPollFreq, colDataAddress, colFaultCause,
        colRegType, colDataType, colStatusType,
        colBitNumber,
        colBeginningBit, colNumberOfBits,
        colDeviceFacets, colFacets,
        colConversion,
        colDeviceValue, colExeResult
      };



//endregion

//region "class PointModel"

////////////////////////////////////////////////////////////////
// PointModel
////////////////////////////////////////////////////////////////

  public class ModbusPointModel
    extends PointModel
  {
    /**
     * Binds the model to this manager so makeColumns and getNewTypes can reach isModbusSlave.
     */
    ModbusPointModel(BModbusPointManager mgr) { super(mgr); }

    /**
     * The master set adds the absolute address, data source and number-of-registers columns; the
     * slave set leaves them out and places fault cause after the data address.
     */
    protected MgrColumn[] makeColumns()
    {
      // Calls the manager's isModbusSlave, so a subclass override decides which set is used.
      if (isModbusSlave())
      {
        return modbusSlaveCols;
      }
      return modbusCols;
    }

    /**
     * The first type added ends up as the default selection in the add dialog, because
     * promptForNew selects index 0.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      // get list of new component types
      ArrayList<MgrTypeInfo> list = new ArrayList<>();
      // Boolean, numeric and register-bit types are offered in both modes, each with its writable
      // variant.
      addBooleanPointTypes(list, true);
      addNumericPointTypes(list, true);
      addRegisterBitPointTypes(list, true);
      // Only the master mode offers string, enum-bits and numeric-bits types.
      if (!isModbusSlave()) {
        addStringPointTypes(list, false);
        addEnumBitsPointTypes(list, true);
        addNumericBitsPointTypes(list, true);
      }

      // convert to array
      MgrTypeInfo[] array = new MgrTypeInfo[list.size()];
      // The array is presized to the list, so toArray fills it in place and returns it.
      list.toArray(array);
      return array;
    }



    /**
     * When writable is true the writable variant is added first, so it precedes the read-only type
     * in the list.
     */
    public void addEnumBitsPointTypes(List<MgrTypeInfo> list, boolean writable)
    {
      if (writable) list.add(MgrTypeInfo.make(BEnumBitsWritable.TYPE.getTypeInfo()));
      list.add(MgrTypeInfo.make(BEnumBitsPoint.TYPE.getTypeInfo()));
    }

    /**
     * Same ordering as addEnumBitsPointTypes, for the numeric-bits types.
     */
    public void addNumericBitsPointTypes(List<MgrTypeInfo> list, boolean writable)
    {
      if (writable) list.add(MgrTypeInfo.make(BNumericBitsWritable.TYPE.getTypeInfo()));
      list.add(MgrTypeInfo.make(BNumericBitsPoint.TYPE.getTypeInfo()));
    }

    /**
     * Same ordering, for the register-bit types.
     */
    public void addRegisterBitPointTypes(List<MgrTypeInfo> list, boolean writable)
    {
      if (writable) list.add(MgrTypeInfo.make(BRegisterBitWritable.TYPE.getTypeInfo()));
      list.add(MgrTypeInfo.make(BRegisterBitPoint.TYPE.getTypeInfo()));
    }

    /**
     * Create a new instance of a child component given the selected type.
     */
    public BComponent newInstance(MgrTypeInfo type)
      throws Exception
    {
      // The bit types are not instantiated themselves; each maps to a plain boolean, enum or
      // numeric point paired with the matching bit extension.
      BControlPoint pt = null;
      // Stays a BNullProxyExt when the created point matches none of the branches below, for
      // example an enum point that is not a bits type.
      BAbstractProxyExt ext = new BNullProxyExt();
      // Types are compared as MgrTypeInfo values; this overload builds them from getTypeInfo(),
      // while the offset overload builds them from the TYPE directly.
      if (type.equals(MgrTypeInfo.make(BRegisterBitPoint.TYPE.getTypeInfo()))) {
        pt = new BBooleanPoint();
        ext = makeModbusRegisterBitExt();
      } else if (type.equals(MgrTypeInfo.make(BRegisterBitWritable.TYPE.getTypeInfo()))) {
        pt = new BBooleanWritable();
        ext = makeModbusRegisterBitExt();
      } else if (type.equals(MgrTypeInfo.make(BEnumBitsPoint.TYPE.getTypeInfo()))) {
        pt = new BEnumPoint();
        ext = makeModbusEnumBitsExt();
      } else if (type.equals(MgrTypeInfo.make(BEnumBitsWritable.TYPE.getTypeInfo()))) {
        pt = new BEnumWritable();
        ext = makeModbusEnumBitsExt();
      } else if (type.equals(MgrTypeInfo.make(BNumericBitsPoint.TYPE.getTypeInfo()))) {
        pt = new BNumericPoint();
        ext = makeModbusNumericBitsExt();
      } else if (type.equals(MgrTypeInfo.make(BNumericBitsWritable.TYPE.getTypeInfo()))) {
        pt = new BNumericWritable();
        ext = makeModbusNumericBitsExt();
      } else {
        // Any other type is instantiated as given; the instanceof checks also cover writable
        // subclasses, so a BBooleanWritable gets the boolean extension.
        pt = (BControlPoint)type.newInstance();
        if (pt instanceof BBooleanPoint) {
          ext = makeModbusBooleanExt();
        } else if (pt instanceof BNumericPoint) {
          ext = makeModbusNumericExt();
        } else if (pt instanceof BStringPoint) {
          ext = makeModbusStringExt();
        }
      }
      // The device facets start equal to the point's facets but are a separate copy, so later
      // edits to one do not change the other.
      BFacets deviceFacets = (BFacets)pt.getFacets().newCopy();
      ((BProxyExt)ext).setDeviceFacets(deviceFacets);
      // The extension is attached only after it is configured, so the point never holds a partly
      // set up extension.
      pt.setProxyExt(ext);
      return (BComponent)pt;
    }

    /**
     * Create the point at the given offset from the start address.
     * Bit points pack 16 bits per register; float and long numerics take two registers.
     */
    public BComponent newInstance(MgrTypeInfo type, BFlexAddress startAddress, int offset, BDataTypeEnum dataType)
            throws Exception
    {
      // Same type mapping as the one-argument newInstance, but the extension also gets an address
      // and bit derived from offset, the position of this point in the run being created.
      BControlPoint pt = null;
      BAbstractProxyExt ext = new BNullProxyExt();
      // Register-bit points pack 16 per register: the register is start plus offset/16 and the bit
      // is offset%16. With offset 37 the point lands on register start+2, bit 5.
      if (type.equals(MgrTypeInfo.make(BRegisterBitPoint.TYPE))) {
        pt = new BBooleanPoint();
        ext = makeModbusRegisterBitExt();
        BFlexAddress addr = new BFlexAddress();
        // The new address copies the start address's format so it is read the same way as the
        // address the user typed.
        addr.setAddressFormat(startAddress.getAddressFormat());
        // getDataAddressNoModbusAltering gives the integer base that the offset is added to; the
        // new address is then set from that integer.
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusRegisterBitProxyExt)ext).setBitNumber(offset%16);
        // Register type is set from the address only for Modbus-format addresses; other formats
        // keep the extension's own default register type.
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusRegisterBitProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusRegisterBitProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BRegisterBitWritable.TYPE))) {
        // Writable register-bit points use the same 16-bits-per-register packing as the read-only
        // ones.
        pt = new BBooleanWritable();
        ext = makeModbusRegisterBitExt();
        BFlexAddress addr = new BFlexAddress();
        addr.setAddressFormat(startAddress.getAddressFormat());
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusRegisterBitProxyExt)ext).setBitNumber(offset%16);
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusRegisterBitProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusRegisterBitProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BEnumBitsPoint.TYPE))) {
        // Enum-bits points advance one bit per offset via beginningBit; numberOfBits is left at
        // the extension's default, so successive points start one bit apart.
        pt = new BEnumPoint();
        ext = makeModbusEnumBitsExt();
        BFlexAddress addr = new BFlexAddress();
        addr.setAddressFormat(startAddress.getAddressFormat());
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusEnumBitsProxyExt)ext).setBeginningBit(offset%16);
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusEnumBitsProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusEnumBitsProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BEnumBitsWritable.TYPE))) {
        // Same packing and register-type rules as BEnumBitsPoint, on a writable enum point.
        pt = new BEnumWritable();
        ext = makeModbusEnumBitsExt();
        BFlexAddress addr = new BFlexAddress();
        addr.setAddressFormat(startAddress.getAddressFormat());
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusEnumBitsProxyExt)ext).setBeginningBit(offset%16);
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusEnumBitsProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusEnumBitsProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BNumericBitsPoint.TYPE))) {
        // Numeric-bits points follow the same layout as enum bits: register start+offset/16,
        // beginning bit offset%16.
        pt = new BNumericPoint();
        ext = makeModbusNumericBitsExt();
        BFlexAddress addr = new BFlexAddress();
        addr.setAddressFormat(startAddress.getAddressFormat());
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusNumericBitsProxyExt)ext).setBeginningBit(offset%16);
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusNumericBitsProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusNumericBitsProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BNumericBitsWritable.TYPE))) {
        // Writable numeric-bits variant, same layout rules.
        pt = new BNumericWritable();
        ext = makeModbusNumericBitsExt();
        BFlexAddress addr = new BFlexAddress();
        addr.setAddressFormat(startAddress.getAddressFormat());
        addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + (offset/16));
        ((BModbusProxyExt) ext).setDataAddress(addr);
        ((BIModbusNumericBitsProxyExt)ext).setBeginningBit(offset%16);
        if (addr.isModbusFormat()) {
          if (addr.isModbusHoldingAddress()) {
            ((BIModbusNumericBitsProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
          } else if (addr.isModbusInputAddress()) {
            ((BIModbusNumericBitsProxyExt)ext).setRegType(BRegisterTypeEnum.input);
          }
        }
      } else {
        // Non-bit types are instantiated directly, and the address stride depends on which point
        // class results.
        pt = (BControlPoint)type.newInstance();
        if (pt instanceof BBooleanPoint) {
          ext = makeModbusBooleanExt();
          BFlexAddress addr = new BFlexAddress();
          addr.setAddressFormat(startAddress.getAddressFormat());
          // Booleans take one address each: the address is start+offset.
          addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + offset);
          ((BModbusProxyExt) ext).setDataAddress(addr);
          // A coil address selects the coil status type and a status address selects the input
          // status type; otherwise the extension keeps its default.
          if (addr.isModbusFormat()) {
            if (addr.isModbusCoilAddress()) {
              ((BIModbusBooleanProxyExt)ext).setStatusType(BStatusTypeEnum.coil);
            } else if (addr.isModbusStatusAddress()) {
              ((BIModbusBooleanProxyExt)ext).setStatusType(BStatusTypeEnum.input);
            }
          }
        } else if (pt instanceof BNumericPoint) {
          ext = makeModbusNumericExt();
          BFlexAddress addr = new BFlexAddress();
          addr.setAddressFormat(startAddress.getAddressFormat());
          // Float and long values occupy two registers, so the stride doubles: offset 3 gives
          // start+6 for a float but start+3 for an integer.
          if (dataType.equals(BDataTypeEnum.floatType) || dataType.equals(BDataTypeEnum.longType)) {
            addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + offset*2);
          } else {
            addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + offset);
          }
          ((BModbusProxyExt) ext).setDataAddress(addr);
          ((BIModbusNumericProxyExt)ext).setDataType(dataType);
          if (addr.isModbusFormat()) {
            if (addr.isModbusHoldingAddress()) {
              ((BIModbusNumericProxyExt)ext).setRegType(BRegisterTypeEnum.holding);
            } else if (addr.isModbusInputAddress()) {
              ((BIModbusNumericProxyExt)ext).setRegType(BRegisterTypeEnum.input);
            }
          }
        } else if (pt instanceof BStringPoint) {
          // String points only receive the address; no register or status type is derived from it
          // here.
          ext = makeModbusStringExt();
          BFlexAddress addr = new BFlexAddress();
          addr.setAddressFormat(startAddress.getAddressFormat());
          addr.setAddressFromInt(startAddress.getDataAddressNoModbusAltering() + offset);
          ((BModbusProxyExt) ext).setDataAddress(addr);
        }
      }
      // Same device-facet seeding as the one-argument newInstance.
      BFacets deviceFacets = (BFacets)pt.getFacets().newCopy();
      ((BProxyExt)ext).setDeviceFacets(deviceFacets);
      pt.setProxyExt(ext);
      return (BComponent)pt;
    }
  }


//endregion

//region "class PointController"

////////////////////////////////////////////////////////////////
// PointController
////////////////////////////////////////////////////////////////

  public class ModbusPointController
    extends PointController
  {
    /**
     * Passes the manager to PointController; getManager() later returns it for the model and
     * dialogs.
     */
    public ModbusPointController(BPointManager manager) {
      super(manager);
    }

    /**
     * Prompt for the type, count, start address and data type of new points.
     */
    public MgrEdit promptForNew(Context cx)
      throws Exception
    {
      // get list of new component types
      MgrTypeInfo[] types = getManager().getModel().getNewTypes();
      // A null type list leaves nothing to offer, so the user sees an error and no edit is
      // returned.
      if (types == null)
      {
        BDialog.error(getManager(), "Must override BAbstractManager.getNewTypes()");
        return null;
      }

      // types drop down
      BListDropDown typeField = new BListDropDown();
      // The MgrTypeInfo objects themselves are the list items, so getSelectedItem later returns
      // the chosen type directly.
      for (int i=0; i<types.length; ++i)
        typeField.getList().addItem(types[i]);
      typeField.setSelectedIndex(0);

      // number to create field
      BTextField countField = new BTextField("1", 6);

      // starting point address field
      BFlexAddress val = new BFlexAddress();
      // The start address begins in Modbus format, which is the only format validAddress checks.
      val.setAddressFormat(BAddressFormatEnum.modbus);
      // Workbench picks a field editor registered for BFlexAddress; loadValue fills it before the
      // dialog opens.
      BWbFieldEditor startAddressEditor = BWbFieldEditor.makeFor(val);
      startAddressEditor.loadValue(val);

      // data type drop down
      BListDropDown dataType = new BListDropDown();
      // integerType is used only to reach the BDataTypeEnum range; its ordinals give every data
      // type in ordinal order.
      int[] ordinals = BDataTypeEnum.integerType.getRange().getOrdinals();
      String[] tags = new String[ordinals.length];
      for (int i = 0; i < tags.length; i++) {
        tags[i] = BDataTypeEnum.integerType.getRange().get(ordinals[i]).getTag();
      }
      for (int i = 0; i < tags.length; i++) {
        dataType.getList().addItem(tags[i]);
      }
      // The first data type in the range is preselected.
      dataType.setSelectedIndex(0);

      // Build dialog box
      BGridPane grid = new BGridPane(2);
      // The two-column grid lays out label and field pairs row by row: type, count, start address,
      // data type.
      grid.add(null, new BLabel(superLexicon.getText("add.type")));
      grid.add(null, typeField);
      grid.add(null, new BLabel(superLexicon.getText("add.count")));
      grid.add(null, countField);
      grid.add(null, new BLabel(lexicon.getText("pointManager.add.startAddress")));
      grid.add(null, startAddressEditor);
      grid.add(null, new BLabel(lexicon.getText("pointManager.add.dataType")));
      grid.add(null, dataType);

      // The new command's label titles both the dialog and the resulting edit.
      String title = newCommand.getLabel();
      MgrTypeInfo type = null;
      int count = 0;
      BFlexAddress startAddress = null;
      BDataTypeEnum dType = null;
      boolean done = false;
      // The dialog reopens until the address passes validation or the user cancels; the fields
      // keep their values so the user can correct them.
      while (!done) {
        // 3 = ok and cancel buttons, 2 = cancel
        int r = BDialog.open(getManager(), title, grid, 3);
        // Cancel returns null, so no points are created.
        if (r == 2)
          return null;
        type = (MgrTypeInfo)typeField.getSelectedItem();
        // A non-numeric count throws NumberFormatException out of this method; zero or a negative
        // count creates no rows.
        count = Integer.parseInt(countField.getText());
        // saveValue returns the address as edited; it is the base that every offset in the run is
        // added to.
        startAddress = (BFlexAddress) startAddressEditor.saveValue();
        // The selected tag is looked up in the range to recover the BDataTypeEnum value.
        dType = (BDataTypeEnum) BDataTypeEnum.integerType.getRange().get((String) dataType.getSelectedItem());

        // validAddress sets errorMsg as a side effect, so the message shown is the one from this
        // call's failing rule.
        if (!validAddress(type, startAddress)) {
          BDialog.error(getManager(), errorMsg);
        } else {
          // Leaving the loop keeps the last read type, count, address and data type for the
          // creation step below.
          done = true;
        }
      }

      // init edit
      MgrEdit edit = makeEdit(title);

      // add specified number
      for (int i=0; i<count; ++i)
      {
        // component
        BComponent comp = ((ModbusPointModel) getManager().getModel()).newInstance(type, startAddress, i, dType);

        // edit row
        MgrEditRow row = new MgrEditRow(comp, null, types);
        // Each row is offered the full type list so its type can still be changed in the edit.
        edit.addRow(row);

        // Default names are built from the type's display name and the point's own address, so
        // points in one run get distinct names.
        if (comp instanceof BControlPoint) {
          BAbstractProxyExt ext = ((BControlPoint)comp).getProxyExt();
          if (ext instanceof BModbusProxyExt) {
            // Enum-bits points in a run can share a register, so the loop index is appended after
            // a hyphen: display name, address string, "-", i.
            if (ext instanceof BIModbusEnumBitsProxyExt) {
              row.setDefaultName(
                SlotPath.escape(
                    type.getDisplayName() +
                    ((BModbusProxyExt) ext)
                        .getDataAddress().getAddress() +
                        "-" + i));
            } else if (ext instanceof BIModbusNumericBitsProxyExt) {
              // Numeric-bits points share registers in the same way and use the same name pattern.
              row.setDefaultName(
                SlotPath.escape(
                    type.getDisplayName() +
                    ((BModbusProxyExt) ext).getDataAddress().getAddress() +
                        "-" + i));
            } else if (ext instanceof BIModbusRegisterBitProxyExt) {
              // Register-bit names end with the lexicon's bit text and i%16, which equals the
              // bitNumber that newInstance set for the same offset.
              row.setDefaultName(
                SlotPath.escape(
                    type.getDisplayName() +
                    ((BModbusProxyExt) ext).getDataAddress().getAddress() +
                    lexicon.getText("pointManager.bit") +
                    (i%16)));
            } else {
              // Other Modbus points each get their own address, so display name plus address is
              // enough.
              row.setDefaultName(
                SlotPath.escape(
                    type.getDisplayName() +
                    ((BModbusProxyExt) ext).getDataAddress().getAddress()));
            }
          } else {
            // Without a Modbus extension there is no address to use, so the loop index makes names
            // distinct.
            row.setDefaultName(SlotPath.escape(type.getDisplayName() + i));
          }
        } else {
          // Same index-based name for components that are not control points.
          row.setDefaultName(SlotPath.escape(type.getDisplayName() + i));
        }
      }
      // The edit holds one row per point; nothing has been added to the station yet.
      return edit;
    }

    /**
     * Holds the message for the most recent failed check; validAddress overwrites it before
     * returning false.
     */
    String errorMsg = lexicon.getText("pointManager.addressError.unknown");
    /**
     * Matches the chosen type against Modbus address classes; types not listed, such as string and
     * enum points, pass with valid left true.
     */
    private boolean validAddress(MgrTypeInfo type, BFlexAddress address) {
      // Only Modbus-format addresses are classified, so any other format is accepted unchecked.
      if (!address.isModbusFormat()) return true;
      boolean valid = true;
      // Read-only register-based types accept any analog address, holding or input.
      if (type.equals(MgrTypeInfo.make(BRegisterBitPoint.TYPE)) ||
          type.equals(MgrTypeInfo.make(BNumericPoint.TYPE)) ||
          type.equals(MgrTypeInfo.make(BNumericBitsPoint.TYPE)) ||
          type.equals(MgrTypeInfo.make(BEnumBitsPoint.TYPE))) {
        valid = address.isModbusAnalogAddress();
        if (!valid) {
          errorMsg = lexicon.getText("pointManager.addressError.notAnalog");
        }
      } else if (type.equals(MgrTypeInfo.make(BRegisterBitWritable.TYPE)) ||
          type.equals(MgrTypeInfo.make(BNumericWritable.TYPE)) ||
          type.equals(MgrTypeInfo.make(BNumericBitsWritable.TYPE)) ||
          type.equals(MgrTypeInfo.make(BEnumBitsWritable.TYPE))) {
        // As a slave any analog address is accepted; as a master writable register types need a
        // holding address, since Modbus input registers are read-only.
        if (isModbusSlave()) {
          valid = address.isModbusAnalogAddress();
          if (!valid) {
            errorMsg = lexicon.getText("pointManager.addressError.notAnalog");
          }
        } else {
          valid = address.isModbusHoldingAddress();
          if (!valid) {
            errorMsg = lexicon.getText("pointManager.addressError.notHolding");
          }
        }
      } else if (type.equals(MgrTypeInfo.make(BBooleanPoint.TYPE))) {
        // Read-only booleans accept any digital address, coil or discrete input.
        valid = address.isModbusDigitalAddress();
        if (!valid) {
          errorMsg = lexicon.getText("pointManager.addressError.notDigital");
        }
      } else if (type.equals(MgrTypeInfo.make(BBooleanWritable.TYPE))) {
        // Writable booleans need a coil address as a master, since discrete inputs are read-only
        // in Modbus; a slave accepts any digital address.
        if (isModbusSlave()) {
          valid = address.isModbusDigitalAddress();
          if (!valid) {
            errorMsg = lexicon.getText("pointManager.addressError.notDigital");
          }
        } else {
          valid = address.isModbusCoilAddress();
          if (!valid) {
            errorMsg = lexicon.getText("pointManager.addressError.notCoil");
          }
        }
      }
      // The result decides whether promptForNew leaves its dialog loop.
      return valid;
    }
  }

//endregion

//region Col Types

////////////////////////////////////////////////////////////////
// Col Types
////////////////////////////////////////////////////////////////

  public static class ModbusType
    extends MgrColumn.Type
  {
    /**
     * Passes the flag set to MgrColumn.Type unchanged.
     */
    public ModbusType(int flags)
    {
      super(flags);
    }

    // get the displayed value
    public Object get(Object row)
    {
      // Writable classes are tested first because in the baja control package they extend the
      // read-only point classes, so the read-only test would also match them.
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        // The extension tells a bit point apart from a plain point of the same class; the matching
        // bit type is shown instead of the point's own type.
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          if (row instanceof BEnumWritable) {
            return BEnumBitsWritable.TYPE;
          } else if (row instanceof BEnumPoint) {
            return BEnumBitsPoint.TYPE;
          }
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          if (row instanceof BNumericWritable) {
            return BNumericBitsWritable.TYPE;
          } else if (row instanceof BNumericPoint) {
            return BNumericBitsPoint.TYPE;
          }
        } else if (ext instanceof BIModbusRegisterBitProxyExt) {
          if (row instanceof BBooleanWritable) {
            return BRegisterBitWritable.TYPE;
          } else if (row instanceof BBooleanPoint) {
            return BRegisterBitPoint.TYPE;
          }
        }
      }
      // Any other row shows its real type as the standard type column would.
      return super.get(row);
    }

    /**
     * Gives the edit row's type cell a pickle of facets plus the bit type, so the editor starts on
     * the bit type rather than the underlying point class.
     */
    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();

      // A target that is not a control point, or has no bit extension, falls through to the
      // standard type load.
      if ((target != null) && (target instanceof BControlPoint)) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          MgrTypeInfo type;
          // Writable checked first for the same subclass reason as in get.
          if (target instanceof BEnumWritable) {
            type = MgrTypeInfo.make(BEnumBitsWritable.TYPE);
          } else if (target instanceof BEnumPoint) {
            type = MgrTypeInfo.make(BEnumBitsPoint.TYPE);
          } else {
            return super.load(row);
          }
          // Enum-bits rows carry a facet keyed "x" holding BEnumRange.NULL alongside the type.
          return BFacets.makePickle(BFacets.make("x", BEnumRange.NULL), type);
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          MgrTypeInfo type;
          if (target instanceof BNumericWritable) {
            type = MgrTypeInfo.make(BNumericBitsWritable.TYPE);
          } else if (target instanceof BNumericPoint) {
            type = MgrTypeInfo.make(BNumericBitsPoint.TYPE);
          } else {
            return super.load(row);
          }
          // Numeric-bits rows carry default facets.
          return BFacets.makePickle(BFacets.DEFAULT, type);
        } else if (ext instanceof BIModbusRegisterBitProxyExt) {
          MgrTypeInfo type;
          if (target instanceof BBooleanWritable) {
            type = MgrTypeInfo.make(BRegisterBitWritable.TYPE);
          } else if (target instanceof BBooleanPoint) {
            type = MgrTypeInfo.make(BRegisterBitPoint.TYPE);
          } else {
            return super.load(row);
          }
          // Register-bit rows carry a facet keyed "x" holding BBoolean.TRUE.
          return BFacets.makePickle(BFacets.make("x", BBoolean.TRUE), type);
        }
      }

      return super.load(row);
    }

  }

  /**
   * Register type lives on four different extension interfaces, so each method checks them in
   * turn: numeric, register bit, enum bits, numeric bits.
   */
  public static class ModbusRegType
    extends MgrColumn
  {
    public ModbusRegType()
    {
      // Title comes from the module lexicon; the flags are passed through unchanged.
      super(lexicon.getText("table.columnTitle.regType"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusNumericProxyExt) {
          return ((BIModbusNumericProxyExt)ext).getRegType();
        } else if (ext instanceof BIModbusRegisterBitProxyExt) {
          return ((BIModbusRegisterBitProxyExt)ext).getRegType();
        } else if (ext instanceof BIModbusEnumBitsProxyExt) {
          return ((BIModbusEnumBitsProxyExt)ext).getRegType();
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          return ((BIModbusNumericBitsProxyExt)ext).getRegType();
        }
      }

      // Rows without a register type show an empty string.
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusNumericProxyExt) {
          return ((BIModbusNumericProxyExt)ext).getRegType().newCopy();
        } else if (ext instanceof BIModbusRegisterBitProxyExt) {
          return ((BIModbusRegisterBitProxyExt)ext).getRegType().newCopy();
        } else if (ext instanceof BIModbusEnumBitsProxyExt) {
          return ((BIModbusEnumBitsProxyExt)ext).getRegType().newCopy();
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          return ((BIModbusNumericBitsProxyExt)ext).getRegType().newCopy();
        }
      }

      // Holding is returned when the row has no register type to load.
      return BRegisterTypeEnum.holding;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        // As a master, a writable point's register type is not saved, so an edit cannot move it
        // off the holding register validAddress required.
        if (((BControlPoint) target).isWritablePoint() && !((BModbusPointManager) getManager()).isModbusSlave()) {
          return;
        }
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        // The value is copied before being set, so the extension does not share the edit's enum
        // instance.
        if (ext instanceof BIModbusNumericProxyExt) {
          ((BIModbusNumericProxyExt)ext).setRegType((BRegisterTypeEnum)value.newCopy());
        } else if (ext instanceof BIModbusRegisterBitProxyExt) {
          ((BIModbusRegisterBitProxyExt)ext).setRegType((BRegisterTypeEnum)value.newCopy());
        } else if (ext instanceof BIModbusEnumBitsProxyExt) {
          ((BIModbusEnumBitsProxyExt)ext).setRegType((BRegisterTypeEnum)value.newCopy());
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          ((BIModbusNumericBitsProxyExt)ext).setRegType((BRegisterTypeEnum)value.newCopy());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      // rowExt accepts either a plain row or an edit row, so the blank check works in both the
      // table and the edit dialog.
      BAbstractProxyExt ext = rowExt(row);
      if (!((ext instanceof BIModbusNumericProxyExt) ||
            (ext instanceof BIModbusRegisterBitProxyExt) ||
            (ext instanceof BIModbusEnumBitsProxyExt) ||
            (ext instanceof BIModbusNumericBitsProxyExt)))
      {
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // No rows means no editor.
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        // Master writable points get no editor, matching the save rule above.
        if (((BControlPoint) target).isWritablePoint() && !((BModbusPointManager) getManager()).isModbusSlave()) {
          return null;
        }
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // One row without a register type disables the editor for the whole selection.
        if (!((ext instanceof BIModbusNumericProxyExt) ||
              (ext instanceof BIModbusRegisterBitProxyExt) ||
              (ext instanceof BIModbusEnumBitsProxyExt) ||
              (ext instanceof BIModbusNumericBitsProxyExt))) {
          return null;
        }
      }
      // The property path is built from the first row's extension; the loop above has checked
      // every row has a compatible extension.
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The regType slot is looked up by name because it is declared on the concrete extension
      // class, not on BModbusProxyExt.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("regType")};
      return toFieldEditor(rows, colIndex, currentEditor, props);

    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
      throws Exception
    {
      // Mirrors toEditor: an empty selection writes nothing back.
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("regType")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Data type applies only to numeric extensions.
   */
  public static class ModbusDataType
      extends MgrColumn
  {
    public ModbusDataType()
    {
      super(lexicon.getText("table.columnTitle.dataType"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        // Only BIModbusNumericProxyExt carries a data type; bit extensions do not.
        if (ext instanceof BIModbusNumericProxyExt) {
          return ((BIModbusNumericProxyExt)ext).getDataType();
        }
      }

      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusNumericProxyExt) {
          return ((BIModbusNumericProxyExt)ext).getDataType().newCopy();
        }
      }

      // Rows without a data type load integerType.
      return BDataTypeEnum.integerType;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        // Unlike register type, data type may be saved on writable points in either mode.
        if (ext instanceof BIModbusNumericProxyExt) {
          ((BIModbusNumericProxyExt)ext).setDataType((BDataTypeEnum)value.newCopy());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!(ext instanceof BIModbusNumericProxyExt))
      {
        // Non-numeric rows show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // A single non-numeric row disables the editor for the whole selection.
        if (!(ext instanceof BIModbusNumericProxyExt)) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The dataType slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("dataType")};
      return toFieldEditor(rows, colIndex, currentEditor, props);
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("dataType")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Status type applies only to boolean extensions and follows the same writable-point rule as
   * register type.
   */
  public static class ModbusStatusType
      extends MgrColumn
  {
    public ModbusStatusType()
    {
      super(lexicon.getText("table.columnTitle.statusType"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusBooleanProxyExt) {
          return ((BIModbusBooleanProxyExt)ext).getStatusType();
        }
      }

      // Rows without a status type show an empty string.
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusBooleanProxyExt) {
          return ((BIModbusBooleanProxyExt)ext).getStatusType().newCopy();
        }
      }

      // Rows without a status type load coil.
      return BStatusTypeEnum.coil;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint) {
        // As a master, writable points keep their coil status type, matching the coil address
        // validAddress required.
        if (((BControlPoint) target).isWritablePoint() && !((BModbusPointManager) getManager()).isModbusSlave()) {
          return;
        }
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusBooleanProxyExt) {
          ((BIModbusBooleanProxyExt)ext).setStatusType((BStatusTypeEnum)value.newCopy());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!(ext instanceof BIModbusBooleanProxyExt))
      {
        // Non-boolean rows show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        // Master writable points get no editor, the same rule save enforces.
        if (((BControlPoint) target).isWritablePoint() && !((BModbusPointManager) getManager()).isModbusSlave()) {
          return null;
        }
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // Any row lacking a boolean extension disables the editor for the selection.
        if (!((ext instanceof BIModbusBooleanProxyExt) )) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The statusType slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("statusType")};
      return toFieldEditor(rows, colIndex, currentEditor, props);
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("statusType")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Bit number applies only to register-bit extensions; newInstance set it to offset%16.
   */
  public static class ModbusBitNumber
      extends MgrColumn
  {
    public ModbusBitNumber()
    {
      super(lexicon.getText("table.columnTitle.bitNumber"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusRegisterBitProxyExt) {
          // The int is boxed so the table can show it like the other cell values.
          return new Integer(((BIModbusRegisterBitProxyExt)ext).getBitNumber());
        }
      }
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusRegisterBitProxyExt) {
          // Reads the bitNumber slot by name and copies it so the edit works on its own value.
          return ext.get(ext.getProperty("bitNumber")).newCopy();
        }
      }
      // Rows without a bit number load zero.
      return BInteger.make(0);
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusRegisterBitProxyExt) {
          ((BIModbusRegisterBitProxyExt)ext).setBitNumber(((BInteger) value).getInt());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!(ext instanceof BIModbusRegisterBitProxyExt))
      {
        // Rows without a register-bit extension show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // A single row without a register-bit extension disables the editor for the selection.
        if (!(ext instanceof BIModbusRegisterBitProxyExt)) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The bitNumber slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("bitNumber")};
      return toFieldEditor(rows, colIndex, currentEditor, props);

    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("bitNumber")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Shows the extension's absolute address; it has only get, with no load, save or editor methods.
   */
  public static class ModbusAbsAddress
    extends MgrColumn
  {
    public ModbusAbsAddress()
    {
      // Flags are 0 here, unlike the editable columns that pass 3.
      super(lexicon.getText("table.columnTitle.absAddress"), 0);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusReadProxyExt) {
          // Only extensions implementing BIModbusReadProxyExt report an absolute address; others
          // show blank.
          return ((BIModbusReadProxyExt)ext).getAbsoluteAddress();
        }
      }
      return "";
    }
  }

  /**
   * Shows where the point's data comes from, for read-capable extensions only.
   */
  public static class ModbusDataSource
      extends MgrColumn
  {
    public ModbusDataSource()
    {
      super(lexicon.getText("table.columnTitle.dataSource"), 2);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusReadProxyExt) {
          // The value comes from BIModbusReadProxyExt; other extensions show an empty string.
          return ((BIModbusReadProxyExt)ext).getDataSource();
        }
      }
      return "";
    }
  }

  /**
   * Number of registers applies only to string extensions.
   */
  public static class ModbusNumRegisters
      extends MgrColumn
  {
    public ModbusNumRegisters()
    {
      super(lexicon.getText("table.columnTitle.numRegisters"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusStringProxyExt) {
          // The int register count is boxed for display.
          return new Integer(((BIModbusStringProxyExt)ext).getNumberRegisters());
        }
      }
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusStringProxyExt) {
          // Reads the numberRegisters slot by name and copies it.
          return ext.get(ext.getProperty("numberRegisters")).newCopy();
        }
      }
      // Rows without a register count load zero.
      return BInteger.make(0);
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if (ext instanceof BIModbusStringProxyExt) {
          ((BIModbusStringProxyExt)ext).setNumberRegisters(((BInteger) value).getInt());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!(ext instanceof BIModbusStringProxyExt))
      {
        // Non-string rows show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // Any non-string row disables the editor for the selection.
        if (!(ext instanceof BIModbusStringProxyExt)) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The numberRegisters slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("numberRegisters")};
      return toFieldEditor(rows, colIndex, currentEditor, props);

    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("numberRegisters")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Beginning bit is shared by enum-bits and numeric-bits extensions; both expose it under the
   * slot name beginningBit.
   */
  public static class ModbusBeginningBit
      extends MgrColumn
  {
    public ModbusBeginningBit()
    {
      super(lexicon.getText("table.columnTitle.beginningBit"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          // Enum-bits extensions are checked before numeric-bits ones; the returned value is
          // boxed.
          return new Integer(((BIModbusEnumBitsProxyExt)ext).getBeginningBit());
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          return new Integer(((BIModbusNumericBitsProxyExt)ext).getBeginningBit());
        }
      }
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if ((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt)) {
          // One name lookup serves both extension kinds because they use the same slot name.
          return ext.get(ext.getProperty("beginningBit")).newCopy();
        }
      }
      // Rows without a beginning bit load zero.
      return BInteger.make(0);
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        // The setter is chosen by extension interface, since the two kinds share no common setter
        // type.
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          ((BIModbusEnumBitsProxyExt)ext).setBeginningBit(((BInteger) value).getInt());
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          ((BIModbusNumericBitsProxyExt)ext).setBeginningBit(((BInteger) value).getInt());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt)))
      {
        // Rows with neither bits extension show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // Enum-bits and numeric-bits rows may be mixed in one selection, since both have the slot.
        if (!((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt))) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The beginningBit slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("beginningBit")};
      return toFieldEditor(rows, colIndex, currentEditor, props);

    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("beginningBit")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

  /**
   * Bit count is shared by enum-bits and numeric-bits extensions under the slot name numberOfBits;
   * newInstance leaves it at the extension's default.
   */
  public static class ModbusNumberOfBits
      extends MgrColumn
  {
    public ModbusNumberOfBits()
    {
      super(lexicon.getText("table.columnTitle.numberOfBits"), 3);
    }

    public Object get(Object row)
    {
      if (row instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          // Enum-bits checked before numeric-bits, as in ModbusBeginningBit.
          return new Integer(((BIModbusEnumBitsProxyExt)ext).getNumberOfBits());
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          return new Integer(((BIModbusNumericBitsProxyExt)ext).getNumberOfBits());
        }
      }
      return "";
    }

    public BValue load(MgrEditRow row)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        if ((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt)) {
          // One name lookup serves both extension kinds.
          return ext.get(ext.getProperty("numberOfBits")).newCopy();
        }
      }
      // Rows without a bit count load zero.
      return BInteger.make(0);
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();
      if (target instanceof BControlPoint) {
        BAbstractProxyExt ext = ((BControlPoint)target).getProxyExt();
        // The setter is chosen per interface, since the two kinds share no common setter type.
        if (ext instanceof BIModbusEnumBitsProxyExt) {
          ((BIModbusEnumBitsProxyExt)ext).setNumberOfBits(((BInteger) value).getInt());
        } else if (ext instanceof BIModbusNumericBitsProxyExt) {
          ((BIModbusNumericBitsProxyExt)ext).setNumberOfBits(((BInteger) value).getInt());
        }
      }
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BAbstractProxyExt ext = rowExt(row);
      if (!((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt)))
      {
        // Rows with neither bits extension show an empty cell.
        return "";
      }
      return super.toDisplayString(row, value, cx);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows == null || rows.length <= 0) return null;
      for (int i = 0; i < rows.length; i++)
      {
        BComponent target = rows[i].getTarget();
        if (!(target instanceof BControlPoint)) return null;
        BAbstractProxyExt ext = ((BControlPoint)rows[i].getTarget()).getProxyExt();
        // Mixed enum-bits and numeric-bits selections are allowed, since both have the slot.
        if (!((ext instanceof BIModbusEnumBitsProxyExt) || (ext instanceof BIModbusNumericBitsProxyExt))) {
          return null;
        }
      }
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // The numberOfBits slot is found by name on the first row's extension.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("numberOfBits")};
      return toFieldEditor(rows, colIndex, currentEditor, props);

    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
        throws Exception
    {
      if (rows == null || rows.length <= 0) return;
      BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
      // Same name lookup as toEditor, so the value goes back through the same property path.
      Property[] props = {BControlPoint.proxyExt, val.loadSlots().getProperty("numberOfBits")};
      fromFieldEditor(rows, colIndex, editor, props);
    }

  }

//endregion

  protected BAbstractProxyExt makeModbusRegisterBitExt() {
    // Here each factory returns a BNullProxyExt; they are protected so a subclass can return real
    // Modbus extensions, which the columns and newInstance then recognise.
    return new BNullProxyExt();
  }
  protected BAbstractProxyExt makeModbusBooleanExt() {
    return new BNullProxyExt();
  }
  protected BAbstractProxyExt makeModbusEnumBitsExt() {
    return new BNullProxyExt();
  }
  protected BAbstractProxyExt makeModbusNumericExt() {
    return new BNullProxyExt();
  }
  protected BAbstractProxyExt makeModbusNumericBitsExt() {
    return new BNullProxyExt();
  }
  protected BAbstractProxyExt makeModbusStringExt() {
    return new BNullProxyExt();
  }

  /**
   * Lets the toDisplayString methods take either a table row or an edit row and reach the same
   * proxy extension.
   */
  private static BAbstractProxyExt rowExt(Object row)
  {
    // An edit row is unwrapped to its target first.
    if (row instanceof MgrEditRow) row = ((MgrEditRow)row).getTarget();
    if (row instanceof BControlPoint) return ((BControlPoint)row).getProxyExt();
    // Anything that is not a control point has no extension, so null is returned and the
    // instanceof checks fail.
    return null;
  }

  /**
   * The default is master behaviour; overriding it changes the column set, the offered types, the
   * address rules and the writable-point edit rules together.
   */
  protected boolean isModbusSlave() { return false; }
}
