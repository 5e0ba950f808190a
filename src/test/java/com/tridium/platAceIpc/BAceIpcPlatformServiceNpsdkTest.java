package com.tridium.platAceIpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.baja.nre.util.FileUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ace IPC service of Linux hosts talks to the ace runtime through the pipeRead and pipeWrite
 * files under the station's ace folder (plain files here: the runtime is not on this host) and
 * enables ace with a marker file; starting or stopping ace needs its native library.
 */
class BAceIpcPlatformServiceNpsdkTest
{
  /** The ace folder the service took from the station home when its class loaded. */
  private final File ace = aceHome();

  private static File aceHome()
  {
    try
    {
      java.lang.reflect.Field f = BAceIpcPlatformServiceNpsdk.class.getDeclaredField("ACE_HOME");
      f.setAccessible(true);
      return new File((String)f.get(null));
    }
    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  @AfterEach void cleanUp() { FileUtil.delete(ace); }

  @Test void exchangesMessagesOverThePipes() throws Exception
  {
    ace.mkdirs();
    Files.write(new File(ace, "pipeRead").toPath(), "reply".getBytes(StandardCharsets.US_ASCII));
    new File(ace, "pipeWrite").createNewFile();
    BAceIpcPlatformServiceNpsdk svc = new BAceIpcPlatformServiceNpsdk();
    assertEquals(System.getProperty("os.name").startsWith("Linux"), svc.isValidPlatform());

    svc.init();
    svc.write("request!".getBytes(StandardCharsets.US_ASCII), 7);
    byte[] buf = new byte[16];
    assertEquals(5, svc.read(buf));
    svc.close();
    assertEquals("request", Files.readString(new File(ace, "pipeWrite").toPath()));
    assertEquals("reply", new String(buf, 0, 5, StandardCharsets.US_ASCII));
  }

  /** With the pipes there, ace runs: enabling only marks it; disabling needs the natives to stop it. */
  @Test void enablesAndDisablesAce() throws Exception
  {
    BAceIpcPlatformServiceNpsdk svc = new BAceIpcPlatformServiceNpsdk();
    File marker = new File(ace, "enableAce");
    RuntimeException e = assertThrows(RuntimeException.class, () -> svc.verifyEnable(true));
    assertEquals("Cannot load ace natives", e.getMessage());
    assertTrue(marker.exists());

    new File(ace, "pipeRead").createNewFile();
    new File(ace, "pipeWrite").createNewFile();
    svc.verifyEnable(true);
    e = assertThrows(RuntimeException.class, () -> svc.verifyEnable(false));
    assertEquals("Cannot load ace natives", e.getMessage());
    assertFalse(marker.exists());

    svc.removeAce();
    assertFalse(ace.exists());
  }
}
