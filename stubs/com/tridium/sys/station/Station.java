// Stand-in for the framework's station (com.tridium.sys.station): station-wide operations.
package com.tridium.sys.station;

import javax.baja.sys.Sys;

public final class Station
{
  private Station() {}

  /**
   * Saves the station on the calling thread; the job only names the save. The save listeners hear
   * of the save before it, then of its success or failure.
   */
  public static void saveSync(BStationSaveJob job) throws Exception
  {
    for (SaveListener l : SAVE_LISTENERS) l.stationSave();
    try
    {
      Sys.getStation().save();
    }
    catch (Exception e)
    {
      for (SaveListener l : SAVE_LISTENERS) l.stationSaveFail(String.valueOf(e));
      throw e;
    }
    for (SaveListener l : SAVE_LISTENERS) l.stationSaveOk();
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
}
