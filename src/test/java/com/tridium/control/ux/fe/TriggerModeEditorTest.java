/*
 * Checks that the generic trigger mode editor and the daily, interval and manual editors each
 * point at a script named after the editor under rc/fe and report BControlJsBuild as their build.
 */
package com.tridium.control.ux.fe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tridium.control.ux.BControlJsBuild;

import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

import org.junit.jupiter.api.Test;

/** Each trigger mode editor names its field editor script under rc/fe, bundled in the control build. */
class TriggerModeEditorTest
{
  @Test
  void eachEditorNamesItsScript()
  {
    check(BTriggerModeEditor.INSTANCE, "TriggerModeEditor");
    check(BDailyTriggerModeEditor.INSTANCE, "DailyTriggerModeEditor");
    check(BIntervalTriggerModeEditor.INSTANCE, "IntervalTriggerModeEditor");
    check(BManualTriggerModeEditor.INSTANCE, "ManualTriggerModeEditor");
  }

  /**
   * Gets the editor's script info with a null context, then compares the path built from the name
   * and checks, by identity, that the build type is BControlJsBuild.TYPE.
   */
  private static void check(BIJavaScript editor, String name)
  {
    JsInfo js = editor.getJsInfo(null);
    assertEquals("module://control/rc/fe/" + name + ".js", js.getJs().toString());
    assertSame(BControlJsBuild.TYPE, js.getBuildType());
  }
}
