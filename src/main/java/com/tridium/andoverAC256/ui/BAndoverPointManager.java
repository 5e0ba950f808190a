/*
 * Provides the Workbench point manager for Andover device point folders, built from a table model,
 * a learn pane and a controller. The Discover command leases the device's status readings,
 * proposes IOU and LCU address ranges in a dialog, submits a discovery job on the device and hands
 * its ord to the learn pane. When that job completes, its discovered points are copied into the
 * learn table. Adding a discovered row takes its suggested types from toTypes and its cells from
 * toRow, and newInstance attaches the proxy extension that fits the point kind. getDeviceExt
 * caches the device extension of the loaded point folder, so a folder must be loaded before
 * getDevice is used.
 */
package com.tridium.andoverAC256.ui;

import com.tridium.andoverAC256.BAndoverDevice;
import com.tridium.andoverAC256.datatypes.BAndoverPointDiscoveryConfig;
import com.tridium.andoverAC256.datatypes.BPrintStatusReadings;
import com.tridium.andoverAC256.job.BAndoverDiscoveryPoint;
import com.tridium.andoverAC256.point.BAndoverBooleanProxyExt;
import com.tridium.andoverAC256.point.BAndoverEnumProxyExt;
import com.tridium.andoverAC256.point.BAndoverNumericProxyExt;
import com.tridium.andoverAC256.point.BAndoverPointDeviceExt;
import com.tridium.andoverAC256.point.BAndoverProxyExt;
import com.tridium.andoverAC256.point.BAndoverStringProxyExt;

