package com.tridium.platform.daemon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.baja.file.FilePath;
import javax.baja.naming.BIpHost;
import javax.baja.platform.FileTransferOperation;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.security.BPlatformAccountChangeRequest;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/** The remote platform client, signed in to the stand-in daemon on this machine. */
class NiagaraPlatformDaemonTest
{
  @TempDir Path dir;
  standin.PlatformDaemon daemon;

  @BeforeEach void start() throws Exception
  {
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    Files.createDirectories(dir.resolve("daemon/niagara_user/stations/demo"));
  }

  @AfterEach void stop() { daemon.stop(); }

  private javax.baja.platform.PlatformDaemon signIn(String password) throws Exception
  {
    return NiagaraPlatformDaemon.make(new BIpHost("localhost"), daemon.getPort(), false, new BUsernameAndPassword("admin", password));
  }

  /** Lists the stations, puts a file, reads it back, deletes it. */
  @Test void stationsAndFileTransfer() throws Exception
  {
    javax.baja.platform.PlatformDaemon platform = signIn("secret123");
    RemoteStation[] stations = platform.getStationManager().getAllStations();
    assertEquals(1, stations.length);
    assertEquals("demo", stations[0].getName());

    File local = Files.writeString(dir.resolve("notes.txt"), "hello platform").toFile();
    platform.getFileManager().transfer(FileTransferOperation.makePut(new FilePath(local.getPath()), new FilePath("~upload")), null);
    File remote = dir.resolve("daemon/niagara_user/upload/notes.txt").toFile();
    assertEquals("hello platform", Files.readString(remote.toPath()));

    Files.createDirectories(dir.resolve("back"));
    platform.getFileManager().transfer(FileTransferOperation.makeGet(new FilePath("~upload/notes.txt"), new FilePath(dir.resolve("back").toString())), null);
    assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(dir.resolve("back/notes.txt")));

    platform.getFileManager().transfer(FileTransferOperation.makeDelete(new FilePath[] { new FilePath("~upload/notes.txt") }), null);
    assertFalse(remote.exists());
  }

  /** A platform ord opens a daemon session, signed in with the credentials its client gives when asked. */
  @Test void platformOrdSignsInWithTheCredentialsItAsksFor()
  {
    javax.baja.naming.BOrd ord = javax.baja.naming.BOrd.make("ip:localhost|platform:" + daemon.getPort());
    assertThrows(AuthenticationException.class, () -> ord.resolve(null, null, null));
    Object session = ord.resolve(null, null, new com.tridium.authn.SimpleAuthenticationClient(new BUsernameAndPassword("admin", "secret123"))).get();
    assertTrue(((BDaemonSession)session).isConnected());
    ((BDaemonSession)session).close();
  }

  @Test void wrongPasswordIsRefused()
  {
    assertThrows(AuthenticationException.class, () -> signIn("wrong"));
  }

  /** A new platform account is sent encrypted with the session's shared key, and signs in. */
  @Test void replacePlatformAccount() throws Exception
  {
    javax.baja.platform.PlatformDaemon platform = signIn("secret123");
    BPlatformAccountChangeRequest r = new BPlatformAccountChangeRequest();
    r.setAuthenticationUsername("admin");
    r.setAuthenticationPassphrase(BPassword.make("secret123"));
    r.setNewUsername("operator");
    r.setNewUserPassword(BPassword.make("newSecret9"));
    platform.getSecurityManager().replacePlatformAccount(r);

    assertTrue(NiagaraPlatformDaemon.make(new BIpHost("localhost"), daemon.getPort(), false,
      new BUsernameAndPassword("operator", "newSecret9")).getStationManager().getAllStations().length == 1);
    assertThrows(AuthenticationException.class, () -> signIn("secret123"));
  }
}
