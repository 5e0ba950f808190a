package com.tridium.lonWattStopper.enums;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class BLonWattStopperChannelStateEnumTest
{
  @Test
  void aProgrammedChannelAllOnOrAllOffReadsAsThatState()
  {
    assertSame(BLonWattStopperChannelStateEnum.allOn, BLonWattStopperChannelStateEnum.make(8));
    assertSame(BLonWattStopperChannelStateEnum.allOff, BLonWattStopperChannelStateEnum.make(9));
  }
}
