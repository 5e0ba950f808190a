/*
 * A workbench point manager for ndio device points that lists existing proxy points, runs
 * discovery through the device extension, and turns discovered entries into new control points.
 * init looks up the device extension from the viewed point folder; the Controller's discover
 * command submits that extension's discovery job to Learn, which on completion loads each
 * discovered entry, keeps them in lastLearn and shows them as rows. For each row, Learn.toTypes or
 * Model.getNewTypes offers NdioMgrTypeInfo choices that pair an extension type, a point type and a
 * conversion. NdioMgrTypeInfo.newInstance then builds the point with its extension, units facet
 * and any linear calibration extension, while State carries lastLearn across navigation so
 * discovered rows can be restored without rediscovering.
 */
package com.tridium.ndio.ui;

import com.tridium.ndio.conv.BThermistorType3Conversion;
import com.tridium.ndio.enums.BNdioIoTypeEnum;
import com.tridium.ndio.ext.BLinearCalibrationExt;
import com.tridium.ndio.learn.BNdioPointEntry;
import com.tridium.ndio.point.BNdioPointDeviceExt;
import com.tridium.ndio.point.BNdioProxyExt;
import com.tridium.ndio.point.BNdioResistiveInputProxyExt;
import com.tridium.ndio.point.BNdioVoltageInputProxyExt;

import java.util.ArrayList;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.log.Log;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNdioPointManager is the driver point manager for managing both
 * input and output points. The point types offered for a discovered
 * entry depend on its io type.
 *
 */
