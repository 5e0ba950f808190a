// Stand-in for the developer driver toolkit's network (com.tridium.ndriver): a device network whose
// concrete drivers name their own device and folder types and licence feature. It is a station
// service (started as one by the driver framework's network). Work posted to the network runs in
// order on its async worker thread.
package com.tridium.ndriver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNNetwork extends BDeviceNetwork implements BIService
{
  /** The context of a change that came from the device: it is not written back. */
  public static final Context noWrite = new BasicContext((Context)null, BFacets.make("noWrite", true));

  /** The driver's name, used by the toolkit in names and logs. */
  public String getNetworkName() { return getType().getTypeName(); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  /** Service-style networks override these; the toolkit's own do nothing. */
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  public void stopped() throws Exception
  {
    super.stopped();
    async.stop();
  }

  public boolean isFault() { return getStatus().isFault(); }

  /** How deep the browser device manager subscribes under the network. */
  public int getDeviceManagerSubscribeDepth() { return 1; }

  /** The driver's logger, named after the network type. */
  public java.util.logging.Logger log() { return java.util.logging.Logger.getLogger(getNetworkName()); }

  /** Runs the work off the caller's thread, in order, on the network's async worker; the result tells when it is done. */
  public javax.baja.util.IFuture postAsync(Runnable r)
  {
    java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(r, null);
    async.post(task);
    return timeout -> task.get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  public Async getAsync() { return async; }

  /** The network's worker thread; it runs from the first post until the network stops. */
  public final class Async
  {
    public synchronized boolean isRunning() { return exec != null; }

    public synchronized void post(Runnable r)
    {
      if (exec == null)
        exec = Executors.newSingleThreadExecutor(t -> { Thread th = new Thread(t, getNetworkName() + ":async"); th.setDaemon(true); return th; });
      exec.execute(r);
    }

    synchronized void stop()
    {
      if (exec != null) exec.shutdown();
      exec = null;
    }

    private ExecutorService exec;
  }

  private final Async async = new Async();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNNetwork.class);
}
