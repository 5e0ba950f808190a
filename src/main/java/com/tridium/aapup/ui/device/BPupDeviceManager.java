/*
 * Runs the Workbench device manager for a pup network: it lists existing devices in a table, runs
 * a device discovery job, and shows learned devices in the discovery pane. The manager builds its
 * model, learn, controller and state helpers through factory methods. The controller opens a
 * configuration dialog and submits the job. Each "deviceLearned" event from that job is added to
 * discoveredDevices, which updateDiscoveryRows pushes to the learn pane. Learn.toRow writes into
 * column fields that Model.makeColumns assigns, so the model's columns must be built first. The
 * state helper keeps the last job across navigation and reloads its results on return.
 */
package com.tridium.aapup.ui.device;

import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig;
import com.tridium.aapup.job.BPupDiscoverDevicesJob;
import com.tridium.aapup.job.BPupDiscoveryDevice;

import java.util.Vector;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BPupDeviceManager is the UI class for the BPupDevice Manager in the Workbench.
 */
public class BPupDeviceManager extends BDeviceManager
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupDeviceManager.class);
  
  ////////////////////////////////////////////////////////////////
  // Factories
  ////////////////////////////////////////////////////////////////
  
  protected MgrModel makeModel() { return new Model(this); }
  protected MgrLearn makeLearn() { return new Learn(this); }
  protected MgrController makeController() { return new Controller(this); }
  protected MgrState makeState() { return new State(); }  

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

    /**
     * Cache the network and register for events from its devices.
     */
  public void doLoadValue(BObject obj, Context cx)
  {
    // The network is read from obj before the super call, so getNetwork can return it without
    // falling back to getCurrentValue. Any exception here is printed and not rethrown, so the
    // steps after the failing one are skipped.
    try
    {
      // Copy instance to network field
      network = (BPupNetwork)((BIDeviceFolder)obj).getNetwork();
      
      super.doLoadValue(obj, cx);
      
      // Only direct BPupDevice children are registered, starting at index 0, so their events reach
      // handleComponentEvent.
      BPupDevice[] devices = (BPupDevice[])((BComponent)obj).getChildren(BPupDevice.class);
      registerForComponentEvents((BComponent[])devices, 0);
    }
    catch (Exception e)
    { e.printStackTrace(); }
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    super.handleComponentEvent(event);

    BJob discJob = getLearn().getJob();
    // True only when the learn pane has a job and the event came from that job itself.
    boolean isLearning = (discJob != null) & (event.getSourceComponent() == discJob);
    
    // Event id 5 from the device discovery job
    if (isLearning && (event.getId() == 5))
    {
      String slotName = event.getSlotName();

      // Only react to a newly learned device
      if ("deviceLearned".equalsIgnoreCase(slotName))
      {
        // Each event appends its device, and duplicates are not filtered, so the same device
        // reported twice appears twice.
        BPupDiscoveryDevice value = (BPupDiscoveryDevice)event.getValue();
        discoveredDevices.addElement(value);
        
        // The whole root array is rebuilt from the vector on every learned device.
        updateDiscoveryRows();
      }
    }
  }

  /**
   * Update the discovery tree rows.
   */
  private void updateDiscoveryRows()
  {
    // With an empty vector the call to updateRoots is skipped, so the rows pushed earlier stay as
    // they are.
    if (discoveredDevices.size() > 0)
    {
      BPupDiscoveryDevice[] discoveredRows = new BPupDiscoveryDevice[discoveredDevices.size()];
      discoveredDevices.copyInto(discoveredRows);
      getLearn().updateRoots(discoveredRows);
    }
  }
  
  
  /**
   * Return the network from the current value.
   */
  public BPupNetwork getNetwork()
  {
    // The network is fetched lazily when doLoadValue did not assign it, for example because it
    // threw before the assignment.
    if (network == null)
    {
      network = (BPupNetwork)((BIDeviceFolder)getCurrentValue()).getNetwork();
    }
    return network;
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////
  
  class Model extends DeviceModel
  {
    Model(BPupDeviceManager mgr) { super(mgr); }

    protected MgrColumn[] makeColumns()
    {
      // Six of these columns are stored in manager fields that Learn.toRow writes into. Those
      // fields stay null until this method has run.
      return new MgrColumn[]
      {
        new MgrColumn.Path(2),
        new MgrColumn.Name(),
        new MgrColumn.Type(2),
        new MgrColumn.Prop(BDevice.enabled, 1),
        colUnitNumber = new MgrColumn.Prop(BPupDevice.unitNumber, 1),
        colManufacturer = new MgrColumn.Prop(BPupDevice.manufacturer, 5),
        colControllerType = new MgrColumn.Prop(BPupDevice.controllerType, 5),
        colControllerDescription = new MgrColumn.Prop(BPupDevice.controllerDescription, 5),
        colPeerType = new MgrColumn.Prop(BPupDevice.peerType, 5),
        colVersion = new MgrColumn.Prop(BPupDevice.version, 5),
        new DeviceExtsColumn(new BPupDevice())
      };      
    }
  }

  class Learn extends MgrLearn
  {
    BPupDiscoveryDevice[] lastLearn;

    public Learn(BPupDeviceManager manager) {
      super(manager);
    }
    
    /**
     * @see javax.baja.workbench.mgr.MgrLearn#makeColumns()
     */
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]
      {
        new MgrColumn.Prop(BPupDiscoveryDevice.unitNumber, 0),
        new MgrColumn.Prop(BPupDiscoveryDevice.controllerType, 0),
        new MgrColumn.Prop(BPupDiscoveryDevice.controllerDescription, 0),
        new MgrColumn.Prop(BPupDiscoveryDevice.peerType, 0),
        new MgrColumn.Prop(BPupDiscoveryDevice.version, 0)        
      };
    }

    /* (non-Javadoc)
     * @see javax.baja.workbench.mgr.MgrLearn#isExisting(java.lang.Object, javax.baja.sys.BComponent)
     */
    public boolean isExisting(Object discovery, BComponent component)
    {
      // A discovery counts as existing only when unit number, controller type and manufacturer all
      // compare equal with ==. For example, unit 3, type 7 and manufacturer 1 match only a device
      // holding those same three values. Any other pair of object types gives false.
      if (component instanceof BPupDevice && discovery instanceof BPupDiscoveryDevice)
      {
        BPupDiscoveryDevice disc = (BPupDiscoveryDevice)discovery;
        BPupDevice dev = (BPupDevice)component;
        
        return disc.getUnitNumber() == dev.getUnitNumber() &&
               disc.getControllerType() == dev.getControllerType() &&
               disc.getManufacturer() == dev.getManufacturer();
      }
      return false;
    }

    /* (non-Javadoc)
     * @see javax.baja.workbench.mgr.MgrLearn#isMatchable(java.lang.Object, javax.baja.sys.BComponent)
     */
    public boolean isMatchable(Object discovery, BComponent database)
    {
      // Always false, so a discovered device can never be matched onto a device already in the
      // database.
      return false;
    }
    
    public void jobComplete(BJob job)
    {
      // On completion the pane is refreshed from the devices gathered through events during the
      // run.
      updateDiscoveryRows();
    }
    
    /**
     * @see javax.baja.workbench.mgr.MgrLearn#toTypes(java.lang.Object)
     */
    public MgrTypeInfo[] toTypes(Object dis)
    {
      BPupDiscoveryDevice disc = (BPupDiscoveryDevice)dis;
      // The offered type is always the PupDevice type, labelled with the discovered controller
      // description.
      return new MgrTypeInfo[]{ new MyTypeInfoImpl(disc.getControllerDescription()) };
    }

    public void toRow(Object dis, MgrEditRow row) throws Exception
    {
      BPupDiscoveryDevice disc = (BPupDiscoveryDevice)dis;
      
      row.setCell(colUnitNumber, BInteger.make(disc.getUnitNumber()) );
      row.setCell(colManufacturer, BInteger.make(disc.getManufacturer()) );
      row.setCell(colControllerType, BInteger.make(disc.getControllerType()) );
      row.setCell(colControllerDescription, BString.make(disc.getControllerDescription()) );
      // The peer type is passed as the cell value unchanged. The numeric values are wrapped in
      // BInteger, and the version is wrapped as a BBoolean.
      row.setCell(colPeerType, disc.getPeerType() );
      row.setCell(colVersion, BBoolean.make(disc.getVersion()) );      
    }

  }
  
  ////////////////////////////////////////////////////////////////
  // Driver Controller
  ////////////////////////////////////////////////////////////////

  class Controller extends DeviceController
  {  
    BPupDeviceManager devManager;
    
    public Controller(BPupDeviceManager manager)
    {
      super(manager);
      devManager = manager;
    }
    
    /**
     * @see javax.baja.workbench.mgr.MgrController#doDiscover(javax.baja.sys.Context)
     */
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      super.doDiscover(cx);

      BPupDeviceDiscoveryConfig config = new BPupDeviceDiscoveryConfig();

      // The dialog is prefilled with the device types file currently stored on the network.
      config.setControllerList(getNetwork().getDeviceTypesFile());

      BPupDeviceDiscoveryConfig params =
        (BPupDeviceDiscoveryConfig)BWbFieldEditor.dialog(getManager(), lex.get("pupDevMgr.discover.description"), config);
      
      // A null result means the dialog was cancelled, and nothing changes. Otherwise the chosen
      // file is saved on the network first, then earlier results are cleared and the pane
      // refreshed. Finally the new job is handed to the learn pane, so its events pass the job
      // check in handleComponentEvent.
      if (params != null)
      {
        getNetwork().setDeviceTypesFile(params.getControllerList());
        devManager.discoveredDevices.removeAllElements();
        devManager.updateDiscoveryRows();
        getManager().getLearn().setJob(getNetwork().submitDeviceDiscoveryJob(params));
      }
      // No command artifact is returned for discovery.
      return null;      
    }      
  }
  
  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////
  class State extends DeviceState
  {
    BJob lastJob;
    
    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);
      Learn lrn = (Learn) m.getLearn();
      // Only the learn job is kept, and restoreForOrd rebuilds the results list from it.
      lastJob = lrn.getJob();
    }

    protected void restoreForOrd(BAbstractManager manager)
    {
      super.restoreForOrd(manager);
      BPupDeviceManager devManager = (BPupDeviceManager) manager;

      //If the last discovery job is still mounted, lease it and display its results.
      if ((lastJob != null) && (lastJob.isMounted()))
      {
        BPupDiscoverDevicesJob discJob = (BPupDiscoverDevicesJob)lastJob;
        // The cast assumes the saved job is a BPupDiscoverDevicesJob. It is leased with depth 2
        // before its children are read.
        discJob.lease(2);
        devManager.getLearn().setJob(lastJob);

        // The list is rebuilt from the job's learned-devices folder rather than from events seen
        // before navigating away.
        devManager.discoveredDevices.removeAllElements();

        BPupDiscoveryDevice[] jobDevices = (BPupDiscoveryDevice[])discJob.getLearnedDevices().getChildren(BPupDiscoveryDevice.class);
        // With no learned devices, updateDiscoveryRows is not called.
        if (jobDevices.length > 0)
        {
          for (int i = 0; i < jobDevices.length; i++)
            devManager.discoveredDevices.addElement(jobDevices[i]);

          devManager.updateDiscoveryRows();
        }
      }
    }
  }  
  
  
  /**
   * Simple MgrTypeInfo implementation.
   */
  static class MyTypeInfoImpl extends MgrTypeInfo
  {
    MyTypeInfoImpl(TypeInfo proto) { ti = proto; }
    MyTypeInfoImpl(TypeInfo proto, String disp) 
    { 
      ti = proto;
      displayName = disp;
    }
    
    MyTypeInfoImpl(String description) 
    {
      // Always resolves the aapup:PupDevice type, and the description becomes the display name.
      ti = BTypeSpec.make("aapup:PupDevice").getTypeInfo();
      displayName = description;
    }
    
    /**
     * The name is chosen in this order: an explicit display name, then lexicon text for BPupDevice
     * types and their subtypes, then the type's own display name.
     */
    public String getDisplayName() 
    {
      if (displayName != null)
        return displayName;
      
      if (ti.is(BPupDevice.TYPE))
        return lex.getText("mgrTypeInfo.aapup");
      
      return ti.getDisplayName(null);
    }  
    public BImage getIcon() { return BImage.make(ti.getIcon(null)); }
    public BComponent newInstance() { return (BComponent)ti.getInstance(); }
    public boolean isMatchable(BComponent db)
    { 
      // A database component is matchable when its type is ti or a subtype of it.
      return db.getType().is(ti);
    }
    TypeInfo ti;
    String displayName;
  }  

  public static MgrTypeInfo[] getNewTypes()
  { 
    return NEW_TYPES; 
  }
  
  static final UiLexicon lex = UiLexicon.makeUiLexicon(BPupDeviceManager.class);
  /**
   * lex is declared above NEW_TYPES, so static initialization sets it before this array reads text
   * from it.
   */
  private static final MgrTypeInfo[] NEW_TYPES = { new MyTypeInfoImpl(BPupDevice.TYPE.getTypeInfo(), lex.getText("mgrTypeInfo.pup")) };

  private BPupNetwork  network;
  private MgrColumn colUnitNumber;
  private MgrColumn colManufacturer;
  private MgrColumn colControllerType;
  private MgrColumn colControllerDescription;
  private MgrColumn colPeerType;
  private MgrColumn colVersion;
  /**
   * Shared by the event handler, the controller and the state helper. The controller and the state
   * helper clear it before refilling it, and the event handler only appends.
   */
  private Vector<BPupDiscoveryDevice> discoveredDevices = new Vector<>();

}
