/*
 * Checks that the daily, interval and manual trigger mode type extensions each point at a script
 * named after their mode under rc/baja and report BControlJsBuild as their build.
 */
package com.tridium.control.ux.baja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tridium.control.ux.BControlJsBuild;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.web.js.JsInfo;

import org.junit.jupiter.api.Test;

/** Each trigger mode's type extension names its own browser script, bundled in the control build. */
class TriggerModeTypeExtTest
{
  @Test
  void eachTypeExtNamesItsModeScript()
  {
    check(BDailyTriggerModeTypeExt.INSTANCE, "DailyTriggerMode");
    check(BIntervalTriggerModeTypeExt.INSTANCE, "IntervalTriggerMode");
    check(BManualTriggerModeTypeExt.INSTANCE, "ManualTriggerMode");
  }

  /**
   * Asks the extension for its script info with a null context, then checks the path built from
   * the mode name and that the build type is the very same Type object as BControlJsBuild.TYPE.
   */
  private static void check(BBajaScriptTypeExt ext, String mode)
  {
    JsInfo js = ext.getTypeExtJs(null);
    assertEquals("module://control/rc/baja/" + mode + ".js", js.getJs().toString());
    assertSame(BControlJsBuild.TYPE, js.getBuildType());
  }
}
