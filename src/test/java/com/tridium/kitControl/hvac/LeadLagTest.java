package com.tridium.kitControl.hvac;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.bool;
import static com.tridium.kitControl.Kit.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class LeadLagTest
{
  @Test
  void runtimeStartsTheLeastRunOutputAndRotatesAtMaxRuntime() throws Exception
  {
    BComponent meters = add(new BComponent());
    BLeadLagRuntime ll = add(new BLeadLagRuntime());
    synchronized (Sys.LOCK)
    {
      meters.add("runA", BRelTime.DEFAULT);
      meters.add("runB", BRelTime.DEFAULT);
      ll.linkTo("linkA", meters, meters.getSlot("runA"), ll.getSlot("runtimeA"));
      ll.linkTo("linkB", meters, meters.getSlot("runB"), ll.getSlot("runtimeB"));
      meters.set("runA", BRelTime.makeSeconds(10));
      meters.set("runB", BRelTime.makeSeconds(5));
      ll.setMaxRuntime(BRelTime.make(300));
      ll.setIn(bool(true));
      assertTrue(ll.getOutB().getValue());
      assertFalse(ll.getOutA().getValue());
    }
    assertTrue(waitFor(2000, () -> ll.getOutA().getValue() && !ll.getOutB().getValue()));
  }

  @Test
  void cyclesStartsTheLowestCountAndFailsOverWithoutFeedback() throws Exception
  {
    BComponent meters = add(new BComponent());
    BLeadLagCycles ll = add(new BLeadLagCycles());
    synchronized (Sys.LOCK)
    {
      meters.add("countA", BInteger.make(0));
      meters.add("countB", BInteger.make(0));
      ll.linkTo("linkA", meters, meters.getSlot("countA"), ll.getSlot("cycleCountA"));
      ll.linkTo("linkB", meters, meters.getSlot("countB"), ll.getSlot("cycleCountB"));
      meters.set("countA", BInteger.make(8));
      meters.set("countB", BInteger.make(3));
      ll.setFeedbackDelay(BRelTime.make(200));
      ll.setIn(bool(true));
      assertTrue(ll.getOutB().getValue());
      assertFalse(ll.getOutA().getValue());
    }
    assertTrue(waitFor(2000, () -> ll.getOutA().getValue() && !ll.getOutB().getValue()));
    synchronized (Sys.LOCK)
    {
      assertTrue(ll.getOutB().getStatus().isAlarm());
      ll.clearAlarmState();
      assertFalse(ll.getOutB().getStatus().isAlarm());
    }
  }

  @Test
  void cyclesWithoutCountLinksFailsOverToTheNextOutput() throws Exception
  {
    BLeadLagCycles ll = add(new BLeadLagCycles());
    synchronized (Sys.LOCK)
    {
      ll.setFeedbackDelay(BRelTime.make(300));
      ll.setIn(bool(true));
      assertTrue(ll.getOutA().getValue());
    }
    assertTrue(waitFor(2000, () -> ll.getOutB().getValue() && !ll.getOutA().getValue()));
  }

  @Test
  void runtimeWithoutFeedbackLinkRaisesNoAlarm() throws Exception
  {
    BLeadLagRuntime ll = add(new BLeadLagRuntime());
    synchronized (Sys.LOCK)
    {
      ll.setFeedbackDelay(BRelTime.make(100));
      ll.setIn(bool(true));
    }
    Thread.sleep(300);
    synchronized (Sys.LOCK)
    {
      assertTrue(ll.getOutA().getValue());
      assertFalse(ll.getOutA().getStatus().isAlarm());
    }
  }
}
