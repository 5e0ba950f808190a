package com.tridium.nc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatus;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloud.CloudPlatformStandIn;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.nc.alarms.BCloudAlarmRecipient;
import com.tridium.nc.cmds.BCloudCommandQueue;
import com.tridium.nc.cmds.BCloudCustomCommand;
import com.tridium.nc.devices.sentience.BCloudSentienceDevice;
import com.tridium.nc.history.BCloudHistoryExport;
import com.tridium.nc.point.BCloudLearnConfig;
import com.tridium.nc.point.BCloudPointDeviceExt;
import com.tridium.nc.point.BCloudProxyExt;
import com.tridium.nc.point.BSetCovParameter;
import com.tridium.nc.security.BCertTrustMapping;
import com.tridium.nc.security.BCloudAuthenticationScheme;
import com.tridium.nc.security.BRoleMapping;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platform.BPlatformServiceContainer;

/**
 * The cloud connector network faults unlicensed and its connector stays unconnected in the
 * station; behind those checks (the connector's implementation connected to a localhost cloud
 * platform stand-in) the cloud device registers its commands, the cloud reads and writes points,
 * runs system commands and acknowledges alarms as a mapped cloud user, and histories are exported.
 */
class CloudNetworkTest
{
  @BeforeAll
  static void setUp() throws Exception
  {
    platform = new CloudPlatformStandIn();
    BComponent services = Sys.getStation().getServices();
    BComponent drivers = Sys.getStation().getDrivers();

    users = BUserService.getService();
    if (users == null) services.add("NcUserService", users = addedUsers = new BUserService());
    BUser user = new BUser();
    user.setAuthenticationSchemeName("NcCloudScheme");
    users.add("ncloudApp", user);
    authn = (BAuthenticationService) Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (authn == null) services.add("NcAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    scheme = new BCloudAuthenticationScheme();
    authn.getAuthenticationSchemes().add("NcCloudScheme", scheme);
    scheme.getUserMappings().setEnabled(true);
    scheme.getUserMappings().add(SlotPath.escape(APP), BString.make("ncloudApp"));

    connector = new BCloudConnector();
    impl = new BSentienceConnectorImpl();
    connector.add("sentience", impl);
    services.add("NcCloudConnector", connector);
    impl.setSystemType("N4Test");
    impl.setDeviceAuthenticationUrl(platform.getUrl());
    impl.setRegistrationUrl(platform.getUrl());
    platform.register(impl.getSystemId(), impl.getSystemPublicKey());
    // behind the connector's licence check: connected while out of the station, then started (and faulted) again
    services.remove(connector);
    impl.connect();
    services.add("NcCloudConnector", connector);

    source = new BNumericWritable();
    source.setFallback(new BStatusNumeric(21.5));
    drivers.add("NcSource", source);
    net = new BNiagaraCloudNetwork();
    drivers.add("NiagaraCloudNetwork", net);
    device = new BCloudSentienceDevice();
    device.setConnector(BOrd.make("station:|slot:/Services/NcCloudConnector"));
    net.add("CloudDevice", device);

    BCloudLearnConfig learn = new BCloudLearnConfig();
    learn.setPointQuery(BOrd.make("station:|slot:/Drivers/NcSource|bql:select * from control:ControlPoint"));
    BOrd job = device.getPoints().learnPoints(learn);
    ((javax.baja.job.BJob) job.get()).join(10000);
    proxy = device.getPoints().getPoints()[0];
    pointId = ((BCloudProxyExt) proxy.getProxyExt()).getPointId();
  }

  @AfterAll
  static void tearDown() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    BComponent drivers = Sys.getStation().getDrivers();
    drivers.remove(net);
    drivers.remove(source);
    services.remove(connector);
    authn.getAuthenticationSchemes().remove(scheme);
    users.remove("ncloudApp");
    if (addedAuthn != null) services.remove(addedAuthn);
    if (addedUsers != null) services.remove(addedUsers);
    platform.close();
  }

  @Test
  void networkFaultsUnlicensedAndDeniesPointAccess()
  {
    assertTrue(net.isFault());
    assertTrue(net.getFaultCause().startsWith("unlicensed"), net.getFaultCause());
    assertFalse(net.getPointReadAllowed());
    assertFalse(net.getPointWriteAllowed());
    assertEquals("station:|slot:/Services/NcCloudConnector", net.getConnectors().getString());
  }

