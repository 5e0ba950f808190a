/*
 * Replaces a Niagara network's system-definition provider with a different concrete provider type.
 * The single input step offers the other registered provider types in a drop-down sorted by
 * display name, plus a checkbox that chooses a waiting or an immediate shutdown. On finish, the
 * wizard swaps in an execution pane and runs it on a new thread. That pane runs four tasks in
 * order: stop the current provider, install an instance of the chosen type, flag non-peer stations
 * for a reciprocated sync, then start the new provider. The tasks read the wizard's shared
 * providerTypes array, drop-down and checkbox, so drop-down index k must name providerTypes[k].
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;

import javax.baja.driver.BDevice;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;

public class ChangeProviderWizard extends WizardModel
{
  /**
   * Builds the model for the given network and opens it in a wizard owned by w.
   */
  public static void kickIt(BWidget w, BNiagaraNetwork nw)
  {
    ChangeProviderWizard m = new ChangeProviderWizard(w, nw);
    BWizard.open(w, m);
  }
  
  public ChangeProviderWizard(BWidget owner, BNiagaraNetwork nw)
  {
    this.owner = owner;
    this.network = nw;
    
    // Step 0 is built here so that init can show it straight away.
    buildStep0();
  }
  
  private void buildStep0()
  {
    providerList = new BListDropDown();
    // The list must be filled before an index is selected; ShutdownTask later rejects any
    // selection that falls outside providerTypes.
    loadProviders();
    providerList.setSelectedIndex(0);
    BGridPane providerGrid = new BGridPane(2);
    providerGrid.add(null, new BLabel(lex.getText("changeProvider.newProvider")));
    providerGrid.add(null, providerList);
    
    // ShutdownType
    niceShutdown = new BCheckBox(lex.getText("changeProvider.wait"), false);

    BGridPane niceShutdownGrid = new BGridPane(1);
    niceShutdownGrid.add(null, niceShutdown);

    BGridPane main = new BGridPane(1);
    main.setHalign(BHalign.left);
    main.setValign(BValign.top);
    main.setRowGap(10);
    main.add(null, providerGrid);
    main.add(null, niceShutdownGrid);
    
    BEdgePane edge = new BEdgePane();
    edge.setTop(new BWizardHeader(ChangeProviderWizard.banner, getTitle(), lex.getText("changeProvider.desc")));
    edge.setCenter(new BBorderPane(main, 10, 10, 10, 10));
    
    step0 = edge;
  }
  
  private void loadProviders()
  {
    // The registry returns every concrete provider type, and that includes the network's current
    // provider type.
    TypeInfo[] allProviders = Sys.getRegistry().getConcreteTypes(BSysDefProvider.TYPE.getTypeInfo());
    
    // Sized one smaller because the loop below leaves out the current provider's type.
    providerTypes = new TypeInfo[allProviders.length - 1];
    // Keys and values are the same array, so the types are sorted in place by display name before
    // being copied.
    SortUtil.sort(allProviders, allProviders, new Comparator<TypeInfo>() {
      public int compare(TypeInfo o1, TypeInfo o2)
      {
        return o1.getDisplayName(null).compareTo(o2.getDisplayName(null));
      }
    });
    // providerIndex advances only for kept types, which keeps providerTypes aligned with the list
    // items; for example, sorted [A, B, C] with current provider B gives providerTypes [A, C] and
    // list "A", "C", so index 1 installs C.
    for(int i = 0, providerIndex = 0; i < allProviders.length; i++)
    {
      if(!allProviders[i].equals(network.getSysDefProvider().getType().getTypeInfo()))
      {
        providerTypes[providerIndex++] = allProviders[i];
        providerList.getList().addItem(allProviders[i].getDisplayName(null));
      }
    }
  }

  // WizardModel overrides
  
  public String getTitle()
  {
    return lex.getText("changeProvider.title");
  }
  
  public Size getPreferredSizeOfSteps()
  {
    // Starts at 450x200; finish enlarges it to 640x380 for the execution pane.
    return preferredSize;
  }
  
  /**
   * @see javax.baja.ui.wizard.WizardModel#back()
   */
  public void back()
  {
  }
  
  /**
   * @see javax.baja.ui.wizard.WizardModel#init()
   */
  public void init()
  {
    updateTo0();
  }
  
  /**
   * @see javax.baja.ui.wizard.WizardModel#next()
   */
  public void next()
  {
  }
  
  /**
   * Shows the provider-choice step and records it as the current step.
   */
  private void updateTo0()
  {
    update(step0, 4);
    currentStep = 0;
  }
  
  /*
   * @see javax.baja.ui.wizard.WizardModel#finish()
   */
  public boolean finish()
  {
    // The size is changed before the wizard is recentred, so the larger execution pane is centred
    // on the owner.
    preferredSize = new Size(640, 380);
    getWizard().setBoundsCenteredOnOwner();

    ExecutionPane execPane = new ExecutionPane();
    update(execPane.getExecutionPane(), 0);
    // The tasks run off the UI thread; the pane's run reports progress through the shared labels
    // and log.
    new Thread(execPane).start();
    // Cancel is disabled and relabelled as exit while the tasks run; the finally block in
    // ExecutionPane.run enables it again.
    getWizard().getCancelButton().setEnabled(false);
    getWizard().getCancelButton().setText(UiLexicon.bajaui().getText("commands.exit.label"));
    return false;
  }
  
  class ExecutionPane extends TaskDetailPane
  {
    public ExecutionPane()
    {
      // The task objects must exist before init, because init calls makeTaskItems, which adds
      // these fields to the task list.
      shutdownTask = new ShutdownTask();
      installTask = new InstallTask();
      postInstallTask = new PostInstallTask();
      startupTask = new StartupTask();
      init();
    }
    
    public BImage getHeadingIcon() { return ChangeProviderWizard.banner; }
    public String getHeadingTitle() { return ChangeProviderWizard.lex.getText("changeProvider.title"); }
    public String getHeadingDescription() { return null; }
    public String getItemListHeading() { return ChangeProviderWizard.lex.getText("Execute.itemHeading"); }
    
    public BWidget getExecutionPane()
    {
      return executionPane;
    }
    
    public TaskItem[] makeTaskItems()
    {
      // The order added here is the order in which run executes the tasks.
      tasks = new Array<TaskItem>(TaskItem.class);
      tasks.add(shutdownTask);
      tasks.add(installTask);
      tasks.add(postInstallTask);
      tasks.add(startupTask);
      return tasks.trim();
    }
    
    public void init()
    {
      super.init();
    
      BGridPane headingGrid = new BGridPane(2);
      headingGrid.setHalign(BHalign.left);
      headingGrid.setColumnAlign(BHalign.fill);
      headingGrid.setValign(BValign.top);
      headingGrid.setStretchColumn(1);
      // The null widget keeps the two-column heading grid aligned when there is no icon.
      if (getHeadingIcon() == null) headingGrid.add(null, new BNullWidget());
      else headingGrid.add(null, new BLabel(getHeadingIcon()));
      BGridPane headingRight = new BGridPane(1);
      headingRight.setHalign(BHalign.left);
      headingRight.setColumnAlign(BHalign.fill);
      headingRight.setValign(BValign.top);
      headingRight.setStretchColumn(0);
      BLabel headingLabel;
      headingRight.add(null, headingLabel = new BLabel(getHeadingTitle(), BHalign.left));
      headingLabel.setFont(Theme.widget().getLargeBoldFont());
      if (getHeadingDescription() != null)
        headingRight.add(null, headingLabel = new BLabel(getHeadingDescription(), BHalign.left));
      headingGrid.add(null, headingRight);

      BBorderPane headingBorder = new BBorderPane(headingGrid, BBorder.make("bottom(solid)"));
      headingBorder.setFill(BColor.make(170, 170, 170).toBrush());
    
      BGridPane buttons = new BGridPane(1);
      buttons.setUniformColumnWidth(true);
      buttons.setColumnAlign(BHalign.fill);
      buttons.add(null, controlButton = new BButton());

      executionPane = new BEdgePane(
          headingBorder,
          new BEdgePane(
            new BBox(660, 0), null, null, null,
            new BBorderPane(buttons, 0, 10, 10, 10)),
          new BBox(0, 480), null,
          new BBorderPane(getPane(), 10, 10, 10, 10));
    
      // The single control button cancels the run through ExecCancel.
      controlButton.setCommand(controlCommand = new ExecCancel(), true, false);
    }
  
    public void run()
    {
      try {
        getLog().append(lex.getText("Execute.itemHeading"));
        getLog().append("\n");
        // Each task is marked running, then execute marks it success if doExecute returns; an
        // exception stops all later tasks.
        for(int i = 0; i < tasks.size(); i++) {
          ExecutableTask task = (ExecutableTask) tasks.get(i);
          setCurrentItem(task, BJobState.running);
          task.execute(this);
          getLog().append("\n");
        }
        getLog().append(lex.getText("Execute.finished"));
        getLog().append("\n");
        setBottomLabelText(lex.getText("Execute.finished"));
      }
      catch(ICancelHint.CanceledException cancel)
      {
        // The cancel request came from checkCanceled inside a task; the current item moves from
        // canceling to canceled.
        updateCurrentItemState(BJobState.canceled);
        getLog().append(lex.getText("Execute.canceled"));
        getLog().append("\n");
        setBottomLabelText(lex.getText("Execute.canceled"));
      }
      catch(Throwable t)
      {
        // Cancel is re-enabled first so that cancel(false) sets the canceled flag and disables the
        // control command. The item then goes to canceled and then to failed, because
        // stateTransition lets failed replace canceled.
        setCancelEnabled(true);
        cancel(false);
        updateCurrentItemState(BJobState.failed);
        getLog().append(t);
        setBottomLabelText(lex.getText("Execute.failed"));
      }
      finally
      {
        // Runs on every outcome, so the wizard can always be closed.
        getWizard().getCancelButton().setEnabled(true);
      }
    }
    
    public void setCancelEnabled(boolean value)
    {
      // Keeps the control command's enabled state in step with the pane's cancel-enabled flag.
      super.setCancelEnabled(value);
      controlCommand.setEnabled(value);
    }
  
    protected BJobState update()
    {
      BJobState result = super.update();
      // Once the overall state is final, there is nothing left to cancel.
      if(result == BJobState.failed || result == BJobState.canceled || result == BJobState.success)
        controlButton.setEnabled(false);
      return result;
    }
    
  
    private BButton controlButton;
    private BEdgePane executionPane;
    private Command controlCommand;
    private Array<TaskItem> tasks;
    private ExecutableTask
      shutdownTask, installTask, postInstallTask, startupTask;
    
    class ExecCancel extends Command
    {
      public ExecCancel() { super(executionPane, UiLexicon.bajaui().getText("action.cancel")); }
      public CommandArtifact doInvoke() throws Exception
      {
        getLog().append("\n");
        getLog().append(lex.getText("Execute.cancelPending"));
        getLog().append("\n");
        // cancel() is cancel(true): the item shows canceling and the flag is set, and the run
        // stops at the next checkCanceled.
        cancel();
        return null;
      }
    }
  }

  abstract class ExecutableTask extends TaskDetailPane.TaskItem
  {
    protected ExecutionPane pane;

    public ExecutableTask(String description)
    {
      super(description);
    }
    
    /**
     * Success is recorded only when doExecute returns normally; if the item is already failed,
     * stateTransition keeps it failed.
     */
    public final void execute(ExecutionPane pane) throws Exception
    {
      this.pane = pane;
      doExecute();
      pane.updateCurrentItemState(BJobState.success);
    }
    
    protected abstract void doExecute() throws Exception;
    
  }
  
  // ShutdownTask
  
  class ShutdownTask extends ExecutableTask implements Runnable
  {
    public ShutdownTask()
    {
      super(lex.getText("Execute.items.shutdown"));
    }
    
    public void doExecute() throws Exception
    {
      // Guards against an empty or out-of-range selection before the current provider is shut
      // down.
      if(providerList.getSelectedIndex() < 0 || providerList.getSelectedIndex() >= providerTypes.length)
        throw new IllegalStateException("No other provider is available.");
      provider = network.getSysDefProvider();
      immediate = !niceShutdown.getSelected();
      
      if(immediate)
        pane.getLog().append(lex.getText("Execute.items.shutdown.immediate"));
      else
        pane.getLog().append(lex.getText("Execute.items.shutdown.wait"));
      pane.getLog().append("\n");
      provider.shutdown(BBoolean.make(immediate));

      // The monitor polls on its own thread while join blocks this task; any exception from the
      // monitor comes back through failX.
      Thread monitor = new Thread(this);
      monitor.start();
      monitor.join();

      // Raises a cancel that was requested while the monitor ran, before any monitor failure is
      // rethrown.
      pane.checkCanceled();
      if (failX != null) throw failX;
    }
    
    public void run()
    {
      long ticks = 0;
      try {
        Thread.sleep(500);
        // Polls every 500 ms until the provider is stopped or unrecoverable. Because ticks counts
        // polls, the cancel check runs on ticks 0, 10, 20 (about every 5 s) and the progress note
        // on ticks 0, 20, 40 (about every 10 s).
        while(!provider.getState().isStopped() && !provider.getState().isUnrecoverable()) {
          if(ticks % 10 == 0) pane.checkCanceled();
          if(ticks++ % 20 == 0)
          {
            pane.getLog().append(lex.getText("Execute.items.shutdown.monitor"));
            if(!immediate) pane.getLog().append(" " + lex.getText("Execute.items.shutdown.wait"));
            pane.getLog().append("\n");
          }
          Thread.sleep(500);
        }
      }
      catch(Exception x)
      {
        failX = x;
      }
    }
    
    Exception failX = null;
    boolean immediate;
    BSysDefProvider provider;
  }
  
  // InstallTask
  
  class InstallTask extends ExecutableTask
  {
    public InstallTask()
    {
      super(lex.getText("Execute.items.install"));
    }
    
    public void doExecute() throws Exception
    {
      // The index is valid here because ShutdownTask already checked it, and it maps to
      // providerTypes through the alignment made in loadProviders.
      TypeInfo newType = providerTypes[providerList.getSelectedIndex()];

      pane.getLog().append(description).append(" [").append(newType.toString()).append("].\n");
      // A fresh instance of the chosen type becomes the network's provider.
      BSysDefProvider newProvider = (BSysDefProvider)newType.getInstance();
      network.setSysDefProvider(newProvider);
      pane.getLog().append(lex.getText("Execute.items.install.installed", new Object[] { newType.toString() }) + "\n");
    }
  }

  // PostInstallTask
  
  class PostInstallTask extends ExecutableTask
  {
    public PostInstallTask()
    {
      super(lex.getText("Execute.items.postInstall"));
    }
    
    /**
     * Every device is cast to a station; peers are skipped, and each other station's sync task is
     * asked for a reciprocated sync.
     */
    public void doExecute() throws Exception
    {
      pane.getLog().append(description + "\n");
      BDevice[] devices = network.getDevices();
      for(int i = 0; i < devices.length; i++)
      {
        BNiagaraStation station = (BNiagaraStation)devices[i];
        BNiagaraSysDefDeviceExt sysDefExt = station.getSysDef();
        sysDefExt.lease(3);
        if(sysDefExt.getRole().isPeer())
          pane.getLog().append("Skipping peer: " + station.getStationName());
        else
        {
          // request a reciprocated sync from the device's sync task
          pane.getLog().append("Sync'ing: ").append(station.getStationName()).append(" [").append(sysDefExt.getRole().toString()).append("]");
          sysDefExt.getSyncTask().setRequestReciprocatedSync(true);
        }
        pane.getLog().append("\n");
      }
      pane.getLog().append("\n");
    }
  }

  // StartupTask
  
  class StartupTask extends ExecutableTask implements Runnable
  {
    public StartupTask()
    {
      super(lex.getText("Execute.items.startup"));
    }
    
    public void doExecute() throws Exception
    {
      pane.getLog().append(description + "\n");
      // Starts the provider that InstallTask installed, then waits for it on a monitor thread.
      network.getSysDefProvider().startup();
      
      Thread monitor = new Thread(this);
      monitor.start();
      monitor.join();
      if (failX != null) throw failX;
    }
    
    public void run()
    {
      // With 500 ms sleeps: MAX_WAIT_I = 31000/500 = 62 polls, CHECK_CANCEL = 10 polls and NOTIFY
      // = 20 polls. The wait gives up once attempts exceeds 62, roughly 31 s after the first
      // sleep.
      final int 
        SLEEP         = 500,  
        TIMEOUT_SECS  = 31,
        CANCEL_SECS   = 5,     // how often should the cancel check be made
        NOTIFY_SECS   = 10,    // how often to notify the user of what's going on.
        MAX_WAIT_I    = (1000 * TIMEOUT_SECS) / SLEEP,
        CHECK_CANCEL  = (CANCEL_SECS * 1000) / SLEEP,
        NOTIFY        = (NOTIFY_SECS * 1000) / SLEEP;
      int attempts = 0;

      BSysDefProvider provider = network.getSysDefProvider();
      try {
        Thread.sleep(SLEEP);
        while(!provider.getState().isRunning())
        {
          // An unrecoverable provider marks the item failed and returns without setting failX, so
          // doExecute returns normally; the later success update cannot override failed.
          if(provider.getState().isUnrecoverable())
          {
            pane.updateCurrentItemState(BJobState.failed);
            StringBuffer reason = new StringBuffer(); reason.append("[")
                 .append(provider.getState().toString()).append("] ")
                 .append(provider.getFaultCause());
            pane.getLog().append(lex.getText("Execute.items.startup.failed", new Object[] { reason.toString() }));
            return;
          }
          if(attempts > MAX_WAIT_I)
          {
            pane.updateCurrentItemState(BJobState.failed);
            pane.getLog().append(lex.getText("Execute.items.startup.failed", new Object[] { lex.getText("Execute.items.startup.timeout", new Object[] { new Integer(TIMEOUT_SECS) })}));
            return;
          }
          // Both checks fire on attempt 0, then every 10th and every 20th poll.
          if(attempts % CHECK_CANCEL == 0) pane.checkCanceled();
          if(attempts++ % NOTIFY == 0)
            pane.getLog().append(lex.getText("Execute.items.startup.monitor") + "\n");
          Thread.sleep(SLEEP);
        }
        // Catches a cancel that arrived after the last poll.
        pane.checkCanceled();
      }
      catch(ICancelHint.CanceledException cancel)
      {
        // Cancel is absorbed in the monitor thread and only recorded as state, so StartupTask's
        // doExecute still returns normally; other exceptions are handed back through failX.
        pane.updateCurrentItemState(BJobState.canceled);
      }
      catch(Exception e)
      {
        failX = e;
      }
    }

    /**
     * Set by the monitor thread and read by doExecute after join.
     */
    Exception failX = null;
  }

  public static UiLexicon lex = UiLexicon.makeUiLexicon(ChangeProviderWizard.class);
  public static BImage banner = BImage.make("module://icons/x32/cloud.png");

  BWidget owner;
  /**
   * Kept in the same order as the drop-down items, with the current provider's type excluded.
   */
  TypeInfo[] providerTypes;
  BListDropDown providerList;
  BCheckBox niceShutdown;
  BNiagaraNetwork network;
  /**
   * Set to 0 whenever step 0 is shown.
   */
  int currentStep = 0;
  BWidget step0;
  Size preferredSize = new Size(450, 200);
}
