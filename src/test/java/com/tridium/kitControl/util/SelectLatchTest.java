/*
 * Tests select, latch and status-demux blocks by setting inputs and reading outputs at once.
 * Select picks an input by a 1-based number, the latch takes its input only on a rising clock, and
 * the demux splits the status flags of a linked numeric into separate boolean outputs.
 */
package com.tridium.kitControl.util;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.bool;
import static com.tridium.kitControl.Kit.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BDynamicEnum;

import com.tridium.kitControl.math.BMultiply;
import org.junit.jupiter.api.Test;

class SelectLatchTest
{
  @Test
  void selectPassesTheChosenInput()
  {
    BBooleanSelect b = add(new BBooleanSelect());
    b.setInB(bool(true));
    // Select 2 passes inB (true) and select 1 passes inA, which was never set; 11 names no input,
    // so the output is null.
    b.setSelect(num(2));
    assertTrue(b.getOut().getValue());
    b.setSelect(num(1));
    assertFalse(b.getOut().getValue());
    b.setSelect(num(11));
    assertTrue(b.getOut().getStatus().isNull());

    BStringSelect s = add(new BStringSelect());
    s.setSelect(num(3));
    s.setInC(new BStatusString("cee"));
    assertEquals("cee", s.getOut().getValue());

    BEnumSelect e = add(new BEnumSelect());
    e.setInA(new BStatusEnum(BDynamicEnum.make(4)));
    // A faulted select still picks inA, ordinal 4, and its fault carries into the output status.
    e.setSelect(new BStatusNumeric(1, BStatus.fault));
    assertEquals(4, e.getOut().getValue().getOrdinal());
    assertTrue(e.getOut().getStatus().isFault());
  }

  @Test
  void enumLatchHoldsInputFromRisingClock()
  {
    BEnumLatch l = add(new BEnumLatch());
    l.setIn(new BStatusEnum(BDynamicEnum.make(1)));
    l.setClock(bool(true));
    assertEquals(1, l.getOut().getValue().getOrdinal());

    l.setIn(new BStatusEnum(BDynamicEnum.make(2)));
    // Without a new clock edge, the changed input is not taken and out stays 1; false then true
    // makes a rising edge that takes 2.
    assertEquals(1, l.getOut().getValue().getOrdinal());
    l.setClock(bool(false));
    l.setClock(bool(true));
    assertEquals(2, l.getOut().getValue().getOrdinal());
  }

  @Test
  void statusDemuxSplitsLinkedStatusIntoBooleans()
  {
    BMultiply src = add(new BMultiply());
    BStatusDemux d = add(new BStatusDemux());
    // Linking the multiply's out to the demux's inNumeric makes the demux follow the product's
    // status.
    d.linkTo("link", src, src.getSlot("out"), d.getSlot("inNumeric"));
    src.setPropagateFlags(BStatus.make(BStatus.FAULT | BStatus.ALARM));
    src.setInA(num(2));
    // The faulted inB gives the product a fault flag and no alarm flag, which the demux splits
    // into fault true and alarm false.
    src.setInB(new BStatusNumeric(3, BStatus.fault));
    assertTrue(d.getFault().getValue());
    assertFalse(d.getAlarm().getValue());
  }
}
