/*
 * Workbench device manager for an OPC UA server or one of its device folders, whose rows are the
 * BOpcUaNamespace components below it. getNetwork resolves the owning server from either kind of
 * loaded value. getSelectedDevices filters the table selection down to namespaces. The model shows
 * a fixed set of seven columns, including namespace URL, status and health, and the controller
 * uses the standard device controller behaviour.
 */
package com.tridium.opcUaServer.ui;

import com.tridium.opcUaServer.BOpcUaNamespace;
import com.tridium.opcUaServer.BOpcUaServer;
import com.tridium.opcUaServer.BOpcUaServerDeviceFolder;
import com.tridium.util.ArrayUtil;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Device manager listing the namespaces of an OPC UA server,
 * either directly on the server or in one of its device folders.
 */

@NiagaraType(agent=@AgentOn(types={"opcUaServer:OpcUaServer", "opcUaServer:OpcUaServerDeviceFolder"}))
public class BOpcUaServerDeviceManager extends BDeviceManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerDeviceManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  

  /** Get the network this manager is attached to */   
  public BOpcUaServer getNetwork() 
  { 
    // Returns the folder's server when a device folder is loaded, and the value itself when it is
    // the server. It returns null for anything else, including when no value is loaded, since
    // instanceof is false for null.
    BObject owner = getCurrentValue();     
    if ( owner instanceof BOpcUaServerDeviceFolder )
      return ((BOpcUaServerDeviceFolder)owner).getOpcUaServer();
    else
    if ( owner instanceof BOpcUaServer )
      return (BOpcUaServer)owner;
    else
      return null;
  }   
  
////////////////////////////////////////////////////////////////
// BAbstractManager abstract methods
////////////////////////////////////////////////////////////////  

  public void doLoadValue(BObject obj, Context cx) 
  { 
    super.doLoadValue(obj, cx);
    updateLearnData(); 
  }
  
  void updateLearnData()
  {
  }
  
  public BOpcUaNamespace[] getSelectedDevices()
  {
    // Without a model or table nothing can be selected, so an empty array is returned rather than
    // null.
    if ((getModel() == null) || (getModel().getTable() == null))
    { return new BOpcUaNamespace[0]; }

    // Selected components of other types are dropped by the type check below.
    BComponent[] selection = getModel().getTable().getSelectedComponents();
    BOpcUaNamespace[] devices = new BOpcUaNamespace[0];

    for (int i = 0; i < selection.length; i++)
    {
      // Type.is also matches subtypes, so subclasses of BOpcUaNamespace are included.
      if (selection[i].getType().is(BOpcUaNamespace.TYPE))
      {
        // Each match is added with ArrayUtil.addOne. For example, selecting one non-namespace
        // component and two namespaces returns an array of two entries.
        devices = (BOpcUaNamespace[])ArrayUtil.addOne(devices, (BOpcUaNamespace)selection[i]);
      }
    }

    return devices;
  }  
  
////////////////////////////////////////////////////////////////
// Abstract Model
//////////////////////////////////////////////////////////////// 
  
  protected MgrModel makeModel() { return new Model(this); }  
  
  protected MgrController makeController() { return new Controller(this); }

  // Table rows come from DeviceModel; this subclass only fixes the columns.
  class Model extends DeviceModel
  {
    Model(BDeviceManager manager) { super(manager); }

    protected MgrColumn[] makeColumns() { return cols; }
  } 
  
////////////////////////////////////////////////////////////////
// Abstract Learn
//////////////////////////////////////////////////////////////// 

  class Learn extends MgrLearn
  {
    Learn(BDeviceManager manager) { super(manager); }

    protected MgrColumn[] makeColumns() { return new MgrColumn[0]; }    

    public BImage getIcon(Object dis) { return stationIcon; }

    public MgrTypeInfo[] toTypes(Object discovery) 
    {
      return MgrTypeInfo.makeArray( getNetwork().getDeviceType() );
    }
    
    public void toRow(Object discovery, MgrEditRow row)
    {
    }

    public boolean isExisting(Object dis, BComponent comp)
    {
      BOpcUaNamespace d = (BOpcUaNamespace)comp;
      return false;
    }
    
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
    }    
  }
  
////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////  
  
  class Controller extends DeviceController
  {
    /**
     * Uses the commands of DeviceController unchanged.
     */
    Controller(BDeviceManager mgr) { super(mgr); }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////     
  
  static Lexicon lex = Lexicon.make(BOpcUaServerDeviceManager.class);
  // Shared 16-pixel device icon, loaded once for the class from the icons module.
  static BImage stationIcon = BImage.make("module://icons/x16/device.png");   
  
  MgrColumn colName       = new MgrColumn.Name();
  MgrColumn colType       = new MgrColumn.Type();
  MgrColumn colDeviceExts = new DeviceExtsColumn(new BOpcUaNamespace());  
  MgrColumn colStatus     = new MgrColumn.Prop(BDevice.status, 4);
  MgrColumn colNamespaceUrl = new MgrColumn.Prop(BOpcUaNamespace.namespaceUrl, 1);
  MgrColumn colEnabled    = new MgrColumn.Prop(BDevice.enabled, 1);
  MgrColumn colHealth     = new MgrColumn.Prop(BDevice.health, 0);
  
  // The column order in this array is the display order, and Model.makeColumns returns it as is.
  // Adding a column therefore means adding both a field and an entry here.
  MgrColumn[] cols = {
    colName, colType, colDeviceExts, colNamespaceUrl,
    colStatus, colEnabled, colHealth
  };
  
}
