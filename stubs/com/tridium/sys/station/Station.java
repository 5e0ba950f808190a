// Stand-in for the framework's station (com.tridium.sys.station): station-wide operations.
package com.tridium.sys.station;

import javax.baja.sys.Sys;

public final class Station
{
  private Station() {}

  /** Saves the station on the calling thread; the job only names the save. */
  public static void saveSync(BStationSaveJob job) throws Exception
  {
    Sys.getStation().save();
  }
}
