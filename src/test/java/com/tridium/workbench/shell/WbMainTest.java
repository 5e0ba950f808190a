/*
 * Starts the workbench on a temp user.home with two ords, one naming a folder added to the station
 * and one naming no slot. It then checks the tabs, the fault of the ord that does not resolve, tab
 * switching, and that closing writes the profile file under the home.
 */
package com.tridium.workbench.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.folder.BFolderManager;

import org.junit.jupiter.api.Test;

/** WbMain starts the workbench headless: one shell, a tab per ord, and the state saved on close. */
class WbMainTest
{
  @Test
  void startsShellWithATabPerOrdAndSavesItsState() throws Exception
  {
    File home = Files.createTempDirectory("wbhome").toFile();
    String oldHome = System.setProperty("user.home", home.getPath());
    try
    {
      Sys.getStation().add("wbMainTest", new BFolder());
      BNiagaraWbFrame shell = WbMain.start(new String[] { "station:|slot:/wbMainTest", "station:|slot:/nowhere" });
      assertEquals(2, shell.pane.views.getTabs().length);
      assertTrue(shell.pane.views.getTabs()[0].getView() instanceof BFolderManager);
      // The second ord was opened last, so its tab is the current one, and it holds a fault.
      assertTrue(shell.tab().fault != null, "an ord that does not resolve leaves a fault");
      shell.commands.prevTab.invoke();
      assertEquals("station:|slot:/wbMainTest", shell.getActiveOrd().toString());

      shell.close();
      assertTrue(new File(home, ".framework/etc/wb-WbProfile.xml").exists());
    }
    finally { System.setProperty("user.home", oldHome); }
  }
}