public class BNdioPointManager
  extends BPointManager
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNdioPointManager.class);

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  protected void init()
  {
	// The base initialisation runs first so that getCurrentValue is available for the device
	// extension lookup below.
	super.init();

	try {
	    // The viewed value may be the device extension itself or a point folder beneath it; either
	    // way the folder's device extension is cast to the ndio type and kept in deviceExt, which
	    // doDiscover later uses to submit discovery jobs.
	    this.deviceExt = (BNdioPointDeviceExt) ((BIPointFolder) this.getCurrentValue()).getDeviceExt();
	    // When a sub-folder is being viewed, the device extension is a different component, so its
	    // events are subscribed to separately; when the extension itself is viewed it is already
	    // the current value and is not registered twice.
	    if (getCurrentValue() != deviceExt) registerForComponentEvents(deviceExt);
	}
	catch (IllegalStateException e) {} // ignored
  }

  /**
   * The framework calls these factories to build the manager's parts: the table model, the
   * discovery pane, navigation state and command controller.
   */
  protected MgrModel makeModel()           { return new Model(this); }
  protected MgrLearn makeLearn()           { return new Learn(this); }
  protected MgrState makeState()           { return new State(); }
  protected MgrController makeController() { return new Controller(this); }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  public class Controller
    extends PointController
  {
    Controller(BNdioPointManager mgr) { super(mgr); }

/**
*  Returns the controller's command list: newCommand, newFolder, allDescendants, edit, learnMode, discover and add.
**/
    protected IMgrCommand[] makeCommands()
    {
      return new IMgrCommand[]
             {
               newCommand,
               newFolder,
               allDescendants,
               edit,
               learnMode,
               discover,
               add
             };
    }

/**
*  Returns null. No dropdown commands.
**/
    public IMgrCommand[] getDropDownCommands(IMgrCommand command)
    {
      return null;
    }

/**
*  Sets the learn mode job to a discovery job of the device ext.
**/
    public CommandArtifact doDiscover(Context cx)
             throws Exception
    {
      super.doDiscover(cx);
      // The device extension submits the discovery job, and the Learn pane watches it; when the
      // job finishes, Learn.jobComplete turns its children into discovery rows. deviceExt is null
      // if the lookup in init threw IllegalStateException.
      BNdioPointManager.this.getLearn().setJob(deviceExt.submitDiscoveryJob());
      return null;
    }

  }

  static final Lexicon lex = Lexicon.make(MgrController.class);

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public class Model
    extends PointModel
  {
    Model(BNdioPointManager mgr) { super(mgr); }

    /**
     * The columns come from the outer manager's cols field, so the database table shows name,
     * type, address, poll frequency, conversion, out value and facets in that order.
     */
    protected MgrColumn[] makeColumns() { return cols; }

    // the point is created by the NdioMgrTypeInfo, which sets the
    // extension conversion and units
    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      // Every type this model offers or derives is an NdioMgrTypeInfo, so the cast holds for types
      // from getNewTypes, Learn.toTypes and toType; the point, extension, conversion and facets
      // are all built in its newInstance.
      NdioMgrTypeInfo ndioType = (NdioMgrTypeInfo) type;
      return (BControlPoint)ndioType.newInstance();
    }

    /**
     * The component must be a control point whose proxy extension is a BNdioProxyExt, because the
     * constructor casts to both.
     */
    public MgrTypeInfo toType(BComponent c) { return new NdioMgrTypeInfo(c); }

    public MgrTypeInfo[] getNewTypes()
    {
      // These seven choices are the union of what Learn.toTypes offers for universal inputs,
      // analog outputs and boolean outputs, so a point can be added by hand without discovery.
      ArrayList<NdioMgrTypeInfo> list = new ArrayList<>();
      // all the possible point extension types
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioVoltageInputProxyExt"),
                                                     Sys.getRegistry().getType("control:NumericPoint"),
                                                     null,
                                                     "type.NdioVoltageInputProxyExtPoint"));
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioResistiveInputProxyExt"),
                                                     Sys.getRegistry().getType("control:NumericPoint"),
                                                     null,
                                                     "type.NdioResistiveInputProxyExtPoint"));
      // The resistive extension is listed twice: this second entry adds the type 3 thermistor
      // conversion, which gives a point in celsius instead of ohms when newInstance builds it.
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioResistiveInputProxyExt"),
                                                     Sys.getRegistry().getType("control:NumericPoint"),
                                                     BThermistorType3Conversion.DEFAULT,
                                                     "type.NdioThermistorInputProxyExtPoint"));
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioCounterInputProxyExt"),
                                                     Sys.getRegistry().getType("control:NumericPoint"),
                                                     null,
                                                     "type.NdioCounterInputProxyExtPoint"));
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioBooleanInputProxyExt"),
                                                     Sys.getRegistry().getType("control:BooleanPoint"),
                                                     null,
                                                     "type.NdioBooleanInputProxyExtPoint"));
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioVoltageOutputProxyExt"),
                                                     Sys.getRegistry().getType("control:NumericWritable"),
                                                     null,
                                                     "type.NdioVoltageOutputProxyExtWritable"));
      list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioBooleanOutputProxyExt"),
                                                     Sys.getRegistry().getType("control:BooleanWritable"),
                                                     null,
                                                     "type.NdioBooleanOutputProxyExtWritable"));
      return list.toArray(new MgrTypeInfo[list.size()]);
    }
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  class Learn
    extends MgrLearn
  {
    Learn(BNdioPointManager mgr) { super(mgr); }

    protected MgrColumn[] makeColumns()
    {
      // Discovered entries show only their io type and address; the address is copied into the new
      // point by toRow.
      return new MgrColumn[]
             {
               new MgrColumn.Prop(BNdioPointEntry.ioType,0),
               new MgrColumn.Prop(BNdioPointEntry.address, 0)
             };
    }

    public boolean isMatchable(Object dis, BComponent db)
    {
       // Returns false for every pair, so existing points are recognised only through isExisting.
       return false;
    }

    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      // The finished job's BNdioPointEntry children become the discovery rows; see
      // updateDiscoveryRows.
      updateDiscoveryRows(job);
    }

    public BImage getIcon(Object dis)
    {
       BNdioPointEntry entry = (BNdioPointEntry) dis;
       // Universal inputs get the mixed icon because they can become numeric or boolean points;
       // analog outputs get the numeric icon, and every other io type, boolean outputs included,
       // gets the boolean icon.
       if (entry.getIoType() == BNdioIoTypeEnum.universalInput)
         return ndioMixIcon;
       else if (entry.getIoType() == BNdioIoTypeEnum.analogOutput)
         return ndioFloatIcon;
       else
         return ndioBooleanIcon;
    }

    public MgrTypeInfo[] toTypes(Object dis)
    {
      ArrayList<NdioMgrTypeInfo> list = new ArrayList<>();
      BNdioPointEntry entry = ((BNdioPointEntry) dis);
      // For example, a universalInput entry yields five choices (voltage, resistive, thermistor,
      // counter, boolean input), while analogOutput and booleanOutput each yield one writable
      // choice.
      if (entry.getIoType() == BNdioIoTypeEnum.universalInput)
      {
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioVoltageInputProxyExt"),
                                     Sys.getRegistry().getType("control:NumericPoint"),
                                     null,
                                     "type.NdioVoltageInputProxyExtPoint"));
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioResistiveInputProxyExt"),
                                     Sys.getRegistry().getType("control:NumericPoint"),
                                     null,
                                     "type.NdioResistiveInputProxyExtPoint"));
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioResistiveInputProxyExt"),
                                     Sys.getRegistry().getType("control:NumericPoint"),
                                     BThermistorType3Conversion.DEFAULT,
                                     "type.NdioThermistorInputProxyExtPoint"));
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioCounterInputProxyExt"),
                                     Sys.getRegistry().getType("control:NumericPoint"),
                                     null,
                                     "type.NdioCounterInputProxyExtPoint"));
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioBooleanInputProxyExt"),
                                     Sys.getRegistry().getType("control:BooleanPoint"),
                                     null,
                                     "type.NdioBooleanInputProxyExtPoint"));
      }
      else if (entry.getIoType() == BNdioIoTypeEnum.analogOutput)
      {
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioVoltageOutputProxyExt"),
                                     Sys.getRegistry().getType("control:NumericWritable"),
                                     null,
                                     "type.NdioVoltageOutputProxyExtWritable"));
      }
      else if (entry.getIoType() == BNdioIoTypeEnum.booleanOutput)
      {
        list.add(new NdioMgrTypeInfo(Sys.getRegistry().getType("ndio:NdioBooleanOutputProxyExt"),
                                     Sys.getRegistry().getType("control:BooleanWritable"),
                                     null,
                                     "type.NdioBooleanOutputProxyExtWritable"));
      }
      else
      {
        // Any other io type is logged and gives an empty array, so no point type is offered for
        // that entry.
        log.error("didn't find a valid point type: " + entry.getIoType());
        return new MgrTypeInfo[0];
      }
      return list.toArray(new MgrTypeInfo[list.size()]);
    }

    public void toRow(Object discovery, MgrEditRow row) throws Exception
    {
      BNdioPointEntry entry = ((BNdioPointEntry)discovery);
      if (entry.getIoType() == BNdioIoTypeEnum.universalInput)
      {
        // default name for a universal input point
        row.setDefaultName(ndioLex.getText("default.universalInputName"));
      }
      else if (entry.getIoType() == BNdioIoTypeEnum.analogOutput)
      {
        // default name for an analog output point
        row.setDefaultName(ndioLex.getText("default.analogOutputName"));
      }
      else if (entry.getIoType() == BNdioIoTypeEnum.booleanOutput)
      {
        // default name for a boolean output point
        row.setDefaultName(ndioLex.getText("default.booleanOutputName"));
      }
      else // unknown io type
      {
        // An io type that is not one of the three handled values gets this literal name rather
        // than a lexicon text.
        row.setDefaultName("somethingWrong");
      }

      // The cell is the proxyExt/address path column, so the new point's extension receives the
      // discovered address; for example an entry with address 3 becomes a point whose extension
      // address is 3.
      row.setCell(colAddress, BInteger.make(entry.getAddress()));
    }

    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        BNdioPointEntry entry = ((BNdioPointEntry)discovery);
        // The entry itself decides whether the database component is the point it describes.
        return entry.is(component);
      }
      catch(Throwable e)
      {
        // Any exception or error, including a failed cast of the discovery object, is reported as
        // not existing instead of reaching the table.
        return false;
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
//  Inner classes
//////////////////////////////////////////////////////////////////////////

  // This class specifies the existing/new proxy extension/control point combinations.
  //
  // When the source is a point from the table, we have the database
  // instance available. From that, we can query the ext and its conversion.
  //
  // When we have a discovery row as the source, we use the various
  // type opportunities in Learn.toTypes(). Here we have the enum value
  // which we should use to instantiate the point and the extension. The settings for the
  // extension then depend on the value of the enum and are set in newInstance().
  static class NdioMgrTypeInfo
         extends MgrTypeInfo
  {
    /**
     * The extension type created by newInstance and used to build the display name key for
     * existing points.
     */
    private TypeInfo extType;
    /**
     * The control point type created by newInstance; whether it is writable selects the Writable
     * or Point display key.
     */
    private TypeInfo pntType;
    private String displayName;
    /**
     * Never null after construction: the first constructor falls back to the default conversion
     * and the second copies the existing extension's conversion.
     */
    private BProxyConversion converter;

    NdioMgrTypeInfo(TypeInfo extType, TypeInfo pntType, BProxyConversion cv, String displayKey)
    {
      this.extType = extType;
      this.pntType = pntType;
      this.converter = cv;
      // The key is resolved through the ndio lexicon here, so getDisplayName returns the text
      // already looked up.
      this.displayName = BNdioPointManager.ndioLex.getText(displayKey);
      // if we don't get a converter we set it to the default
      // if there is no conversion type specified
      if (converter == null)
        converter = BDefaultProxyConversion.DEFAULT;
    }

    NdioMgrTypeInfo(BComponent c)
    {
      BControlPoint cp = (BControlPoint) c;
      BNdioProxyExt cpe = (BNdioProxyExt) cp.getProxyExt();
      this.pntType = cp.getType().getTypeInfo();
      this.extType = cpe.getType().getTypeInfo();
      // The conversion also picks the display key: a thermistor conversion maps to the thermistor
      // key, otherwise the key is "type." plus the extension type name plus Writable or Point; for
      // example a NumericWritable with NdioVoltageOutputProxyExt gives
      // "type.NdioVoltageOutputProxyExtWritable", matching the key used in getNewTypes.
      this.converter = cpe.getConversion();

      // set the display name depending on what kind of converter this is
      if (converter instanceof BThermistorType3Conversion)
        this.displayName = BNdioPointManager.ndioLex.getText("type.NdioThermistorInputProxyExtPoint");
      else if (pntType.is(BIWritablePoint.TYPE))
        this.displayName = BNdioPointManager.ndioLex.getText("type."+extType.getTypeName()+"Writable");
      else
        this.displayName = BNdioPointManager.ndioLex.getText("type."+extType.getTypeName()+"Point");
    }

    public String getDisplayName()          { return this.displayName; }
    public TypeInfo getPointTypeInfo()      { return this.pntType; }
    public TypeInfo getExtTypeInfo()        { return this.extType; }
    public BProxyConversion getConverter()  { return this.converter; }

    public BImage getIcon() { return null; }

  // this sets the extension with the conversion and sets the
  // units facet: celsius for thermistors, otherwise the units
  // of the extension's device facets if there are any.
    public BComponent newInstance()
    {
      // A fresh point and extension are created on each call, so each added row gets its own
      // instances.
      BControlPoint pnt = (BControlPoint) this.pntType.getInstance();

      BNdioProxyExt ext = (BNdioProxyExt) extType.getInstance();
      // The conversion is set on the extension before it is attached, so the point is built with
      // its conversion already in place.
      ext.setConversion(this.converter);
      pnt.setProxyExt(ext);
      // Starting from the point's own facets keeps every other facet key; only "units" is replaced
      // below.
      BFacets facets = pnt.getFacets();
      if (converter instanceof BThermistorType3Conversion)
      {
          // special case for temperatures within thermistor type3
          // These pins come with default settings set to celsius
          facets = BFacets.make(facets, "units", BUnit.getUnit("celsius"));
      }
      else
      {
        // not a thermistor and overwrite the facets if the extension overrides them.
        // else just accept the default units from the point.
        BIDataValue facetsValue = (BIDataValue) ext.getDeviceFacets().get("units");
        // When the extension's device facets carry no "units" value, the point keeps the units its
        // type gave it.
        if (facetsValue != null)
        {
          facets = BFacets.make(facets, "units", facetsValue);
        }
      }
      // For example the thermistor choice yields a NumericPoint with a resistive extension, the
      // thermistor conversion and celsius units, while a plain resistive choice takes its units
      // from the extension's device facets.
      pnt.setFacets(facets);

      // adds the linearCalibration extension for inputs
      if (ext instanceof BNdioVoltageInputProxyExt)
      {
        // Voltage inputs get a linear calibration extension in volts; counter, boolean and output
        // points get none.
        pnt.add("linearCalibration", new BLinearCalibrationExt(BUnit.getUnit("volt")), 0);
      }

      if (ext instanceof BNdioResistiveInputProxyExt)
      {
        if (converter instanceof BThermistorType3Conversion)
        {
          // With the thermistor conversion the point reads temperature, so its calibration is in
          // celsius to match the units facet set above.
          pnt.add("linearCalibration", new BLinearCalibrationExt(BUnit.getUnit("celsius")), 0);
        }
        else
        {
          // Without the thermistor conversion a resistive input reads resistance, so calibration
          // is in ohms.
          pnt.add("linearCalibration", new BLinearCalibrationExt(BUnit.getUnit("ohm")), 0);
        }
      }

      // The point is returned without a name or parent; the manager places it when the row is
      // committed.
      return pnt;
    }

    public boolean isMatchable(BComponent db)
    {
      // Type infos never match existing database components, so the framework does not treat a
      // choice as equal to an existing point.
      return false;
    }


  }

  /**
   * Navigation state that keeps the last discovery results with the view, so returning to this
   * manager refills the discovery table.
   */
  static class State
         extends MgrState
  {
    protected void saveForOrd(BAbstractManager m)
    {
      // The base state is saved first, and the manager's discovered entries are then kept
      // alongside it.
      super.saveForOrd(m);
      BNdioPointManager manager = (BNdioPointManager)m;
      lastLearn = manager.lastLearn;
    }

    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BNdioPointManager manager = (BNdioPointManager)m;
      // Nothing is restored when no discovery has run, leaving the learn pane as the base restore
      // set it.
      if (lastLearn != null)
      {
        manager.lastLearn = lastLearn;
        // Restoring both the field and the learn roots keeps them in step, so a later save stores
        // the same entries that are shown.
        manager.getLearn().updateRoots(lastLearn);
      }
    }

    BNdioPointEntry[] lastLearn = null;
  }

