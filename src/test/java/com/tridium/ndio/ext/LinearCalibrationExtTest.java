/*
 * Exercises BLinearCalibrationExt on a numeric point. The calibrate helper gives the point units
 * and a value of 50, puts it in the station, attaches an extension with offset 2 and its own
 * units, and executes once. Each test then checks the output or the fault. tearDown removes the
 * point by its fixed name, so the next test can add it again.
 */
package com.tridium.ndio.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinearCalibrationExtTest
{
  private static final String NAME = "NdioLinearCalPoint";

  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getDrivers().get(NAME) != null) Sys.getStation().getDrivers().remove(NAME);
  }

  /** Runs one execution of a running point at 50 in the given units, with the calibration added under it. */
  private static BLinearCalibrationExt calibrate(BNumericPoint point, String pointUnit, String extUnit)
  {
    // A null unit name becomes BUnit.NULL, here and for the extension below, which is how the
    // no-units test runs.
    point.setFacets(BFacets.makeNumeric(pointUnit == null ? BUnit.NULL : BUnit.getUnit(pointUnit), 2));
    Sys.getStation().getDrivers().add(NAME, point);
    point.getOut().setValue(50);
    BLinearCalibrationExt ext = new BLinearCalibrationExt();
    ext.setOffset(2f);
    ext.setUnits(extUnit == null ? BUnit.NULL : BUnit.getUnit(extUnit));
    point.add("cal", ext);
    point.execute();
    return ext;
  }

  @Test
  void convertibleUnitsScaleInExtensionUnits()
  {
    BNumericPoint point = new BNumericPoint();
    BLinearCalibrationExt ext = calibrate(point, "fahrenheit", "celsius");
    // 50 °F = 10 °C, +2 = 12 °C = 53.6 °F
    assertEquals(53.6, point.getOut().getValue(), 1e-6);
    assertFalse(point.getOut().getStatus().isFault());
    assertEquals("", ext.getFaultCause());
  }

  @Test
  void unconvertibleUnitsFaultThePoint()
  {
    BNumericPoint point = new BNumericPoint();
    BLinearCalibrationExt ext = calibrate(point, "fahrenheit", "volt");
    assertTrue(point.getOut().getStatus().isFault());
    assertFalse(ext.getFaultCause().isEmpty());
  }

  @Test
  void noUnitsAppliesScaleAndOffsetDirectly()
  {
    BNumericPoint point = new BNumericPoint();
    calibrate(point, null, null);
    // 50 plus the offset of 2 gives 52, with no unit conversion on either side.
    assertEquals(52.0, point.getOut().getValue(), 1e-6);
  }
}
