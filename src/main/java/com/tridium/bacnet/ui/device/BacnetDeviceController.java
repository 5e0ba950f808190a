/*
 * Extends the generic device manager controller with BACnet commands for Who-Has, time
 * synchronization and device ID changes, each of which opens a configuration dialog and submits a
 * job through the BACnet network. Every submitted job passes through setJob, which stores it in
 * the shared job field; updateCommands then reads that field to enable either cancel or discover
 * while a job runs. The change-ID flow runs in a fixed order. A ChangeIdEdit over the selected
 * devices fills the shared cfg field in its commit, and doChangeId then shows cfg in a field
 * editor and submits it. Add and new edits also lease the device objects of the devices they
 * create and copy their discovered services.
 */
package com.tridium.bacnet.ui.device;

import com.tridium.bacnet.datatypes.BChangeDeviceIdConfig;
import com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig;
import com.tridium.bacnet.datatypes.BDiscoveryNetworks;
import com.tridium.bacnet.datatypes.BTimeSynchConfig;
import com.tridium.bacnet.datatypes.BWhoHasConfig;
import com.tridium.bacnet.job.BDiscoveryDevice;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrEditDialog;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * BacnetDeviceController keeps the commands inherited
 * from DeviceController and adds the BACnet commands
 * whoHas, timeSynch and changeId.
 */
