/*
 * Runs the last step of the upgrade wizard. On entry it builds a FinishTasks pane, shows it as the
 * step's content and runs it on a new thread. That thread stops all apps, then solves and commits
 * the install of the wizard model's bog file into the chosen directory. If the flags call for it,
 * it then sends an OS update message. Finally it either reboots the host and waits for it to
 * return, or simply waits for the selected station to come back. The step's cancel prompt, cancel,
 * exit and mode all depend on FinishTasks.isRunning, and run ends by calling checkMode so that the
 * wizard model hears of the new mode.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BTextOutputPane;

import java.net.SocketException;

import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;

public class BFinishStep
  extends BUpgradeWizardStep
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFinishStep.class);

////////////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////////////

  public BFinishStep()
  {
  }

  public BFinishStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);
  }

////////////////////////////////////////////////////////////////////////////
// BUpgradeWizardStep
////////////////////////////////////////////////////////////////////////////  

  @Override
  public String getSectionName()
  {
    return "finish";
  }

  @Override
  public String getStepName()
  {
    return "finish";
  }

////////////////////////////////////////////////////////////////////////////
// UpgradeWizard
////////////////////////////////////////////////////////////////////////////  

  @Override
  public boolean showCancelPrompt()
  {
    // The user is asked to confirm a cancel only while the worker thread is busy.
    return finishTasks.isRunning();
  }
  
  @Override
  public boolean cancel()
  {
    // While the tasks run, this asks them to cancel and returns false so the wizard stays on this
    // step; once they are done, it returns true. finishTasks is assigned only in enter, so this
    // method and the ones like it expect enter to have run first.
    if( finishTasks.isRunning() )
    {
      finishTasks.cancel();
      return false;
    }
    else return true;
  }

////////////////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////////////////  

  @Override
  public void enter()
  {
    // Each entry creates a new pane, so the processing flags are read again and the task list is
    // built fresh.
    finishTasks = new FinishTasks();
    setContent(finishTasks.getPane());
    // The work runs off the caller's thread, so the UI stays responsive while the install, reboot
    // and polling loops block.
    new Thread(finishTasks).start();
  }

  @Override
  public boolean exit(int direction)
  {
    // Leaving is refused in either direction until the worker thread has cleared isRunning in its
    // finally block.
    if( finishTasks.isRunning() ) return false;
    else
    {
      return true;
    }
  }

////////////////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////////////////

  @Override
  public void checkMode()
  {
    // Called both from run's finally block and from FinishTasks.cancel. While running it requests
    // mode 0, and otherwise mode 4.
    if( finishTasks.isRunning() )
    {
      setMode(0);
    }
    else
    {
      // On success the bottom label is set again here, after run has finished.
      if( succeeded )
        finishTasks.setBottomContentLabel(LEX.getText("UpgradeWizard.finish.success.bottomContent"));
      setMode(4);
    }
  }

////////////////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////////////////

  private void setMode(int value)
  {
    // The wizard model is notified only when the mode actually changes and this step is still the
    // current one, so repeated calls from the worker thread cost nothing.
    if( mode != value )
    {
      mode = value;
      if( wizardModel.getCurrentStep() == this )
        wizardModel.update(mode);
    }
  }

  @Override
  public int getMode() { return mode; }

  /**
   * Acts both as the task detail pane and as the DaemonSessionTaskListener passed to stopAllApps
   * and commit, so their progress messages land in this pane's log.
   */
  protected class FinishTasks
    extends UpgradeTaskDetailPane
    implements DaemonSessionTaskListener
  {
    /**
     * Reads the solution's processing flags to decide whether the OS
     * must be updated and the host rebooted.
     */
    public FinishTasks()
    {
      // OS update flag, which also requires a reboot
      if( (getWizardModel().solution.getProcessingFlags() & 0x20000L) > 0L )
      {
        mustInstallOs = true;
        mustReboot = true;
      }

      // reboot flag
      if( (getWizardModel().solution.getProcessingFlags() & 0x10000L) > 0L )
      {
        mustReboot = true;
      }

      init();
    }

    /**
     * Runs the install, the optional OS update and the restart.
     */
    @Override
    public void run()
    {
      // This guard stops a second start of the same pane from repeating the install while the
      // first run is still in progress.
      if( isRunning ) return;
      isRunning = true;

      try
      {
        // The session is taken once here. restart later replaces the model's platform but keeps
        // using this same session object.
        platformSession = getWizardModel().platform.getDaemonSession();

        // Each stage returns false after it has logged and marked its own failure, which ends run
        // without setting succeeded. Exceptions go to the catch blocks below instead.
        if( !installUpgrade() )
          return;

        if( mustInstallOs )
        {
          if( !installOs() )
            return;
        }

        if( !restart( mustReboot ) )
          return;

        // succeeded becomes true only after all of the stages have returned true.
        succeeded = true;

        getLog().append(LEX.getText("UpgradeWizard.finish.success") + "\n");
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.finish.success.bottomContent")));

      }
      catch( ICancelHint.CanceledException ce )
      {
        // A cancel raised from inside any stage arrives here and marks whichever task item is
        // current as canceled.
        getLog().append( LEX.getText("UpgradeWizard.canceled") + "\n");
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
        updateCurrentItemState(BJobState.canceled);
      }
      catch( Throwable t )
      {
        // Any other error marks the current item failed, then prints the stack trace and writes it
        // to the log.
        updateCurrentItemState(BJobState.failed);
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));
        t.printStackTrace();
        getLog().append(t);
        getLog().append("\n");
      }
      finally
      {
        // isRunning must be cleared before checkMode, so that checkMode sees the work as finished
        // and switches to the completed mode.
        isRunning = false;
        BFinishStep.this.checkMode();
      }
    }

