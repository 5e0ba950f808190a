package com.tridium.platform.daemon;

import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.message.DeleteStationMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;

import java.net.ConnectException;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.RemoteStation;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.LocalizableRuntimeException;

////////////////////////////////////////////////////////////////
// RemotePlatformStation
////////////////////////////////////////////////////////////////

/**
 * RemoteStation implementation. Uses the niagarad
 * session to manage the station.
 */
public class RemotePlatformStation implements RemoteStation
{

  /**
   * Private constructor
   */
  private RemotePlatformStation(BStationSurrogate station)
  {
    this.station = station;
  }

  /**
   * Return the station running status
   *
   * @return the station running status
   */
  public BStationStatus getStatus()
  {
    return station.getStationStatus();
  }

  /**
   * Get the station name
   *
   * @return the station name
   */
  public String getName()
  {
    return station.getStationName();
  }

  public BOrd getFoxOrd()
  {
    return station.getFoxOrd();
  }

  /**
   * Refresh the station status.
   *
   * @throws Exception an exception getting the station status
   */
  public void poll()
    throws Exception
  {
    station.poll();
  }

  /**
   * Check if the station can be started. Will only return true if the
   * station is stopped.
   *
   * @return a boolean
   * @throws Exception
   */
  public boolean canStart()
    throws Exception
  {
    // Polls first so the decision uses the current status, not a cached one.
    poll();
    // if the station is running, then it can't be started
    if( station.isStationRunning() )
    {
      return false;
    }

    // if the station can't be restarted and the last stop status was halted or failed then
    //  the station can't be started without performing a restart
    if( (canRestart() == false) && 
        ( (station.getStationStatus() == BStationStatus.halted) || 
          (station.getStationStatus() == BStationStatus.failed) ) )
    {
      return false;
    }
    
    System.out.println("canRestart = "+canRestart());
    System.out.println("status = "+station.getStationStatus());
    return true;
  }

  /**
   * Blocking method used to start a station.
   *
   * @param listener the IPlatformOperationListener to report status to
   */
  public void start(IPlatformOperationListener listener)
    throws Exception
  {
    poll();
    // A stopped station that halted or failed can be started only when restart is enabled.
    if( ((station.isStationRunning() == false) && (canRestart() == false)) && 
        ( (station.getStationStatus() == BStationStatus.halted) ||
          (station.getStationStatus() == BStationStatus.failed) ) )
    {
      throw new LocalizableRuntimeException("platform", "RemotePlatformStation.cannotStartHalted");
    }

    PlatformOperationListener l = new PlatformOperationListener(listener);
    station.startStation(l, l);
  }

  public void startAsync()
    throws Exception
  {
    poll();
    if( station.isStationRunning() )
    {
      throw new LocalizableRuntimeException("platform", "RemotePlatformStation.stationRunning");
    }

    // if the station can't be restarted and the last stop status was halted or failed then
    //  the station can't be started without performing a restart
    if( (canRestart() == false) && 
        ( (station.getStationStatus() == BStationStatus.halted) || 
          (station.getStationStatus() == BStationStatus.failed) ) )
    {
      throw new LocalizableRuntimeException("platform", "RemotePlatformStation.cannotStartHalted");
    }

    station.startStationAsync();
  }

  /**
   * Performs a save operations on the station config.bog
   *
   * @throws ConnectException error connecting to the host
   */
  public void saveAsync()
    throws ConnectException, AuthenticationException
  {
    station.saveStationAsync();
  }

  /**
   * Blocking method used to save the station config.bog
   *
   * @param listener the IPlatformOperationListener to report status to
   * @throws ConnectException error connecting to the host
   */
  public void save(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    station.saveStation(l, l);
  }


  /**
   * Rename the station. The station is stopped while the rename is in process.
   *
   * @param newName the new station name
   * @param listener the task listener
   * @throws Exception platform operation exception
   */
  public void rename(String newName, IPlatformOperationListener listener)
    throws Exception
  {
    logger.fine(() -> String.format("Renaming station %s to %s", station.getStationName(), newName));
    PlatformOperationListener l = new PlatformOperationListener(listener);
    BDaemonSession session= station.getDaemonSession();
    boolean restart = false;

    // create these before stopping the station
    UpdateStationMessage updateMsg = new UpdateStationMessage(
      newName,
      false,
      station.getIsAutoStart(),
      station.getIsAutoRestart(),
      true);
    DeleteStationMessage deleteMsg = new DeleteStationMessage(station.getStationName());

    if (station.isStationRunning())
    {
      // Stop the station before renaming its directory, remembering whether to restart it afterwards
      restart = station.isRestartEnabled();
      logger.fine(() -> String.format("Stopping running station %s, restart enabled = %b", station.getStationName(), station.isRestartEnabled()));
      station.stopStation(l, l);
    }

    // Path of the current station directory
    FilePath stationPath =
      SystemFilePaths.getStationsDirPath(session.getFileSpace()).merge(station.getStationName());
    logger.fine(() -> String.format("Sending rename message for path %s", stationPath.toString()));

    // start station rename
    DaemonFileUtil.transfer(
      session,
      FileTransferMessage.makeRename(stationPath, newName, session.getFileSpace()),
      null,
      l);

    // remove the old station references
    logger.fine(() -> String.format("Sending DeleteStationMessage for old station"));
    // The old name is removed before the daemon reloads its list and takes the settings for the
    // new name.
    session.sendMessage(deleteMsg);

    logger.fine(() -> String.format("Requesting niagarad to reload its station list"));
    // Send message to reload the list of stations
    session.sendMessage(new UpdateStationMessage());
    session.sendMessage(updateMsg);

    // replace the surrogate with one for the renamed station
    station = BStationSurrogate.make(session, newName);

    if (restart)
    {
      logger.fine(() -> String.format("Restarting station %s", newName));
      station.startStation(l, l);
    }
    logger.fine(() -> String.format("Rename of station %s to %s complete", station.getStationName(), newName));
  }


