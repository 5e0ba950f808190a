// The stand-in platform daemon: the host program that the platform client API, the plat program and
// the workbench tools talk to (default port 3011). It listens on localhost only and answers the
// daemon messages the client sends, over HTTP with digest sign-in (realm "platform"):
//   platformInfo            the host properties (this machine's OS, JVM, memory, file systems)
//   /niagara /niagara_user /files   the daemon's files, in folders of its own under its home
//                           (niagara, niagara_user, files): directory listings, file headers, files,
//                           and transacted uploads, deletes, renames and new directories
//   applist, station        the stations (folders under niagara_user/stations): list, start, stop,
//                           restart, kill, delete and output; the stand-in runs no station process,
//                           it keeps each station's state
//   auth, acctmgt, sharedKey, systempw   users, the admin group and the system passphrase
//   getdaemonoutput, time, moduleInfo, updatedaemon, reboot   log output, time, modules, updates
//   crypto                  the platform's key and trust stores (see DaemonCrypto)
//   logfilter, nreconfig    the daemon's log levels and the runtime's memory settings (kept, not applied)
//   tcpip                   the host's TCP/IP settings (kept, not applied), with its hosts file niagara_user/etc/hosts
// It holds no licence: a licence file it serves is only one that was put into its folders.
//
// With -tlsport (or startTls) it also answers over TLS, as a secure (platformssl) daemon does, with a
// self-signed certificate for localhost that it makes when it starts.
//
//   java standin.PlatformDaemon [home folder] [-port:3011] [-tlsport:5011] [-user:name:password]...
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request, on the plain and the TLS server alike, goes through handle, which signs the user
 * in and then picks the servlet by the first path segment. Only the files under the home folder
 * outlive the process. Users, the system passphrase, shared keys, station states, log levels,
 * memory and TCP/IP settings are held in memory only and are gone when it ends, unlike a real
 * platform daemon, which keeps its users and settings across restarts.
 */
public class PlatformDaemon
{
  /** A daemon serving the home folder on the port of localhost (0: any free port) for the users. */
  public PlatformDaemon(File home, int port, Map<String, String> users)
  {
    this.home = home.getAbsoluteFile();
    this.port = port;
    this.users.putAll(users);
    new File(this.home, "niagara").mkdirs();
    new File(this.home, "niagara_user/stations").mkdirs();
    new File(this.home, "files").mkdirs();
    // the host's hosts file, which the TCP/IP settings are read and saved with
    File hosts = new File(this.home, "niagara_user/etc/hosts");
    hosts.getParentFile().mkdirs();
    try { if (!hosts.exists()) Files.writeString(hosts.toPath(), "# hosts of the stand-in host\n"); }
    catch (IOException e) { throw new IllegalStateException(e); }
  }

  public static void main(String[] args) throws Exception
  {
    File home = new File("daemon");
    int port = 3011, tlsPort = -1;
    Map<String, String> users = new LinkedHashMap<>();
    for (String a : args)
    {
      if (a.startsWith("-port:")) port = Integer.parseInt(a.substring(6));
      else if (a.startsWith("-tlsport:")) tlsPort = Integer.parseInt(a.substring(9));
      else if (a.startsWith("-user:")) { String[] f = a.substring(6).split(":", 2); users.put(f[0], f.length > 1 ? f[1] : ""); }
      else home = new File(a);
    }
    PlatformDaemon d = new PlatformDaemon(home, port, users).start();
    System.out.println("platform daemon on localhost:" + d.getPort() + " serving " + d.home);
    if (tlsPort >= 0) System.out.println("platform daemon (TLS) on localhost:" + d.startTls(tlsPort).getTlsPort());
  }

