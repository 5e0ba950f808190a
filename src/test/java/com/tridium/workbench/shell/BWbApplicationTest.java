/*
 * Starts a headless workbench with user.home in a temp dir, turns on auto logoff with a one-minute
 * period, and feeds checkInputActivity idle times in milliseconds. At 30 s idle nothing happens,
 * and at 90 s the shell is logged off once and its view cleared. At 120 s in the same idle stretch
 * it is not logged off again.
 */
package com.tridium.workbench.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import javax.baja.sys.BRelTime;
import javax.baja.ui.BWidget;

import org.junit.jupiter.api.Test;

/** Auto logoff: input idle beyond the options' period runs the logoff listener and logs each shell off, once an idle stretch. */
class BWbApplicationTest
{
  @Test
  void idleBeyondThePeriodLogsTheShellsOffOnce() throws Exception
  {
    String oldHome = System.setProperty("user.home", Files.createTempDirectory("wblogoff").toString());
    BGeneralOptions options = BGeneralOptions.make();
    // The prior options are kept so the finally block can put them back.
    boolean wasEnabled = options.getAutoLogoffEnabled();
    BRelTime wasPeriod = options.getAutoLogoffPeriod();
    int[] logoffs = { 0 };
    try
    {
      BNiagaraWbFrame shell = WbMain.start(new String[] { "station:|slot:/Services" });
      BWbApplication app = (BWbApplication)BWidget.getApplication();
      // The static listener counts logoffs; the one-element array lets the lambda change the
      // count.
      BWbApplication.logOffListener = () -> logoffs[0]++;
      options.setAutoLogoffEnabled(true);
      options.setAutoLogoffPeriod(BRelTime.makeMinutes(1));

      app.checkInputActivity(30_000);
      assertEquals(0, logoffs[0]);
      assertNotNull(shell.getActiveView());
      app.checkInputActivity(90_000);
      assertEquals(1, logoffs[0]);
      assertNull(shell.getActiveView());
      app.checkInputActivity(120_000);
      assertEquals(1, logoffs[0]);
      app.checkInputActivity(0);
    }
    finally
    {
      BWbApplication.logOffListener = null;
      options.setAutoLogoffEnabled(wasEnabled);
      options.setAutoLogoffPeriod(wasPeriod);
      System.setProperty("user.home", oldHome);
    }
  }
}
