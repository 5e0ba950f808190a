package com.tridium.mbus.ui;

import com.tridium.mbus.BAbstractMbusNetwork;
import com.tridium.mbus.BMbusDevice;
import com.tridium.mbus.BMbusTcpIpNetwork;
import com.tridium.mbus.actionArgSets.BPrimaryDiscoverOptions;
import com.tridium.mbus.actionArgSets.BSecondaryDiscoverOptions;
import com.tridium.mbus.enums.BMbusBaudRate;
import com.tridium.mbus.enums.BMbusDeviceTypeId;
import com.tridium.mbus.jobs.BMbusAssignBaudRateData;
import com.tridium.mbus.jobs.BMbusDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusPrimaryDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusSecondaryDeviceSearchJob;
import com.tridium.mbus.jobs.BMbusSecondarySearchJob;
import com.tridium.mbus.learn.BMbusDeviceDiscoveryJob;
import com.tridium.mbus.learn.BMbusDeviceEntry;
import com.tridium.mbus.types.BEncodableList;
import com.tridium.mbus.utils.MbusToolkit;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.job.BJobBar;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BMbusDeviceManager is the Workbench device manager for M-Bus networks,
 * including the device discovery option wizard.
 */
public final class BMbusDeviceManager extends BDeviceManager
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMbusDeviceManager.class);

  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  protected MgrLearn makeLearn() { return new Learn(this); }

  protected MgrController makeController()
  {
    return new Controller(this);
  }

  protected MgrState makeState()
  {
    return new MbusDeviceState();
  }

  class Controller
    extends DeviceController
  {
    Controller(BDeviceManager mgr)
    {
      super(mgr);
      updateCmd = new UpdateFromNetworkCmd(mgr);
      // Both commands get flag value 7, the same flags for the two of them.
      updateCmd.setFlags(7);
      assignCmd = new AssignBaudRateCmd(mgr);
      assignCmd.setFlags(7);
    }

    protected MgrController.IMgrCommand[] makeCommands()
    {
      //Get all the DeviceController commands then add the new commands
      Array<MgrController.IMgrCommand> a = new Array<MgrController.IMgrCommand>(MgrController.IMgrCommand.class);
      a.addAll(new IMgrCommand[] { newCommand, newFolder, updateCmd, allDescendants, edit, learnMode, discover, add });
      // The assign baud rate command is only offered on networks other than BMbusTcpIpNetwork,
      // matching the baud selection being disabled for that network type in the discovery wizard.
      if (!(getNetwork() instanceof BMbusTcpIpNetwork))
      {
        a.add(assignCmd);
      }
      // trim returns an array sized to the commands actually added, so its length depends on
      // whether assignCmd was included.
      return (MgrController.IMgrCommand[])a.trim();
    }

    /**
     * Runs the default new command and returns no artifact.
     *
     * @param context Context
     * @return null
     */
    @Override public CommandArtifact doNew(Context context) throws Exception
    {
      super.doNew(context);
      return null;
    }

    @Override public CommandArtifact doDiscover(Context context) throws Exception
    {
      super.doDiscover(context);

      // Remove job pane
      ((Model)getModel()).removeJobPane();

      DiscoveryWizardModel model = new DiscoveryWizardModel();
      // Baud rates are only selectable for networks other than BMbusTcpIpNetwork.
      model.setBaudSelectable(!(net instanceof BMbusTcpIpNetwork));
      BWizard.open(BMbusDeviceManager.this, model);
      // Nothing is submitted when the wizard is canceled; the branches below are exclusive, and if
      // no discovery mode is chosen, no job starts.
      if (model.isFinished())
      {
        if (model.isScanDeviceDatabaseDiscover())
        {
          // Set justDetected flag on fcBits for all devices in the db
          getNetwork().getNetworkDatabase().setJustDetected();

          // Update selected devices using a job
          getLearn().setJob(getNetwork().submitDeviceDiscoveryJob(BOrd.NULL));
        }
        else if (model.isSingleDeviceDiscover())
        {
          BPrimaryDiscoverOptions discoveryOpts = new BPrimaryDiscoverOptions();
          discoveryOpts.setBaudRates(model.getSelectedBaudRatesVector());
          discoveryOpts.setAddrRange(model.getRange());
          discoveryOpts.setTxRxProfile(model.getTxRxProfile());
          getLearn().setJob(getNetwork().submitSingleDeviceDiscoveryJob(discoveryOpts));
        }
        else if (model.isAddressDiscover())
        {
          BPrimaryDiscoverOptions discoveryOpts = new BPrimaryDiscoverOptions();
          discoveryOpts.setBaudRates(model.getSelectedBaudRatesVector());
          discoveryOpts.setAddrRange(model.getRange());
          discoveryOpts.setTxRxProfile(model.getTxRxProfile());
          getLearn().setJob(getNetwork().submitPrimaryDiscoverRangeJob(discoveryOpts));
        }
        else if (model.isSecondaryDiscover())
        {
          BSecondaryDiscoverOptions discoveryOpts = new BSecondaryDiscoverOptions();
          discoveryOpts.setBaudRates(model.getSelectedBaudRatesVector());
          discoveryOpts.setTxRxProfile(model.getTxRxProfile());
          // A full secondary scan sets identScanOnly to false explicitly; the specific-address
          // scan below leaves that option at its default.
          discoveryOpts.setIdentScanOnly(false);
          discoveryOpts.setFilters(model.getFilters());
          getLearn().setJob(getNetwork().submitFullSecondaryDiscoverJob(discoveryOpts));
        }
        else if (model.isSpecificSecondaryAddressDiscover())
        {
          BSecondaryDiscoverOptions discoveryOpts = new BSecondaryDiscoverOptions();
          discoveryOpts.setBaudRates(model.getSelectedBaudRatesVector());
          discoveryOpts.setTxRxProfile(model.getTxRxProfile());
          discoveryOpts.setFilters(model.getFilters());
          getLearn().setJob(getNetwork().submitSecondaryAddressScanJob(discoveryOpts));
        }
      }

      return null;
    }

    public void updateCommands()
    {
      BMgrTable table = ((BMgrTable)getManager().getModel().getTable());
      MgrLearn learn = getLearn();
      boolean dbItemSelected = ((table != null) && ((table.getSelection().isEmpty() == false)));

      // The default behavior is replaced entirely here
      if (getController().learnMode.isSelected())
      {
        // enable the add cmd based on the selection made in the learn table
        if (learn.getTable() != null)
        {
          add.setEnabled(learn.getTable().getSelectedObject() != null);
        }

        // check if a discover is running
        BJob job = learn.getJob();
        // A job counts as running until its state reports complete; a null job counts as not
        // running, so discover stays enabled.
        boolean runningJob = (job != null) ? (job.getJobState().isComplete() == false) : false;
        boolean enableDiscover = (job == null || runningJob == false);

        // disable discover if job is running
        discover.setEnabled(enableDiscover);

        // enable cancel if a job is running
        cancel.setEnabled((job != null && runningJob == true));

        // enable edit if proper element is selected
        edit.setEnabled(dbItemSelected);

        // When a job runs, we do not want to apply any other command
        updateCmd.setEnabled(enableDiscover && dbItemSelected);
        assignCmd.setEnabled(enableDiscover && dbItemSelected);
      }
      else
      {
        // check if update cmd is running
        BJob currentJob = ((Model)getModel()).getAssignBaudRateJob();
        boolean runningJob = false;
        // The assign-baud-rate job is checked first; only when it is absent or complete is the
        // update job consulted, so either one running blocks discover, update and assign.
        if ((currentJob == null) || (currentJob.getJobState().isComplete()))
        {
          currentJob = ((Model)getModel()).getUpdateJob();
          if ((currentJob == null) || (currentJob.getJobState().isComplete()))
          {
            runningJob = false;
          }
          else
          {
            runningJob = true;
          }
        }
        else
        {
          runningJob = true;
        }
        // Cancel is only offered in learn mode; jobs started by the update and assign commands
        // cannot be canceled from this view.
        cancel.setEnabled(false);
        discover.setEnabled(!runningJob);
        edit.setEnabled(dbItemSelected);
        // Other commands can be applied if not in learn mode
        updateCmd.setEnabled((dbItemSelected && (!runningJob)));
        assignCmd.setEnabled((dbItemSelected && (!runningJob)));
      }
    }

    private UpdateFromNetworkCmd updateCmd = null;
    private AssignBaudRateCmd assignCmd = null;
  }

  class Model
    extends DeviceModel
  {
    Model(BDeviceManager manager)
    {
      super(manager);
    }

    protected MgrColumn[] makeColumns()
    {
      return BMbusDeviceManager.this.cols;
    }

    public BWidget makePane()
    {
      BEdgePane pane = new BEdgePane();
      pane.setTop(jobPane);
      pane.setCenter(super.makePane());
      return pane;
    }

    /**
     * Set the runtime job so we can expose progress
     * and make subclass decisions.
     */
    void setUpdateJob(BJob job)
    {
      // In learn mode the job is handed to the learn view instead of the job pane, and the field
      // is not updated, so getUpdateJob keeps returning the previous job.
      if (BMbusDeviceManager.this.getController().learnMode.isSelected())
      {
        BMbusDeviceManager.this.getLearn().setJob(job);

        // Do not display a job pane in learn mode
        removeJobPane();
      }
      else
      {
        updateCmdJob = job;
        updateJobBars();
        ((Controller)BMbusDeviceManager.this.getController()).updateCommands();
      }
    }

    /**
     * Get the runtime job which was kicked off
     */
    BJob getUpdateJob()
    {
      return updateCmdJob;
    }

    /**
     * Set the runtime job so we can expose progress
     * and make subclass decisions.
     */
    void setAssignBaudRateJob(BJob job)
    {
      // Same learn-mode split as setUpdateJob: in learn mode assignBaudRateCmdJob is left
      // unchanged.
      if (BMbusDeviceManager.this.getController().learnMode.isSelected())
      {
        BMbusDeviceManager.this.getLearn().setJob(job);

        // Do not display a job pane in learn mode
        removeJobPane();
      }
      else
      {
        assignBaudRateCmdJob = job;
        updateJobBars();
        ((Controller)BMbusDeviceManager.this.getController()).updateCommands();
      }
    }

    /**
     * Get the runtime job which was kicked off
     */
    BJob getAssignBaudRateJob()
    {
      return assignBaudRateCmdJob;
    }

    private void updateJobBars()
    {
      // Both bars are rebuilt from scratch; the update job goes on top and the assign job on the
      // bottom, and each is shown whenever its field is non-null, even if that job has already
      // completed.
      jobPane.removeAll();
      BWidget pane;
      if (updateCmdJob != null)
      {
        pane = createJobPane(updateCmdJob);
        jobPane.setTop(pane);
      }

      if (assignBaudRateCmdJob != null)
      {
        pane = createJobPane(assignBaudRateCmdJob);
        jobPane.setBottom(pane);
      }
    }

    public void removeJobPane()
    {
      // Null widgets are put in place instead of removing the panes, so the edge pane keeps its
      // layout slots; the job fields are not cleared.
      jobPane.setTop(new BNullWidget());
      jobPane.setBottom(new BNullWidget());
    }

    private BPane createJobPane(BJob job)
    {
      BJobBar bar = BJobBar.makeFor(job);
      bar.load(job);
      BBorderPane jobPane = new BBorderPane(bar, BBorder.groove, (BInsets) BInsets.make(0, 5, 0, 5));
      jobPane.setFill(Theme.widget().getWindowBackground());
      jobPane = new BBorderPane(jobPane, BInsets.make(0, 0, 5, 0));
      // The bar is attached to the manager and the job is registered for component events, so
      // handleComponentEvent receives the job's state changes.
      BMbusDeviceManager.this.attach(bar);
      BMbusDeviceManager.this.registerForComponentEvents(job);
      return jobPane;
    }

    private BJob updateCmdJob = null;       // Keep track of job run for update command
    private BJob assignBaudRateCmdJob = null;  // Keep track of job run for assignBaudRate command
    private BEdgePane jobPane = new BEdgePane();
  }

  protected Object lastUpdateToggledByHandle = new Object();

  /**
   * When a search job succeeds in learn mode, start a device discovery job
   * from its results; refresh the commands when it is canceled or fails.
   */
  @Override public void handleComponentEvent(BComponentEvent event)
  {
    final BComponent srcComp = event.getSourceComponent();
    if (srcComp instanceof BMbusDeviceSearchJob || srcComp instanceof BMbusSecondarySearchJob
        || srcComp instanceof BMbusPrimaryDeviceSearchJob
        || srcComp instanceof BMbusSecondaryDeviceSearchJob)
    {
      try
      {
        // Only changes to the jobState slot matter here; every other slot event on a search job is
        // swallowed and never reaches the superclass handler.
        if (!event.getSlotName().equals(BJob.jobState.getName()))
        {
          return;
        }
        if (getController().learnMode.isSelected() && ((BJob)srcComp).getJobState().equals(BJobState.success))
        {
          // The lock object is reassigned inside this block, so later callers synchronize on the
          // previous job's handle rather than a shared monitor; the identity check that follows
          // still limits discovery to one start per search job handle.
          synchronized (lastUpdateToggledByHandle)
          {
            // Only start one discovery per search job
            if (lastUpdateToggledByHandle == srcComp.getHandle())
            {
              return;
            }
            lastUpdateToggledByHandle = srcComp.getHandle();
          }
          // The discovery job is submitted off the event thread, so the network call does not
          // block component event delivery; failures are only reported through MbusToolkit.error.
          new Thread(new Runnable()
          {
            @Override public void run()
            {
              try
              {
                // The finished search job's ord is passed so that the discovery job is built from
                // that job's results, unlike the database scan in doDiscover, which passes
                // BOrd.NULL.
                getLearn().setJob(getNetwork().submitDeviceDiscoveryJob(((BJob)srcComp).getHandleOrd()));
                getController().updateCommands();
              }
              catch (Exception e)
              {
                MbusToolkit.error(MbusToolkit.getText("MbusDeviceManager.discoveryError"), e);
              }
            }
          }).start();
          return;
        }
        // Outside learn mode, a canceled or failed search job does not refresh the commands here,
        // and the event is still consumed rather than forwarded to the superclass.
        if (getController().learnMode.isSelected() && (((BJob)srcComp).getJobState().equals(BJobState.canceled)
            || ((BJob)srcComp).getJobState().equals(BJobState.failed)))
        {
          getController().updateCommands();
        }
        return;
      }
      catch (Exception e)
      {
        MbusToolkit.error(MbusToolkit.getText("MbusDeviceManager.discoveryError"), e);
        return;
      }
    }
    // Only events from non-search-job components reach the default device manager handling.
    super.handleComponentEvent(event);
  }

  /**
   * Private class to learn MBUS Device
   */
  private class Learn extends MgrLearn
  {
    Learn(BMbusDeviceManager mgr)
    {
      super(mgr);
    }

    /**
     * Columns shown for the discovered entries.
     */
    protected MgrColumn[] makeColumns()
    {
      MgrColumn[] cols = new MgrColumn[4];
      cols[0] = new MgrColumn.Prop(BMbusDeviceEntry.primaryAddress);
      cols[1] = new MgrColumn.Prop(BMbusDeviceEntry.secondaryAddress);
      cols[2] = new MgrColumn.Prop(BMbusDeviceEntry.baudRate);
      cols[3] = new MgrColumn.Prop(BMbusDeviceEntry.addressMode);
      return cols;
    }

    /**
     * Discovered entries are never auto-matched to database devices; isExisting is used instead.
     */
    public boolean isMatchable(Object dis, BComponent db)
    {
      return false;
    }

    public BImage getIcon(Object dis)
    {
      return deviceIcon;
    }

    public MgrTypeInfo[] toTypes(Object dis)
    {
      return getModel().getNewTypes();
    }

    public void toRow(Object dis, MgrEditRow row) throws Exception
    {
      BMbusDeviceEntry entry = (BMbusDeviceEntry)dis;
      row.setCell(colModelName, BString.make(entry.getModelName()));
      row.setCell(colPrimaryAddress, BInteger.make(entry.getPrimaryAddress()));
      row.setCell(colSecondaryAddress, BString.make(entry.getSecondaryAddress()));
      // The config is copied so that editing the row does not change the discovered entry.
      row.setCell(colMBusConfig, entry.getTxRxMbusConfig().newCopy(true));
      row.setCell(colCycleQuantity, BInteger.make(entry.getCycleQuantity()));
      row.setCell(colResetRequired, BBoolean.make(entry.getResetRequired()));
      row.setCell(colFcBitState, BBoolean.make(entry.getFcBitState()));
      row.setCell(colFcBitInUse, BBoolean.make(entry.getFcBitInUse()));
      row.setCell(colIdentNumber, BString.make(entry.getIdentNumber()));
      row.setCell(colManufacturer, BString.make(entry.getManufacturer()));
      row.setCell(colVersionNumber, BInteger.make(entry.getVersionNumber()));
      // The enum values are rebuilt from the entry's ordinals, so the cells hold values of the
      // device-side enum types rather than the entry's own instances.
      row.setCell(colDeviceTypeId, BMbusDeviceTypeId.make(entry.getDeviceTypeId().getOrdinal()));
      row.setCell(colBaudRate, BMbusBaudRate.make(entry.getBaudRate().getOrdinal()));
      row.setCell(colAddressMode, entry.getAddressMode());
    }

    /**
     * Check whether the specified discovery object
     * matches the specified existing child.
     */
    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        BMbusDeviceEntry entry = (BMbusDeviceEntry)discovery;
        // Any exception is logged and reported as not existing, so a bad entry shows as new
        // instead of breaking the learn table.
        return entry.is(component);
      }
      catch(Throwable e)
      {
        MbusToolkit.error(MbusToolkit.getText("MbusDeviceManager.entryError"), e);
      }
      return false;
    }

    /**
     * Ensure that the results of the discovery job
     * are properly added in the learn table
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      if (job instanceof BMbusDeviceDiscoveryJob)
      {
        updateDiscoveryRows(job);
      }
    }

    /**
     * Rows are reloaded whenever a job is set, so entries from a job that has already finished
     * show up without waiting for jobComplete.
     */
    public void setJob(BJob job)
    {
      super.setJob(job);
      if (job != null)
      {
        updateDiscoveryRows(job);
      }
    }

    public void setJob(BOrd jobOrd) throws Exception
    {
      super.setJob(jobOrd);
    }
  }

  /**
   * Load the discovered device entries of the given job into the learn table.
   */
  private void updateDiscoveryRows(BComponent event)
  {
    // Slots are loaded on the job and then on each entry before the roots are handed to the learn
    // table, so the row values can be read.
    event.loadSlots();
    BMbusDeviceEntry[] rows = (BMbusDeviceEntry[]) event.getChildren(BMbusDeviceEntry.class);
    // Remember the last set of entries we added
    lastLearn = rows;

    for (int i = 0; i < rows.length; i++)
    {
      rows[i].loadSlots();
    }
    getLearn().updateRoots(rows);
  }

  /**
   * Every device manager should implement preserving
   * its runtime state using state.  The DeviceState
   * implementation will take care of the database.
   * We just need to handle the custom runtime we
   * are maintaining.
   *
   */
  class MbusDeviceState extends DeviceState
  {
    /**
     * Restore from state any runtime job we may have in progress
     */
    @Override protected void restoreForType(BAbstractManager manager)
    {
      super.restoreForType(manager);
      ((BMbusDeviceManager.Model)manager.getModel()).setUpdateJob(updateCmdJob);
      ((BMbusDeviceManager.Model)manager.getModel()).setAssignBaudRateJob(assignBaudRateCmdJob);
    }

    /**
     * Save to state any runtime job we currently have pending
     */
    @Override  protected void saveForType(BAbstractManager manager)
    {
      super.saveForType(manager);
      updateCmdJob = ((BMbusDeviceManager.Model)manager.getModel()).getUpdateJob();
      assignBaudRateCmdJob = ((BMbusDeviceManager.Model)manager.getModel()).getAssignBaudRateJob();
    }

    private BJob updateCmdJob = null;       // Keep track of job run for update command
    private BJob assignBaudRateCmdJob = null;  // Keep track of job run for assignBaudRate command
  }

  /**
   * Command for refreshing the selected devices from the network
   *
   */
  class UpdateFromNetworkCmd
    extends MgrController.MgrCommand
  {
    UpdateFromNetworkCmd(BWidget owner)
    {
      super(owner, MbusToolkit.lex, "MbusDeviceManager.updateFromNetwork");
    }

    /**
     * Simply return "this" since we don't want any command merging here
     */
    public Command doMerge(Command c)
    {
      return this;
    }

    /**
     * Invoke the command
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BAbstractMbusNetwork n = getNetwork();
      Model model = (Model)getModel();

      // Obtain the selected devices from the table
      BMbusDevice[] devices = getSelectedDevices();
      String[] devOrds = new String[devices.length];
      for (int i = 0; i < devices.length; i++)
      {
        devOrds[i] = devices[i].getHandleOrd().toString();
      }

      // Submit the discover job here
      BOrd jobOrd = n.submitPrimaryDiscoverJob(BEncodableList.make(devOrds));
      // A null ord means no job was started; in that case no progress bar is shown and the
      // commands are not refreshed.
      if (jobOrd.isNull() == false)
      {                                     //if a job has been started
        // The component space is synced so that the new job component can be resolved locally by
        // ord on the next line.
        n.getComponentSpace().sync();
        BJob job = (BJob)jobOrd.get(n);
        // The job is leased so that its proxy stays updated while its progress bar is shown.
        job.lease();
        model.setUpdateJob(job);            //start progress tracking on the job
      }

      return null;
    }
  }

  /**
   * Command for assigning a new baud rate to selected MBUS devices.
   *
   */
  class AssignBaudRateCmd
    extends MgrController.MgrCommand
  {
    AssignBaudRateCmd(BWidget owner)
    {
      super(owner, MbusToolkit.lex, "MbusDeviceManager.assignBaudRate");
    }

    /**
     * Simply return "this" since we don't want any command merging here
     */
    public Command doMerge(Command c)
    {
      return this;
    }

    /**
     * Invoke the command
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BAbstractMbusNetwork n = getNetwork();
      Model model = (Model)getModel();

      BMbusBaudRate defaultBaudRate = BMbusBaudRate.baud300;
      BWbFieldEditor editor = BWbFieldEditor.makeFor(defaultBaudRate);
      editor.loadValue(defaultBaudRate);
      // The dialog result is compared with 1; any other result leaves the devices unchanged.
      if (BDialog.open(BMbusDeviceManager.this, MbusToolkit.getText("MbusDeviceManager.chooseBaudRate"), editor, 3) == 1)
      {
        // Obtain the selected devices from the table
        BMbusDevice[] devices = getSelectedDevices();

        // Submit the assign baud rate job here
        BOrd jobOrd = n.submitAssignBaudRateJob(new BMbusAssignBaudRateData((BMbusBaudRate)editor.saveValue(defaultBaudRate, null), devices));
        if (jobOrd.isNull() == false)
        {
          n.getComponentSpace().sync();
          BJob job = (BJob)jobOrd.get(n);
          job.lease();
          model.setAssignBaudRateJob(job);
        }
      }
      return null;
    }
  }

  /**
   * The selected rows that are MBUS devices; folders and other components in the selection are
   * skipped.
   */
  private BMbusDevice[] getSelectedDevices()
  {
    BComponent[] comps = getController().getSelectedComponents();
    Array<BMbusDevice> devList = new Array<BMbusDevice>(BMbusDevice.class);
    for (int i = 0; i < comps.length; i++)
    {
      if (comps[i] instanceof BMbusDevice)
      {
        devList.add((BMbusDevice)comps[i]);
      }
    }
    return devList.trim();
  }

  public BAbstractMbusNetwork getNetwork()
  {
    // The network is found once and cached; later changes to the current value do not update it.
    if (net == null)
    {
      net = findNetwork((BComponent)getCurrentValue());
    }
    return net;
  }

  /**
   * Find the network by walking the parent stack of the specified object
   */
  private BAbstractMbusNetwork findNetwork(BComponent comp)
  {
    if (comp == null)
    {
      return null;
    }
    if (comp instanceof BAbstractMbusNetwork)
    {
      return (BAbstractMbusNetwork)comp;
    }
    // The search walks up the parents and returns null at the root if no BAbstractMbusNetwork
    // encloses the component.
    return findNetwork((BComponent)comp.getParent());
  }

  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colType = new MgrColumn.Type();
  /**
   * The sample device only provides the extension slots for the column.
   */
  MgrColumn colDeviceExts = new DeviceExtsColumn(new BMbusDevice());
  MgrColumn colStatus = new MgrColumn.Prop(BDevice.status);
  MgrColumn colEnabled = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn colHealth = new MgrColumn.Prop(BDevice.health, 0);

  //MBUS specific columns
  MgrColumn colPrimaryAddress = new MgrColumn.Prop(BMbusDevice.primaryAddress, 1);
  MgrColumn colSecondaryAddress = new MgrColumn.Prop(BMbusDevice.secondaryAddress, 1);
  MgrColumn colAddressMode = new MgrColumn.Prop(BMbusDevice.addressMode, 1);
  MgrColumn colMBusConfig = new MgrColumn.Prop(BMbusDevice.mbusConfig, 1);
  MgrColumn colCycleQuantity = new MgrColumn.Prop(BMbusDevice.cycleQuantity, 1);
  MgrColumn colResetRequired = new MgrColumn.Prop(BMbusDevice.resetRequired, 1);
  MgrColumn colFcBitState = new MgrColumn.Prop(BMbusDevice.fcBitState, 5);
  MgrColumn colFcBitInUse = new MgrColumn.Prop(BMbusDevice.fcBitInUse, 1);
  MgrColumn colIdentNumber = new MgrColumn.Prop(BMbusDevice.identNumber, 1);
  MgrColumn colManufacturer = new MgrColumn.Prop(BMbusDevice.manufacturer, 1);
  MgrColumn colVersionNumber = new MgrColumn.Prop(BMbusDevice.versionNumber, 1);
  MgrColumn colDeviceTypeId = new MgrColumn.Prop(BMbusDevice.deviceTypeId, 1);
  MgrColumn colModelName = new MgrColumn.Prop(BMbusDevice.modelName, 1);
  MgrColumn colBaudRate = new MgrColumn.Prop(BMbusDevice.baudRate, 5);

  MgrColumn[] cols =
  {
    colModelName,
    colName,
    colType,
    colDeviceExts,
    colPrimaryAddress,
    colSecondaryAddress,
    colAddressMode,
    colMBusConfig,
    colCycleQuantity,
    colResetRequired,
    colFcBitState,
    colFcBitInUse,
    colIdentNumber,
    colManufacturer,
    colVersionNumber,
    colDeviceTypeId,
    colStatus,
    colBaudRate,
    colEnabled,
    colHealth
  };

  private static BImage deviceIcon = BImage.make("module://icons/x16/device.png");
  BMbusDeviceEntry[] lastLearn = null;
  private BAbstractMbusNetwork net = null;
}