//////////////////////////////////////////////////////////////////////////
// Load File
//////////////////////////////////////////////////////////////////////////

    /**
     * Stop all apps, then solve and commit the install of the upgrade bog.
     *
     * @return true if the upgrade installed
     * @throws Exception if the upgrade failed
     */
    private boolean installUpgrade() throws Exception
    {
      // The apps are stopped before anything is installed, and the returned surrogates are kept in
      // apps.
      setCurrentItem(installTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.finish.commitInstall") + "\n");

      // Turn off all apps
      apps = BAppSurrogate.stopAllApps(platformSession, null, this, this);

      // Solve the upgrade and commit it
      BInstallable[] installables =
        { new BFileInstallable(getWizardModel().bogFile,
                               getWizardModel().getDirToUpgrade().getFilePath()) };

      // The model's solution is solved against a single file installable that targets the upgrade
      // directory, and the result is committed only if it reports that it can be.
      InstallScenario solution = getWizardModel().solution
        .solve(this, null, null, installables, LocalInstallableRegistry.getInstance());

      if( solution.canCommit() )
      {
        try
        {
          solution.commit(this, this);
        }
        catch( Exception e )
        {
          // A commit failure is reported through the log and the return value rather than by
          // throwing, so run stops quietly at this step.
          getLog().append("Error installing upgrades:" + e.getMessage());
          updateCurrentItemState(BJobState.failed);
          return false;
        }
      }
      else
      {
        getLog().append(LEX.getText("UpgradeWizard.finish.install.fail") + "\n");
        updateCurrentItemState(BJobState.failed);
        return false;
      }

      getLog().append(LEX.getText("UpgradeWizard.finish.install.done") + "\n");
      updateCurrentItemState(BJobState.success);

      return true;
    }

//////////////////////////////////////////////////////////////////////////
// Install OS
//////////////////////////////////////////////////////////////////////////

    /**
     * Update the OS.
     */
    private boolean installOs() throws Exception
    {
      setCurrentItem(updateOsTask, BJobState.running);

      getLog().append(LEX.getText("UpgradeWizard.finish.updateOs") + "\n");
      // The message goes out on the wizard model's daemonSession, not on platformSession. Any
      // exception from it propagates to run, which marks the OS item failed.
      getWizardModel().daemonSession.sendMessage(OSUpdateMessage.getInstance(), 60000);
      getLog().append(LEX.getText("UpgradeWizard.finish.updateOs.done") + "\n");
      updateCurrentItemState(BJobState.success);
      return true;
    }

//////////////////////////////////////////////////////////////////////////
// Restart
//////////////////////////////////////////////////////////////////////////

    /**
     * Restart the platform and the station.  Wait until the platform
     * and station have come back up and allow the user to continue
     * once they have.  The station and platform may be forced to
     * restart together by passing in true as a parameter.
     *
     * @param forceReboot whether to force the station and platform
     * to restart together.
     * @return true if the restart succeeded.
     * @throws Exception if the wizard was canceled or restart failed
     */
    protected boolean restart(boolean forceReboot) throws Exception
    {
      setCurrentItem(rebootTask, BJobState.running);
      // The timestamp is captured before the reboot request, because a different timestamp later
      // is how the loop below detects that the host has restarted.
      String sessionTimestamp = platformSession.getHostProperties().getSessionTimestamp();

      // Reboot the host if forced or if the station may not be restarted on its own
      if( forceReboot || !platformSession.getHostProperties().getAllowStationRestart() )
      {
        //send reboot message
        getLog().append(LEX.getText("UpgradeWizard.finish.reboot") + "\n");
        platformSession.sendRebootRequest();
        // The host properties are reset after the reboot request, so the polling below works from
        // freshly reloaded values.
        platformSession.getHostProperties().reset();

        getLog().append(LEX.getText("UpgradeWizard.finish.reconnectPlatform") + "\n");
        Dots d = new Dots(getLog());
        d.start();


        // A SocketException while the host is down is ignored and the loop retries straight away.
        // Any other exception fails the reboot item.
        while( !isCanceled() )
        {
          try
          {
            // A changed session timestamp means the platform has restarted
            platformSession.reloadHostProperties(15000);
            if( !platformSession.getHostProperties().getSessionTimestamp().equals(sessionTimestamp) )
            {
              // After the new timestamp appears, the code pauses three seconds and then rebuilds
              // the model's platform from the same session.
              Thread.sleep(3000);
              BFinishStep.this.getWizardModel().platform = BRemoteDaemonPlatform.make(
                platformSession,
                this
              );

              break;
            }
            else
              Thread.sleep(500);
          }
          catch( SocketException e )
          {
            //wait for it to reboot
          }
          catch( Exception e )
          {
            getLog().append(e);
            updateCurrentItemState(BJobState.failed);
            d.cancel();
            return false;
          }
        }

        d.cancel();
        // A cancel stops the loop without a break, so that case is told apart here and reported as
        // canceled.
        if( isCanceled() )
        {
          updateCurrentItemState(BJobState.canceled);
          return false;
        }
        getLog().append(LEX.getText("UpgradeWizard.finish.reconnectStation") + "\n");
      }

      // When no reboot was needed, the reboot item is marked successful immediately and only the
      // station wait follows.
      updateCurrentItemState(BJobState.success);
      setCurrentItem(restartTask, BJobState.running);

      //Wait until the station is back
      apps = BAppSurrogate.makeAll(BStationSurrogate.TYPE, platformSession);

      int appNdx = getWizardModel().selectedStation;
      Dots d = new Dots(getLog());
      d.start();

      while( !isCanceled() )
      {
        try
        {
          // Ordinals without a case here fall through to the one-second sleep and poll, so the
          // loop keeps waiting while the status is anything else.
          switch( apps[appNdx].getAppStatus().getOrdinal() )
          {
            case 0:
              // if the station didn't restart, try to restart it.
              apps[appNdx].updateSettings(true, true);
              // After starting the station asynchronously, the loop keeps polling until a later
              // status decides the outcome.
              apps[appNdx].startAppAsync();
              break;

            case 2:
              d.cancel();
              getLog().append(LEX.getText("UpgradeWizard.finish.reconnectSuccess") + "\n");
              updateCurrentItemState(BJobState.success);
              return true;

            case 4:
            case 6:
              d.cancel();
              getLog().append(LEX.getText("UpgradeWizard.finish.stationFailed") + "\n");
              updateCurrentItemState(BJobState.failed);
              return false;
          }

          // The surrogate is refreshed once per pass, so the next switch sees the station's
          // current status.
          Thread.sleep(1000);
          apps[appNdx].poll();
        }
        catch( Exception e )
        {
          getLog().append(e);
          updateCurrentItemState(BJobState.failed);
          d.cancel();
          return false;
        }
      }

      d.cancel();
      // This line is reached only after a cancel. run's general Throwable handler catches this
      // exception and marks the current item failed.
      throw new IllegalStateException();
    }

//////////////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////////////

    public String getItemListHeading() { return LEX.getText("UpgradeWizard.finish.heading"); }
    public boolean isRunning() { return isRunning; }

    public void cancel()
    {
      super.cancel();
      // The mode is rechecked after the base cancel so the wizard's controls reflect the change.
      BFinishStep.this.checkMode();
    }

    public TaskItem[] makeTaskItems()
    {
      // The items are listed in run order. The OS item is included only when mustInstallOs was set
      // by this pane's constructor.
      Array<TaskItem> items = new Array<>(TaskItem.class);
      items.add(installTask);

      if( mustInstallOs )
        items.add(updateOsTask);

      items.add(rebootTask);
      items.add(restartTask);

      return (TaskItem[])items.trim();
    }

    public void taskStarted(DaemonSessionTask task)
    {
      // A message is skipped when it equals the one just logged, so repeated progress updates from
      // a task produce a single log line.
      if( lastText == null || !task.getMessage().equals(lastText) )
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      if( lastText == null || !task.getMessage().equals(lastText) )
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }

      // Once a cancelable task reports that it cannot be cancelled, the pane's cancel is disabled,
      // and nothing here turns it back on.
      if( task instanceof CancelableDaemonSessionTask )
      {
        if( !((CancelableDaemonSessionTask)task).isCancelEnabled() )
          setCancelEnabled(false);
      }
    }

    public void taskFinished(DaemonSessionTask task)
    {
    }


