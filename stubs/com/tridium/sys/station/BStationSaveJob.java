// Stand-in for the framework's station (com.tridium.sys.station): the job that saves the station's
// configuration.
package com.tridium.sys.station;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationSaveJob extends BSimpleJob
{
  public void run(Context cx) throws Exception
  {
    Sys.getStation().save();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSaveJob.class);
}
