/*
 * Checks, on a background thread, that both the station and the platform daemon accept the model's
 * host and credentials before the wizard moves on. enter installs a ConnectTasks pane and runs it
 * on a new thread, whose run calls verifyStation and then verifyPlatform and stops at the first
 * one that fails. Each check marks its task item's job state and writes to the log. On success,
 * verifyPlatform fills the model with the station directories, a remote platform, the selected
 * station index and the daemon session. A failure or cancel clears the model's solution and
 * platform. checkMode maps "running" to 0, "platform set" to 3 and anything else to 1.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.nre.util.Array;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;

public class BConnectStep extends BUpgradeWizardStep
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BConnectStep.class);

  
  public BConnectStep()
  {
    this(null);
  }
  
  /**
   * Constructor must provide the {@link com.tridium.driverUpgrade.wizard.UpgradeWizardModel wizardModel}
   */
  public BConnectStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);
  }
  
  
  public String getSectionName()
  {
    return "connect";
  }

  public String getStepName()
  {
    return "connect";
  }

  public int getMode()
  {
    return mode;
  }

  public void enter()
  {
    connectTasks = new ConnectTasks();
    setContent(connectTasks.getPane());
    // The pane is set as content before the thread starts so progress is visible; each entry
    // creates a fresh ConnectTasks.
    new Thread(connectTasks).start();
  }

  /**
   * Returns false whenever the tasks are running, whatever the direction.
   */
  public boolean exit(int direction)
  { 
    // Stay on this step while the connection tasks are running
    if (connectTasks.isRunning())
      return false;

    return true;
  }
  
  public boolean cancel()
  {
    // While the tasks are running, a cancel request stops them and keeps the wizard open; once
    // they have finished, cancel lets the wizard close.
    if (connectTasks.isRunning())
    {
      connectTasks.cancel();
      return false;
    }
    else
      return true;
  }

  public void checkMode()
  {
    // Relies on enter having created connectTasks.
    if (connectTasks.isRunning())
    {
      mode = 0;
    }
    else
      if (getWizardModel().platform != null)
        mode = 3;
      else
        mode = 1;
    
    getWizardModel().update(mode);
  }

  protected class ConnectTasks extends UpgradeTaskDetailPane
                               implements DaemonSessionTaskListener
  {
    
    
    public ConnectTasks()
    {
      super();
      init();
    }

    @Override
    public void run()
    {
      // Guards against starting the same instance twice.
      if (isRunning)
        return;
      
      isRunning = true;

      try
      {
        // The platform check is skipped if the station check fails, and the success footer appears
        // only when both pass.
        if (!verifyStation()) return;
        if (!verifyPlatform()) return;
        
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.connect.successFooter")));
      }
      catch (ICancelHint.CanceledException ce)
      {
        // Cancellation reported by checkCanceled inside either check ends up here.
        getLog().append(LEX.getText("UpgradeWizard.canceled") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
        updateCurrentItemState(BJobState.canceled);
        return;
      }
      catch (Throwable e)
      {
        // The overridden updateCurrentItemState sets the connect footer, and the next line then
        // replaces it with the generic failure label.
        updateCurrentItemState(BJobState.failed);
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));
        e.printStackTrace();
        getLog().append(e);
        getLog().append("\n");
        return;
      }
      finally
      {
        // Clears the flag before checkMode runs, so the mode becomes 3 or 1 rather than 0.
        isRunning = false;
        BConnectStep.this.checkMode();
      }
    }

    // Verify that we can connect to the host
    // Verify that the credentials work
    private boolean verifyStation()
      throws Exception
    {
      setCurrentItem(stationConnectTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.connect.connectingStation") +'\n');
      BFoxSession foxSession = getWizardModel().foxSession();
      
      try
      {
        // Engaging and at once disengaging only proves that the host is reachable and the
        // credentials work; no session is kept. Exceptions other than the three caught below
        // propagate to run's Throwable handler.
        foxSession.engageNoRetry("UpgradeWizard.connect");
        foxSession.disengage("UpgradeWizard.connect");
        // Checked after connecting, so a cancel made during the connect is honoured before success
        // is reported.
        checkCanceled();
        updateCurrentItemState(BJobState.success);
        getLog().append(LEX.getText("UpgradeWizard.connect.connectSuccess")+ '\n');
        return true;
      }
      catch (AuthenticationException ae)
      {
        getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+ '\n');
        updateCurrentItemState(BJobState.failed);
      }
      catch (FoxAuthenticationException fae)
      {
        getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+ '\n');
        updateCurrentItemState(BJobState.failed);
      }
      catch (ConnectException ce)
      {
        getLog().append(LEX.getText("UpgradeWizard.connect.connectFail")+ '\n');
        updateCurrentItemState(BJobState.failed);
      }

      return false;
    }
    
    // Verify that we're making a platform connection
    // Verify that the credentials work
    private boolean verifyPlatform()
      throws Exception
    {
      setCurrentItem(platformConnectTask, BJobState.running);

      getLog().append(LEX.getText("UpgradeWizard.connect.connecting")+ '\n');
      
      // Connects to the daemon at the model's host and platform port, using the platform
      // credentials.
      BDaemonSession session = BDaemonSession.make(getWizardModel().host,
          getWizardModel().platformPort.getInt());
      session.setCredentials(getWizardModel().platformCredentials, true);
      
      try
      {
        session.connect();

        checkCanceled();

        // Just get the station directories
        getWizardModel().stationDirs = getStationsDirs(session);

        BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, this);
        getWizardModel().platform = platform;

 
        // Only with more than one station directory does it look for a running station; with zero
        // or one, selectedStation is left as it was. The index stored is the position of the first
        // running app in the makeAll result.
        if (getWizardModel().stationDirs.length > 1)
        {
          boolean found = false;
          BAppSurrogate[] apps = BAppSurrogate.makeAll(BStationSurrogate.TYPE, session);
          for (int i =0; i< apps.length; i++)
          {
            if (apps[i].getAppStatus() == BStationStatus.running)
            {
              getWizardModel().selectedStation = i;
              found = true;
              getLog().append(LEX.getText("UpgradeWizard.connect.ident")+ " " + apps[i].getAppName() + '\n');
              break;
            }
          }
          
          // The platform was already stored in the model above; the failed state clears it again
          // through updateCurrentItemState.
          if (!found)
          {
            getLog().append(LEX.getText("UpgradeWizard.connect.norunning")+ '\n');
            updateCurrentItemState(BJobState.failed);
            return false;
          }
        }
        
        getLog().append(LEX.getText("UpgradeWizard.connect.connectSuccess")+ '\n');
        updateCurrentItemState(BJobState.success);
        // The session is stored only on full success, so the finally block disconnects it in every
        // other case, for example when no station is running.
        getWizardModel().daemonSession = session;
        return true;
      }
      catch (AuthenticationException ae)
      {
        getLog().append(LEX.getText("UpgradeWizard.connect.authFail")+ '\n');
        updateCurrentItemState(BJobState.failed);
      }
      catch (ConnectException ce)
      {
        getLog().append(LEX.getText("UpgradeWizard.connect.connectFail")+ '\n');
        updateCurrentItemState(BJobState.failed);
      }
      finally
      {
        // A session that was not kept in the model is closed here.
        if (getWizardModel().daemonSession != session && session.isConnected())
          session.disconnect();
      }
      return false;
    }


    /**
     * @return a list of the BDirectory objects in ~stations/
     */
    private BDirectory[] getStationsDirs(BDaemonSession session)
    {
      final Array<BDirectory> list = new Array<BDirectory> (BDirectory.class);

      // forceFetch reads the listing from the remote host rather than from a cache; only
      // subdirectories are kept, and trim returns an array sized to their count.
      final BDirectory remoteDir = (BDirectory) session.getFileSpace().findFile(new FilePath("~stations"), BCacheAccessPolicy.forceFetch);
      final BIFile[] kids = remoteDir.listFiles();
      for (int i = 0; i<kids.length; i++)
        if (kids[i].isDirectory())
          list.add((BDirectory) kids[i]);
      
      return (BDirectory[])list.trim();
    }
    
    @Override
    public void updateCurrentItemState(BJobState state)
    {
      super.updateCurrentItemState(state);
      
      // Clearing platform on failure or cancel makes checkMode return 1 afterwards.
      switch ((state).getOrdinal())
      {
        case BJobState.FAILED :
          setBottomContent(new BLabel(LEX.getText("UpgradeWizard.connect.failedFooter")));
         
          // failed falls through to canceled
        case BJobState.CANCELED :
          // Clear the current solution and platform
          getWizardModel().solution = null;
          getWizardModel().platform = null;
          break;
      } //end switch
    }


    /**
     * Also clears the duplicate-message memory and the running flag.
     */
    public void reset()
    {
      super.reset();
      lastText = null;
      isRunning = false;
    }

    public String getItemListHeading()
    {
      return LEX.getText("UpgradeWizard.connect.heading");
    }

    public TaskItem[] makeTaskItems()
    {
      return new TaskItem[]{stationConnectTask, platformConnectTask};
    }

    public void taskStarted( DaemonSessionTask task)
    {
      // Logs a message only when it differs from the previous one, so two updates with the same
      // text produce one log line; taskUpdated applies the same rule.
      if (lastText == null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      if (lastText == null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + "\n");
        lastText = task.getMessage();
      }
      
      // Once a cancelable daemon task reports that cancel is not enabled, the pane's cancel is
      // disabled too.
      if (((Object)task instanceof CancelableDaemonSessionTask)
          && !((CancelableDaemonSessionTask)(Object)task).isCancelEnabled())
      {
        setCancelEnabled(false);
      }
      
    }

    public void taskFinished( DaemonSessionTask task)
    { }

    protected String lastText;

    public void cancel()
    {
      // Refreshes the mode in the model straight after the cancel request.
      super.cancel();
      BConnectStep.this.checkMode();
    }
    
    public boolean isRunning()
    {
      return isRunning;
    }

    /**
     * Volatile because exit, cancel and checkMode can read it from a thread other than the worker
     * thread.
     */
    protected volatile boolean isRunning = false;
    protected TaskItem stationConnectTask = new TaskItem(LEX.getText("UpgradeWizard.connect.stationConnect"));
    protected TaskItem platformConnectTask = new TaskItem(LEX.getText("UpgradeWizard.connect.platformConnect"));

  } // end ConnectTasks
  

  /**
   * Starts at 1; connectTasks stays null until enter runs.
   */
  protected int mode = 1;
  protected ConnectTasks connectTasks = null;

}