  @Test
  void deviceRegistersCommandsAndSystemInfo() throws Exception
  {
    JSONObject register = awaitPayload("RegisterCommandsRequest", null,
      p -> p.getJSONArray("RegisterCommands").toList().contains("PointReadCommand"));
    assertNotNull(register);
    JSONObject info = awaitPayload("SystemInfo", null, p -> true);
    assertEquals(connector.getId(), info.getJSONObject("DeviceConfiguration").getString("Id"));
    assertEquals(Sys.getStation().getStationName(), info.getJSONObject("DeviceConfiguration").getString("Name"));
  }

  @Test
  void cloudReadsAndWritesPoints() throws Exception
  {
    // refused while the network does not allow point reads
    String id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", APP));
    assertEquals("Error: Access Not Allowed", awaitPayload("PointReadResponse", id, p -> true).getString("Status"));

    allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, true);
    id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", APP));
    JSONObject read = awaitPayload("PointReadResponse", id, p -> true);
    assertEquals(pointId, read.getString("PointId"));
    assertEquals(21.5, Double.parseDouble(read.getString("Value")));

    allow(BNiagaraCloudNetwork.POINT_WRITE_ALLOWED, true);
    try
    {
      id = send("PointWriteCommand", "1", new JSONObject().put("PointId", pointId).put("Value", 42).put("CallingIdentity", APP));
      assertEquals("Success", awaitPayload("PointWriteResponse", id, p -> true).getString("Result"));
      assertEquals(42.0, source.getIn16().getValue());
      // a value of the wrong kind is refused
      id = send("PointWriteCommand", "1", new JSONObject().put("PointId", pointId).put("Value", "warm").put("CallingIdentity", APP));
      assertEquals("Error: Invalid point value", awaitPayload("PointWriteResponse", id, p -> true).getString("Result"));
    }
    finally
    {
      allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, false);
      allow(BNiagaraCloudNetwork.POINT_WRITE_ALLOWED, false);
    }
  }

  @Test
  void aSecondDeviceAddedAndRemovedLeavesTheFirstAnswering() throws Exception
  {
    BCloudSentienceDevice other = new BCloudSentienceDevice();
    other.setConnector(BOrd.make("station:|slot:/Services/NcCloudConnector"));
    net.add("OtherDevice", other);
    net.remove(other);
    allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, true);
    try
    {
      String id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", APP));
      assertEquals(pointId, awaitPayload("PointReadResponse", id, p -> true).getString("PointId"));
    }
    finally
    {
      allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, false);
    }
  }

  @Test
  void unknownCloudApplicationIsUnauthorized() throws Exception
  {
    String id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", "stranger"));
    assertEquals("Error: Unauthorized", awaitPayload("PointReadResponse", id, p -> true).getString("Status"));
  }

  @Test
  void tokenOfATrustedApplicationSignsInWithItsMappedRoles() throws Exception
  {
    BPlatformServiceContainer platformServices = new BPlatformServiceContainer();
    Sys.getStation().getServices().add("NcPlatformServices", platformServices);
    BCertManagerService certs = new BCertManagerService();
    platformServices.add("CertManagerService", certs);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair app = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Cloud App");
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
      name, BigInteger.ONE, new Date(now - 60000), new Date(now + 86400000), name, app.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(app.getPrivate())));
    certs.getUserTrustStore().setCertificateEntry("nccloudapp", cert);
    BCertTrustMapping trust = new BCertTrustMapping();
    trust.setCertificateAlias("nccloudapp");
    trust.setAppId("tokenApp");
    trust.setAudience("station");
    trust.setIssuer("cloud");
    scheme.getTrustManager().add("tokenApp", trust);
    BRoleMapping role = new BRoleMapping();
    role.setCloudRole("viewer");
    role.setNiagaraRoles("operator");
    scheme.getRoleMappings().add("viewer", role);
    allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, true);
    try
    {
      String id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", "tokenApp")
        .put("Auth", token(app, connector.getId(), "viewer")));
      assertEquals(21.5, Double.parseDouble(awaitPayload("PointReadResponse", id, p -> true).getString("Value")));

      // a token for another system, or with no mapped role, is refused
      id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", "tokenApp")
        .put("Auth", token(app, "another-system", "viewer")));
      assertEquals("Error: Unauthorized", awaitPayload("PointReadResponse", id, p -> true).getString("Status"));
      id = send("PointReadCommand", "1", new JSONObject().put("PointId", pointId).put("CallingIdentity", "tokenApp")
        .put("Auth", token(app, connector.getId(), "guest")));
      assertEquals("Error: Unauthorized", awaitPayload("PointReadResponse", id, p -> true).getString("Status"));
    }
    finally
    {
      allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, false);
      scheme.getRoleMappings().remove(role);
      scheme.getTrustManager().remove(trust);
      certs.getUserTrustStore().deleteEntry("nccloudapp");
      Sys.getStation().getServices().remove(platformServices);
    }
  }

  /** A token of the cloud application (signed with its key) for the system, with the cloud roles. */
  private static String token(KeyPair app, String deviceId, String roles) throws Exception
  {
    JwtClaims claims = new JwtClaims();
    claims.setSubject("alice");
    claims.setAudience("station");
    claims.setIssuer("cloud");
    claims.setExpirationTimeMinutesInTheFuture(5);
    claims.setClaim("deviceid", deviceId);
    claims.setClaim("cloudroles", roles);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(app.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  @Test
  void systemCommandsRunInTheCommandQueue() throws Exception
  {
    // the commands extension is disabled until enabled: the command is refused as forbidden
    String id = send("SystemCommand", "1", command("RetrieveCloudCommandsCommand", "c1"));
    assertEquals(403, awaitPayload("SystemCommandResponse", id, p -> true).getInt("ErrorCode"));

    device.getCommands().setEnabled(true);
    BEchoCommand echo = new BEchoCommand();
    device.getCommands().getCloudCommands().add("echo", echo);
    try
    {
      id = send("SystemCommand", "1", command("RetrieveCloudCommandsCommand", "c2"));
      assertEquals(0, awaitPayload("SystemCommandResponse", id, p -> true).getInt("ErrorCode"));
      JSONArray commands = awaitEvent("c2").getJSONArray("commands");
      assertTrue(commands.toList().contains("CloudPointReadCommand"));
      assertTrue(commands.toList().contains("EchoCommand"));
      // the command is done: its completion event follows
      assertEquals(204, awaitEvent(id).getInt("ResponseCode"));

      send("SystemCommand", "1", command("EchoCommand", "c3").put("CommandParameters", new JSONObject().put("CommandPayload", "hello")));
      assertEquals("hello", awaitEvent("c3").getString("echo"));

      send("SystemCommand", "1", command("NoSuchCommand", "c4"));
      assertEquals("400", awaitEvent("c4").getString("ResponseCode"));
    }
    finally
    {
      device.getCommands().getCloudCommands().remove(echo);
      device.getCommands().setEnabled(false);
    }
  }

  @Test
  void aCommandWhoseCompletionIsNotSentStillLeavesTheQueue() throws Exception
  {
    device.getCommands().setEnabled(true);
    BCloudCommandQueue queue = device.getCommands().getCommandExecutor().getDefaultCommandQueue();
    queue.setMaxSize(1);
    BSwitchConnectorCommand command = new BSwitchConnectorCommand();
    device.getCommands().getCloudCommands().add("switch", command);
    Sys.getStation().getServices().add("NcIdleConnector", new BCloudConnector());
    CountDownLatch notSent = new CountDownLatch(1);
    Handler failures = new Handler()
    {
      public void publish(LogRecord r) { if (r.getMessage().startsWith("failed to send command completion")) notSent.countDown(); }
      public void flush() {}
      public void close() {}
    };
    Logger.getLogger("ncloud.command").addHandler(failures);
    try
    {
      // the command moves the device to an unconnected connector, so its completion message is not sent
      String id = send("SystemCommand", "1", command("SwitchConnectorCommand", "c6"));
      assertEquals(0, awaitPayload("SystemCommandResponse", id, p -> true).getInt("ErrorCode"));
      assertTrue(notSent.await(10, TimeUnit.SECONDS));
      device.setConnector(BOrd.make("station:|slot:/Services/NcCloudConnector"));
      id = send("SystemCommand", "1", command("RetrieveCloudCommandsCommand", "c7"));
      assertEquals(0, awaitPayload("SystemCommandResponse", id, p -> true).getInt("ErrorCode"));
    }
    finally
    {
      Logger.getLogger("ncloud.command").removeHandler(failures);
      device.setConnector(BOrd.make("station:|slot:/Services/NcCloudConnector"));
      Sys.getStation().getServices().remove("NcIdleConnector");
      device.getCommands().getCloudCommands().remove(command);
      queue.setMaxSize(20);
      device.getCommands().setEnabled(false);
    }
  }

  /** A custom cloud command of the tests: moves the device to the unconnected connector. */
  public static class BSwitchConnectorCommand
    extends BCloudCustomCommand
  {
    @Override
    public void doRun(com.tridium.json.JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
    {
      device.setConnector(BOrd.make("station:|slot:/Services/NcIdleConnector"));
    }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSwitchConnectorCommand.class);
  }

  @Test
  void multiPointReadOfTwoSegmentsEndsWithTheLastSegmentAndTheCommandId() throws Exception
  {
    device.getCommands().setEnabled(true);
    allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, true);
    try
    {
      JSONArray ids = new JSONArray();
      for (int i = 0; i < 2048; i++) ids.put(pointId);
      send("SystemCommand", "1", command("CloudMultiPointReadCommand", "c5")
        .put("CommandParameters", new JSONObject().put("CommandPayload", new JSONObject().put("PointIds", ids).toString())));
      JSONObject last = awaitEvent("c5", b -> b.optInt("sequenceNum") == 1);
      assertEquals("c5", last.getString("CommandId"));
      assertEquals(2, last.getInt("segmentTotal"));
    }
    finally
    {
      allow(BNiagaraCloudNetwork.POINT_READ_ALLOWED, false);
      device.getCommands().setEnabled(false);
    }
  }

  @Test
  void changesOfValueGoToTheCloudAtOnceInCovMode() throws Exception
  {
    BUser user = users.getUser("ncloudApp");
    assertTrue(((BBoolean) device.getPoints().invoke(BCloudPointDeviceExt.setCovActive, BSetCovParameter.make(pointId), user)).getBoolean());
    try
    {
      source.setFallback(new BStatusNumeric(30));
      JSONObject update = awaitPayload("HistoryUpdate", null, p -> p.getJSONArray("HistorySamples").getJSONObject(0).getString("Value").equals("30.0"));
      assertEquals(pointId, update.getJSONArray("HistorySamples").getJSONObject(0).getString("PointId"));
    }
    finally
    {
      device.getPoints().invoke(BCloudPointDeviceExt.setCovInactive, BSetCovParameter.make(pointId), user);
      source.setFallback(new BStatusNumeric(21.5));
    }
    assertFalse(((BCloudProxyExt) proxy.getProxyExt()).getIsCovActive());
  }

  @Test
  void cloudAcknowledgesStationAlarms() throws Exception
  {
    BAlarmService alarms = (BAlarmService) Sys.findService(BAlarmService.TYPE).orElse(null);
    BAlarmService added = null;
    if (alarms == null) Sys.getStation().getServices().add("NcAlarmService", alarms = added = new BAlarmService());
    BCloudAlarmRecipient recipient = new BCloudAlarmRecipient();
    alarms.add("NcCloudRecipient", recipient);
    try
    {
      BAlarmRecord record = new BAlarmRecord();
      record.setAlarmClass("NcNoSuchClass");
      try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null)) { conn.append(record); }

      // the recipient sends nothing while the network is unlicensed
      recipient.setDevice(BOrd.make("station:|slot:/Drivers/NiagaraCloudNetwork/CloudDevice"));
      recipient.handleAlarm(record);

      String id = send("AlarmAckRequest", "2", new JSONObject().put("AlarmId", record.getUuid().toString())
        .put("AcknowledgingApplicationName", "CloudApp").put("CallingIdentity", APP));
      JSONObject ack = awaitPayload("AlarmAckResponse", id, p -> true);
      assertTrue(ack.getBoolean("IsSuccessful"), ack.toString());
      try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null))
      {
        BAlarmRecord stored = conn.getRecord(record.getUuid());
        assertNotEquals(BAckState.unacked, stored.getAckState());
        assertTrue(stored.getUser().startsWith("CloudApp"), stored.getUser());
      }
      assertTrue(messages("NewAlarm").isEmpty() && messages("AlarmRecoveryAfterDisconnect").isEmpty());
    }
    finally
    {
      alarms.remove(recipient);
      if (added != null) Sys.getStation().getServices().remove(added);
    }
  }

  @Test
  void historiesAreExportedToTheCloud() throws Exception
  {
    BHistoryService histories = (BHistoryService) Sys.findService(BHistoryService.TYPE).orElse(null);
    BHistoryService added = null;
    if (histories == null) Sys.getStation().getServices().add("NcHistoryService", histories = added = new BHistoryService());
    String station = Sys.getStation().getStationName();
    BHistoryId id = BHistoryId.make(station, "NcExport" + System.nanoTime());
    BAbsTime last = BAbsTime.make(BAbsTime.now().getMillis() / 1000 * 1000);
    try (HistoryDatabaseConnection conn = histories.getDatabase().getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
      BIHistory history = conn.getHistory(id);
      for (int i = 2; i >= 0; i--)
        conn.append(history, new BNumericTrendRecord().set(last.subtract(BRelTime.makeMinutes(i)), 12 - i, BStatus.ok));
    }
    BCloudHistoryExport export = new BCloudHistoryExport();
    export.setHistoryId(id.toShorthand(station));
    device.getHistories().add("NcExport", export);
    try
    {
      device.getHistories().execute();
      JSONArray samples = awaitPayload("HistoryUpdate", null, p -> p.getJSONArray("HistorySamples").getJSONObject(0).getString("PointId").contains("NcExport"))
        .getJSONArray("HistorySamples");
      assertEquals(3, samples.length());
      assertEquals(12.0, Double.parseDouble(samples.getJSONObject(2).getString("Value")));
      for (int i = 0; i < 50 && !export.getLastSentToCloud().equals(last); i++) Thread.sleep(100);
      assertEquals(last, export.getLastSentToCloud());

      // the cloud tells the time of the newest record it holds
      device.getHistories().pingLastHistory();
      awaitPayload("GetLastHistoryTimestampRequest", null, p -> p.getString("SystemGuid").equals(connector.getId()));
      BAbsTime held = last.subtract(BRelTime.makeMinutes(5));
      send("GetLastHistoryTimestampResponse", "1", new JSONObject().put("TimeStamp", held.encodeToString()).put("CallingIdentity", APP));
      for (int i = 0; i < 50 && !device.getHistories().getLastHistoryTimestamp().equals(held); i++) Thread.sleep(100);
      assertEquals(held, device.getHistories().getLastHistoryTimestamp());
    }
    finally
    {
      device.getHistories().remove(export);
      if (added != null) Sys.getStation().getServices().remove(added);
    }
  }

  private static JSONObject command(String name, String commandId)
  {
    return new JSONObject().put("Command", name).put("CommandId", commandId)
      .put("CommandParameters", new JSONObject()).put("CallingIdentity", APP);
  }

  /** The body of the first event the station sent for the target id. */
  private static JSONObject awaitEvent(String targetId) throws Exception
  {
    return awaitEvent(targetId, b -> true);
  }

  /** The body of the first event the station sent for the target id whose body matches. */
  private static JSONObject awaitEvent(String targetId, Predicate<JSONObject> test) throws Exception
  {
    JSONObject message = awaitPayload("NewEventMessage", null,
      p -> p.getJSONArray("Events").getJSONObject(0).getString("TargetId").equals(targetId) && test.test(body(p)));
    return body(message);
  }

  private static JSONObject body(JSONObject message)
  {
    return new JSONObject(message.getJSONArray("Events").getJSONObject(0).getJSONObject("Body").getString("Value"));
  }

  private static void allow(String permission, boolean allowed)
  {
    net.setBoolean(net.getProperty(permission), allowed, null);
  }

  /** Sends a message of the cloud to the station; its message id. */
  private static String send(String objectType, String version, JSONObject payload) throws Exception
  {
    return platform.sendToStation(new JSONObject().put("objecttype", objectType).put("objectversion", version), payload.toString());
  }

  /** The messages of the type the hub got. */
  private static List<JSONObject> messages(String objectType)
  {
    List<JSONObject> found = new ArrayList<>();
    synchronized (platform.hubMessages)
    {
      for (JSONObject m : platform.hubMessages)
        if (objectType.equals(m.getJSONObject("props").optString("objecttype"))) found.add(m);
    }
    return found;
  }

  /** The payload of the first message of the type (answering the id, if given) the hub got that matches. */
  private static JSONObject awaitPayload(String objectType, String correlationId, Predicate<JSONObject> test) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      for (JSONObject m : messages(objectType))
      {
        if (correlationId != null && !correlationId.equals(m.getJSONObject("props").optString("CorrelationId"))) continue;
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(m.getString("payload")), StandardCharsets.UTF_8));
        if (test.test(payload)) return payload;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + objectType + " message for " + correlationId);
  }

  private static final String APP = "app1";

  private static CloudPlatformStandIn platform;
  private static BCloudConnector connector;
  private static BSentienceConnectorImpl impl;
  private static BUserService users;
  private static BUserService addedUsers;
  private static BAuthenticationService authn;
  private static BAuthenticationService addedAuthn;
  private static BCloudAuthenticationScheme scheme;
  private static BNumericWritable source;
  private static BNiagaraCloudNetwork net;
  private static BCloudSentienceDevice device;
  private static BControlPoint proxy;
  private static String pointId;
}