import java.util.Objects;
import java.util.Vector;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BAndoverPointManager
  extends BPointManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BAndoverPointManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  MgrColumn colPath = new MgrColumn.Path(2);
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colType = new MgrColumn.Type(3);
  MgrColumn colValue = new MgrColumn.ToString(lexicon.getText("point.columnTitle.value"),0);
  MgrColumn colFacets = new MgrColumn.Prop(BControlPoint.facets, 3);
  /**
   * Each PropPath column walks from the point to its proxyExt slot and then to the named Andover
   * proxy extension property, so these columns read driver state kept on the extension rather than
   * on the point itself.
   */
  MgrColumn colFaultCause = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.faultCause"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.faultCause},
                                                   4);
  MgrColumn colEnabled = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.enabled"),
                                                new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.enabled},
                                                6);

  MgrColumn colReadValue = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.readValue"),
                                                  new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.readValue},
                                                  6);
  MgrColumn colWriteValue = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.writeValue"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.writeValue},
                                                   6);
  MgrColumn colAssignedName = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.assignedName"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.assignedName},1);                                                  
  MgrColumn colRawValue = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.rawValue"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.rawValue},1);   
  MgrColumn colOrigin = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.origin"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.pointOrigin},1); 
  MgrColumn colPointNotes = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.pointNotes"),
                                                   new Property[]{BControlPoint.proxyExt, BAndoverProxyExt.pointNotes},1); 

  
  /**
   * The array order is the table's column order, and the model returns this same array. toRow in
   * the learn pane writes into four of these columns, so discovery data and table cells share the
   * same column objects.
   */
  MgrColumn[] cols =
    new MgrColumn[]
    {
      colPath, colName, colType, colValue, colFacets, colFaultCause, colEnabled,
      colReadValue, colWriteValue, colAssignedName, colRawValue, colOrigin, colPointNotes
    };

  class AndoverPointModel
    extends PointModel
  {
    AndoverPointModel()
    {
      super(BAndoverPointManager.this);
    }

    @Override
    protected MgrColumn[] makeColumns()
    {
      return BAndoverPointManager.this.cols;
    }

    /**
     * Builds the point from the chosen type and picks the extension by point kind. Writable types
     * subclass the matching point classes, so BNumericWritable also gets the numeric extension. A
     * type matching none of the four branches keeps the BNullProxyExt.
     */
    @Override
    public BComponent newInstance(MgrTypeInfo type)
      throws Exception
    {
      // The cast expects every offered type to be a control point, as all eight types in toTypes
      // are.
      BControlPoint pt = (BControlPoint)type.newInstance();
      BAbstractProxyExt pExt = new BNullProxyExt();
      
      
      if (pt instanceof BBooleanPoint)
      {
         pExt = new BAndoverBooleanProxyExt("");
      } 
      else if (pt instanceof BNumericPoint)
      {
        pExt = new BAndoverNumericProxyExt("");
      } 
      else if (pt instanceof BEnumPoint)
      {
        pExt = new BAndoverEnumProxyExt("");
      } 
      else if (pt instanceof BStringPoint)
      {
        pExt = new BAndoverStringProxyExt("");
      }
      
      // BNullProxyExt is not a BProxyExt, so this step runs only when an Andover extension was
      // chosen. The point's facets are copied with newCopy so the extension's device facets start
      // equal to the point's facets without sharing the same object.
      if (pExt instanceof BProxyExt)
      {
        BFacets deviceFacets = (BFacets)pt.getFacets().newCopy();
        ((BProxyExt) pExt).setDeviceFacets(deviceFacets);
      }
      pt.setProxyExt(pExt);
      return pt;
    }
  }

  class AndoverPointLearn
    extends MgrLearn
  {
    AndoverPointLearn()
    {
      super(BAndoverPointManager.this);
    }

    /**
     * Each column reads a getter of the discovered point, so the learn table shows the raw
     * discovery strings before any point exists.
     */
    @Override
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[] {
        new MgrColumn("assignedName")
        {
          @Override
          public Object get(Object row)
          {
            return ((BAndoverDiscoveryPoint)row).getAssignedName();
          }
        },
        
        new MgrColumn("rawValue")
        {
          @Override
          public Object get(Object row)
          {
            return ((BAndoverDiscoveryPoint)row).getValueString();
          }
        },
        new MgrColumn("origin")
        {
          @Override
          public Object get(Object row)
          {
            return ((BAndoverDiscoveryPoint)row).getOrigin();
          }
        },
        new MgrColumn("notes")
        {
          @Override
          public Object get(Object row)
          {
            return ((BAndoverDiscoveryPoint)row).getPointNotes();
          }
        }
      };
    }

    /**
     * Orders all eight point types so the kind that best fits the raw value comes first. For
     * example, " -on " trims to "-on" and puts enum types first. "OFF" puts boolean types first.
     * "-12.5" loses its leading minus, parses as 12.5 and puts numeric types first. "ABC" throws
     * NumberFormatException, which puts string types first.
     */
    public MgrTypeInfo[] toTypes(Object discovery)
    {
      BAndoverDiscoveryPoint dp = (BAndoverDiscoveryPoint)discovery;
      // The "-ON" test must come before the ON/OFF test and before the numeric branch. In the
      // numeric branch, stripping the minus would leave "ON", which would fail to parse and fall
      // through to the string order.
      if (dp.getValueString().trim().equalsIgnoreCase("-ON"))
      {
        return new MgrTypeInfo[] {MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BEnumWritable.TYPE),
                                  MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BNumericWritable.TYPE),
                                  MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BBooleanWritable.TYPE),
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)};
      }
      
      else if (dp.getValueString().trim().equalsIgnoreCase("ON") || dp.getValueString().trim().equalsIgnoreCase("OFF"))
      {
        return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BBooleanWritable.TYPE),
                                  MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BNumericWritable.TYPE),
                                  MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BEnumWritable.TYPE),
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)};  
      }
     
      else
      {
        try
        {
          String dps = dp.getValueString().trim();
          // Only one leading minus is removed. A lone "-" becomes an empty string, which fails to
          // parse and falls into the string ordering.
          if (dps.startsWith("-"))
            dps = dps.substring(1).trim();
          Double.parseDouble(dps);
          return new MgrTypeInfo[] {      
                                  MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BNumericWritable.TYPE),
                                  MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BEnumWritable.TYPE),
                                  MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BBooleanWritable.TYPE),
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE)
                                 };
        }
        catch (NumberFormatException e)
        {
          return new MgrTypeInfo[] {
                                  MgrTypeInfo.make(BStringPoint.TYPE), MgrTypeInfo.make(BStringWritable.TYPE),
                                  MgrTypeInfo.make(BEnumPoint.TYPE), MgrTypeInfo.make(BEnumWritable.TYPE),
                                  MgrTypeInfo.make(BBooleanPoint.TYPE), MgrTypeInfo.make(BBooleanWritable.TYPE),
                                  MgrTypeInfo.make(BNumericPoint.TYPE), MgrTypeInfo.make(BNumericWritable.TYPE)
                                 };
        }
      } 
    }
    
    
    /**
     * The default name is the assigned name escaped through SlotPath, so characters that are
     * illegal in slot names do not reject the new component. The four cells carry the discovery
     * strings into the matching proxy-extension columns.
     */
    public void toRow(Object discovered, MgrEditRow row)
    {
      BAndoverDiscoveryPoint discPt = (BAndoverDiscoveryPoint)discovered;
      row.setDefaultName(SlotPath.escape(discPt.getAssignedName()));
      row.setCell(colAssignedName,
                  BString.make(discPt.getAssignedName()));
      row.setCell(colRawValue,
                  BString.make(discPt.getValueString()));
      row.setCell(colOrigin,
                  BString.make(discPt.getOrigin()));
      row.setCell(colPointNotes,
                  BString.make(discPt.getPointNotes()));
                  
    }

    /**
     * Discovered points are never offered for matching against existing components. The controller
     * also drops the match and quickMatch commands, which keeps the two sides consistent.
     */
    public boolean isMatchable(Object discovery, BComponent database)
    {
      return false;
    }

    /**
     * A discovery counts as already present only when a control point has an Andover proxy
     * extension whose assigned name equals the discovered one. Objects.equals treats two null
     * names as equal. Other components and other extension types always answer false.
     */
    public boolean isExisting(Object dis, BComponent comp)
    {
      if (comp instanceof BControlPoint)
      {
        BAndoverDiscoveryPoint dp = (BAndoverDiscoveryPoint)dis;
        BControlPoint cp = (BControlPoint)comp;        
        BAbstractProxyExt p = cp.getProxyExt();
        if (p instanceof BAndoverProxyExt)
        {
          BAndoverProxyExt ape = (BAndoverProxyExt)p;
          return Objects.equals(ape.getAssignedName(), dp.getAssignedName());
        }
      }  
      return false;
    }

    @Override
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      // This runs after the base handling so the finished job's children can replace the learn
      // table's roots.
      BAndoverPointManager.this.updateDiscoveryRows(job);
    }
  }

  class AndoverPointController
    extends PointController
  {
    public AndoverPointController()
    {
      super(BAndoverPointManager.this);
    }

    @Override
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);

      // The IOU and LCU counts come from the device's status readings and seed the address ranges
      // offered in the dialog.
      BPrintStatusReadings readings = BAndoverPointManager.this.getDevice().getPrintStatusReadings();

      // The readings are leased before they are read so that the counts come from the device's
      // current state in this Workbench session.
      readings.lease();
      int ious = readings.getNumberAttachedIOUs();
      int lcus = readings.getNumberLCUs();
      
      BAndoverPointDiscoveryConfig config = new BAndoverPointDiscoveryConfig();
      // The start address is set to 1 only when at least one unit exists, but the stop address is
      // always set to the count. With zero LCUs, for example, the stop is 0 and the start keeps
      // the config's default.
      if (ious > 0)
        config.getIou().setStartAddress(1);
      config.getIou().setStopAddress(ious);
      if (lcus > 0)
        config.getLcu().setStartAddress(1);
      config.getLcu().setStopAddress(lcus);

      BAndoverPointDiscoveryConfig params =
      (BAndoverPointDiscoveryConfig)BWbFieldEditor.dialog(getManager(), lexicon.get("point.discover.configDialog"), config);
  
      // A null result from the dialog means it was canceled, so no job is submitted.
      if (params == null) // canceled
        return null;
      // The learn pane gets the job's ord so it tracks this job, and its jobComplete then loads
      // the results.
      BOrd ordToDiscoveryJob = BAndoverPointManager.this.getDevice().submitDiscoverPointsJob(params);
      
      BAndoverPointManager.this.getLearn().setJob(ordToDiscoveryJob);
      
      return null;
      
    }

    @Override
    protected MgrController.IMgrCommand[] makeCommands()
    {
      // The commands are filtered by identity against the inherited match and quickMatch commands.
      // All other inherited commands keep their order.
      MgrController.IMgrCommand[] ancestor = super.makeCommands();

  // skip quickMatch and match
      Vector<MgrController.IMgrCommand> vret = new Vector<MgrController.IMgrCommand>(ancestor.length - 1);
      // The Vector's size argument is only its initial capacity, so the loop can add any number of
      // commands.
      for (int i = 0; i < ancestor.length; ++i)
        if (ancestor[i] != match && ancestor[i] != quickMatch)
          vret.addElement(ancestor[i]);
      MgrController.IMgrCommand[] ret = new MgrController.IMgrCommand[vret.size()];
      vret.copyInto(ret);
      return ret;
    }
  }

