package com.tridium.workbench.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.baja.sys.BRelTime;
import javax.baja.ui.options.BOptions;

import org.junit.jupiter.api.Test;

/** User options are saved to a file under the user home and read back by a new options manager. */
class WbOptionsManagerTest
{
  @Test
  void savedOptionsComeBackFromTheirFile() throws Exception
  {
    String oldHome = System.setProperty("user.home", Files.createTempDirectory("wbopts").toString());
    try
    {
      WbOptionsManager first = new WbOptionsManager(new BWbApplication());
      BGeneralOptions options = (BGeneralOptions)first.load(BGeneralOptions.TYPE);
      options.setAutoLogoffEnabled(true);
      options.setAutoLogoffPeriod(BRelTime.makeMinutes(5));
      first.saveSync(options);
      assertTrue(WbOptionsManager.keyToFile(BGeneralOptions.TYPE.toString()).exists());

      BGeneralOptions back = (BGeneralOptions)new WbOptionsManager(new BWbApplication()).load(BGeneralOptions.TYPE);
      assertNotSame(options, back);
      assertTrue(back.getAutoLogoffEnabled());
      assertEquals(BRelTime.makeMinutes(5), back.getAutoLogoffPeriod());
    }
    finally { System.setProperty("user.home", oldHome); }
  }

  @Test
  void optionsSavedWithinOneFlushAreEachWritten() throws Exception
  {
    String oldHome = System.setProperty("user.home", Files.createTempDirectory("wbopts").toString());
    try
    {
      WbOptionsManager manager = new WbOptionsManager(new BWbApplication());
      manager.save(manager.load(BGeneralOptions.TYPE));
      manager.save(manager.load("favorites", BOptions.TYPE));
      Thread.sleep(7000);
      assertTrue(WbOptionsManager.keyToFile(BGeneralOptions.TYPE.toString()).exists());
      assertTrue(WbOptionsManager.keyToFile("favorites").exists());
    }
    finally { System.setProperty("user.home", oldHome); }
  }
}
