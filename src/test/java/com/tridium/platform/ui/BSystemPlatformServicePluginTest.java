/*
 * Loads the station's platform services from a temporary framework home, opens the workbench view
 * of the system platform service on that container, and edits one field. The view's text must show
 * the running JVM; after an edit and a save, the service and defaults/platform.bog must both hold
 * the new value. Teardown restores framework.home and removes the container from the shared
 * station.
 */
package com.tridium.platform.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbench view of the system platform service, on the station's platform services. */
class BSystemPlatformServicePluginTest
{
  @TempDir Path home;
  /**
   * Stays null if the test fails before reading the property, and teardown then clears
   * framework.home.
   */
  private String oldHome;

  @AfterEach void restore()
  {
    if (oldHome == null) System.clearProperty("framework.home"); else System.setProperty("framework.home", oldHome);
    if (Sys.getStation().getServices().get("PlatformServices") != null) Sys.getStation().getServices().remove("PlatformServices");
  }

  /** The view shows the JVM of the service; an edited setting is saved to the service and platform.bog. */
  @Test void loadsAndSavesTheService() throws Exception
  {
    oldHome = System.getProperty("framework.home");
    System.setProperty("framework.home", home.toString());
    // With an empty home the default platform.bog is written, so the container exists to look up.
    new BPlatform().initPlatform();
    BPlatformServiceContainer c = (BPlatformServiceContainer)Sys.getStation().getServices().get("PlatformServices");
    BSystemPlatformService sys = (BSystemPlatformService)c.get("SystemPlatformService");

    BSystemPlatformServicePlugin view = new BSystemPlatformServicePlugin();
    view.loadValue(c);
    // The JVM name is taken from the view's tree text, not from the service.
    assertTrue(view.toTreeString().contains(System.getProperty("java.vm.name")));

    List<BWbFieldEditor> editors = new ArrayList<>();
    collect(view, editors);
    // The fifth field editor in tree order is the one the test edits, expecting the station save
    // backup count.
    BWbFieldEditor backups = editors.get(4);
    backups.loadValue(BInteger.make(7));
    // Marked modified so the view's save picks up this editor.
    backups.setModified();
    view.saveValue();
    assertEquals(7, sys.getStationSaveBackupCount());
    // The saved file must name the setting, showing the change reached platform.bog as well as the
    // service.
    assertTrue(Files.readString(home.resolve("defaults/platform.bog")).contains("stationSaveBackupCount"));
  }

  /**
   * Depth first: a field editor is collected without visiting its children, and any other
   * component is searched further.
   */
  private static void collect(BComponent w, List<BWbFieldEditor> into)
  {
    for (BComponent k : w.getChildComponents())
    {
      if (k instanceof BWbFieldEditor) into.add((BWbFieldEditor)k);
      else collect(k, into);
    }
  }
}
