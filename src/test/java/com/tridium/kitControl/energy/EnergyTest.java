/*
 * Tests the energy blocks: shed control, setpoint offset, setpoint load shed, night purge and
 * degree days. Each block is added to the station, given its inputs and read back at once. mode
 * builds an enum input from an ordinal constant such as BOffHeatCool.COOL.
 */
package com.tridium.kitControl.energy;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.bool;
import static com.tridium.kitControl.Kit.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;

import com.tridium.kitControl.enums.BNightPurgeMode;
import com.tridium.kitControl.enums.BOffHeatCool;
import org.junit.jupiter.api.Test;

class EnergyTest
{
  private static BStatusEnum mode(int ordinal) { return new BStatusEnum(BDynamicEnum.make(ordinal)); }

  @Test
  void shedControlShedsOutputsUpToTheLevel()
  {
    BShedControl c = add(new BShedControl());
    // With four levels and shed level 2, outputs 1 and 2 are ok, output 3 is null, and no fifth
    // output slot exists.
    c.setNumberLevels(4);
    c.setSecondaryShedLevel(num(2));
    assertTrue(((BStatusBoolean)c.get("out2")).getStatus().isOk());
    assertTrue(((BStatusBoolean)c.get("out3")).getStatus().isNull());
    assertEquals("Shedding level 2", c.getStatus());
    assertTrue(c.getSlot("out5") == null);

    // Disabling shedding makes every output null, even out1.
    c.setShedEnable(false);
    assertTrue(((BStatusBoolean)c.get("out1")).getStatus().isNull());
    assertEquals("Shedding disabled", c.getStatus());
  }

  @Test
  void setpointOffsetScalesWithShedLevel()
  {
    BSetpointOffset o = add(new BSetpointOffset());
    o.setSetpointIn(num(72));
    o.setClgOffset(num(4));
    o.setModeIn(mode(BOffHeatCool.COOL));
    // The offset scales with the shed level: at 32 the full 4 degree cooling offset gives 72 + 4 =
    // 76, and at 16 half of it gives 74.
    o.setShedLevel(num(32));
    assertEquals(76, o.getSetpointOut().getValue());
    o.setShedLevel(num(16));
    assertEquals(74, o.getSetpointOut().getValue());
    assertTrue(o.getOffsetInEffect().getValue());
    // Inhibit cancels the offset and clears offsetInEffect.
    o.setShedInhibit(bool(true));
    assertEquals(72, o.getSetpointOut().getValue());
    assertFalse(o.getOffsetInEffect().getValue());
  }

  @Test
  void setpointLoadShedOffsetsByMode()
  {
    BSetpointLoadShed s = add(new BSetpointLoadShed());
    s.setSetpointIn(num(72));
    s.setModeIn(mode(BOffHeatCool.COOL));
    // With no offsets set, cooling raises 72 by 3 to 75 and heating lowers it by 6 to 66, while
    // off leaves 72 and clears offsetInEffect.
    assertEquals(75, s.getSetpointOut().getValue());
    s.setModeIn(mode(BOffHeatCool.HEAT));
    assertEquals(66, s.getSetpointOut().getValue());
    s.setModeIn(mode(BOffHeatCool.OFF));
    assertEquals(72, s.getSetpointOut().getValue());
    assertFalse(s.getOffsetInEffect().getValue());
  }

  @Test
  void nightPurgeFreeCoolsOnlyWhenOutsideEnthalpyIsLower()
  {
    BNightPurge p = add(new BNightPurge());
    p.setNightSetpoint(num(65));
    p.setLowTemperatureLimit(num(40));
    p.setInsideTemp(num(75));
    p.setInsideHumidity(num(50));
    p.setOutsideTemp(num(60));
    p.setOutsideHumidity(num(40));
    p.setPurgeEnabled(bool(true));
    // 75 degrees at 50% humidity gives an inside enthalpy of about 28.1, within 0.3; the cooler,
    // drier outside air has less, so free cooling is on.
    assertEquals(28.1, p.getInsideEnthalpy().getValue(), 0.3);
    assertTrue(p.getOutsideEnthalpy().getValue() < p.getInsideEnthalpy().getValue());
    assertTrue(p.getFreeCooling().getValue());
    assertEquals(BNightPurgeMode.FREE_COOLING, p.getCurrentMode().getValue().getOrdinal());

    // warm humid air outside: more enthalpy, though cooler than inside
    p.setOutsideTemp(num(72));
    p.setOutsideHumidity(num(95));
    // More enthalpy outside turns free cooling off and leaves its output null.
    assertEquals(BNightPurgeMode.NO_FREE_COOLING, p.getCurrentMode().getValue().getOrdinal());
    assertTrue(p.getFreeCooling().getStatus().isNull());

    // Without enthalpy the block still allows free cooling, with 72 outside and 75 inside.
    p.setUseEnthalpy(false);
    assertEquals(BNightPurgeMode.FREE_COOLING, p.getCurrentMode().getValue().getOrdinal());
  }

  @Test
  void degreeDaysTotalAtDayRollover()
  {
    BDegreeDays d = add(new BDegreeDays());
    d.setTempIn(num(50));
    d.setTempIn(num(70));
    assertEquals(70, d.getMaxTemp().getValue());
    d.previousDay = d.currentDay - 1;   // the next reading falls on a new day
    // After the rollover the mean is 60, so heating degree days are 5 and cooling degree days 0;
    // the minimum shows 60, not the earlier 50.
    d.setTempIn(num(60));
    assertEquals(60, d.getMeanTemp().getValue());
    assertEquals(5, d.getHtgDegDays().getValue());
    assertEquals(0, d.getClgDegDays().getValue());
    assertEquals(5, d.getHtgDegDaysTotal().getValue());
    assertEquals(60, d.getMinTemp().getValue());
    // resetTotals clears the running heating total.
    d.resetTotals();
    assertEquals(0, d.getHtgDegDaysTotal().getValue());
  }
}
