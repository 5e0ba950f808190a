/*
 * Mirrors one station running under a platform daemon and acts on it by sending daemon messages
 * through the session held by BAppSurrogate. updateFields copies the station's XML description
 * from the daemon into the port and ord properties and two private fields. The blocking
 * saveStation and stopApp first read the StationSaveJob request state as a baseline, send the
 * async message, then poll once a second until a newer completed job appears, the station stops,
 * or the task is canceled. The static helpers build a polled surrogate with make and rethrow
 * connection and authentication failures unchanged, wrapping other checked exceptions in
 * BajaRuntimeException.
 */
package com.tridium.platform.daemon;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.QueryRequestStateMessage;
import com.tridium.platform.daemon.message.SaveStationMessage;
import com.tridium.platform.daemon.message.StationThreadDumpMessage;
import com.tridium.platform.daemon.message.SyncStationModulesMessage;
import com.tridium.platform.daemon.message.UpdateStationCertAliasMessage;
import com.tridium.platform.daemon.message.UpdateLogBufferSizeMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;
import com.tridium.platform.daemon.message.UpdateStationTlsVersionMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.logging.Level;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * A StationSurrogate represents a station managed through the platform
 * daemon session.  It acts on behalf of the remote station: queries and
 * actions are performed by sending messages to the daemon.
 */
