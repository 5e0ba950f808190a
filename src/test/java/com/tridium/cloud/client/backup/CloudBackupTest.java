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
import java.util.zip.ZipInputStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.cloud.CloudPlatformStandIn;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.cloud.client.sentience.BSystemRegistrationState;

/**
 * The cloud connector and the cloud backup service fault unlicensed when the station starts them;
 * behind that check, the connector registers the station with a localhost cloud platform stand-in
 * and a backup job uploads the encrypted station to it.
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
    // an unregistered system is refused
    assertThrows(IOException.class, impl::connect);
    assertEquals(BSystemRegistrationState.unregistered, impl.getRegistrationState());

    platform.register(impl.getSystemId(), impl.getSystemPublicKey());
    impl.connect();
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
  }

  private static CloudPlatformStandIn platform;
  private static BCloudConnector connector;
  private static BSentienceConnectorImpl impl;
  private static BCloudBackupService backupService;
}
