// Stand-in for the developer driver toolkit's poll scheduler (com.tridium.ndriver.poll): a component
// slot on the network that, while running, polls its subscribed pollables every pollRate.
package com.tridium.ndriver.poll;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNPollScheduler extends BComponent
{
  public static final Property pollRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getPollRate() { return (BRelTime)get(pollRate); }
  public void setPollRate(BRelTime v) { set(pollRate, v, null); }

  public static final Action poll = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPollScheduler.class);

  public void subscribe(BINPollable p) { if (!subscribed.contains(p)) subscribed.add(p); }

  public void unsubscribe(BINPollable p) { subscribed.remove(p); }

  public void started() throws Exception
  {
    ticket = Clock.schedulePeriodically(this, getPollRate(), poll, null);
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void doPoll()
  {
    for (BINPollable p : subscribed)
    {
      try { p.doPoll(); }
      catch (Exception e) { LOG.log(Level.FINE, "poll failed", e); }
    }
  }

  private static final Logger LOG = Logger.getLogger("ndriver.poll");
  private final List<BINPollable> subscribed = new CopyOnWriteArrayList<>();
  private Clock.Ticket ticket;
}
