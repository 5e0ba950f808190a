// Stand-in for the serial controller driver's console job (com.tridium.andoverAC256.job): a job
// that passes the keys typed in the console (its command property) to the controllers' console and
// reports their output. The stand-in network does no communication, so the job fails.
package com.tridium.andoverAC256.job;

import java.io.IOException;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverConsoleJob extends BSimpleJob
{
  /** The keys last typed in the console, to send to the controllers. */
  public static final Property command = newProperty(0, BString.DEFAULT, null);

  public BString getCommand() { return (BString)get(command); }
  public void setCommand(BString v) { set(command, v, null); }

  public void run(Context cx) throws Exception
  {
    throw new IOException("no communication with the controllers in the stand-in");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverConsoleJob.class);
}
