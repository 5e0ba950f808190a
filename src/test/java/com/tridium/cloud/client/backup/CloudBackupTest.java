package com.tridium.cloud.client.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.cloud.CloudPlatformStandIn;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.backup.converters.BStringToCloudBackupCreateInfo;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.cloud.client.sentience.BSentienceDevTestComponent;
import com.tridium.cloud.client.sentience.BSystemRegistrationState;

/**
 * The cloud connector and the cloud backup service fault unlicensed when the station starts them;
 * behind that check, the connector registers the station with a localhost cloud platform stand-in
 * and a backup job uploads the encrypted station to it, a delete job removes it, and the developer
 * test component resets the registration.
 */
class CloudBackupTest
{
  @BeforeAll
  static void setUp() throws Exception
  {
    platform = new CloudPlatformStandIn();
    BComponent services = Sys.getStation().getServices();
    connector = new BCloudConnector();
    impl = new BSentienceConnectorImpl();
    connector.add("sentience", impl);
    services.add("CloudConnector", connector);
    backupService = new BCloudBackupService();
    services.add("CloudBackupService", backupService);
    impl.setSystemType("N4Test");
    impl.setDeviceAuthenticationUrl(platform.getUrl());
    impl.setRegistrationUrl(platform.getUrl());
  }

  @AfterAll
  static void tearDown() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(backupService);
    services.remove(connector);
    platform.close();
  }

  @Test
  void unlicensedServicesFault()
  {
    assertTrue(connector.isFault());
    assertTrue(connector.getFaultCause().startsWith("unlicensed"), connector.getFaultCause());
    connector.doReconnect();
    assertFalse(connector.isConnected());
    assertTrue(backupService.isFault());
  }

  @Test
  void connectorRegistersAndBackupUploads() throws Exception
  {
    // behind the connector's licence check: it connects while out of the station, then is started (and faulted) again
    Sys.getStation().getServices().remove(connector);
    // an unregistered system is refused
    assertThrows(IOException.class, impl::connect);
    assertEquals(BSystemRegistrationState.unregistered, impl.getRegistrationState());

    platform.register(impl.getSystemId(), impl.getSystemPublicKey());
    impl.connect();
    Sys.getStation().getServices().add("CloudConnector", connector);
    assertEquals(BSystemRegistrationState.registered, impl.getRegistrationState());
    assertEquals(platform.guidOf(impl.getSystemId()), connector.getId());
    assertTrue(connector.isConnected());
    assertFalse(impl.getBearerToken("ncbackupservice").isEmpty());

    backupService.setBackupUrl(platform.getUrl());
    new BCloudCreateBackupJob("127.0.0.1", "tester", "weekly", "automatic").run(null);
    assertEquals(1, platform.backups.size());
    JSONObject backup = platform.backups.get(0);
    assertEquals("weekly", backup.getString("notes"));
    assertEquals(connector.getId(), backup.getString("systemGuid"));

    // the platform unwraps the data key and reads the station's zip back
    byte[] passkey = platform.unwrapDataKey(backup);
    try (InputStream plain = CipherStreams.makeDecrypter().makeInputStreamFromUnencodedEncryptedKey(
           new ByteArrayInputStream(Base64.getDecoder().decode(backup.getString("data"))), passkey);
         ZipInputStream zip = new ZipInputStream(plain))
    {
      assertNotNull(zip.getNextEntry());
    }

    // a delete job removes the listed backups from the cloud
    new BCloudDeleteBackupJob(List.of(backup.getString("id"))).run(null);
    assertTrue(platform.backups.isEmpty());

    // the developer test component's reset clears the connector's registration and cloud id
    BSentienceDevTestComponent dev = new BSentienceDevTestComponent();
    impl.add("dev", dev);
    dev.resetConnector();
    for (int i = 0; i < 50 && !connector.getId().isEmpty(); i++) Thread.sleep(100);
    assertEquals("", connector.getId());
    assertEquals(BSystemRegistrationState.unregistered, impl.getRegistrationState());
  }

  @Test
  void timeTriggerFiresAtARandomTimeInItsPeriodAndRepeats()
  {
    BRandomizedTimeTrigger trigger = backupService.getTimeTrigger();
    long before = BAbsTime.now().getMillis();
    trigger.setTriggerMode(BRandomizedTimeTriggerMode.sevenDays);
    long week = BRandomizedTimeTriggerMode.sevenDays.getMillis();
    BAbsTime first = trigger.getNextTrigger();
    assertTrue(first.getMillis() >= before && first.getMillis() <= BAbsTime.now().getMillis() + week, first.toString());
    trigger.execute();
    assertFalse(trigger.getLastTrigger().isNull());
    assertEquals(first.getMillis() + week, trigger.getNextTrigger().getMillis());
    trigger.setTriggerMode(BRandomizedTimeTriggerMode.manual);
    assertTrue(trigger.getNextTrigger().isNull());

    // a linked string becomes the notes of the backup to create
    assertEquals("weekly", ((BCloudBackupCreateInfo)new BStringToCloudBackupCreateInfo()
      .convert(BString.make("weekly"), null, null)).getBackupNotes());
  }

  private static CloudPlatformStandIn platform;
  private static BCloudConnector connector;
  private static BSentienceConnectorImpl impl;
  private static BCloudBackupService backupService;
}
