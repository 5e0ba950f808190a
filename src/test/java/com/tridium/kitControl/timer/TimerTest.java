/*
 * Tests time blocks: current time, updated every 100 ms, must move forward, and time difference
 * gives in1 minus in2 in milliseconds.
 */
package com.tridium.kitControl.timer;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class TimerTest
{
  @Test
  void currentTimeFollowsTheClock() throws Exception
  {
    BCurrentTime t = add(new BCurrentTime());
    long first;
    // Holding the lock makes the first reading come right after the update time is set, before a
    // timer update can run.
    synchronized (Sys.LOCK)
    {
      t.setUpdateTime(BRelTime.make(100));
      first = t.getOut().getMillis();
    }
    assertTrue(waitFor(2000, () -> t.getOut().getMillis() > first));
  }

  @Test
  void timeDifferenceIsIn1LessIn2InMillis()
  {
    BTimeDifference d = add(new BTimeDifference());
    d.setIn2(BAbsTime.make(1_000_000L));
    d.setIn1(BAbsTime.make(1_005_000L));
    // 1_005_000 − 1_000_000 = 5000 ms.
    assertEquals(5000, d.getOut().getValue());
  }
}