//////////////////////////////////////////////////////////////////
// Handlers
//////////////////////////////////////////////////////////////////
  @Override
protected MgrModel makeModel()
  {
    return new AndoverPointModel();
  }

  @Override
protected MgrLearn makeLearn()
  {
    return new AndoverPointLearn();
  }

  @Override
protected MgrController makeController()
  {
    return new AndoverPointController();
  }
  
  /**
   * The device extension is looked up once from the loaded value and then reused on every later
   * call. The loaded value must be a BIPointFolder whose device extension is an Andover one, or
   * the casts throw.
   */
  public BAndoverPointDeviceExt getDeviceExt()
  {
    if (deviceExt == null)
      deviceExt = (BAndoverPointDeviceExt) ((BIPointFolder) getCurrentValue()).getDeviceExt();
    return deviceExt;
  }

  public BAndoverDevice getDevice()
  {
    return (BAndoverDevice)getDeviceExt().getDevice();
  }
  /**
   * Each discovered child is replaced by a newCopy, so the learn rows do not share objects with
   * the job's children. A null children result leaves the learn table unchanged.
   */
  private void updateDiscoveryRows(BJob discoveryJob)
  {
    BAndoverDiscoveryPoint[] discoveredRows =
        (BAndoverDiscoveryPoint[])discoveryJob.getChildren(BAndoverDiscoveryPoint.class);
    
    if (discoveredRows != null)
    {
        for (int i=0; i<discoveredRows.length; i++)
            discoveredRows[i] = (BAndoverDiscoveryPoint)discoveredRows[i].newCopy();

      getLearn().updateRoots(discoveredRows);
    }
  }
  
  @Override
public void doLoadValue(BObject obj, Context cx)
  {  
    super.doLoadValue(obj, cx);
  }
  
  /**
   * This field is static, so it is created when the class loads and is ready before the instance
   * column fields above read their titles from it.
   */
  static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAndoverPointManager.class);
  /**
   * Holds the cache used by getDeviceExt. It stays null until the first call.
   */
  private BAndoverPointDeviceExt deviceExt;
}
