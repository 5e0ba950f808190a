package com.tridium.backup.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import com.tridium.backup.BFoxBackupJob;

import javax.baja.backup.BBackupService;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.file.BFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The workbench backup manager over a fox session to the station itself (on a free port): with a
 * file chosen, Backup submits the station's fox backup job, which is to post the backup to that file.
 */
class BBackupManagerTest
{
  @AfterEach
  void tearDown()
  {
    BFileChooser.responder = c -> null;
    Sys.getStation().getServices().remove("backupFox");
    Sys.getStation().getServices().remove("backupService");
  }

  @Test
  void backupOverFoxSubmitsTheStationsBackupJob() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add /Services backupService " + BBackupService.class.getName());
    st.run("add /Services backupFox com.tridium.fox.sys.BFoxService");
    st.run("set /Services/backupFox/foxPort port " + port);
    assertFalse(buf.toString().contains("error"), buf.toString());

    BJobService jobs = BJobService.getService();
    BFileChooser.responder = c -> BOrd.make("file:^backups/station.dist");
    BComponent service = (BComponent)BOrd.make("ip:localhost|fox:" + port + "|station:|slot:/Services/backupService").get();
    BOrd jobOrd = BBackupManager.promptAndSubmit(null, (BBackupService)service);
    BFoxBackupJob job = (BFoxBackupJob)BOrd.make("station:|" + jobOrd).get();
    assertTrue(job.getParent() == jobs, String.valueOf(job.getParent()));
    assertEquals("^backups/station.dist", job.getPostPath());
  }
}
