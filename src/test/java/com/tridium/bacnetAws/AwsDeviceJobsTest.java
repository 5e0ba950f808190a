package com.tridium.bacnetAws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.tridium.bacnetAws.datatypes.BBackupConfig;
import com.tridium.bacnetAws.datatypes.BCommControlConfig;
import com.tridium.bacnetAws.datatypes.BCreateObjectParameters;
import com.tridium.bacnetAws.datatypes.BObjectParameters;
import com.tridium.bacnetAws.datatypes.BReinitializeDeviceConfig;
import com.tridium.bacnetAws.datatypes.BRestoreConfig;
import com.tridium.bacnetAws.enums.BReinitializeCommand;
import com.tridium.bacnetAws.job.BBackupJob;
import com.tridium.bacnetAws.job.BBacnetCreateObjectJob;
import com.tridium.bacnetAws.job.BBacnetDeleteObjectJob;
import com.tridium.bacnetAws.job.BDeviceCommControlJob;
import com.tridium.bacnetAws.job.BReinitializeDeviceJob;
import com.tridium.bacnetAws.job.BRestoreJob;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetObject;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetCommControl;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BacnetPeer;

/**
 * The advanced workstation network faults unlicensed; behind the check its device management jobs
 * run against a stand-in device over UDP on this machine: communication control and
 * reinitialize (password checked by the device), and a backup of the device's configuration files
 * to the station's files, restored after the device's copy changed; objects created on the device
 * and deleted again.
 */
class AwsDeviceJobsTest
{
  BacnetPeer peer;
  BBacnetAwsNetwork net;
  BBacnetAddress addr;
  static final BBacnetObjectIdentifier DEV = BBacnetObjectIdentifier.make(8, 1001);

  @BeforeEach
  void start() throws Exception
  {
    peer = BacnetPeer.start(0);
    peer.password = "secret";
    peer.addFile("10:1", "config.db", "setpoint=21");
    net = new BBacnetAwsNetwork();
    BBacnetDevice d = new BBacnetDevice();
    d.setObjectId(DEV);
    addr = new BBacnetAddress("local", peer.getPort());
    d.setAddress(addr);
    net.add("dev", d);
  }

  @AfterEach
  void stop() { peer.close(); }

  @Test
  void commControlAndReinitializeNeedTheDevicePassword() throws Exception
  {
    BCommControlConfig cc = new BCommControlConfig();
    cc.set(BCommControlConfig.deviceAddress, addr.newCopy(), null);
    cc.set(BCommControlConfig.enableDisable, BBacnetCommControl.disable, null);
    cc.set(BCommControlConfig.password, BPassword.make("wrong"), null);
    assertThrows(Exception.class, () -> new BDeviceCommControlJob(net, cc).run(null));
    assertTrue(peer.commEnabled);
    cc.set(BCommControlConfig.password, BPassword.make("secret"), null);
    new BDeviceCommControlJob(net, cc).run(null);
    assertFalse(peer.commEnabled);

    BReinitializeDeviceConfig ri = new BReinitializeDeviceConfig();
    ri.set(BReinitializeDeviceConfig.deviceAddress, addr.newCopy(), null);
    ri.set(BReinitializeDeviceConfig.reinitializeCommand, BReinitializeCommand.warmStart, null);
    ri.set(BReinitializeDeviceConfig.password, BPassword.make("secret"), null);
    new BReinitializeDeviceJob(net, ri).run(null);
    assertEquals(1, peer.lastReinitialize);
    assertTrue(peer.commEnabled);
  }

  @Test
  void backupWritesTheConfigurationFilesAndRestorePutsThemBack() throws Exception
  {
    Path home = Files.createTempDirectory("awsBackup");
    System.setProperty("station.home", home.toString());

    BBackupConfig b = new BBackupConfig();
    b.set(BBackupConfig.baseDirectory, BOrd.make("file:^backups"), null);
    b.setString(BBackupConfig.deviceDirectoryName, "dev1", null);
    b.set(BBackupConfig.deviceAddress, addr.newCopy(), null);
    b.set(BBackupConfig.deviceId, DEV, null);
    b.set(BBackupConfig.password, BPassword.make("secret"), null);
    new BBackupJob(net, b).run(null);
    Path saved = home.resolve("backups/dev1/config.db_1_0");
    assertEquals("setpoint=21", Files.readString(saved));
    assertEquals(3, peer.lastReinitialize, "the backup ends with END_BACKUP");

    peer.files.put("10:1", "setpoint=99".getBytes());
    BRestoreConfig r = new BRestoreConfig();
    r.set(BRestoreConfig.directory, BOrd.make("file:^backups/dev1"), null);
    r.set(BRestoreConfig.deviceAddress, addr.newCopy(), null);
    r.set(BRestoreConfig.deviceId, DEV, null);
    r.set(BRestoreConfig.password, BPassword.make("secret"), null);
    new BRestoreJob(net, r).run(null);
    assertEquals("setpoint=21", peer.fileContent("10:1"));
    assertEquals(5, peer.lastReinitialize, "the restore ends with END_RESTORE");
  }

  @Test
  void createdObjectIsAddedAndADeleteRemovesIt() throws Exception
  {
    BComponent objects = new BComponent();
    Sys.getStation().getDrivers().add("awsObjects", objects);
    try
    {
      BCreateObjectParameters c = new BCreateObjectParameters();
      c.setObjectIds("2:5;2:5");
      c.setNames("av5;again");
      c.setParentOrd(BOrd.make("station:|slot:/Drivers/awsObjects"));
      new BBacnetCreateObjectJob((BBacnetDevice)net.get("dev"), c).run(null);
      assertTrue(peer.objects.contains("2:5"));
      assertEquals(BBacnetObjectIdentifier.make(2, 5), ((BBacnetObject)objects.get("av5")).getObjectId());
      assertNull(objects.get("again"), "the device refuses an object id it holds");

      BObjectParameters d = new BObjectParameters();
      d.setObjectIds("2:5");
      d.setOrds("station:|slot:/Drivers/awsObjects/av5");
      new BBacnetDeleteObjectJob((BBacnetDevice)net.get("dev"), d).run(null);
      assertFalse(peer.objects.contains("2:5"));
      assertNull(objects.get("av5"));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("awsObjects");
    }
  }

  @Test
  void objectCreatedWithInstanceZeroIsAdded() throws Exception
  {
    BComponent objects = new BComponent();
    Sys.getStation().getDrivers().add("awsObjects0", objects);
    try
    {
      BCreateObjectParameters c = new BCreateObjectParameters();
      c.setObjectIds("2:0");
      c.setNames("av0");
      c.setParentOrd(BOrd.make("station:|slot:/Drivers/awsObjects0"));
      new BBacnetCreateObjectJob((BBacnetDevice)net.get("dev"), c).run(null);
      assertEquals(BBacnetObjectIdentifier.make(2, 0), ((BBacnetObject)objects.get("av0")).getObjectId());
    }
    finally
    {
      Sys.getStation().getDrivers().remove("awsObjects0");
    }
  }

  @Test
  void networkFaultsUnlicensedAndSubmitsNoJob()
  {
    Sys.getStation().getDrivers().add("awsNet", net);
    try
    {
      assertEquals(BStatus.fault, net.getStatus());
      assertTrue(net.getFaultCause().toLowerCase().contains("unlicensed"), net.getFaultCause());
      assertNull(net.doSubmitDeviceManagerJob(new BCommControlConfig(), null));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("awsNet");
    }
  }
}
