// Stand-in for the framework's station (com.tridium.sys.station): station-wide operations.
package com.tridium.sys.station;

import javax.baja.sys.Sys;

public final class Station
{
  private Station() {}

  /** Saves the station on the calling thread (BStation.save); the job only names the save. */
  public static void saveSync(BStationSaveJob job) throws Exception
  {
    Sys.getStation().save();
  }

  /**
   * The running station's save, as BStation.save runs it: the recovery service and the save listeners
   * hear of the save before it, then of its success or failure.
   */
  public static void save(java.util.concurrent.Callable<?> write) throws Exception
  {
    javax.baja.dataRecovery.BIDataRecoveryService recovery = com.tridium.sys.Nre.getServiceManager().getActiveDataRecoveryService();
    if (recovery != null) recovery.saveStarted();
    for (SaveListener l : SAVE_LISTENERS) l.stationSave();
    try
    {
      write.call();
    }
    catch (Exception e)
    {
      if (recovery != null) recovery.saveFailed(e);
      for (SaveListener l : SAVE_LISTENERS) l.stationSaveFail(String.valueOf(e));
      throw e;
    }
    if (recovery != null) recovery.saveFinished();
    for (SaveListener l : SAVE_LISTENERS) l.stationSaveOk();
  }

  /** Saves the station on the calling thread for a job (the part of its progress the save takes is not shown). */
  public static void saveSync(javax.baja.job.BJob job, int progressPercent) throws Exception
  {
    saveSync((BStationSaveJob)null);
  }

  /** Saves the station on a thread of its own (as saveSync does). */
  public static void saveAsync(BStationSaveJob job)
  {
    new Thread(() ->
    {
      try { saveSync(job); }
      catch (Exception e) { java.util.logging.Logger.getLogger("sys").log(java.util.logging.Level.SEVERE, "station save failed", e); }
    }, "StationSave").start();
  }

  /** Told of each station save. */
  public interface SaveListener
  {
    void stationSave() throws Exception;
    void stationSaveOk() throws Exception;
    void stationSaveFail(String cause) throws Exception;
  }

  public static void addSaveListener(SaveListener l) { SAVE_LISTENERS.add(l); }
  public static void removeSaveListener(SaveListener l) { SAVE_LISTENERS.remove(l); }

  private static final java.util.List<SaveListener> SAVE_LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();

  /**
   * Stop the station (saving it first when asked) and end the program with the exit code: a host
   * action, so the stand-in saves when asked and records the request (getShutdownRequests), but
   * neither stops the station nor ends the program.
   */
  public static void shutdown(boolean save, int exitCode)
  {
    javax.baja.dataRecovery.BIDataRecoveryService recovery = com.tridium.sys.Nre.getServiceManager().getActiveDataRecoveryService();
    if (recovery != null) recovery.shutdownStarted();
    try
    {
      if (save) Sys.getStation().save();
    }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("sys").log(java.util.logging.Level.SEVERE, "save before shutdown failed", e);
    }
    SHUTDOWN_REQUESTS.incrementAndGet();
  }

  /** How many station shutdowns (a reboot's among them) were asked of the stand-in host. */
  public static int getShutdownRequests() { return SHUTDOWN_REQUESTS.get(); }

  private static final java.util.concurrent.atomic.AtomicInteger SHUTDOWN_REQUESTS = new java.util.concurrent.atomic.AtomicInteger();

  public static void shutdown(boolean save) { shutdown(save, 0); }
}