////////////////////////////////////////////////////////////////
// Overview
////////////////////////////////////////////////////////////////

  private void updateDiscoveryRows(BComponent event)
  {
    // skip deep discovery
    BNdioPointEntry[] rows = (BNdioPointEntry[])event.getChildren(BNdioPointEntry.class);
    // The rows are stored before they are shown so that State.saveForOrd can carry them to the
    // next visit.
    lastLearn = rows;
    // Each entry's slots are loaded before the learn pane reads ioType and address from them.
    for (int i=0; i<rows.length; ++i) rows[i].loadSlots();
    // The learn pane's roots are replaced with the new rows, so earlier discovery results are no
    // longer shown.
    getLearn().updateRoots(rows);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static Lexicon abstractLex = Lexicon.make(BPointManager.class);
  /**
   * The ndio lexicon supplies the default point names, the type display names and the out column
   * header.
   */
  static Lexicon ndioLex = Lexicon.make("ndio");
  /**
   * Shown in the learn pane for analog output entries; the other two icons are for universal
   * inputs and the remaining io types.
   */
  static BImage ndioFloatIcon = BImage.make("module://icons/x16/statusNumeric.png");
  static BImage ndioBooleanIcon = BImage.make("module://icons/x16/statusBoolean.png");
  static BImage ndioMixIcon = BImage.make("module://icons/x16/statusMixed.png");

///////////////////////////////////////////////////////////
//  Table
///////////////////////////////////////////////////////////

/// List of columns in the table
// refer to {@link MgrColumn MgrColumn}
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colType = new MgrColumn.Type(1);
  /**
   * The address and poll frequency columns reach through the point's proxy extension; toRow writes
   * discovered addresses into colAddress.
   */
  MgrColumn colAddress          = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNdioProxyExt.address }, 1);
  MgrColumn collPollFrequency   = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNdioProxyExt.pollFrequency }, 3);
  MgrColumn colConversion       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.conversion }, 3);
  MgrColumn colFacets           = new MgrColumn.Prop(BControlPoint.facets, 3);
  /**
   * Shows the point's string form under the lexicon header for "pointManager.out".
   */
  MgrColumn colString           = new MgrColumn.ToString(ndioLex.getText("pointManager.out"), 0);
  /**
   * The column order here is the order of columns in the database table, since Model.makeColumns
   * returns this array.
   */
  MgrColumn[] cols =
  {
    colName,
    colType,
    colAddress,
    collPollFrequency,
    colConversion,
    colString,
    colFacets
  };

/**
* The log for the ndio module
**/
  static final Log log = Log.getLog("ndio");

  /**
   * Set once in init and used by doDiscover; it stays null if the device extension lookup threw
   * IllegalStateException.
   */
  private BNdioPointDeviceExt deviceExt = null;
  
  /**
   * The most recent discovered entries, written by updateDiscoveryRows and copied into and out of
   * State across navigation.
   */
  private BNdioPointEntry[] lastLearn = null;
}
