// Stand-in for the basic driver framework's poll scheduler (com.tridium.basicdriver.util): the driver
// framework's poll scheduler, polling the basic pollables subscribed to it while its network's comm runs.
package com.tridium.basicdriver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBasicPollScheduler extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollScheduler.class);

  /** Polls while the network's comm runs, not from its own start. */
  public void started() {}

  /** The network's comm started: polling begins. */
  public void startPolling() { startThread(); }

  /** The network's comm stopped: polling ends. */
  public void stopPolling() { stopThread(); }

  public void doPoll(BIPollable pollable) { ((BIBasicPollable)pollable).poll(); }
}
