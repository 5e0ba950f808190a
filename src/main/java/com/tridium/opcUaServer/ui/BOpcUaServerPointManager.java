/*
 * Workbench manager for OPC UA server points, attached to the point device extension and to point
 * folders. The Model creates control points carrying a BOpcUaServerProxyExt and adds edited rows
 * to the container. The Controller swaps in OpcMgrEdit, whose rows rebuild each point as either
 * its export type or its plain point type when added. Learn maps each discovery entry to one of
 * four shared OpcUaMgrTypeInfo pairs, based on the kind of status value it outputs. It loads
 * discovery roots from the running job or from a copy kept on the device in the slot "lj", and
 * refreshes that copy whenever a discovery job completes.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.ndriver.ui.NMgrLearn;
import com.tridium.ndriver.ui.point.BNPointManager;
import com.tridium.ndriver.ui.point.NPointController;
import com.tridium.ndriver.ui.point.NPointModel;
import com.tridium.opcUaServer.export.BBooleanExport;
import com.tridium.opcUaServer.export.BEnumExport;
import com.tridium.opcUaServer.export.BNumericExport;
import com.tridium.opcUaServer.export.BStringExport;
import com.tridium.opcUaServer.point.BOpcUaServerLearnPointEntry;
import com.tridium.opcUaServer.point.BOpcUaServerPointFolder;
import com.tridium.opcUaServer.point.BOpcUaServerProxyExt;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.space.Mark;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

@NiagaraType (
               agent = @AgentOn ( types = {"opcUaServer:OpcUaServerPointDeviceExt", "opcUaServer:OpcUaServerPointFolder"} )
             )
public class BOpcUaServerPointManager
  extends BNPointManager
{

  //region 1. Types, constants, variables, and properties
  public Type getType() { return TYPE;  }
  public static final Type TYPE = Sys.loadType(BOpcUaServerPointManager.class);


  protected MgrModel makeModel() { return new BOpcUaServerPointManager.Model(this); }

  protected MgrController makeController() { return new BOpcUaServerPointManager.Controller(this); }

  protected MgrLearn makeLearn() { return new BOpcUaServerPointManager.Learn(this); }

  //endregion



  //region 2. Inner classes definitions
  class Model extends NPointModel
  {
    Model(BNPointManager manager) { super(manager); }

    /**
     * The shared cols array sets the column order, and therefore the cell indexes that
     * addInstances reads from each row.
     */
    protected MgrColumn[] makeColumns()    { return cols; } // columns defined at parent level

    /**
     * For an OpcUaMgrTypeInfo the no-argument newInstance yields the export variant, which already
     * has a fresh proxy ext; that ext is then replaced by an instance taken from proxyExtType.
     */
    public BComponent newInstance(MgrTypeInfo type)    throws Exception
    {
      BControlPoint pt=(BControlPoint)type.newInstance();
      BAbstractProxyExt ext = (BAbstractProxyExt)proxyExtType.getInstance();
      pt.setProxyExt(ext);
      return pt;
    }

    /**
     * Builds parallel name and component arrays from the rows and moves all of them in one Mark
     * into the add container of the first row's edit. Every row must be an OpcMgrEditRow, and the
     * rows array must not be empty, or rows[0] fails. No undo artifact is returned.
     */
    public CommandArtifact addInstances(MgrEditRow[] rows, Context cx) throws Exception
    {
      String[] names=new String[rows.length];
      BComponent[] values=new BComponent[rows.length];
      for (int i=0;i<rows.length;i++)
      {
        BValue pointSlot=rows[i].getCell(2);
        // The comparison is exact and case sensitive. A cell reading "out" gives the export type;
        // "Out" or any other text gives the plain point type.
        boolean isExport=pointSlot.toString().equals("out");
        names[i]=rows[i].getName();
        values[i]=((OpcMgrEditRow)rows[i]).getTarget(isExport);
      }

      Mark mark = new Mark(values,names);
      BComponent container = rows[0].getEdit().getAddContainer();

      mark.moveTo(container,null);
      return null;
    }
  }

  class Controller
    extends NPointController
  {
    Controller(BNPointManager mgr) { super(mgr); }

    public MgrEdit makeEdit(String label) { return new OpcMgrEdit(getManager(),label); }
    @Override
    public void updateCommands()
    {
      // After the parent sets command states, the add command is enabled whenever the learn table
      // has a selection; with no table or an empty selection the parent's state stands.
      super.updateCommands();

      MgrLearn learn = getLearn();
      BLearnTable table = learn.getTable();

      if(table == null)
        return;

      Object[] selectedObjects = table.getSelectedObjects();
      if(selectedObjects.length == 0)
        return;

      boolean enable=true;
      add.setEnabled(selectedObjects.length > 0 && enable);

    }
  }

  class OpcMgrEdit
    extends MgrEdit
  {
    public OpcMgrEdit(BAbstractManager manager, String title) { super(manager, title); }

    protected MgrEditRow makeRow(BComponent target, Object discovery, MgrTypeInfo[] types) throws Exception
    { return new OpcMgrEditRow(target, discovery, types); }
  }

  class OpcMgrEditRow
    extends MgrEditRow
  {
    public OpcMgrEditRow(BComponent target, Object discovery, MgrTypeInfo[] types)
    {
      super(target, discovery, types);
    }

    /**
     * Rebuilds the row's point so the export or import choice takes effect. It copies the proxy
     * ext edited in the dialog, creates a point of the chosen variant from the first available
     * type, and puts the copy on it. If a cast fails or the types array is empty, the error is
     * logged and the unchanged target is returned.
     */
    public BComponent getTarget(boolean isExport)
    {
      BControlPoint target = (BControlPoint)super.getTarget();

      try{

        BOpcUaServerProxyExt proxyExt = (BOpcUaServerProxyExt)target.getProxyExt().newCopy();
        Object discovery=getDiscovery();
        BOpcUaServerLearnPointEntry disc = (BOpcUaServerLearnPointEntry)discovery;

        OpcUaMgrTypeInfo mgrTypeInfo = (OpcUaMgrTypeInfo)getAvailableTypes()[0];
        // newInstance(isExport) attaches its own new proxy ext, which the next line replaces with
        // the edited copy.
        BControlPoint point=(BControlPoint)mgrTypeInfo.newInstance(isExport);
        point.setProxyExt(proxyExt);
        return point;
      }
      catch(Exception e)
      {
        logger.severe("Error while getting targert :"+e.getMessage()+" : "+e.getLocalizedMessage());
      }
      return target;
    }
  }

  class Learn
    extends NMgrLearn
  {
    public Learn(BAbstractManager manager) { super(manager); }

    /**
     * Creates an instance of the entry's point type and picks the type pair from its out status
     * value. For example, a numeric point yields a BStatusNumeric and so the numeric export/point
     * pair. Any other status value yields an empty array, so no type is offered for that entry.
     */
    public MgrTypeInfo[] toTypes(Object discovery)
    {
      BOpcUaServerLearnPointEntry disc = (BOpcUaServerLearnPointEntry)discovery;

      BControlPoint instance = (BControlPoint)disc.getPointType().getInstance();
      BStatusValue statusValue = instance.getOutStatusValue();

      if(statusValue instanceof BStatusBoolean)
        return new OpcUaMgrTypeInfo[] {booleanType};
      if(statusValue instanceof BStatusNumeric)
        return new OpcUaMgrTypeInfo[] {numericType};
      if(statusValue instanceof BStatusEnum)
        return new OpcUaMgrTypeInfo[] {enumType};
      if(statusValue instanceof BStatusString)
        return new OpcUaMgrTypeInfo[] {stringType};

      return new OpcUaMgrTypeInfo[0];
    }

    /**
     * Builds the full child array just to test whether it is empty.
     */
    public boolean hasChildren(Object discovery)
    {
      if(getChildren(discovery).length>0)
        return true;
      return false;
    }

    public Object[] getChildren(Object discovery)
    {
      ArrayList<BOpcUaServerLearnPointEntry> list=new ArrayList<BOpcUaServerLearnPointEntry>();
      // Only children of type BOpcUaServerLearnPointEntry count; the discovery object must be a
      // BComponent or the cast fails.
      BOpcUaServerLearnPointEntry[] children = ((BComponent)discovery).getChildren(BOpcUaServerLearnPointEntry.class);
      if(children == null)
        return new Object[0];

      for(BOpcUaServerLearnPointEntry child:children)
      {
        list.add(child);
      }
      return list.toArray();
      
    }

    /**
     * Acts only when the manager targets a point folder; for the device extension nothing is
     * loaded. A running or finished job held by the learn takes priority over the copy stored on
     * the device.
     */
    public void load(BComponent target)
    {
      if(target instanceof BOpcUaServerPointFolder)
      {
        BNDiscoveryJob job = (BNDiscoveryJob)getJob();
        if (job != null)
          updateRoots(job.getRootDiscoveryObjects());
        else // else look for past learn results in database
        {
          BValue lj = ((BOpcUaServerPointFolder)target).getDevice().get("lj");
          if(lj!=null&&lj instanceof BNDiscoveryJob)
          {
            ((BNDiscoveryJob)lj).lease();
            updateRoots(((BNDiscoveryJob)lj).getRootDiscoveryObjects());
          }
        }
      }
    }

    @Override
    public void jobComplete(BJob job)
    {
      // Keeps the finished job and shows its roots, then stores a fresh copy on the device under
      // "lj". That copy lets load show these results later, when no job is attached.
      if(job instanceof BNDiscoveryJob)
      {
        discoveryJob=(BNDiscoveryJob)job;
        updateRoots(discoveryJob .getRootDiscoveryObjects());
        BComponent target = getManager ().getTarget();
        if (target instanceof BIPointFolder)
        {
          BDevice device= ((BIPointFolder)target).getDevice();
          BValue lj=device.get("lj");
          // The old slot is removed first so the new copy can be added under the same name.
          if(lj!=null)
            device.remove(lj.asComplex());
          // keep a copy of the learn results on the device
          device.add("lj",discoveryJob.newCopy(),6);
        }
      }
    }

    private BNDiscoveryJob discoveryJob;
  }


  //endregion

  //region Type info

  static class OpcUaMgrTypeInfo extends MgrTypeInfo
  {

    /**
     * Pairs an export type with the plain point type it stands for. The export type supplies the
     * display name and is the default in the no-argument newInstance.
     */
    OpcUaMgrTypeInfo(Type exportType,Type importType)
    {
      super();
      this.exportType=exportType.getTypeInfo();
      this.importType=importType.getTypeInfo();
    }

    public TypeInfo getExportType(){return exportType;}
    public TypeInfo getImportType(){return importType;}

    public BImage getIcon()
    {
      return null;
    }

    public String getDisplayName() {return exportType.getDisplayName(null);}

    @Override
    public BComponent newInstance()
    {
      return newInstance(true);
    }

    public BComponent newInstance(boolean isExport)
    {
      // Each call gives the point a new BOpcUaServerProxyExt, so points never share one.
      BControlPoint pnt = (BControlPoint)(isExport?exportType.getInstance():importType.getInstance());
      BOpcUaServerProxyExt ext = new BOpcUaServerProxyExt();
      pnt.setProxyExt(ext);
      return pnt;
    }


    /*
    * Discovered objects are never offered as match candidates
    * for database components.
    */
    public boolean isMatchable(BComponent db) { return false; }

    private TypeInfo exportType;
    private TypeInfo importType;
  } 

  //endregion

   //region 3. Manager Columns and Type definitions
  ///////////////////////////////////////////////////////////////////////////
  // Columns and Type definitions
  ///////////////////////////////////////////////////////////////////////////
  static Lexicon lex = Lexicon.make(BOpcUaServerPointManager.class);

  // The second argument of each column sets its manager flags; the position in cols gives the row
  // cell index.
  MgrColumn colPath = new MgrColumn.Path(2);
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colToString = new MgrColumn.ToString("Out",0);
  MgrColumn colNodeId = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BOpcUaServerProxyExt.uaNodeId},4);
  MgrColumn colLocalPoint=new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaServerProxyExt.localPoint}, 1);
  MgrColumn colPointSlot=new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaServerProxyExt.localPointSlot}, 1);
  MgrColumn colEnabled = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.enabled }, 3);
  MgrColumn colFacets=new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 3);
  MgrColumn colTuning = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.tuningPolicyName}, 1);
  MgrColumn colDeviceFacets = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.deviceFacets }, 3);
  MgrColumn colConversion = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.conversion }, 3);
  MgrColumn colFaultCause = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 2);
  MgrColumn colReadValue = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.readValue }, 2);
  MgrColumn colWriteValue = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue }, 2);

  MgrColumn[] cols = new MgrColumn[]
    {
      colPath,
      colName,
      colToString,
      colNodeId,
      colLocalPoint,
      colPointSlot,
      colEnabled,
      colFacets,
      colTuning,
      colDeviceFacets,
      colConversion,
      colFaultCause,
      colReadValue,
      colWriteValue
    };

  Type proxyExtType = BOpcUaServerProxyExt.TYPE;
  // These four shared pairs are the only types toTypes returns, one per status value kind.
  private static final OpcUaMgrTypeInfo numericType = new OpcUaMgrTypeInfo(BNumericExport.TYPE,BNumericPoint.TYPE);
  private static final OpcUaMgrTypeInfo booleanType = new OpcUaMgrTypeInfo(BBooleanExport.TYPE,BBooleanPoint.TYPE);
  private static final OpcUaMgrTypeInfo enumType = new OpcUaMgrTypeInfo(BEnumExport.TYPE,BEnumPoint.TYPE);
  private static final OpcUaMgrTypeInfo stringType = new OpcUaMgrTypeInfo(BStringExport.TYPE,BStringPoint.TYPE);

  private static final Logger logger=Logger.getLogger("opcUaServer");
  //endregion


  
}
