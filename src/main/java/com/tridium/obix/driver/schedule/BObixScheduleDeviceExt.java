/*
 * Device extension placed under an oBIX client that exposes two actions: one returns the client's
 * slot path, the other starts a schedule discovery job using the client's "lobby" value. Any
 * action posted to it runs on the oBIX network's queue, not on the caller's thread. Schedule
 * exports below it get their logger and client through it and call its execute.
 */
package com.tridium.obix.driver.schedule;

import java.util.logging.Logger;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Uri;

public class BObixScheduleDeviceExt
  extends BDescriptorDeviceExt
{
  public BOrd getClient() { return (BOrd)invoke(getClient, null, null); }
  public static final Action getClient = newAction(4, null);

  public BOrd submitScheduleDiscoveryJob() { return (BOrd)invoke(submitScheduleDiscoveryJob, null, null); }
  public static final Action submitScheduleDiscoveryJob = newAction(4, null);

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleDeviceExt.class);

public void attach() { this.attached = true; }

public void detach() { this.attached = false; }
  
  public BOrd doGetClient() { return getObixClient().getSlotPathOrd(); }

  /**
   * Builds a job whose href argument is the client's "lobby" slot value, and returns the ord that
   * submitting the job yields.
   */
  public BOrd doSubmitScheduleDiscoveryJob(Context cx)
  {
    final BObixScheduleDiscoveryJob job = new BObixScheduleDiscoveryJob(this, getObixClient().get("lobby"));
    return job.submit(cx);
  }

  public void execute(BObixScheduleExport e)
    throws Exception
  {
    throw new UnsupportedOperationException("BObixScheduleDeviceExt.execute() not implemented");
  }

public Type getDeviceType() { return BObixClient.TYPE; }

  @Override
public final BIcon getIcon() { return icon; }
  private static final BIcon icon =
    BIcon.make(BIcon.std("schedule.png"),
               BIcon.std("badges/add.png"));

public Logger getLogger()
  {
    if (log == null)
        try
        {
          // The logger name is the client's logger name plus "-Schedules"; it is cached in log,
          // and any failure falls back to the client's own logger.
          log = Logger.getLogger(getObixClient().getLogger().getName() + "-Schedules");
        }
        catch (Exception x)
        {
          log = getObixClient().getLogger();
        }
    return log;
  }

  /**
   * The cast assumes the direct parent is a BObixClient; every network and logger accessor here
   * goes through it.
   */
  public BObixClient getObixClient() { return (BObixClient)getParent(); }
  
  public BObixNetwork getObixNetwork() { return getObixClient().getObixNetwork(); }
  
  public Uri getScheduleContract() { return null; }

  public boolean isAttached() { return attached; }
  
public boolean isChildLegal(BComponent c) { return true; }

  /**
   * Every posted action becomes an Invocation on the network queue and no future is returned, so a
   * caller cannot wait on the result this way.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;
  }

  private boolean attached = false;
  private Logger log = null;
}
