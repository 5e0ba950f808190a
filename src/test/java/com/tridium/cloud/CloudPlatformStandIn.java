package com.tridium.cloud;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test stand-in for the cloud platform (an outside server), on this machine only: device
 * authentication (an RPK challenge signed with the system's registered EC key gives an identity
 * token), the system's connection list (a message hub and the backup service, each with a token
 * of its own), the message hub (JSON lines on a socket; it answers heartbeat requests) and the
 * backup service (create, upload blocks, commit, list, ping). Tokens are HMAC-signed by the
 * platform and checked on each request.
 */
public final class CloudPlatformStandIn
  implements AutoCloseable
{
  public CloudPlatformStandIn() throws Exception
  {
    random.nextBytes(tokenKey);
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    kek = g.generateKeyPair();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::handle);
    http.start();
    hub = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::acceptHub, "CloudHubStandIn");
    t.setDaemon(true);
    t.start();
  }

  /** The platform's base URL. */
  public String getUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  /** Registers a system (its id and Base64 X.509 public key), as its owner does at the portal. */
  public void register(String systemId, String publicKey) { systems.put(systemId, publicKey); }

  /** The system guid the platform gave a registered system. */
  public String guidOf(String systemId) { return guids.computeIfAbsent(systemId, k -> UUID.randomUUID().toString()); }

  /** The messages the hub received. */
  public final List<JSONObject> hubMessages = new ArrayList<>();

  /** The committed backups: commit info with the uploaded blocks joined as "data" (Base64). */
  public final List<JSONObject> backups = new ArrayList<>();

  /** The private key the backups' data keys are wrapped for. */
  public java.security.PrivateKey getKekPrivateKey() { return kek.getPrivate(); }

  /** The passkey of a committed backup (its data key unwrapped). */
  public byte[] unwrapDataKey(JSONObject backup) throws Exception
  {
    Cipher c = Cipher.getInstance(KEK_ALG);
    c.init(Cipher.DECRYPT_MODE, kek.getPrivate());
    return c.doFinal(Base64.getDecoder().decode(backup.getString("dek")));
  }

  private void handle(HttpExchange x) throws IOException
  {
    try
    {
      String path = x.getRequestURI().getPath();
      String method = x.getRequestMethod();
      byte[] body = x.getRequestBody().readAllBytes();
      if (path.equals("/ping")) { reply(x, 200, "{}"); return; }
      if (path.equals("/api/authentication/rpkchallenge")) { challenge(x, new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
      if (path.equals("/api/authentication/rpkchallengeresponse")) { challengeResponse(x, new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
      String subject = checkToken(x.getRequestHeaders().getFirst("Authorization"));
      if (subject == null) { reply(x, 403, "{\"error\":\"bad token\"}"); return; }
      if (path.equals("/api/system/connections")) { connections(x, subject); return; }
      String[] p = path.split("/");   // "", api, v1, systems, guid, backups[, id]
      if (p.length >= 6 && p[3].equals("systems") && p[5].equals("backups"))
      {
        if (!subject.equals("backup:" + p[4])) { reply(x, 403, "{}"); return; }
        if (p.length == 6 && method.equals("POST")) { createBackup(x); return; }
        if (p.length == 6 && method.equals("GET")) { reply(x, 200, new JSONArray(backups).toString()); return; }
        if (p.length == 7 && method.equals("GET")) { download(x, p[6]); return; }
        if (p.length == 7 && method.equals("PUT")) { block(x, p[6], body); return; }
        if (p.length == 7 && method.equals("POST")) { commit(x, p[6], new JSONObject(new String(body, StandardCharsets.UTF_8))); return; }
        if (p.length == 7 && method.equals("DELETE"))
        {
          synchronized (backups) { backups.removeIf(b -> b.getString("id").equals(p[6])); }
          reply(x, 200, "{}");
          return;
        }
      }
      reply(x, 404, "{}");
    }
    catch (Exception e)
    {
      reply(x, 500, JSONObject.quote(String.valueOf(e)));
    }
  }

  private void challenge(HttpExchange x, JSONObject req) throws IOException
  {
    String systemId = req.getString("SystemId");
    if (!systems.containsKey(systemId)) { reply(x, 404, "{}"); return; }
    byte[] c = new byte[32];
    random.nextBytes(c);
    challenges.put(systemId, c);
    reply(x, 200, new JSONObject().put("ChallengeString", Base64.getEncoder().encodeToString(c)).toString());
  }

  private void challengeResponse(HttpExchange x, JSONObject req) throws Exception
  {
    String systemId = req.getString("SystemId");
    byte[] c = challenges.remove(systemId);
    if (c == null) { reply(x, 404, "{}"); return; }
    byte[] clientRandom = Base64.getDecoder().decode(req.getString("ClientRandom"));
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(systems.get(systemId)))));
    s.update(c);
    s.update(clientRandom);
    if (!s.verify(Base64.getDecoder().decode(req.getString("ClientRandomSignature")))) { reply(x, 401, "{}"); return; }
    reply(x, 200, new JSONObject().put("IdentityJwt", token("system:" + systemId, 3600)).toString());
  }

  private void connections(HttpExchange x, String subject) throws IOException
  {
    if (!subject.startsWith("system:")) { reply(x, 403, "{}"); return; }
    String guid = guidOf(subject.substring(7));
    long se = System.currentTimeMillis() / 1000 + 7200;
    String sas = "SharedAccessSignature sr=127.0.0.1%2Fdevices%2F" + guid + "&sig=" + sign("hub:" + guid + ":" + se) + "&se=" + se;
    sasTokens.put(guid, sas);
    JSONArray a = new JSONArray();
    a.put(new JSONObject().put("ServerType", "IoTHub2").put("UserName", guid).put("Password", sas).put("Path", "127.0.0.1:" + hub.getLocalPort()));
    a.put(new JSONObject().put("ServerType", "ncbackupservice").put("UserName", guid).put("Password", token("backup:" + guid, 7200)).put("Path", getUrl()));
    reply(x, 200, a.toString());
  }

  private void createBackup(HttpExchange x) throws IOException
  {
    String id = UUID.randomUUID().toString();
    blocks.put(id, new ArrayList<>());
    reply(x, 200, new JSONObject().put("id", id).put("kek", Base64.getEncoder().encodeToString(kek.getPublic().getEncoded()))
      .put("kekAlg", KEK_ALG).put("kekId", "standin-kek-1").put("hostName", "127.0.0.1").toString());
  }

  /** A committed backup's encrypted file, as an attachment. */
  private void download(HttpExchange x, String backupId) throws IOException
  {
    JSONObject backup;
    synchronized (backups) { backup = backups.stream().filter(b -> b.getString("id").equals(backupId)).findFirst().orElse(null); }
    if (backup == null) { reply(x, 404, "{}"); return; }
    byte[] data = Base64.getDecoder().decode(backup.getString("data"));
    x.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + backupId + ".edist");
    x.sendResponseHeaders(200, data.length);
    try (OutputStream o = x.getResponseBody()) { o.write(data); }
  }

  private void block(HttpExchange x, String backupId, byte[] data) throws IOException
  {
    List<byte[]> list = blocks.get(backupId);
    if (list == null) { reply(x, 404, "{}"); return; }
    synchronized (list) { list.add(data); }
    reply(x, 200, new JSONObject().put("id", backupId + "-" + list.size()).toString());
  }

  private void commit(HttpExchange x, String backupId, JSONObject info) throws IOException
  {
    List<byte[]> list = blocks.remove(backupId);
    if (list == null) { reply(x, 404, "{}"); return; }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    JSONArray ids = info.getJSONArray("blockIds");
    for (int i = 0; i < ids.length(); i++) data.write(list.get(Integer.parseInt(ids.getString(i).substring(backupId.length() + 1)) - 1));
    info.put("id", backupId).put("data", Base64.getEncoder().encodeToString(data.toByteArray()));
    synchronized (backups) { backups.add(info); }
    reply(x, 200, new JSONObject().put("added", new JSONArray().put(new JSONObject().put("backupId", backupId)
      .put("notes", info.optString("notes")).put("timestamp", info.optString("timestamp")))).put("removed", new JSONArray()).toString());
  }

  private void acceptHub()
  {
    while (!hub.isClosed())
    {
      try
      {
        Socket s = hub.accept();
        Thread t = new Thread(() -> hubSession(s), "CloudHubStandIn-session");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e) { /* closed */ }
    }
  }

  private void hubSession(Socket s)
  {
    try (Socket socket = s;
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))
    {
      JSONObject hello = new JSONObject(in.readLine());
      if (!hello.getString("sas").equals(sasTokens.get(hello.getString("deviceId"))))
      {
        out.write(new JSONObject().put("type", "refused").put("reason", "bad signature") + "\n");
        out.flush();
        return;
      }
      out.write(new JSONObject().put("type", "connected") + "\n");
      out.flush();
      hubSessions.add(out);
      for (String line; (line = in.readLine()) != null; )
      {
        JSONObject m = new JSONObject(line);
        synchronized (hubMessages) { hubMessages.add(m); }
        synchronized (out) { out.write(new JSONObject().put("type", "ack").put("id", m.getString("id")) + "\n"); }
        if ("HeartbeatRequest".equals(m.getJSONObject("props").optString("ObjectType")))
        {
          String payload = new JSONObject().put("CloudTime", javax.baja.sys.BAbsTime.now().encodeToString()).toString();
          synchronized (out) { out.write(new JSONObject().put("type", "message").put("id", UUID.randomUUID().toString())
            .put("props", new JSONObject().put("ObjectType", "HeartbeatResponse"))
            .put("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))) + "\n"); }
        }
        synchronized (out) { out.flush(); }
      }
      hubSessions.remove(out);
    }
    catch (Exception e) { /* session over */ }
  }

  /** Sends a message (its properties and JSON payload) from the cloud to the connected stations; its id. */
  public String sendToStation(JSONObject props, String payload) throws IOException
  {
    String id = UUID.randomUUID().toString();
    String line = new JSONObject().put("type", "message").put("id", id).put("props", props)
      .put("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))) + "\n";
    for (Writer out : hubSessions) synchronized (out) { out.write(line); out.flush(); }
    return id;
  }

  /** A JWT of the subject, valid for the seconds, signed with the platform's key. */
  private String token(String subject, long seconds)
  {
    Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
    String head = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String claims = b.encodeToString(new JSONObject().put("sub", subject).put("iss", getUrl())
      .put("exp", System.currentTimeMillis() / 1000 + seconds).toString().getBytes(StandardCharsets.UTF_8));
    return head + "." + claims + "." + sign(head + "." + claims);
  }

  /** The subject of a valid bearer token, else null. */
  private String checkToken(String header)
  {
    if (header == null || !header.startsWith("Bearer ")) return null;
    String[] t = header.substring(7).split("\\.");
    if (t.length != 3 || !sign(t[0] + "." + t[1]).equals(t[2])) return null;
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(t[1]), StandardCharsets.UTF_8));
    return claims.getLong("exp") * 1000 < System.currentTimeMillis() ? null : claims.getString("sub");
  }

  private String sign(String text)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static void reply(HttpExchange x, int status, String json) throws IOException
  {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  @Override
  public void close() throws IOException
  {
    http.stop(0);
    hub.close();
  }

  private static final String KEK_ALG = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

  private final SecureRandom random = new SecureRandom();
  private final byte[] tokenKey = new byte[32];
  private final KeyPair kek;
  private final HttpServer http;
  private final ServerSocket hub;
  private final Map<String, String> systems = new ConcurrentHashMap<>();
  private final Map<String, String> guids = new ConcurrentHashMap<>();
  private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
  private final Map<String, String> sasTokens = new ConcurrentHashMap<>();
  private final Map<String, List<byte[]>> blocks = new ConcurrentHashMap<>();
  private final List<Writer> hubSessions = new java.util.concurrent.CopyOnWriteArrayList<>();
}
