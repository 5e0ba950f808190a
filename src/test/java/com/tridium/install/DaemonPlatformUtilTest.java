package com.tridium.install;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BIpHost;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BUsernameAndPassword;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The extra station shutdown tasks of an old QNX JACE, on the stand-in daemon of this machine. */
class DaemonPlatformUtilTest
{
  @TempDir Path dir;

  @Test void canceledWhileTurningAutoStartOffRestoresIt() throws Exception
  {
    standin.PlatformDaemon daemon = new standin.PlatformDaemon(dir.toFile(), 0, Map.of("admin", "secret123")).start();
    try
    {
      Files.createDirectories(dir.resolve("niagara_user/stations/a"));
      Files.createDirectories(dir.resolve("niagara_user/stations/b"));
      BDaemonSession session = BDaemonSession.make(new BIpHost("localhost"), daemon.getPort());
      session.setCredentials(new BUsernameAndPassword("admin", "secret123"), true);
      session.connect();
      for (BStationSurrogate s : BStationSurrogate.makeAll(session))
        s.updateSettings(true, false);

      BRemoteDaemonPlatform platform = new BRemoteDaemonPlatform(session);
      platform.setOsPart(new BOsPart("qnx-jace-npm6", "", BVersion.makeZero(), null, false));
      platform.setNrePart(BNrePart.makeNull());
      // canceled after the first station's auto start is turned off
      AtomicInteger checks = new AtomicInteger();
      ICancelHint cancel = () -> checks.incrementAndGet() > 1;
      assertThrows(ICancelHint.CanceledException.class,
        () -> DaemonPlatformUtil.doExtraStationShutdownTasks(platform, null, cancel));

      for (BStationSurrogate s : BStationSurrogate.makeAll(session))
        assertTrue(s.getIsAutoStart(), s.getAppName());
    }
    finally { daemon.stop(); }
  }
}
