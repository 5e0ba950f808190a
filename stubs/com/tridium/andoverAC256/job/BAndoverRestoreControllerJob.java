// Stand-in for the serial controller driver's job that restores a controller domain from a backup file
// (com.tridium.andoverAC256.job). The stand-in device does no communication, so the job fails.
package com.tridium.andoverAC256.job;

import com.tridium.andoverAC256.datatypes.BAndoverRestoreConfig;

import java.io.IOException;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverRestoreControllerJob extends BSimpleJob
{
  public BAndoverRestoreControllerJob() {}
  public BAndoverRestoreControllerJob(BAndoverRestoreConfig config) { this.config = config; }

  public BAndoverRestoreConfig getConfig() { return config; }

  public void run(Context cx) throws Exception
  {
    throw new IOException("no communication with the controller in the stand-in");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverRestoreControllerJob.class);

  private BAndoverRestoreConfig config;
}
