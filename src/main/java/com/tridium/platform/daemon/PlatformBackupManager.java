/*
 * Makes an offline backup of a platform through its daemon. It refuses while any station might be
 * active. Once every station's status checks out, it calls the zip method of the backup module's
 * BBackupService by reflection, writing into the output stream of the given file.
 */
package com.tridium.platform.daemon;

import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.baja.file.BIFile;
import javax.baja.job.BJob;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.BackupManager;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.Sys;

/**
 * PlatformBackupManager
 *
 */
public class PlatformBackupManager 
  implements BackupManager
{  
  
   private PlatformBackupManager(BDaemonSession session, PlatformDaemon daemon)
  {
    this.daemon = daemon;
  }
 
  public static PlatformBackupManager make(BDaemonSession session, PlatformDaemon daemon)
  {
    return new PlatformBackupManager(session, daemon);
  }

  @Override
  public void backup(BIFile backupFile, IPlatformOperationListener listener)
    throws Exception
  {
    // Verify that no remote stations are running
    RemoteStation[] stations = daemon.getStationManager().getAllStations();
    // A station that is starting, stopping, running, or in unknown status aborts the backup before
    // anything is written. An unknown status is treated as possibly running.
    for(RemoteStation station : stations)
    {
      if(station.getStatus() == BStationStatus.starting ||
         station.getStatus() == BStationStatus.stopping ||
         station.getStatus() == BStationStatus.running ||
         station.getStatus() == BStationStatus.unknown)
        throw new IllegalStateException("Cannot make offline backup while a station is running");
    }

    // Using reflection to call BBackupService.
    Class<?> svc = Sys.loadClass("backup", "javax.baja.backup.BBackupService");
    // A new service instance is made with its no-argument constructor for each backup.
    Object instance = svc.newInstance();
    // The signature must match (BJob, PlatformDaemon, OutputStream, boolean) exactly, or
    // getDeclaredMethod throws NoSuchMethodException.
    Method zip = svc.getDeclaredMethod("zip", new Class[]{BJob.class, PlatformDaemon.class, OutputStream.class, boolean.class});
    // The job argument is null. Any exception thrown by zip reaches the caller wrapped in an
    // InvocationTargetException.
    zip.invoke(instance, null, daemon, backupFile.getOutputStream(), Boolean.TRUE);  // passing null for job
  }
  
  /**
   * The daemon supplies the station list for the check and is passed to zip.
   */
  private PlatformDaemon daemon;
}