public class BacnetDeviceController
  extends DeviceController
{

  /**
   * The manager is kept as the typed deviceManager and is also passed as the widget argument of
   * all three BACnet commands.
   */
  public BacnetDeviceController(BBacnetDeviceManager manager)
  {
    super(manager);
    deviceManager = manager;
    whoHas    = new WhoHas(manager);
    timeSynch = new TimeSynch(manager);
    changeId  = new ChangeId(manager);
    whoHas.setFlags(3);
    timeSynch.setFlags(7);
    changeId.setFlags(7);
  } 
  
  /**
   * Make the action bar with the inherited commands
   * on top and the BACnet commands below.
   */
  public BWidget makeActionBar() 
  {              
    // The inherited commands come from super.makeCommands(), not from this class's override, so
    // the BACnet commands appear only in the bottom pane and are not repeated in the top pane.
    IMgrCommand[] cmds1 = super.makeCommands();
    IMgrCommand[] cmds2 = makeBacnetCommands();
    BEdgePane pane = new BEdgePane();
    pane.setTop(makeActionPane(cmds1));                    
    pane.setBottom(new BBorderPane(makeActionPane(cmds2)));
    return pane;
  }
  
  /**
   * Make the commands
   */
  protected IMgrCommand[] makeCommands()
  {
    // The full command list is the inherited commands followed by whoHas, timeSynch and changeId,
    // in that order.
    return append(super.makeCommands(), makeBacnetCommands()); 
  }
    
  protected IMgrCommand[] makeBacnetCommands()
  {
    return new MgrController.IMgrCommand[] { whoHas, timeSynch, changeId };
  }

  /**
   * BACnet commands are enabled only when the stack allows communication initiation and its
   * network layer is enabled. If either is off, discover and the BACnet commands are turned off,
   * and cancel keeps whatever state super.updateCommands gave it.
   */
  public void updateCommands()
  {
    super.updateCommands();  
    BBacnetNetwork bacnet = 
      ((BBacnetDeviceManager)getManager()).getNetwork();
    BBacnetStack stack = (BBacnetStack)bacnet.getBacnetComm();
    BBacnetNetworkLayer net = stack.getNetwork();
    boolean commEnabled = stack.isCommInitiationEnabled();
    boolean netEnabled  = net.isEnabled();
    if (commEnabled && netEnabled) { 
      // Mechanics specific to discover and cancel 
      setBacnetCommandsEnable(true);  
      // Cancel and discover are exclusive while a job runs. With no job, cancel is off and
      // discover is on. With a running job, cancel is on and discover is off. With a finished job,
      // discover is on again.
      cancel.setEnabled(job != null && job.getJobState().isRunning());
      discover.setEnabled(job == null || !job.getJobState().isRunning());      
    }                               
    else                            
    { 
      // Specific to discover and cancel
      discover.setEnabled(false);
      setBacnetCommandsEnable(false);
    }   
  }
  
  /**
   * Disabling turns all three commands off. Enabling always turns on whoHas and timeSynch, but
   * changeId only when at least one non-folder component is selected. For example, selecting two
   * devices enables it, while selecting only a folder leaves it disabled.
   */
  protected void setBacnetCommandsEnable(boolean enable)
  {
    whoHas.setEnabled(enable);
    timeSynch.setEnabled(enable);
    if (enable)
    { 
      BComponent[] devs = getSelectedComponentsWithoutFolders(); 
      boolean selection = false;
      if (devs.length > 0) selection = true;          
      changeId.setEnabled(selection);
    }
    else
    {
      changeId.setEnabled(false);
    }
  }
  
  /**
   * After setting all rows, subscribe the devices
   * under the current value.
   */ 
  public void doAllDescendants(boolean selected) 
  {
    super.doAllDescendants(selected);
    // This runs after super so the subscription covers the current value's devices once all rows
    // have been set.
    deviceManager.subscribeDevices(getManager().getCurrentValue().asComponent());
  }
      
  /*
   * The edit for both add device and new device copies the
   * discovered services supported to the added devices and
   * leases their device objects.
   */  
  public MgrEdit makeEdit(String label) 
  {              
    // A null label skips the label comparisons and goes straight to the inherited edit.
    if (label == null) return super.makeEdit(label);
    if (label.equals(addLabel) || label.equals(newLabel))
    {
      return new MgrEdit(getManager(), label) {
        // super.commit() runs first so the new devices exist before they are looked up by the
        // object identifier in each row's OID cell.
        public CommandArtifact commit() 
          throws Exception
        {                          
          CommandArtifact ret = super.commit();               
          MgrEditRow[] rows = getRows();                                          
          for (int i = 0; i < rows.length; i++)
          { // book keeping for all rows added                                    
            BDiscoveryDevice disc = (BDiscoveryDevice)rows[i].getDiscovery();                                                        
            BBacnetObjectIdentifier deviceId = 
              (BBacnetObjectIdentifier)rows[i].getCell(deviceManager.bacModel().colOid);                                            
            BBacnetDevice dev = ((BBacnetDeviceManager)getManager()).
              getNetwork().lookupDeviceById(deviceId);
            // Rows whose device can't be found are skipped. A device without discovery data is
            // still leased, but its services-supported value is left unchanged.
            if (dev != null)
            {
              if (disc != null)
              {
                dev.getConfig().getDeviceObject().
                  setProtocolServicesSupported(disc.getServicesSupported());
              }
              dev.getConfig().getDeviceObject().lease();
            }
          }
          return ret;
        }
      };        
    }
    else if (label.equals(changeIdLabel)) 
      return new ChangeIdEdit(getManager(), label);        
    return super.makeEdit(label);    
  }
   
  //////////////////////////////////////////////////////////////////////////
  // job
  //////////////////////////////////////////////////////////////////////////
    
  public BJob setJob(BOrd jobOrd)
    throws Exception
  {                          
    try
    { 
      ((BBacnetDeviceManager)getManager()).bacLearn().jobComplete = false;
      BComponent base = (BComponent)getManager().getCurrentValue();
      // The component space of the current value is synced before the job ord is resolved against
      // it.
      base.getComponentSpace().sync();
      job = (BJob)jobOrd.get(base);
      // Registering the job for component events lets the manager follow its state changes, which
      // updateCommands checks through job.getJobState().
      getManager().registerForComponentEvents(job);            
      ((BBacnetDeviceManager)getManager()).getJobBar().load(job);                                    
      return job;                                       
    }    
    catch(Exception e)
    {
      // Any failure is printed, clears job and is passed on to the caller, so cancel never
      // targets an earlier job.
      System.out.println(e);
      job = null;
      throw e;
    }                 
  }
    
  //////////////////////////////////////////////////////////////////////////
  // cancel and discover
  //////////////////////////////////////////////////////////////////////////

  public CommandArtifact doCancel(Context cx)
    throws Exception 
  { 
    // Cancel acts only on the job most recently stored by setJob. With no job it does nothing and
    // still returns null.
    if (job != null) job.cancel();
    return null;
  }
  
  /**
   * Confirm with device manager configuration prior to
   * submitting job.
   */
  public CommandArtifact doDiscover(Context cx)
    throws Exception 
  { 
    // The inherited discover logic runs before the BACnet dialog is shown.
    super.doDiscover(cx);
    
    BBacnetNetwork net = 
      ((BBacnetDeviceManager)getManager()).getNetwork();
    BBacnetStack stack = (BBacnetStack)net.getBacnetComm();
    int[] dnets = stack.getNetwork().getRouterTable().getDnets(-1);            
    BDeviceDiscoveryConfig config = 
      new BDeviceDiscoveryConfig();
    // The dialog is pre-filled with the destination networks listed in the stack's router table.
    config.setNetworks(BDiscoveryNetworks.make(false, dnets));
    
    BDeviceDiscoveryConfig params =
        (BDeviceDiscoveryConfig)BWbFieldEditor.dialog(
          getManager(), 
          lex.get("deviceManager.discover.description"), 
          config);

    // A null result means the dialog was dismissed, so nothing is submitted and discover keeps its
    // current state.
    if(params == null)
      return null;
    
    // Discover is disabled before submission. If setJob throws, the exception propagates and
    // discover stays off until updateCommands runs again.
    discover.setEnabled(false);
    
    BBacnetNetwork bacnet = 
      ((BBacnetDeviceManager)getManager()).getNetwork();    
    setJob(bacnet.submitDeviceManagerJob(params));
           
    return null; 
  }    
 
  //////////////////////////////////////////////////////////////////////////
  // whoHas
  //////////////////////////////////////////////////////////////////////////
  
  class WhoHas extends MgrController.MgrCommand 
  { 
    /**
     * Invoking the command delegates to doWhoHas on the enclosing controller.
     */
    WhoHas(BWidget image) 
    { 
      super(image, lex, "whoHas"); 
    }        
    public CommandArtifact doInvoke() throws Exception
    {         
      return doWhoHas();
    }
  }
  
  /**
   * Prompt for the whoHas configuration, then submit the job.
   */
  public CommandArtifact doWhoHas()
    throws Exception 
  { 
    BBacnetNetwork net = 
      ((BBacnetDeviceManager)getManager()).getNetwork();
    BBacnetStack stack = (BBacnetStack)net.getBacnetComm();
    // The router table's destination networks pre-fill the Who-Has dialog in the same way as the
    // discover dialog.
    int[] dnets = stack.getNetwork().getRouterTable().getDnets(-1);            
    BWhoHasConfig config = new BWhoHasConfig();
    config.setNetworks(BDiscoveryNetworks.make(false, dnets));
    BWhoHasConfig params =
        (BWhoHasConfig)BWbFieldEditor.dialog(
          getManager(), 
          lex.get("whoHas.description"), 
          config);

    // A dismissed dialog submits nothing. Unlike doTimeSynch and doChangeId, this method does not
    // catch exceptions from setJob, so they reach the caller.
    if(params == null)
      return null;
    
    BBacnetNetwork bacnet = 
      ((BBacnetDeviceManager)getManager()).getNetwork();    
    setJob(bacnet.submitDeviceManagerJob(params));
           
    return null; 
        
  }  
  
  //////////////////////////////////////////////////////////////////////////
  // timeSynch
  //////////////////////////////////////////////////////////////////////////
  
  class TimeSynch extends MgrController.MgrCommand 
  { 
    /**
     * Invoking the command delegates to doTimeSynch on the enclosing controller.
     */
    TimeSynch(BWidget image) 
    { 
      super(image, lex, "timeSynch"); 
    }        
    public CommandArtifact doInvoke() throws Exception
    {         
      return doTimeSynch();
    }
  }
  
  /**
   * Options prior to submitting job
   */
  public CommandArtifact doTimeSynch()
    throws Exception 
  { 
    try
    {           
      int ok = BDialog.confirm(getManager(), 
        lex.get("timeSynch.title"), 
        lex.get("timeSynch.confirm"));      
      // This compares the confirm result with 8 and, on a match, returns without showing the
      // settings dialog.
      if (ok == 8) return null ;
          
      // Each run starts from a new BTimeSynchConfig, so no earlier settings carry over.
      BTimeSynchConfig params = 
        (BTimeSynchConfig)BWbFieldEditor.dialog(
          getManager(), 
          lex.get("timeSynch.title"), 
          new BTimeSynchConfig());        
          
      if (params == null) return null;
          
      BBacnetNetwork bacnet = 
        ((BBacnetDeviceManager)getManager()).getNetwork();      
      setJob(bacnet.submitDeviceManagerJob(params));                
    }
    catch(Exception e)
    {
      // Failures in either dialog or in submission are caught here and shown as a message built
      // from the timeSynch.fail pattern, with the exception as its only argument; nothing is
      // rethrown.
      e.printStackTrace();
      String msg = java.text.MessageFormat.format(
        lex.get("timeSynch.fail"), 
        new Object[] { e });
      BDialog.message(getManager(), lex.get("timeSynch.title"), msg);
    }      
    return null; 
  }   
  
  //////////////////////////////////////////////////////////////////////////
  // changeId
  //////////////////////////////////////////////////////////////////////////
  
  class ChangeId extends MgrController.MgrCommand 
  { 
    /**
     * Invoking the command delegates to doChangeId on the enclosing controller.
     */
    ChangeId(BWidget image) 
    { 
      super(image, lex, "changeId"); 
    }        
    public CommandArtifact doInvoke() throws Exception
    {         
      return doChangeId();
    }
  }
  
  /**
   * Always creates a MgrEdit for the selected devices prior
   * to submitting the job; the job configuration is built
   * from the MgrEdit just completed.
   */
  public CommandArtifact doChangeId()
    throws Exception 
  {           
    try
    {           
      int ok = BDialog.confirm(getManager(), 
        lex.get("changeId.title"), 
        lex.getText("changeId.confirm"));      
      // This applies the same comparison against 8 as doTimeSynch before any device edit is built.
      if (ok == 8) return null ;
                       
      // This takes only the selected components that are not folders, matching the enable check
      // in setBacnetCommandsEnable.
      BComponent[] sel = getSelectedComponentsWithoutFolders();
      // With no non-folder selection the method returns early, before any edit or job is created.
      if(sel.length == 0) return null;      
      MgrEdit edit = makeEdit(this.changeId.getLabel());
      for (int i = 0; i < sel.length; i++) edit.addRow(sel[i]);
      // All rows start selected, and ChangeIdEdit.prompt hands this to its dialog through
      // getSelectAll().
      edit.setSelectAll(true);
      if(!edit.prompt()) return null;
      // This commit is ChangeIdEdit.commit, which replaces cfg with the old-to-new ID pairs from
      // the rows. It must run before the dialog below, which edits that same cfg.
      edit.commit();            
                  
      cfg = (BChangeDeviceIdConfig)BWbFieldEditor.dialog(
          getManager(), 
          lex.get("changeId.title"), 
          cfg);          
          
      // Dismissing the configuration dialog sets cfg to null, so a later run relies on
      // ChangeIdEdit.commit to rebuild it.
      if (cfg == null) return null;
          
      BBacnetNetwork bacnet = 
        ((BBacnetDeviceManager)getManager()).getNetwork();
      setJob(bacnet.submitDeviceManagerJob(cfg));                
    }
    catch(Exception e)
    {
      // Any failure in the edit, the dialog or the submission is shown as a changeId.fail message
      // and is not rethrown.
      e.printStackTrace();
      String msg = java.text.MessageFormat.format(
        lex.get("changeId.fail"), 
        new Object[] { e });
      BDialog.message(getManager(), lex.get("changeId.title"), msg);
    }      
    return null; 
  }   
    
  //////////////////////////////////////////////////////////////////////////
  // change id edit
  //////////////////////////////////////////////////////////////////////////
  
  class ChangeIdEdit extends MgrEdit
  {
    /**
     * The edit lists the devices whose object identifiers are to change, using the model's
     * change-ID columns instead of the normal device columns.
     */
    public ChangeIdEdit(BAbstractManager mgr, String title) 
    { 
      super(mgr, title); 
    }               
    protected MgrColumn[] makeColumns() 
    { 
      return ((BBacnetDeviceManager)getManager()).bacModel().getChangeIdColumns(); 
    }           
    public boolean prompt() 
      throws Exception
    {
      // With no rows the dialog is never opened and prompt returns false, so doChangeId returns
      // without committing.
      if (getRows().length == 0) return false;          
      BMgrEditDialog dialog = new BMgrEditDialog(this, getSelectAll());          
      dialog.setScreenSizeToPreferredSize();      
      dialog.setBoundsCenteredOnOwner();      
      dialog.open();
      // prompt returns true only when the dialog result equals 1; any other result makes
      // doChangeId stop before commit.
      return dialog.getResult() == 1;            
    }           
    
    public CommandArtifact commit()
      throws Exception
    { 
      // A new config is built on each commit, so changes from an earlier run never carry over.
      cfg = new BChangeDeviceIdConfig();                                   
      MgrEditRow[] rows = getRows();                                
      for (int i = 0; i < rows.length; i++)
      { 
        BBacnetObjectIdentifier deviceId = 
          (BBacnetObjectIdentifier)rows[i].
            getCell(deviceManager.bacModel().colOid);
             
        BBacnetDevice dev = 
          (BBacnetDevice)rows[i].getTarget();
          
        // Each pair maps the device's current object ID to the identifier entered in the row's OID
        // cell. This commit does not call super.commit, so the rows themselves are not written
        // back to the devices.
        cfg.addChange(dev.getObjectId(), deviceId);
      }
      return null;
    }        
  }  
  
  //////////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////////
  
  private static UiLexicon lex = BBacnetDeviceManager.lexicon;
  /**
   * The add and new labels come from the MgrController lexicon, and makeEdit compares incoming
   * labels against them with equals.
   */
  private static Lexicon wblex = Lexicon.make(MgrController.class);  
  
  private static String addLabel = wblex.getText("add.label");
  private static String newLabel = wblex.getText("new.label");
  private static String changeIdLabel = lex.getText("changeId.label");
  
  //////////////////////////////////////////////////////////////////////////
  // Implementation fields
  //////////////////////////////////////////////////////////////////////////

  private BBacnetDeviceManager deviceManager;
  /**
   * This field is shared between ChangeIdEdit.commit, which builds it, and doChangeId, which edits
   * and submits it.
   */
  BChangeDeviceIdConfig cfg;  
  
  //////////////////////////////////////////////////////////////////////////
  // Commands
  //////////////////////////////////////////////////////////////////////////

  public final MgrController.MgrCommand whoHas;
  /**
   * All three command fields are created in the constructor and are also returned by
   * makeBacnetCommands.
   */
  public final MgrController.MgrCommand timeSynch;    
  public final MgrController.MgrCommand changeId;
  
  //////////////////////////////////////////////////////////////////////////
  // Implementation fields
  //////////////////////////////////////////////////////////////////////////
  
  BJob job;
}
