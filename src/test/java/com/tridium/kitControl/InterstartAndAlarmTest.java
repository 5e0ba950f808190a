package com.tridium.kitControl;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.bool;
import static com.tridium.kitControl.Kit.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.ext.BDiscreteTotalizerExt;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class InterstartAndAlarmTest
{
  @Test
  void interstartDelayQueuesTheSecondStart() throws Exception
  {
    BInterstartDelayMaster m = add(new BInterstartDelayMaster());
    BInterstartDelayControl a = add(new BInterstartDelayControl());
    BInterstartDelayControl b = add(new BInterstartDelayControl());
    synchronized (Sys.LOCK)
    {
      m.setDefaultDelay(BRelTime.make(300));
      a.setMaster(m.getSlaveLink());
      b.setMaster(m.getSlaveLink());
      a.setFallback(bool(true));
      b.setFallback(bool(true));
      assertTrue(a.getOut().getValue());
      assertFalse(b.getOut().getValue());
      assertTrue(b.getStartPending());
      assertEquals(1, m.getNumObjectsWaiting());
    }
    assertTrue(waitFor(2000, () -> b.getOut().getValue()));
    synchronized (Sys.LOCK) { assertFalse(b.getStartPending()); }
  }

  @Test
  void interstartDelayPassesOverAQueuedPointThatTurnedOff() throws Exception
  {
    BInterstartDelayMaster m = add(new BInterstartDelayMaster());
    BInterstartDelayControl a = add(new BInterstartDelayControl());
    BInterstartDelayControl b = add(new BInterstartDelayControl());
    BInterstartDelayControl c = add(new BInterstartDelayControl());
    synchronized (Sys.LOCK)
    {
      m.setDefaultDelay(BRelTime.make(300));
      for (BInterstartDelayControl p : new BInterstartDelayControl[] { a, b, c })
      {
        p.setMaster(m.getSlaveLink());
        p.setFallback(bool(true));
      }
      b.setFallback(bool(false));
      assertEquals(2, m.getNumObjectsWaiting());
    }
    assertTrue(waitFor(2000, () -> c.getOut().getValue()));
  }

  /** A boolean point with a totalizer and an alarm extension that uses the given algorithm. */
  private static BBooleanWritable point(BDiscreteTotalizerAlarmAlgorithm algorithm)
  {
    BBooleanWritable p = new BBooleanWritable();
    p.add("totalizer", new BDiscreteTotalizerExt());
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(algorithm);
    p.add("alarm", ext);
    return add(p);
  }

  @Test
  void changeOfStateCountAlarmsAtTheLimit()
  {
    BChangeOfStateCountAlarmAlgorithm alg = new BChangeOfStateCountAlarmAlgorithm();
    alg.setErrorLimit(2);
    BBooleanWritable p = point(alg);
    BAlarmSourceExt ext = (BAlarmSourceExt)p.get("alarm");
    p.setFallback(bool(true));
    assertEquals(BAlarmState.normal, ext.getAlarmState());
    p.setFallback(bool(false));
    assertEquals(BAlarmState.offnormal, ext.getAlarmState());
    assertEquals(BString.make("2"), ext.getAlarmData().get("presentValue"));

    alg.setErrorLimit(5);
    assertEquals(BAlarmState.normal, ext.getAlarmState());
  }

  @Test
  void elapsedActiveTimeAlarmsAfterTheLimit() throws Exception
  {
    BElapsedActiveTimeAlarmAlgorithm alg = new BElapsedActiveTimeAlarmAlgorithm();
    alg.setErrorLimit(BRelTime.make(200));
    BBooleanWritable p;
    synchronized (Sys.LOCK)
    {
      p = point(alg);
      p.setFallback(bool(true));
    }
    BAlarmSourceExt ext = (BAlarmSourceExt)p.get("alarm");
    assertEquals(BAlarmState.normal, ext.getAlarmState());
    Thread.sleep(300);
    synchronized (Sys.LOCK) { p.execute(); }
    assertEquals(BAlarmState.offnormal, ext.getAlarmState());
  }
}
