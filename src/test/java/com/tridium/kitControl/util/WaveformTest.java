package com.tridium.kitControl.util;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class WaveformTest
{
  @Test
  void rampMovesWithinItsRangeOverTime() throws Exception
  {
    BRamp r = add(new BRamp());
    double first;
    synchronized (Sys.LOCK)
    {
      r.setWaveform(BRampWaveform.sawTooth);
      r.setPeriod(BRelTime.makeSeconds(4));
      first = r.getOut().getValue();
    }
    assertTrue(waitFor(3000, () -> r.getOut().getValue() != first));
    double v = r.getOut().getValue();
    assertTrue(v >= 0 && v <= 100, "ramp " + v);
  }

  @Test
  void rampWithAZeroPeriodStaysAtTheStartOfItsWave()
  {
    BRamp r = add(new BRamp());
    synchronized (Sys.LOCK)
    {
      r.setPeriod(BRelTime.make(0));
      r.setAmplitude(10);
      r.execute();
    }
    assertEquals(40, r.getOut().getValue());
  }

  @Test
  void multiVibratorPulsesOnAndOff() throws Exception
  {
    BMultiVibrator m = add(new BMultiVibrator());
    synchronized (Sys.LOCK) { m.setPeriod(BRelTime.make(200)); }
    assertTrue(waitFor(2000, () -> m.getOut().getValue()));
    assertTrue(waitFor(2000, () -> !m.getOut().getValue()));
  }

  @Test
  void randomChangesWithinOffsetAndMultiplier() throws Exception
  {
    BRandom r = add(new BRandom());
    double first;
    synchronized (Sys.LOCK) { first = r.getOut().getValue(); }
    assertTrue(waitFor(3000, () -> r.getOut().getValue() != first));
    double v = r.getOut().getValue();
    assertTrue(v >= 50 && v < 51, "random " + v);
  }
}