  public PlatformDaemon start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "PlatformDaemon"); t.setDaemon(true); return t; }));
    server.start();
    log("daemon started");
    return this;
  }

  public int getPort() { return server == null ? port : server.getAddress().getPort(); }
  public File getHome() { return home; }
  public void stop() { if (server != null) server.stop(0); if (tlsServer != null) tlsServer.stop(0); }

  /** Also answers over TLS on the port of localhost (0: any free port), with a self-signed certificate made now. */
  public PlatformDaemon startTls(int tlsPort) throws Exception
  {
    java.security.KeyPair pair = com.tridium.crypto.core.cert.CertUtils.generateKeyPair(2048);
    java.util.Date from = new java.util.Date(System.currentTimeMillis() - 60000L), to = new java.util.Date(System.currentTimeMillis() + 365L * 86400000L);
    java.security.cert.X509Certificate cert = com.tridium.crypto.core.cert.CertUtils.generateSelfSignedCert(new com.tridium.crypto.core.cert.NCertificateParameters(
      "platformtls", "CN=localhost", "CN=localhost", from, to, 2048, com.tridium.crypto.core.cert.KeyPurpose.SERVER_CERT, "localhost", null, null), pair);
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("platformtls", pair.getPrivate(), "tls".toCharArray(), new java.security.cert.X509Certificate[] { cert });
    javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "tls".toCharArray());
    javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    tlsServer = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
    tlsServer.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ctx));
    tlsServer.createContext("/", this::handle);
    tlsServer.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "PlatformDaemon:tls"); t.setDaemon(true); return t; }));
    tlsServer.start();
    log("daemon started (TLS)");
    return this;
  }

  /** The TLS port; -1 while the daemon answers over plain HTTP only. */
  public int getTlsPort() { return tlsServer == null ? -1 : tlsServer.getAddress().getPort(); }
  private com.sun.net.httpserver.HttpsServer tlsServer;

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  private void handle(HttpExchange x) throws IOException
  {
    try
    {
      String user = signIn(x);
      if (user == null) return;
      x.getResponseHeaders().set("csrfToken", csrfToken);
      String path = x.getRequestURI().getRawPath();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String first = path.replaceAll("^/+", "").split("/", 2)[0];
      switch (first)
      {
        case "platformInfo": reply(x, 200, platformInfo()); return;
        case "check": reply(x, 200, "<ok/>"); return;
        case "niagara": case "niagara_user": case "files": files(x, path, q); return;
        case "applist": reply(x, 200, "<apps><app type='station'>" + stations(null) + "</app></apps>"); return;
        case "station": station(x, q); return;
        case "auth": auth(x, q); return;
        case "acctmgt": accounts(x, q); return;
        case "sharedKey": sharedKey(x, user, q); return;
        case "crypto": reply(x, 200, crypto().handle(q, x.getRequestBody().readAllBytes())); return;
        case "systempw": systemPassword(x, q); return;
        case "time": reply(x, 200, time(q)); return;
        case "getdaemonoutput": text(x, output.toString()); return;
        case "moduleInfo": reply(x, 200, modules()); return;
        // These requests are only logged and answered with ok, and nothing is installed or
        // changed, whereas a real daemon carries out an update it is sent.
        case "updatedaemon": case "report": case "requeststate": log(first + " " + q); reply(x, 200, "<ok/>"); return;
        case "logfilter": reply(x, 200, logFilter(path, q)); return;
        case "nreconfig": reply(x, 200, nreConfig(q)); return;
        case "tcpip": reply(x, 200, tcpIp(q)); return;
        // A real daemon reboots the host or shuts itself down on these requests; here the daemon
        // goes on answering and the machine is untouched.
        case "reboot": case "stopdaemon": log(first + " asked: the stand-in host does neither"); reply(x, 200, "<ok/>"); return;
        default: error(x, 404, "no such request: " + path);
      }
    }
    catch (Exception e)
    {
      error(x, 500, String.valueOf(e));
    }
  }

  /** The signed in user, or null when a challenge was answered (digest, realm "platform"). */
  private String signIn(HttpExchange x) throws IOException
  {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.startsWith("Digest "))
    {
      Map<String, String> f = new LinkedHashMap<>();
      Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth.substring(7));
      while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
      String user = f.get("username"), pass = users.get(user);
      if (pass != null && nonce.equals(f.get("nonce")))
      {
        String ha1 = md5(user + ":" + REALM + ":" + pass), ha2 = md5(x.getRequestMethod() + ":" + f.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
        if (expected.equals(f.get("response"))) return user;
      }
    }
    x.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
    drain(x);
    x.sendResponseHeaders(401, -1);
    x.close();
    return null;
  }

