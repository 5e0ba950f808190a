package com.tridium.install.installable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.file.FilePath;
import javax.baja.naming.BIpHost;

import org.junit.jupiter.api.Test;

class BByteInstallableTest
{
  @Test
  void aBinaryFileGoesOverWithItsOwnBytes() throws Exception
  {
    byte[] bytes = { 0x47, 0x49, (byte)0x89, (byte)0xff, 0x00, (byte)0xc3, 0x28 };
    BRemoteDaemonPlatform target = new BRemoteDaemonPlatform(new BDaemonSession("platform", new BIpHost("localhost"), 3011));
    BByteInstallable inst = new BByteInstallable(new FilePath("!lib/logo.gif"), bytes);
    assertArrayEquals(bytes, inst.getTransferElements(target, null, null, null)[0].getStream().readAllBytes());
  }
}
