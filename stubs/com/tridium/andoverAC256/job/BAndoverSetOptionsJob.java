// Stand-in for the serial controller driver's job that writes the option settings to a controller
// (com.tridium.andoverAC256.job). The stand-in device does no communication, so the job fails.
package com.tridium.andoverAC256.job;

import com.tridium.andoverAC256.datatypes.BAndoverSetOptionsConfig;

import java.io.IOException;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverSetOptionsJob extends BSimpleJob
{
  public BAndoverSetOptionsJob() {}
  public BAndoverSetOptionsJob(BAndoverSetOptionsConfig config) { this.config = config; }

  public BAndoverSetOptionsConfig getConfig() { return config; }

  public void run(Context cx) throws Exception
  {
    throw new IOException("no communication with the controller in the stand-in");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverSetOptionsJob.class);

  private BAndoverSetOptionsConfig config;
}
