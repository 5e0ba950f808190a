/*
 * Checks the BControlJsBuild singleton: its id, that it has exactly one file at the minified
 * control bundle path, and that its only dependency is the web editors build type.
 */
package com.tridium.control.ux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.sys.Type;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

import org.junit.jupiter.api.Test;

/** The control module's script bundle: one minified file, built on the web editors build. */
class ControlJsBuildTest
{
  @Test
  void bundleNamesItsFileAndDependsOnWebEditors()
  {
    BControlJsBuild build = BControlJsBuild.INSTANCE;
    assertEquals("control", build.getId());
    assertEquals(1, build.getFiles().length);
    assertEquals("module://control/rc/control.built.min.js", build.getFiles()[0].toString());
    // assertArrayEquals also checks length, so any extra dependency fails the test.
    assertArrayEquals(new Type[] { BWebEditorsJsBuild.TYPE }, build.getDependencies());
  }
}