public class BStationSurrogate
  extends BAppSurrogate
{
  /**
   * The station name is stored as the inherited app name, so the station and app accessors read
   * and write the same value.
   */
  public String getStationName(){ return getAppName(); }
  public void setStationName(String v) { setAppName(v); }
  
  // StationStatus
  public BStationStatus getStationStatus() { return getAppStatus(); }
  /**
   * Station status is likewise the inherited app status, so the blocking operations below test the
   * same value that poll refreshes.
   */
  public void setStationStatus(BStationStatus v) { setAppStatus(v); }
/**
 * Fox port.
 */
public static final Property foxPort = newProperty(3, -1, null);
  
/**
 * Get the fox port.
 */
public int getFoxPort() { return getInt(foxPort); }
  
/**
 * Set the fox port.
 */
public void setFoxPort(int v) { setInt(foxPort, v, null); }
  
/**
 * Foxs port.
 */
public static final Property foxsPort = newProperty(3, -1, null);
  
/**
 * Get the foxs port.
 */
public int getFoxsPort() { return getInt(foxsPort); }
  
/**
 * Set the foxs port.
 */
public void setFoxsPort(int v) { setInt(foxsPort, v, null); }

  
/**
 * Http port.
 */
public static final Property httpPort = newProperty(3, -1, null);
  
/**
 * Get the http port.
 */
public int getHttpPort() { return getInt(httpPort); }
  
/**
 * Set the http port.
 */
public void setHttpPort(int v) { setInt(httpPort, v, null); }

  
/**
 * Https port.
 */
public static final Property httpsPort = newProperty(3, -1, null);
  
/**
 * Get the https port.
 */
public int getHttpsPort() { return getInt(httpsPort); }
  
/**
 * Set the https port.
 */
public void setHttpsPort(int v) { setInt(httpsPort, v, null); }

  
/**
 * Full fox ord used to navigate to the station from the host.
 */
public static final Property foxOrd = newProperty(3, BOrd.DEFAULT, null);
  
/**
 * Get the full fox ord.
 */
public BOrd getFoxOrd() { return (BOrd)get(foxOrd); }
  
/**
 * Set the full fox ord.
 */
public void setFoxOrd(BOrd v) { set(foxOrd, v, null); }


/**
 * Full foxs ord used to navigate to the station from the host.
 */
  public static final Property foxsOrd = newProperty(3, BOrd.DEFAULT, null);

  /**
   * Get the full foxs ord.
   */
  public BOrd getFoxsOrd() { return (BOrd)get(foxsOrd); }

  /**
   * Set the full foxs ord.
   */
  public void setFoxsOrd(BOrd v) { set(foxsOrd, v, null); }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BStationSurrogate.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/**
 * Not supported; a surrogate always needs a daemon session.
 */
public BStationSurrogate()
{
  // Throws unconditionally, so a surrogate can only be built through the session constructor or
  // make.
  throw new UnsupportedOperationException();
}

public BStationSurrogate(BDaemonSession session)
{
  // The session is kept by BAppSurrogate; updateFields reads its host, and getJobResult and every
  // message send go through it.
  super(session);
}

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

public static BStationSurrogate make(BDaemonSession session, String stationName)
    throws Exception
  {
    // The name is assigned before poll runs, and an exception from poll reaches the caller, so
    // make never returns a surrogate that poll has not refreshed.
    BStationSurrogate result = new BStationSurrogate(session);
    result.setAppName(stationName);
    result.poll();
    return result;
  }

  public static BStationSurrogate[] makeAll(BDaemonSession session)
    throws Exception
  {
    // makeAll is given this class's TYPE, and array copies the result into a typed array by
    // casting each element.
    return array(makeAll(TYPE, session));
  }

  /**
   * Return true if any station is running.
   */
  public static boolean isAnyStationRunning(BDaemonSession session)
    throws Exception
  {
    // Passing TYPE limits the inherited check to apps of the station type; the starting and
    // stopping checks below follow the same pattern.
    return isAnyAppRunning(TYPE, session);
  }

  /**
   * Return true if any station is starting.
   */
  public static boolean isAnyStationStarting(BDaemonSession session)
    throws Exception
  {
    return isAnyAppStarting(TYPE, session);
  }

  /**
   * Return true if any station is stopping.
   */
  public static boolean isAnyStationStopping(BDaemonSession session)
    throws Exception
  {
    return isAnyAppStopping(TYPE, session);
  }

  @Override
  public void updateFields(XElem stationElement)
  {
    // The inherited fields, including status, are read first; the station-specific elements are
    // read afterwards.
    super.updateFields(stationElement);

    // Each port element is optional; a missing element sets the port to -1 and resets its ord, so
    // stale values from an earlier poll are not kept.
    XElem elem = stationElement.elem("foxport");
    if (elem != null)
    {
      this.setFoxPort(elem.geti("value"));
      // A port of -1 means no port, so the ord is reset to the default rather than built from -1.
      if (getFoxPort() == -1)
      {
        setFoxOrd(BOrd.DEFAULT);
      }
      else
      {
        // The ord is the host's nav ord followed by a fox-scheme ord parsed from the same value
        // text that gave the port number.
        this.setFoxOrd(BOrd.make(this.session.getHost().getNavOrd(), BFoxScheme.INSTANCE.parse((elem.get("value")))));
      }
    }
    else
    {
      this.setFoxPort(-1);
      this.setFoxOrd(BOrd.DEFAULT);
    }

    elem = stationElement.elem("foxsport");
    if (elem != null)
    {
      this.setFoxsPort(elem.geti("value"));
      if (getFoxsPort() == -1)
      {
        setFoxsOrd(BOrd.DEFAULT);
      }
      else
      {
        // Works like the fox ord above, but parses with the foxs scheme.
        this.setFoxsOrd(BOrd.make(this.session.getHost().getNavOrd(), BFoxsScheme.INSTANCE.parse((elem.get("value")))));
      }
    }
    else
    {
      this.setFoxsPort(-1);
      this.setFoxsOrd(BOrd.DEFAULT);
    }

    elem = stationElement.elem("acceptingmessages");
    // A missing element, or one whose value does not parse as a boolean, gives false.
    isAcceptingMessages = elem != null && elem.getb("value", false);
    elem = stationElement.elem("logbufferfilesize");
    // Unlike the ports, a missing element leaves the previous size in place rather than resetting
    // it, and an unparsable value keeps the current size as the default.
    if (elem != null) logBufferFileSize = elem.geti("value", logBufferFileSize);

    elem = stationElement.elem("httpport");
    if (elem != null)
    {
      // The HTTP ports are stored only as numbers; no ord is derived from them.
      this.setHttpPort(elem.geti("value"));
    }
    else
    {
      this.setHttpPort(-1);
    }

    elem = stationElement.elem("httpsport");
    if (elem != null)
    {
      this.setHttpsPort(elem.geti("value"));
    }
    else
    {
      this.setHttpsPort(-1);
    }
  }

  /**
   * Get an InputStream of the station's output, following new output.
   */
  public InputStream getStationOutput()
    throws ConnectException, AuthenticationException
  {
    // Defaults to following new output and including the existing output, not only updates.
    return getAppOutput(true, false);
  }

  public InputStream getStationOutput(boolean follow)
    throws ConnectException, AuthenticationException
  {
    return getAppOutput(follow, false);
  }

  public InputStream getStationOutput(boolean follow, boolean updatesOnly)
    throws ConnectException, AuthenticationException
  {
    return getAppOutput(follow, updatesOnly);
  }

  public void dumpThreads() throws ConnectException, AuthenticationException
  {
    // The message only names the station; no result is read back here.
    getDaemonSession().sendMessage(new StationThreadDumpMessage(getAppName()));
  }

  /**
   * Start the station without waiting for it to run.
   */
  public void startStationAsync()
    throws ConnectException, AuthenticationException
  {
    // Starts the station without waiting, like the other async methods.
    startAppAsync();
  }

  /**
   * Start the station, reporting progress to the listener.
   */
  public void startStation(ICancelHint cancelHint,
                             DaemonSessionTaskListener listener)
    throws Exception
  {
    startApp(cancelHint, listener);
  }

  /**
   * Stop all stations, return array of stopped stations.
   */
  public static BStationSurrogate[] stopAllStations(BDaemonSession session,
                                                      ICancelHint cancelHint,
                                                      DaemonSessionTaskListener listener)
    throws Exception
  {
    // makeAll queries the daemon first, so the stations stopped are the ones the daemon lists at
    // the time of the call.
    return array(stopAllApps(session, TYPE, makeAll(session), cancelHint, listener));
  }

  /**
   * Stop the given stations, return array of stopped stations.
   */
  public static BStationSurrogate[] stopAllStations(BDaemonSession session,
                                                      BStationSurrogate[] stations,
                                                      ICancelHint cancelHint,
                                                      DaemonSessionTaskListener listener)
    throws Exception
  {
    return array(stopAllApps(session, TYPE, stations, cancelHint, listener));
  }

  /**
   * Save a station and block until the save completes.
   */
  public static void saveStation(BDaemonSession session,
                                 String stationName,
                                 ICancelHint cancelHint,
                                 DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    try
    {
      // make polls before the save, so the running-status check inside saveStation sees the
      // daemon's current status.
      make(session, stationName).saveStation(cancelHint, listener);
    }
    catch (ConnectException ce) {
      throw ce;
    }
    catch (AuthenticationException ae) {
      throw ae;
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      // Only checked exceptions other than the two declared ones, for example from the poll inside
      // make, end up here; they are wrapped so the throws clause still holds.
      throw new BajaRuntimeException(e);
    }
  }

  public static void saveStationAsync(BDaemonSession session,
                                      String stationName)
    throws ConnectException, AuthenticationException
  {
    try
    {
      // Returns as soon as the save message is sent and does not wait for the save job.
      make(session, stationName).saveStationAsync();
    }
    catch (ConnectException ce) {
      throw ce;
    }
    catch (AuthenticationException ae) {
      throw ae;
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

/*
 * Synchronizes the current module versions in the station's modules
 * directory to the version currently installed on the host.
 */
public void syncStationModulesAsync() throws          
  ConnectException, AuthenticationException                                  
{             
   try
   { 
    // getStationName and getAppName return the same value. The send returns without waiting for
    // the modules to sync.
    getDaemonSession().sendMessage(new SyncStationModulesMessage(getStationName()));
   }         
   catch (ConnectException ce) {
     throw ce;
   }
   catch (AuthenticationException ae) {
     throw ae;   
   }         
   catch (RuntimeException re) {
     throw re;
   }
   catch (Exception e) {
     throw new BajaRuntimeException(e);
   }           
   
   return;
} // syncStationModulesAsync

public void saveStationAsync()
  throws ConnectException, AuthenticationException
{
  try
  {
   // Sends the save request and returns at once; saveStation builds its wait loop on this call.
   getDaemonSession().sendMessage(new SaveStationMessage(getStationName()));
  }
  catch (ConnectException ce) {
    throw ce;
  }
  catch (AuthenticationException ae) {
    throw ae;
  }
  catch (RuntimeException re) {
    throw re;
  }
  catch (Exception e) {
    throw new BajaRuntimeException(e);
  }
}

/**
 * Wrapper for saveStation, with default null DaemonSessionTaskListener.
 */
public void saveStation(ICancelHint cancelHint)
        throws ConnectException, AuthenticationException
{
  // With a null listener no CancelableDaemonSessionTask is built, so the cancel hint is never
  // passed to a task and no progress callbacks are made.
  saveStation(cancelHint, null);
}

/**
 * Save the station and block.  This will block until the
 * station is saved, the save is canceled or an exception occurs.
 * Does nothing if the station is not running.
 */
public void saveStation(ICancelHint cancelHint, DaemonSessionTaskListener listener)
  throws ConnectException, AuthenticationException
{
  // Checks the status already stored on this surrogate without polling, so callers should refresh
  // it first (make does).
  if (getAppStatus() != BStationStatus.running)
  {
    return;
  }

  CancelableDaemonSessionTask task = null;
  try
  {
    if (listener != null)
    {
      // The task wraps the cancel hint and is given the station name to fill in its lexicon title
      // and message.
      task = new CancelableDaemonSessionTask(lex, "StationSurrogate.saving.title",
              "StationSurrogate.saving.message",
              new Object[] { getAppName() }, cancelHint);
      task.setCancelLabel(lex.getText("StationSurrogate.saving.cancel"));
      listener.taskStarted(task);
    }
    // Read before the save is sent, so its time can serve as the baseline that the new job must be
    // later than.
    JobResult jobResult = getJobResult(getAppName());
    if (log.isLoggable(Level.FINE))
    {
      log.fine("saveStation initial jobResult = " + jobResult);
    }

    // remember the last completion time so an older save job isn't mistaken for this one
    long lastSaveMillis = jobResult == null ? 0 : jobResult.millis;
    // Worked case: a baseline of success@1000 gives lastSaveMillis 1000; right after sending, the
    // daemon may still report success@1000, which newCompletedJob rejects because 1000 is not
    // greater than 1000, so the loop waits until a state such as success@5000 appears.
    saveStationAsync();
    jobResult = getJobResult(getAppName());
    // The loop has no iteration limit; only a newer completed job or a canceled task ends it. A
    // null job result never counts as completed.
    while (!newCompletedJob(jobResult, lastSaveMillis)
           && !isCanceled(task))
    {
      Thread.sleep(1000L);
      jobResult = getJobResult(getAppName());
      if (log.isLoggable(Level.FINE))
      {
        log.fine("saveStation jobResult = " + jobResult);
      }
    }
    // A newer completed job whose state is not success is reported as an exception unless the task
    // was canceled. A null result can only get here through cancellation.
    if ((jobResult != null)
        && (jobResult.state != BJobState.success)
        && !isCanceled(task))
    {
      throw new BajaRuntimeException("Station save failed: " + jobResult.state);
    }
  }
  catch (ConnectException ce) {
    throw ce;
  }
  catch (AuthenticationException ae) {
    throw ae;
  }
  catch (RuntimeException re) {
    throw re;
  }
  catch (Exception e) {
    throw new BajaRuntimeException(e);
  }
  finally
  {
    // Runs in finally, so taskFinished is called even when the save throws, but only for a task
    // that was started.
    if ((listener != null) && (task != null))
    {
      listener.taskFinished(task);
    }
  }

  // Cancellation is checked only after the listener has been told the task finished. It is
  // reported as CanceledException rather than a normal return.
  if (isCanceled(task))
  {
    throw new ICancelHint.CanceledException();
  }
}

  public static void stopStation(BDaemonSession session,
                                 String stationName,
                                 ICancelHint cancelHint,
                                 DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    try {
      // Dispatches to the stopApp override below. Because make has polled first, the stopped check
      // there uses current status.
      make(session, stationName).stopApp(cancelHint, listener);
    }
    catch (ConnectException ce) {
      throw ce;
    }
    catch (AuthenticationException ae) {
      throw ae;
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

  public static void stopStationAsync(BDaemonSession session,
                                      String stationName)
    throws ConnectException, AuthenticationException
  {
    try {
      make(session, stationName).stopAppAsync();
    }
    catch (ConnectException ce) {
      throw ce;
    }
    catch (AuthenticationException ae) {
      throw ae;
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

  public void stopStationAsync()
    throws ConnectException, AuthenticationException
  {
    stopAppAsync();
  }

  public void stopStation(ICancelHint cancelHint)
    throws ConnectException, AuthenticationException
  {
    // This overload is inherited and not shown. The two-argument form below is the overridden one.
    stopApp(cancelHint);
  }

  public void stopStation(ICancelHint cancelHint,
                            DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    stopApp(cancelHint, listener);
  }

  @Override
  public void stopApp(ICancelHint cancelHint,
                        DaemonSessionTaskListener listener)
      throws ConnectException, AuthenticationException
  {
    // A stopped station returns at once: no task is made, no listener is called and nothing is
    // thrown.
    if (!isAppStopped())
    {
      CancelableDaemonSessionTask task = null;
      try
      {
        // If the station is already stopping, the whole wait is skipped and the method returns
        // without waiting for the stop to finish.
        if (getAppStatus() != BStationStatus.stopping)
        {
          if (listener != null)
          {
            task = new CancelableDaemonSessionTask(lex, "StationSurrogate.stopping.title",
                    "StationSurrogate.stopping.message",
                    new Object[] { getAppName() }, cancelHint);
            task.setCancelLabel(lex.getText("AppSurrogate.stopping.cancel"));
            listener.taskStarted(task);
          }
          
          // A baseline for the StationSaveJob, the same job that saveStation watches, so only a
          // job that completes after the stop request ends the first loop.
          JobResult jobResult = getJobResult(getAppName());
          long lastSaveMillis = jobResult == null ? 0 : jobResult.millis;
          if (log.isLoggable(Level.FINE))
          {
            log.fine("stopStation initial jobResult = " + jobResult);
          }
          stopAppAsync();
          jobResult = getJobResult(getAppName());
          // Refreshes status so the isAppStopped test in the loop condition reflects the daemon
          // after the stop request.
          poll();
          // Ends when the station reports stopped, a newer save job completes, or the task is
          // canceled.
          while (!isAppStopped() &&
                  !newCompletedJob(jobResult, lastSaveMillis)
                  && !isCanceled(task))
          {
            Thread.sleep(1000L);
            poll();
            jobResult = getJobResult(getAppName());
            if (log.isLoggable(Level.FINE))
            {
              log.fine("stopStation jobResult = " + jobResult);
            }
          }

          // A newer job that completed without success while the station is still not stopped
          // raises an exception unless the task was canceled.
          if (!isAppStopped() && (jobResult != null)
                  && (jobResult.state != BJobState.success)
                  && !isCanceled(task))
          {
            throw new BajaRuntimeException("Station save failed: " + jobResult.state);
          }
          
          // The save job can complete before the process exits, so this second loop keeps polling
          // until the station reports stopped or the task is canceled.
          poll();
          while (!isAppStopped() && !isCanceled(task))
          {
            Thread.sleep(1000L);
            poll();
          }
        }

      }
      catch (ConnectException ce) {
        throw ce;
      }
      catch (AuthenticationException ae) {
        throw ae;
      }
      catch (RuntimeException re) {
        throw re;
      }
      catch (Exception e) {
        throw new BajaRuntimeException(e);
      }
      finally
      {
        // As in saveStation, the listener is told the task finished even if an exception was
        // thrown.
        if ((listener != null) && (task != null))
        {
          listener.taskFinished(task);
        }
      }

      if (isCanceled(task))
      {
        throw new ICancelHint.CanceledException();
      }
    }
  }

  public void restartStationAsync()
    throws ConnectException, AuthenticationException
  {
    restartAppAsync();
  }

  public void restartStationAsync(boolean kill)
    throws ConnectException, AuthenticationException
  {
    restartAppAsync(kill);
  }

  public void deleteStation(ICancelHint cancelHint)
    throws ConnectException, AuthenticationException
  {
    // A null listener means no progress is reported for the delete or for the file removal that
    // follows.
    deleteApp(cancelHint, null);
  }

  public void deleteStation(ICancelHint cancelHint,
                            DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    deleteApp(cancelHint, listener);
  }

  @Override
  public void deleteApp(ICancelHint cancelHint,
                        DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // The inherited app deletion runs first; only if it returns normally is the station directory,
    // for example ~stations/demo for a station named demo, deleted in the daemon's file space.
    super.deleteApp(cancelHint, listener);
    DaemonFileUtil.transfer(getDaemonSession(),
                 FileTransferMessage.makeDelete(new FilePath("~stations/" + getAppName()),
                                                getDaemonSession().getFileSpace()),
                                                cancelHint,
                                                listener);
  }

  public void killStationAsync()
    throws ConnectException, AuthenticationException
  {
    killAppAsync();
  }

  public void killStation(ICancelHint cancelHint,
                            DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    killApp(cancelHint, listener);
  }

  //------------------------------------------------------------------------
  // makeCopy
  //------------------------------------------------------------------------

  public void makeStationCopy(BDirectory localStationDir,
                              DaemonSessionTaskListener listener)
    throws Exception
  {
    // A daemon-side directory store rooted at this station's folder under ~stations, with a new
    // StoreCache for each call.
    BDaemonDirectoryStore src =
      BDaemonDirectoryStore.make(getDaemonSession().getFileSpace(),
                                 new FilePath("~stations/" + getAppName()),
                                 true,
                                 false,
                                 false,
                                 new StoreCache()
                                 );
    // Copies the remote station directory into the local directory's path and reports progress to
    // the listener.
    src.copyToLocalHost(localStationDir.getFilePath(), listener);
  }

  /**
   * Set the sizes of the station output the daemon keeps: in memory, in characters, and in its
   * log file.
   */
  public void updateLogBufferSize(int logBufferSize, int logBufferFileSize)
    throws ConnectException
  {
    // Only sends the request; the local logBufferFileSize changes only when a later updateFields
    // reads the daemon's new value.
    getDaemonSession().sendMessage(new UpdateLogBufferSizeMessage("station", getAppName(), logBufferSize, logBufferFileSize, true));
  }

  /**
   * Whether the station takes messages from the daemon (its "acceptingmessages" element).
   */
  public boolean getIsAcceptingMessages() { return isAcceptingMessages; }

  /**
   * The size of the station's output log file (its "logbufferfilesize" element; 32768 when the
   * daemon sends none).
   */
  public int getLogBufferFileSize() { return logBufferFileSize; }

  /**
   * Set only by updateFields; false until the first description is read.
   */
  private boolean isAcceptingMessages;
  /**
   * Stays 32768 until the daemon reports a logbufferfilesize element.
   */
  private int logBufferFileSize = 32768;

  /**
   * Set whether the daemon starts the station when it starts, and restarts it when it fails.
   */
  public void updateSettings(boolean autoStart, boolean autoRestart)
    throws ConnectException
  {
    // The local flags are updated only after sendMessage returns, so a ConnectException leaves
    // them as they were.
    getDaemonSession().sendMessage(new UpdateStationMessage(getAppName(), false, autoStart, autoRestart, false));
    setIsAutoStart(autoStart);
    setIsAutoRestart(autoRestart);
  }

  public void updateStationCertAlias(String alias)
    throws ConnectException
  {
    // Only sends the alias to the daemon; no local property records it.
    getDaemonSession().sendMessage(new UpdateStationCertAliasMessage(getAppName(), alias));
  }
  
  public void updateStationTlsVersion(String tlsVersion)
    throws ConnectException
  {
    // Only sends the TLS version setting to the daemon; no local property records it.
    getDaemonSession().sendMessage(new UpdateStationTlsVersionMessage(getAppName(), tlsVersion));
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Convenience API
  /////////////////////////////////////////////////////////////////////////

  public boolean isStationRunning()
  {
    // This and the three checks below use the inherited app status as stored at the last poll.
    return isAppRunning();
  }

  public boolean isStationStarting()
  {
    return isAppStarting();
  }

  public boolean isStationStopping()
  {
    return isAppStopping();
  }

  public boolean isStationStopped()
  {
    return isAppStopped();
  }

///////////////////////////////////////////////////////////////////////////
// Utility
///////////////////////////////////////////////////////////////////////////

/**
 * Return true if the specified job result is a new result, completed
 * since this operation began.  We compare by time, using the millis
 * from the previous result (the result we saw before initiating
 * the operation).
 */
public static boolean newCompletedJob(JobResult result, long lastCompletion)
{
  // A missing job result is never treated as a new completion.
  if (result == null) {
    return false;
  }

  // A job that is still running or pending is not new, whatever its time.
  if (result.state.isComplete())
  {
    // Strictly greater: with lastCompletion 1000, success@1000 is the old job and success@1001 is
    // new.
    return result.millis > lastCompletion;
  }
  else
  {
    return false;
  }
}

/**
 * Get a JobResult for the StationSaveJob for the specified station.
 * If one can't be ascertained, then null is returned.
 */
private JobResult getJobResult(String appName)
  throws Exception
{
  // Asks the daemon for request state under an id such as baja:StationSaveJob@demo and parses the
  // XML reply.
  XElem mainElem = XParser.make(session.getInputStream(new QueryRequestStateMessage("baja:StationSaveJob@" + appName))).parse();
  // Only a request element that carries a state attribute yields a result; any other reply gives
  // null.
  if (mainElem.name().equals("request") && mainElem.get("state", null) != null)
  {
    return new JobResult((mainElem.get("state", null)));
  }

  if (log.isLoggable(Level.FINE))
  {
    log.fine("getJobResult returns null for station " + getAppName());
  }
  return null;
}


  /**
   * Holds a job state and the time it is tied to, which newCompletedJob compares with the
   * baseline.
   */
  private static class JobResult
  {

    /**
     * Parse a job state qualified with millis ("state@millis"), or just a job state.
     */
    public JobResult(String parse)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("JobResult parse=" + parse);
      }
      // Splits at the first '@'; text before it is the state, text after it is the time.
      int ixAt = parse.indexOf('@');
      if (ixAt < 0)
      {
        // Without a time, an unknown state gets 0. Any other state is stamped with the local
        // clock, so it counts as newer than an earlier baseline.
        this.state = BJobState.make(parse);
        if (state == BJobState.unknown)
        {
          this.millis = 0;
        }
        else
        {
          millis = Clock.millis();
        }
      }
      else
      {
        this.state = BJobState.make(parse.substring(0, ixAt));
        // For success@5000 this gives state success and millis 5000. A non-numeric time throws
        // NumberFormatException, which the blocking callers wrap in BajaRuntimeException.
        this.millis = Long.parseLong(parse.substring(ixAt + 1));
      }
    }

    @Override
    public String toString() { return "JobResult(" + state.toString() + "," + millis + ")"; }

    /**
     * Public and mutable, but set only by the constructor in the code shown.
     */
    public BJobState state;
    public long millis;
  }

  /////////////////////////////////////////////////////////////////////////
  // Utility
  /////////////////////////////////////////////////////////////////////////

  private static BStationSurrogate[] array(BAppSurrogate[] apps)
  {
    // Casts each element, so the input must hold only station surrogates or a ClassCastException
    // is thrown.
    BStationSurrogate[] result = new BStationSurrogate[apps.length];
    for (int i = 0; i < apps.length; ++i) {
      result[i] = (BStationSurrogate)apps[i];
    }
    return result;
  }

}
