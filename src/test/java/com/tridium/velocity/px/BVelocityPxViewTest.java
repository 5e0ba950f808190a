/*
 * Adds a velocity px view under a temporary station folder, points it at a pxvm file, and checks
 * that the generated XML is the not-licensed page; the folder is removed after each test so its
 * name can be reused.
 */
package com.tridium.velocity.px;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The template engine's licence is refused: a velocity px view's generated page is the not-licensed page. */
class BVelocityPxViewTest
{
  @AfterEach
  void tearDown() { Sys.getStation().remove("velocityTest"); }

  @Test
  void unlicensedEngineGivesTheNotLicensedPage()
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("velocityTest", folder);
    BVelocityPxView view = new BVelocityPxView();
    folder.add("page", view);
    view.setPxvmFile(BOrd.make("file:^page.pxvm"));
    String xml = view.generateXml(folder, null);
    // The whole XML is the failure message, so a failing run prints the page that was generated.
    assertTrue(xml.contains("text=\"The template engine is not licensed.\""), xml);
  }
}
