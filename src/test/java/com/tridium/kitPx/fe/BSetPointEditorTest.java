package com.tridium.kitPx.fe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.baja.web.js.JsInfo;

import org.junit.jupiter.api.Test;

/** The set point editor names its script under rc/fe, bundled in the kitPx build. */
class BSetPointEditorTest
{
  @Test
  void namesItsScriptInTheKitPxBuild()
  {
    JsInfo js = BSetPointEditor.INSTANCE.getJsInfo(null);
    assertEquals("module://kitPx/rc/fe/SetPointEditor.js", js.getJs().toString());
    assertSame(BKitPxJsBuild.TYPE, js.getBuildType());
  }
}
