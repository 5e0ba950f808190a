/*
 * Tests a linear staging block. Each test adds a BSequenceLinear to the station through Kit.add,
 * drives its input and reads the stage outputs as a string of 1s and 0s. The timed tests make
 * their settings and first assertion while holding Sys.LOCK, so the station's timers cannot step
 * in between. They then release the lock and poll with waitFor until the expected stages appear.
 */
package com.tridium.kitControl.hvac;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.num;
import static com.tridium.kitControl.Kit.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class SequenceLinearTest
{
  /** The stages on, as a string of 1s and 0s from outA. */
  private static String stages(BSequence s, int n)
  {
    StringBuilder b = new StringBuilder();
    // Outputs are numbered from 1, so "1100" means the first two outputs are on and the last two
    // off.
    for (int i = 1; i <= n; i++) b.append(s.getStatusOutput(i).getValue() ? '1' : '0');
    return b.toString();
  }

  @Test
  void linearStagesFollowTheInputAndHoldOneStageOnTheWayDown()
  {
    BSequenceLinear s = add(new BSequenceLinear());
    s.setNumberOutputs(4);
    s.setIn(num(60));
    assertEquals("1100", stages(s, 4));
    s.setIn(num(100));
    assertEquals("1111", stages(s, 4));
    // Coming down from 100 to 70 leaves three stages on, although 60 on the way up gave only two.
    s.setIn(num(70));
    assertEquals("1110", stages(s, 4));
    assertEquals(3, s.getCurrentStagesOn());
    s.setIn(num(0));
    assertEquals("0000", stages(s, 4));
  }

  @Test
  void delayStagesOneStagePerPeriod() throws Exception
  {
    BSequenceLinear s = add(new BSequenceLinear());
    synchronized (Sys.LOCK)
    {
      // The 300 ms delay lets only the first stage come on at once; the second follows after a
      // period, within the 2 s poll.
      s.setDelay(BRelTime.make(300));
      s.setIn(num(100));
      assertEquals("10", stages(s, 2));
    }
    assertTrue(waitFor(2000, () -> stages(s, 2).equals("11")));
  }

  @Test
  void rotatingSequenceMovesTheStageOnAfterRotateTime() throws Exception
  {
    BSequenceLinear s = add(new BSequenceLinear());
    synchronized (Sys.LOCK)
    {
      s.setNumberOutputs(3);
      s.setRotateTime(BRelTime.make(200));
      s.setAction(true);
      s.setIn(num(40));
      assertEquals("100", stages(s, 3));
    }
    // After the 200 ms rotate time, the single stage on moves from the first output to the second.
    assertTrue(waitFor(2000, () -> stages(s, 3).equals("010")));
  }
}
