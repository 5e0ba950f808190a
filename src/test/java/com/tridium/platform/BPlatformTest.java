package com.tridium.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The station's platform services, loaded from platform.bog of the framework home. */
class BPlatformTest
{
  @TempDir Path home;
  private String oldHome;

  private void useHome()
  {
    oldHome = System.getProperty("framework.home");
    System.setProperty("framework.home", home.toString());
  }

  @AfterEach void restore()
  {
    if (oldHome == null) System.clearProperty("framework.home"); else System.setProperty("framework.home", oldHome);
    if (Sys.getStation().getServices().get("PlatformServices") != null) Sys.getStation().getServices().remove("PlatformServices");
  }

  /** Without a platform.bog the default one is copied; its services start in the container. */
  @Test void loadsDefaultPlatformServices() throws Exception
  {
    useHome();
    new BPlatform().initPlatform();
    assertTrue(Files.exists(home.resolve("defaults/platform.bog")));
    BPlatformServiceContainer c = (BPlatformServiceContainer)Sys.getStation().getServices().get("PlatformServices");
    BSystemPlatformService sys = (BSystemPlatformService)c.get("SystemPlatformService");
    assertEquals(System.getProperty("java.vm.name"), sys.getJavaVmName());
    assertEquals(System.getProperty("os.name"), sys.getOsName());
    assertTrue(c.get("TcpIpPlatformService") instanceof com.tridium.platform.tcpip.BTcpIpPlatformService);
  }

  /** The TCP/IP save on a new home writes etc/hosts, the network settings and platform.bog, which the next boot reads back. */
  @Test void savedServicesAreReadBackAtTheNextBoot() throws Exception
  {
    useHome();
    new BPlatform().initPlatform();
    BPlatformServiceContainer c = (BPlatformServiceContainer)Sys.getStation().getServices().get("PlatformServices");
    ((BSystemPlatformService)c.get("SystemPlatformService")).setStationSaveBackupCount(7);
    com.tridium.platform.tcpip.BTcpIpPlatformService tcpIp = (com.tridium.platform.tcpip.BTcpIpPlatformService)c.get("TcpIpPlatformService");
    tcpIp.checkPropertiesLoaded();
    int adapters = tcpIp.getSettings().getAdapters().getPropertiesArray().length;
    tcpIp.savePlatformServiceProperties();
    assertTrue(Files.exists(home.resolve("etc/hosts")));

    Sys.getStation().getServices().remove("PlatformServices");
    new BPlatform().initPlatform();
    c = (BPlatformServiceContainer)Sys.getStation().getServices().get("PlatformServices");
    assertEquals(7, ((BSystemPlatformService)c.get("SystemPlatformService")).getStationSaveBackupCount());
    // the host's own (read-only) adapters, which the save leaves out, are there again
    tcpIp = (com.tridium.platform.tcpip.BTcpIpPlatformService)c.get("TcpIpPlatformService");
    tcpIp.checkPropertiesLoaded();
    assertEquals(adapters, tcpIp.getSettings().getAdapters().getPropertiesArray().length);
  }

  /** A working copy left by an interrupted save takes the place of a missing platform.bog. */
  @Test void workingCopyIsRenamed() throws Exception
  {
    useHome();
    Files.createDirectories(home.resolve("defaults"));
    Files.writeString(home.resolve("defaults/platform.bog.working"), Files.readString(Path.of(
      BPlatformTest.class.getClassLoader().getResource("defaults/platform.bog").toURI())));
    new BPlatform().initPlatform();
    assertTrue(Files.exists(home.resolve("defaults/platform.bog")));
  }

  @Test void emptyPlatformBogFails() throws Exception
  {
    useHome();
    Files.createDirectories(home.resolve("defaults"));
    Files.writeString(home.resolve("defaults/platform.bog"), "");
    BajaRuntimeException e = assertThrows(BajaRuntimeException.class, () -> new BPlatform().initPlatform());
    assertTrue(e.getMessage().contains("empty"));
  }
}
