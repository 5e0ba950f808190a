/*
 * Checks that editing the offset of a calibration extension already on a celsius point re-executes
 * the point in the extension's fahrenheit units, with no explicit execute.
 */
package com.tridium.nrio.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NrioLinearCalibrationExtTest
{
  private static final String NAME = "NrioLinearCalPoint";

  @AfterEach
  void tearDown()
  {
    // Removes the point so a later run can add it under the same name.
    if (Sys.getStation().getDrivers().get(NAME) != null) Sys.getStation().getDrivers().remove(NAME);
  }

  @Test
  void offsetEditReexecutesInExtensionUnits()
  {
    BNumericPoint point = new BNumericPoint();
    point.setFacets(BFacets.makeNumeric(BUnit.getUnit("celsius"), 2));
    Sys.getStation().getDrivers().add(NAME, point);
    point.getOut().setValue(20);
    BLinearCalibrationExt ext = new BLinearCalibrationExt();
    ext.setUnits(BUnit.getUnit("fahrenheit"));
    // No execute follows the add, so the output below changes only through the offset edit.
    point.add("cal", ext);

    // 20 °C = 68 °F, +2 = 70 °F, about 21.11 °C
    ext.setOffset(2f);
    assertEquals(21.111, point.getOut().getValue(), 1e-3);
    assertEquals("", ext.getFaultCause());
  }
}