  /**
   * Performs a stop operation on the station
   *
   * @throws ConnectException error connecting to the host
   */
  public void stopAsync()
    throws ConnectException, AuthenticationException
  {
    station.stopStationAsync();
  }

  /**
   * Blocking method used to stop the station
   *
   * @param listener the PlatformOperationListener state and stdout/stderr report listener
   * @throws ConnectException error connecting to the host
   */
  public void stop(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    station.stopStation(l, l);
  }

  /**
   * Checks if the station can be restarted, i.e. if restart is enabled on the station.
   *
   * @return a boolean
   * @throws Exception
   */
  public boolean canRestart()
    throws Exception
  {
    return station.isRestartEnabled();
  }

  /**
   * Performs a restart operation on the station if restart is enabled,
   *  otherwise throws a restart not allowed error.
   *
   * @throws Exception platform operation exception
   */
  public void restartAsync()
    throws Exception
  {
    // Restart is refused, not ignored, when restart is disabled.
    if (canRestart())
    {
      station.restartStationAsync();
    }
    else
    {
      throw new LocalizableRuntimeException("platform", "RemotePlatformStation.restartNotAllowed");
    }
  }


  /**
   * Performs a kill operation on the station
   *
   * @throws ConnectException error connecting to the host
   */
  public void killAsync()
    throws ConnectException, AuthenticationException
  {
    station.killStationAsync();
  }

  /**
   * Performs a delete operation on the station
   *
   * @throws ConnectException error connecting to the host
   */
  public void delete(IPlatformOperationListener listener)
    throws ConnectException, AuthenticationException
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    station.deleteStation(l, l);
  }

  /**
   * Make a copy of the station in the specified directory
   *
   * @throws Exception platform operation exception
   */
  public void makeLocalCopy(BDirectory localDir, IPlatformOperationListener listener)
    throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    station.makeStationCopy(localDir, l);
  }

  @Override
  public void updateStationCertAlias(String alias)
    throws ConnectException
  {
    station.updateStationCertAlias(alias);
  }

  @Override
  public void updateStationTlsVersion(String tlsVersion)
    throws ConnectException
  {
    station.updateStationTlsVersion(tlsVersion);
  }

  ////////////////////////////////////////////////////////////////
  // Static
  ////////////////////////////////////////////////////////////////

  /**
   * Create an array of RemoteStation instances from an array of station surrogates.
   */
  private static RemoteStation[] array(BStationSurrogate[] stations)
  {
    // Each surrogate is wrapped one to one, in the same order.
    RemoteStation[] result = new RemoteStation[stations.length];
    for( int i = 0; i < stations.length; i++ )
    {
      result[i] = new RemotePlatformStation(stations[i]);
    }
    return result;
  }

  /**
   * Get all the stations on the remote host.
   *
   * @param daemonSession the niagarad session
   * @return an array of platform stations
   * @throws Exception an exception getting the station status
   */
  public static RemoteStation[] getAllStations(BDaemonSession daemonSession)
    throws Exception
  {
    return array(BStationSurrogate.makeAll(daemonSession));
  }

  /**
   * Convenience method for getting a single station by name.
   *
   * @param daemonSession the niagarad session
   * @param stationName   name of the station
   * @return a RemoteStation instance
   * @throws Exception an exception getting the station status
   */
  public static RemoteStation getStation(BDaemonSession daemonSession, String stationName)
    throws Exception
  {
    return new RemotePlatformStation(BStationSurrogate.make(daemonSession, stationName));
  }

  /**
   * Static method for stopping all running stations
   *
   * @param daemonSession the niagarad session
   * @param listener the IPlatformOperationListener to report status to
   * @throws Exception an exception stopping stations
   */
  public static RemoteStation[] stopAllStations(BDaemonSession daemonSession, IPlatformOperationListener listener)
    throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    return array(BStationSurrogate.stopAllStations(daemonSession, l, l));
  }
  
  private static final Logger logger = Logger.getLogger("platform.remotePlatformStation");

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BStationSurrogate station;

}