//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

    private boolean          isRunning = false;
    private BDaemonSession   platformSession = null;
    private BAppSurrogate[]  apps;
    private String           lastText;

    protected TaskItem installTask   = new TaskItem(LEX.getText("UpgradeWizard.finish.installTask"));
    protected TaskItem updateOsTask  = new TaskItem(LEX.getText("UpgradeWizard.finish.updateOsTask"));
    protected TaskItem rebootTask    = new TaskItem(LEX.getText("UpgradeWizard.finish.rebootTask"));
    protected TaskItem restartTask   = new TaskItem(LEX.getText("UpgradeWizard.finish.restartTask"));
  }

  /**
   * Class to display dots to the screen when waiting
   * for the platform to reboot
   */
  protected class Dots extends Thread
  {
    /**
     * Each Dots instance writes to the given log until cancel is called on it.
     */
    public Dots(BTextOutputPane log) { this.log = log; }
    
    public void run()
    {
      while( !dotCanceled )
      {
        // The sleep comes before each dot, so the first dot appears about one second after start.
        try { Thread.sleep(1000); } catch( Throwable e ) {/*ignore*/}

        // Lines wrap at 60 dots: the 61st dot begins a new line and resets the count to 1.
        if( dotsOnLine >= 60 )
        {
          log.append("\n");
          dotsOnLine = 0;
        }

        dotsOnLine++;
        log.append(".");
      }

      // The closing newline ends the dot line, and clearing dotRunning is what lets cancel return.
      log.append("\n");
      dotRunning = false;
    }
    
    public synchronized void cancel()
    {
      dotCanceled = true;
  
      // Blocks for up to about a second while the dot thread finishes. The flags are volatile,
      // so both threads see each other's changes.
      while( dotRunning )
      {
        try { Thread.sleep(300); } catch( Throwable e ) {/*ignore*/}
      }
    }
    
    private volatile boolean  dotCanceled = false;
    private volatile boolean  dotRunning = true;
    private int dotsOnLine = 0;
    private BTextOutputPane log;
  }

////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////

  protected FinishTasks finishTasks;
  /**
   * Holds the last value passed to setMode. It defaults to 0 until checkMode runs.
   */
  protected int mode;
  /**
   * Read by checkMode to decide whether to show the success label at the bottom.
   */
  protected boolean succeeded;

  protected static FilePath NEPTUNE_BACKUP_PATH = new FilePath("!temp/neptuneBackup.zip");
  protected static FilePath STATION_BACKUP_PATH = new FilePath("!temp/stationBackup.bog");

  /**
   * Both flags are set only by the FinishTasks constructor. They decide whether restart forces a
   * host reboot and whether the OS task runs and appears in the list.
   */
  boolean mustReboot = false;
  boolean mustInstallOs = false;

}
