/*
 * Tests math blocks by setting status-numeric inputs and reading the out slot straight after, so
 * each set must already have recomputed the output. Cases cover how multi-input math treats input
 * status, single-input functions, and the reset block's linear scaling.
 */
package com.tridium.kitControl.math;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;

import com.tridium.kitControl.util.BReset;
import org.junit.jupiter.api.Test;

class MathBlocksTest
{
  @Test
  void quadMathSkipsInvalidInputsAndPropagatesSelectedFlags()
  {
    BMultiply m = add(new BMultiply());
    m.setInA(num(2));
    m.setInB(num(3));
    // The faulted inC is left out of the product, so out is 2 × 3 = 6 and its status stays ok.
    m.setInC(new BStatusNumeric(5, BStatus.fault));
    assertEquals(6, m.getOut().getValue());
    assertTrue(m.getOut().getStatus().isOk());

    // Once fault is among the propagated flags, the skipped input's fault shows in the output
    // status.
    m.setPropagateFlags(BStatus.fault);
    assertTrue(m.getOut().getStatus().isFault());

    // With inA and inB null and inC faulted, no valid input is left, so out is null with NaN.
    m.setInA(new BStatusNumeric(2, BStatus.nullStatus));
    m.setInB(new BStatusNumeric(3, BStatus.nullStatus));
    assertTrue(m.getOut().getStatus().isNull());
    assertTrue(Double.isNaN(m.getOut().getValue()));
  }

  @Test
  void unaryMathComputesFromItsInput()
  {
    BAbsValue abs = add(new BAbsValue());
    abs.setInA(num(-3.5));
    assertEquals(3.5, abs.getOut().getValue());

    BLogBase10 log = add(new BLogBase10());
    log.setInA(num(100));
    assertEquals(2.0, log.getOut().getValue(), 1e-9);
    log.setInA(new BStatusNumeric(100, BStatus.nullStatus));
    assertTrue(log.getOut().getStatus().isNull());
  }

  @Test
  void resetInterpolatesBetweenLimits()
  {
    BReset r = add(new BReset());
    r.setInputLowLimit(num(0));
    r.setInputHighLimit(num(10));
    r.setOutputLowLimit(num(20));
    r.setOutputHighLimit(num(40));
    r.setInA(num(5));
    // 5 is halfway from 0 to 10, so out is 20 + 0.5 × (40 − 20) = 30; 15 lies above the input high
    // limit and is held at 40.
    assertEquals(30, r.getOut().getValue());
    r.setInA(num(15));
    assertEquals(40, r.getOut().getValue());
  }
}
