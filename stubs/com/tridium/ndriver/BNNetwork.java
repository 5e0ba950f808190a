// Stand-in for the developer driver toolkit's network (com.tridium.ndriver): a device network whose
// concrete drivers name their own device and folder types and licence feature.
package com.tridium.ndriver;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNNetwork extends BDeviceNetwork
{
  /** The driver's name, used by the toolkit in names and logs. */
  public String getNetworkName() { return getType().getTypeName(); }

  /** Service-style networks override these; the toolkit's own do nothing. */
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  public boolean isFault() { return getStatus().isFault(); }

  /** The driver's logger, named after the network type. */
  public java.util.logging.Logger log() { return java.util.logging.Logger.getLogger(getNetworkName()); }

  /** Runs the work off the caller's thread, in order, on the toolkit's async worker. */
  public void postAsync(Runnable r) { ASYNC.execute(r); }

  private static final java.util.concurrent.ExecutorService ASYNC =
    java.util.concurrent.Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "NNetwork:async"); t.setDaemon(true); return t; });

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNNetwork.class);
}
