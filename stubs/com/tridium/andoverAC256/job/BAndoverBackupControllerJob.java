// Stand-in for the serial controller driver's job that backs up a controller domain to a file
// (com.tridium.andoverAC256.job). The stand-in device does no communication, so the job fails.
package com.tridium.andoverAC256.job;

import com.tridium.andoverAC256.datatypes.BAndoverBackupConfig;

import java.io.IOException;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverBackupControllerJob extends BSimpleJob
{
  public BAndoverBackupControllerJob() {}
  public BAndoverBackupControllerJob(BAndoverBackupConfig config) { this.config = config; }

  public BAndoverBackupConfig getConfig() { return config; }

  public void run(Context cx) throws Exception
  {
    throw new IOException("no communication with the controller in the stand-in");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverBackupControllerJob.class);

  private BAndoverBackupConfig config;
}