////////////////////////////////////////////////////////////////
// Host properties
////////////////////////////////////////////////////////////////

  private String platformInfo()
  {
    StringBuilder s = new StringBuilder("<platform hostId='" + esc(hostId()) + "' daemonVersion='4.10' httpPort='" + getPort() +
      "' brandId='' embedded='false' maxStations='32' allowStationRestart='true' arch='" + esc(System.getProperty("os.arch")) + "'>");
    s.append("<os name='" + esc(System.getProperty("os.name")) + "' desc='" + esc(System.getProperty("os.name")) +
      "' version='" + esc(System.getProperty("os.version")) + "' installable='false'/>");
    s.append("<vm name='" + esc(System.getProperty("java.vm.name")) + "' vendor='" + esc(System.getProperty("java.vm.vendor")) +
      "' version='" + esc(System.getProperty("java.version")) + "'/>");
    s.append("<model name='Stand-in' desc='Stand-in platform daemon'/>");
    s.append("<runtimeProfileSupport><profile name='rt' supportLevel='required'/><profile name='ux' supportLevel='optional' enabled='true'/>" +
      "<profile name='wb' supportLevel='optional' enabled='true'/><profile name='doc' supportLevel='optional' enabled='true'/></runtimeProfileSupport>");
    File f = home;
    s.append("<filesystems><filesystem name='" + esc(f.getPath()) + "' totalBytes='" + f.getTotalSpace() + "' freeBytes='" + f.getUsableSpace() + "'/></filesystems>");
    com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean)java.lang.management.ManagementFactory.getOperatingSystemMXBean();
    s.append("<cpu nCpus='" + os.getAvailableProcessors() + "' currentUtilization='" + Math.round(Math.max(0, os.getCpuLoad()) * 100) + "' overallUtilization='-1'/>");
    s.append("<physicalMemory totalBytes='" + os.getTotalMemorySize() + "' freeBytes='" + os.getFreeMemorySize() + "'/>");
    // the servlets it answers (a client reads full access from "reboot")
    s.append("<servlets>");
    for (String n : SERVLETS) s.append("<servlet name='").append(n).append("'/>");
    return s.append("</servlets></platform>").toString();
  }

  private static final String[] SERVLETS = { "platformInfo", "applist", "station", "auth", "acctmgt", "sharedKey", "crypto",
    "systempw", "time", "getdaemonoutput", "moduleInfo", "updatedaemon", "logfilter", "nreconfig", "tcpip", "reboot" };

  private static String hostId()
  {
    String id = System.getProperty("niagara.hostId");
    if (id != null) return id;
    try { return "Host-" + String.format("%08X", InetAddress.getLocalHost().getHostName().hashCode()); }
    catch (IOException e) { return "Host-localhost"; }
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  private void files(HttpExchange x, String rawPath, Map<String, String> q) throws Exception
  {
    File f = local(rawPath);
    String method = x.getRequestMethod();
    String tx = q.get("transaction");

    if ("true".equals(q.get("validatePBE"))) { reply(x, 200, validator(q.get("encodingSalt"), q.get("encodingIterationCount")).equals(q.get("encodingValidator")) ? "<ok/>" : "<error><message><nonlocalized text='passphrase does not match'/></message></error>"); return; }
    if ("true".equals(q.get("transactioninfo")))
    {
      String id = newTransaction();
      String salt = HexFormat.of().formatHex(new byte[16]);
      reply(x, 200, "<transaction transactionId='" + id + "' encodingSalt='" + salt + "' encodingIterationCount='10000' encodingValidator='" + esc(validator(salt, "10000")) + "'/>");
      return;
    }
    if ("commit".equals(tx)) { commit(q.get("transactionId")); reply(x, 200, "<transaction><message><nonlocalized text='transfer complete'/></message></transaction>"); return; }
    if ("abort".equals(tx)) { transactions.remove(q.get("transactionId")); reply(x, 200, "<ok/>"); return; }
    if ("true".equals(q.get("fsinfo")))
    {
      reply(x, 200, "<filesystem totalKb='" + home.getTotalSpace() / 1024 + "' freeKb='" + home.getUsableSpace() / 1024 + "' maxFileCount='-1' currentFileCount='-1'/>");
      return;
    }

    // an operation of a file transfer
    boolean mkdir = "true".equals(q.get("mkdir")), rename = q.get("rename") != null;
    if (tx != null && (method.equals("POST") || method.equals("DELETE") || mkdir || rename))
    {
      String id = tx.equals("current") ? q.get("transactionId") : newTransaction();
      List<Runnable> ops = tx.equals("standalone") ? new ArrayList<>() : transactions.get(id);
      if (ops == null) { error(x, 409, "no transaction " + id); return; }
      if (method.equals("POST"))
      {
        byte[] body = x.getRequestBody().readAllBytes();
        ops.add(() -> write(f, body));
      }
      else if (method.equals("DELETE")) ops.add(() -> delete(f));
      else if (mkdir) ops.add(f::mkdirs);
      else { File to = new File(f.getParentFile(), q.get("rename")); ops.add(() -> f.renameTo(to)); }
      if (tx.equals("standalone")) ops.forEach(Runnable::run);
      x.getResponseHeaders().set("transactionId", id);
      reply(x, method.equals("POST") ? 201 : 200, "<ok/>");
      return;
    }

    if (!f.exists()) { error(x, 404, rawPath + " not found"); return; }
    if (method.equals("HEAD"))
    {
      x.getResponseHeaders().set("Content-Type", f.isDirectory() ? "application/x-baja-directory" : "application/octet-stream");
      x.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
      if (f.isFile() && "true".equals(q.get("sendCrc"))) x.getResponseHeaders().set("File-CRC", String.valueOf(crc(f)));
      x.sendResponseHeaders(200, -1);
      x.close();
      return;
    }
    if (f.isDirectory())
    {
      StringBuilder s = new StringBuilder();
      listing(s, f, f.getName(), "true".equals(q.get("recurse")), "true".equals(q.get("sendCrc")), true);
      reply(x, 200, s.toString());
      return;
    }
    x.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
    byte[] bytes = Files.readAllBytes(f.toPath());
    x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
  }

  /** The file of a daemon uri path: /niagara under niagara, /niagara_user under niagara_user, /files under files. */
  private File local(String rawPath)
  {
    File f = home;
    for (String name : rawPath.split("/"))
    {
      if (name.isEmpty()) continue;
      String n = URLDecoder.decode(name, StandardCharsets.UTF_8);
      if (n.equals("..")) throw new IllegalArgumentException("no .. in daemon paths");
      f = new File(f, n);
    }
    return f;
  }

  private void listing(StringBuilder s, File dir, String name, boolean recurse, boolean crc, boolean top)
  {
    s.append("<dir name='").append(esc(name)).append("' lastModified='").append(httpDate(dir.lastModified())).append('\'');
    if (top) s.append(" localPath='").append(esc(dir.getPath())).append('\'');
    s.append('>');
    File[] kids = dir.listFiles();
    if (kids != null)
    {
      java.util.Arrays.sort(kids);
      for (File k : kids)
      {
        if (k.isDirectory())
        {
          if (recurse) listing(s, k, k.getName(), true, crc, false);
          else s.append("<dir name='").append(esc(k.getName())).append("' lastModified='").append(httpDate(k.lastModified())).append("'/>");
        }
        else
        {
          s.append("<file name='").append(esc(k.getName())).append("' size='").append(k.length())
           .append("' lastModified='").append(httpDate(k.lastModified())).append('\'');
          if (crc) s.append(" crc='").append(crc(k)).append('\'');
          s.append("/>");
        }
      }
    }
    s.append("</dir>");
  }

  private String newTransaction()
  {
    String id = UUID.randomUUID().toString();
    transactions.put(id, new ArrayList<>());
    return id;
  }

  private void commit(String id)
  {
    List<Runnable> ops = transactions.remove(id);
    if (ops == null) throw new IllegalStateException("no transaction " + id);
    ops.forEach(Runnable::run);
    log("transaction " + id + ": " + ops.size() + " operation(s) done");
  }

  private static void write(File f, byte[] body)
  {
    try
    {
      f.getParentFile().mkdirs();
      File tmp = new File(f.getParentFile(), f.getName() + ".transfer");
      Files.write(tmp.toPath(), body);
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) { throw new IllegalStateException(e); }
  }

  private static void delete(File f)
  {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    f.delete();
  }

  private static long crc(File f)
  {
    try (InputStream in = Files.newInputStream(f.toPath()))
    {
      CRC32 crc = new CRC32();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
      return crc.getValue();
    }
    catch (IOException e) { return -1; }
  }

////////////////////////////////////////////////////////////////
// Stations
////////////////////////////////////////////////////////////////

  private File stationsDir() { return new File(home, "niagara_user/stations"); }

  /** The station elements of the stations (only the one named, when one is). */
  private String stations(String only)
  {
    StringBuilder s = new StringBuilder();
    File[] dirs = stationsDir().listFiles(File::isDirectory);
    if (dirs != null)
    {
      java.util.Arrays.sort(dirs);
      for (File d : dirs)
      {
        String n = d.getName();
        if (only != null && !only.equals(n)) continue;
        s.append("<station name='").append(esc(n)).append("'><status value='").append(stationStatus.getOrDefault(n, "idle"))
         .append("'/><autostart value='").append(autoStart.getOrDefault(n, false)).append("'/><autorestart value='")
         .append(autoRestart.getOrDefault(n, false)).append("'/><foxport value='1911'/><httpport value='80'/></station>");
      }
    }
    return s.toString();
  }

  private void station(HttpExchange x, Map<String, String> q) throws IOException
  {
    String action = q.getOrDefault("action", "list"), name = q.get("station");
    if (name != null && !new File(stationsDir(), name).isDirectory() && !action.equals("list")) { error(x, 404, "no station " + name); return; }
    switch (action)
    {
      case "list": reply(x, 200, "<stations>" + stations(name) + "</stations>"); return;
      case "start": stationStatus.put(name, "running"); break;
      case "stop": case "kill": stationStatus.put(name, "idle"); break;
      case "restart": stationStatus.put(name, "running"); break;
      case "delete": delete(new File(stationsDir(), name)); stationStatus.remove(name); break;
      case "update":
        autoStart.put(name, Boolean.parseBoolean(q.get("isautostart")));
        autoRestart.put(name, Boolean.parseBoolean(q.get("isautorestart")));
        break;
      // The output is one made-up line giving the kept status, not the console output of a running
      // station as a real daemon returns, since no station process exists here.
      case "getoutput": text(x, "station " + name + ": " + stationStatus.getOrDefault(name, "idle") + "\n"); return;
      default: break;
    }
    log("station " + name + " " + action);
    reply(x, 200, "<ok/>");
  }

////////////////////////////////////////////////////////////////
// Users
////////////////////////////////////////////////////////////////

  private void auth(HttpExchange x, Map<String, String> q) throws Exception
  {
    if (q.containsKey("reqUsername"))
    {
      String user = decrypt(q, "reqUsername"), pass = decrypt(q, "reqPassword");
      if (pass != null && pass.equals(users.get(user))) reply(x, 200, "<ok/>");
      else error(x, 403, "user or password is not valid");
      return;
    }
    String defaultUser = users.containsKey("admin") && users.get("admin").isEmpty() ? "true" : "false";
    reply(x, 200, "<authInfo><auth type='digest' readonly='false'><admingroup name='" + ADMIN_GROUP + "'/><user name='admin' default='" + defaultUser + "'/></auth></authInfo>");
  }

  private void accounts(HttpExchange x, Map<String, String> q) throws Exception
  {
    String update = q.get("update");
    if ("true".equals(q.get("check")))
    {
      String pass = decrypt(q, "password");
      if (pass != null && pass.equals(users.get(decrypt(q, "user")))) reply(x, 200, "<ok/>");
      else error(x, 403, "user or password is not valid");
      return;
    }
    if ("adduser".equals(update)) { users.put(decrypt(q, "user"), decrypt(q, "password")); log("user added"); }
    else if ("deluser".equals(update)) { users.remove(q.get("user")); log("user " + q.get("user") + " deleted"); }
    else if (update == null)
    {
      StringBuilder s = new StringBuilder("<accounts><group name='" + ADMIN_GROUP + "'>");
      for (String u : users.keySet()) s.append("<user name='").append(esc(u)).append("' description=''/>");
      reply(x, 200, s.append("</group></accounts>").toString());
      return;
    }
    reply(x, 200, "<ok/>");
  }

  /** A key the client made of the signed in user's password: checked, then kept by name. */
  private void sharedKey(HttpExchange x, String user, Map<String, String> q) throws Exception
  {
    if (q.containsKey("encryptionAlgorithmBundles")) { reply(x, 200, "<sharedKey bundle='pbkdf2-sha256.1'/>"); return; }
    byte[] salt = Base64.getDecoder().decode(q.get("salt")), iv = Base64.getDecoder().decode(q.get("iv"));
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(users.get(user).toCharArray(), salt, 10000, 128)).getEncoded();
    String name = q.get("name");
    if (!name.equals(new String(aes(key, iv, Base64.getDecoder().decode(q.get("message"))), StandardCharsets.UTF_8)))
    {
      error(x, 403, "shared key does not verify");
      return;
    }
    sharedKeys.put(name, new byte[][] { key, iv });
    reply(x, 200, "<ok/>");
  }

  private String decrypt(Map<String, String> q, String param) throws Exception
  {
    byte[][] k = sharedKeys.get(q.get("sharedKeyName"));
    String v = q.get(param);
    if (k == null || v == null) return null;
    return new String(aes(k[0], k[1], Base64.getDecoder().decode(v)), StandardCharsets.UTF_8);
  }

  private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception
  {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  private void systemPassword(HttpExchange x, Map<String, String> q) throws Exception
  {
    if ("true".equals(q.get("update")))
    {
      String old = decrypt(q, "oldSystemPassword");
      if (!systemPassphrase.equals(old)) { error(x, 403, "system passphrase does not match"); return; }
      systemPassphrase = decrypt(q, "systemPassword");
      reply(x, 200, "<ok/>");
      return;
    }
    if ("true".equals(q.get("check")))
    {
      String p = q.containsKey("oldSystemPassword") ? decrypt(q, "oldSystemPassword") : decrypt(q, "systemPassword");
      if (q.containsKey("oldSystemPassword") && !systemPassphrase.equals(p)) { error(x, 403, "system passphrase does not match"); return; }
      reply(x, 200, "<ok/>");
      return;
    }
    reply(x, 200, "<systemPassword default='" + systemPassphrase.isEmpty() + "' readonly='false'/>");
  }

  /** The validator of the system passphrase's key with the salt and count, as the runtime's PBE encoding makes it. */
  private String validator(String saltHex, String iterations) throws Exception
  {
    return new com.tridium.nre.security.PBEEncodingKey(com.tridium.nre.security.SecretChars.fromString(systemPassphrase),
      saltHex == null ? "" : saltHex, Integer.parseInt(iterations == null ? "1" : iterations)).getEncodedValidator();
  }

////////////////////////////////////////////////////////////////
// Time and modules
////////////////////////////////////////////////////////////////

  /** The time and zone of this machine; an update of them is not done (the stand-in leaves the clock alone). */
  private String time(Map<String, String> q)
  {
    if ("true".equals(q.get("update"))) { log("time update asked: not done"); return "<ok/>"; }
    TimeZone tz = TimeZone.getDefault();
    StringBuilder s = new StringBuilder("<time millis='" + System.currentTimeMillis() + "' timeZone='" + esc(tz.getID()) + "'>");
    s.append("<zone id='").append(esc(tz.getID())).append("'/>");
    if ("true".equals(q.get("sendTimeZones")))
    {
      s.append("<zones>");
      for (String id : TimeZone.getAvailableIDs()) s.append("<zone id='").append(esc(id)).append("'/>");
      s.append("</zones>");
    }
    return s.append("</time>").toString();
  }

  /** The module parts of the jars in niagara/modules (each jar's META-INF/module.xml). */
  private String modules()
  {
    StringBuilder s = new StringBuilder("<moduleList>");
    File[] jars = new File(home, "niagara/modules").listFiles((d, n) -> n.endsWith(".jar"));
    if (jars != null)
      for (File jar : jars)
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar))
        {
          java.util.zip.ZipEntry e = z.getEntry("META-INF/module.xml");
          if (e == null) continue;
          String xml = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "");
          s.append("<moduleInfo fileName='").append(esc(jar.getName())).append("' size='").append(jar.length()).append("'>").append(xml).append("</moduleInfo>");
        }
        catch (IOException ignore) {}
    return s.append("</moduleList>").toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static Map<String, String> query(String raw)
  {
    Map<String, String> q = new LinkedHashMap<>();
    if (raw == null) return q;
    for (String p : raw.split("&"))
    {
      int i = p.indexOf('=');
      q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
            i < 0 ? "" : URLDecoder.decode(p.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static void drain(HttpExchange x) throws IOException { x.getRequestBody().readAllBytes(); }

  private void reply(HttpExchange x, int code, String xml) throws IOException
  {
    drain(x);
    byte[] b = ("<?xml version='1.0' encoding='UTF-8'?>\n" + xml).getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/xml");
    x.sendResponseHeaders(code, b.length);
    try (OutputStream out = x.getResponseBody()) { out.write(b); }
  }

  private void text(HttpExchange x, String text) throws IOException
  {
    drain(x);
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/plain");
    x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
    try (OutputStream out = x.getResponseBody()) { out.write(b); }
  }

  private void error(HttpExchange x, int code, String text) throws IOException
  {
    log("error " + code + ": " + text);
    reply(x, code, "<error code='" + code + "'><message><nonlocalized text='" + esc(text) + "'/></message></error>");
  }

  /** logfilter/get lists the log levels; logfilter/set?name=level sets (and with save=true keeps) them. */
  private String logFilter(String path, Map<String, String> q)
  {
    if (path.endsWith("/set"))
      for (Map.Entry<String, String> e : q.entrySet())
        if (!e.getKey().equals("save") && !e.getKey().equals("csrfToken")) { logLevels.put(e.getKey(), e.getValue()); log("log level " + e.getKey() + "=" + e.getValue()); }
    if (!path.endsWith("/get")) return "<ok/>";
    StringBuilder s = new StringBuilder("<logfilter>");
    for (Map.Entry<String, String> e : logLevels.entrySet())
      s.append("<log name='").append(esc(e.getKey())).append("' level='").append(esc(e.getValue())).append("'/>");
    return s.append("</logfilter>").toString();
  }

  /** The runtime's memory settings (MB); an update is kept for the next start (which the stand-in never does). */
  private String nreConfig(Map<String, String> q)
  {
    if ("true".equals(q.get("update")))
    {
      for (String k : nreMemory.keySet()) if (q.containsKey(k)) nreMemory.put(k, q.get(k));
      log("nre memory update " + nreMemory);
      return "<ok/>";
    }
    StringBuilder s = new StringBuilder("<nreconfig version='2'");
    for (Map.Entry<String, String> e : nreMemory.entrySet()) s.append(' ').append(e.getKey()).append("='").append(e.getValue()).append('\'');
    return s.append("/>").toString();
  }

  /**
   * The host's TCP/IP settings: read, or updated (the host's attributes, or one adapter's with
   * adapterId) and saved. Kept, not applied: the stand-in changes none of this machine's settings.
   */
  private synchronized String tcpIp(Map<String, String> q)
  {
    if ("true".equals(q.get("update")))
    {
      Map<String, String> target = q.containsKey("adapterId") ? tcpAdapters.get(q.get("adapterId")) : tcpHost;
      if (target == null) return "<error message='no adapter " + esc(q.get("adapterId")) + "'/>";
      for (Map.Entry<String, String> e : q.entrySet())
        if (!List.of("update", "save", "adapterId").contains(e.getKey())) target.put(e.getKey(), e.getValue());
      log("tcpip " + ("true".equals(q.get("save")) ? "saved" : "update " + q));
      return "<ok/>";
    }
    StringBuilder s = new StringBuilder("<tcpIpSettings isReadonly='false' usesAdapterLevelSettings='false'");
    for (Map.Entry<String, String> e : tcpHost.entrySet())
      if (!e.getKey().endsWith("nsHosts")) s.append(' ').append(e.getKey()).append("='").append(esc(e.getValue())).append('\'');
    s.append("><dnsHosts>");
    for (String h : tcpHost.getOrDefault("dnsHosts", "").split(",")) if (!h.isEmpty()) s.append("<dnsHost ipAddress='").append(esc(h)).append("'/>");
    s.append("</dnsHosts><adapters>");
    for (Map.Entry<String, Map<String, String>> a : tcpAdapters.entrySet())
    {
      s.append("<adapter id='").append(esc(a.getKey())).append('\'');
      for (Map.Entry<String, String> e : a.getValue().entrySet()) s.append(' ').append(e.getKey()).append("='").append(esc(e.getValue())).append('\'');
      s.append("/>");
    }
    return s.append("</adapters></tcpIpSettings>").toString();
  }

  private void log(String line) { output.append(Instant.now()).append(' ').append(line).append('\n'); }

  private static String httpDate(long millis) { return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC)); }

  private static String md5(String s)
  {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  static String esc(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
  }

  static final String REALM = "platform";
  static final String ADMIN_GROUP = "platformAdmins";

  private final File home;
  private final int port;
  private HttpServer server;
  private final Map<String, String> users = new ConcurrentHashMap<>();
  private final Map<String, byte[][]> sharedKeys = new ConcurrentHashMap<>();
  /** The daemon's crypto servlet (see DaemonCrypto). */
  private DaemonCrypto crypto;
  private synchronized DaemonCrypto crypto() { if (crypto == null) crypto = new DaemonCrypto(home, sharedKeys::get); return crypto; }
  private final Map<String, List<Runnable>> transactions = new ConcurrentHashMap<>();
  private final Map<String, String> stationStatus = new ConcurrentHashMap<>();
  private final Map<String, String> logLevels = new java.util.TreeMap<>(Map.of("daemon", "message", "station", "message"));
  private final Map<String, String> nreMemory = new LinkedHashMap<>(Map.of("heapSpaceSize", "256", "metaSpaceSize", "64", "ramDiskSize", "32", "codeCacheSize", "32", "systemSize", "128"));
  private final Map<String, String> tcpHost = new LinkedHashMap<>(Map.of("hostname", "localhost", "domain", "", "defaultGateway", "", "dnsHosts", ""));
  private final Map<String, Map<String, String>> tcpAdapters = new LinkedHashMap<>(Map.of("eth0", new LinkedHashMap<>(Map.of(
    "desc", "Stand-in adapter", "enabled", "true", "canUseDhcp", "true", "dhcpEnabled", "true", "ipAddress", "", "subnetMask", ""))));
  private final Map<String, Boolean> autoStart = new ConcurrentHashMap<>();
  private final Map<String, Boolean> autoRestart = new ConcurrentHashMap<>();
  private final String nonce = UUID.randomUUID().toString().replace("-", "");
  private final String csrfToken = UUID.randomUUID().toString();
  private final StringBuffer output = new StringBuffer();
  private volatile String systemPassphrase = "";
}
