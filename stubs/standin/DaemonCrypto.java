// The stand-in platform daemon's crypto servlet ("crypto?action=..."): the platform's own key store
// (<daemon home>/security/keystore.p12), user trust and untrusted stores, exemptions, and the JDK's
// trust store as the system one. It answers the platform crypto messages (a workbench's certificate
// manager on the platform, the certificate wizard, provisioning): aliases, certificates and chains,
// find, set and delete entries, key entries (keys travel encrypted with the session's shared key),
// self-signed certificate generation with its status, signing requests, exemptions, providers, and
// save. The stores are PKCS#12, protected with the daemon's store password (the system property
// standin.daemon.storePassword, "daemon" by default). Replies are the XML documents that
// com.tridium.platcrypto.daemon.BPlatCryptoManager reads.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreExemptionStore;
import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.provider.NProvider;

public class DaemonCrypto
{
  /** The crypto stores under the daemon's home; keys names the shared keys (key, iv) by name. */
  public DaemonCrypto(File home, Function<String, byte[][]> keys)
  {
    File dir = new File(home, "security");
    dir.mkdirs();
    char[] pw = System.getProperty("standin.daemon.storePassword", "daemon").toCharArray();
    stores.put("USER_KEY_STORE", new CoreKeyStore(new File(dir, "keystore.p12"), "PKCS12", pw, false));
    stores.put("USER_TRUST_STORE", new CoreKeyStore(new File(dir, "userTrustStore.p12"), "PKCS12", pw, false));
    stores.put("USER_UNTRUSTED_STORE", new CoreKeyStore(new File(dir, "userUntrustedStore.p12"), "PKCS12", pw, false));
    File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
    stores.put("SYSTEM_TRUST_STORE", new CoreKeyStore(cacerts, "PKCS12",
      System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray(), true));
    exemptions = new CoreExemptionStore(new File(dir, "exemptions.txt"));
    this.keys = keys;
  }

  /** The reply to a crypto message (its query parameters, and its body when posted). */
  public String handle(Map<String, String> q, byte[] body) throws Exception
  {
    String action = q.getOrDefault("action", "");
    CoreKeyStore store = stores.get(q.getOrDefault("keyStoreType", "USER_KEY_STORE"));
    String alias = q.get("alias");
    switch (action)
    {
      case "sendAliases":
      {
        StringBuilder r = new StringBuilder("<aliases>");
        for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); )
        {
          String a = e.nextElement();
          r.append("<alias name='").append(PlatformDaemon.esc(a)).append("' key='").append(store.isKeyEntry(a))
           .append("' created='").append(store.getCreationDate(a).getTime()).append("'/>");
        }
        return r.append("</aliases>").toString();
      }
      case "getCertificate": return cert(store.getCertificate(alias));
      case "getCertificateChain": return chain("certChain", "", store.getCertificateChain(alias));
      case "getCertificates":
      {
        StringBuilder r = new StringBuilder("<entries>");
        for (Enumeration<NX509CertificateEntry> e = store.getCertificates(); e.hasMoreElements(); )
        {
          NX509CertificateEntry entry = e.nextElement();
          r.append(chain("entry", " alias='" + PlatformDaemon.esc(entry.getAlias()) + "'", entry.getCertificateChain()));
        }
        return r.append("</entries>").toString();
      }
      case "getCertificateAlias": return aliasOf(store.getCertificateAlias(NX509Certificate.decodeFromString(xml(body).string().trim())));
      case "findCertificate": return aliasOf(store.findCertificate(NX509Certificate.decodeFromString(xml(body).string().trim())));
      case "deleteEntry": store.deleteEntry(alias); return OK;
      case "setCertificateEntry": store.setCertificateEntry(alias, NX509Certificate.decodeFromString(xml(body).string().trim())); return OK;
      case "setKeyEntry": case "setKeyEntryWithResponse":
      {
        XElem entry = xml(body);
        Key key = NKey.decodeFromString(new String(aes(Cipher.DECRYPT_MODE, q.get("sharedKeyName"),
          Base64.getMimeDecoder().decode(entry.elem("key").string().trim())), StandardCharsets.UTF_8));
        XElem[] certs = entry.elem("certChain") == null ? new XElem[0] : entry.elem("certChain").elems("certificate");
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) chain[i] = NX509Certificate.decodeFromString(certs[i].string().trim());
        store.setKeyEntry(alias, key, secret(q, "passwd"), chain);
        return OK;
      }
      case "getKey":
      {
        Key key = store.getKey(alias, secret(q, "passwd"));
        if (key == null) return "<key/>";
        byte[] enc = aes(Cipher.ENCRYPT_MODE, q.get("sharedKeyName"), NKey.encodeToString(key).getBytes(StandardCharsets.UTF_8));
        return "<key>" + Base64.getEncoder().encodeToString(enc) + "</key>";
      }
      case "saveKeyStore": store.save(); return OK;
      case "generateCert":
      {
        NCertificateParameters params = new NCertificateParameters(new String(secret(q, "certParams")));
        int id = nextRequest.incrementAndGet();
        requests.put(id, ICoreCryptoManager.STATUS_PENDING);
        Thread t = new Thread(() ->
        {
          try
          {
            KeyPair pair = CertUtils.generateKeyPair(params.getKeySize());
            X509Certificate cert = CertUtils.generateSelfSignedCert(params, pair);
            CoreKeyStore keyStore = stores.get("USER_KEY_STORE");
            keyStore.setKeyEntry(params.getAlias(), pair.getPrivate(), null, new X509Certificate[] { cert });
            keyStore.save();
            requests.put(id, ICoreCryptoManager.STATUS_DONE);
          }
          catch (Exception e)
          {
            requests.put(id, ICoreCryptoManager.STATUS_FAILED);
          }
        }, "DaemonCrypto:generateCert");
        t.setDaemon(true);
        t.start();
        return "<request id='" + id + "'/>";
      }
      case "genCertStatus":
        return "<status value='" + requests.getOrDefault(Integer.parseInt(q.get("requestId")), ICoreCryptoManager.STATUS_UNKNOWN) + "'/>";
      case "generateCsr":
      {
        X509Certificate cert = store.getCertificate(alias);
        Key key = store.getKey(alias, secret(q, "passwd"));
        if (cert == null || !(key instanceof java.security.PrivateKey)) throw new IllegalArgumentException("no key entry " + alias);
        return "<csr>" + NPKCS10CertificationRequest.make(CertUtils.generateCSR(cert, (java.security.PrivateKey)key)).encodeToString() + "</csr>";
      }
      case "getExemptions":
      {
        StringBuilder r = new StringBuilder("<exemptions>");
        for (Enumeration<NHostExemption> e = exemptions.exemptions(); e.hasMoreElements(); )
          r.append("<exemption>").append(PlatformDaemon.esc(e.nextElement().encodeToString())).append("</exemption>");
        return r.append("</exemptions>").toString();
      }
      case "getExemption":
      {
        NHostExemption ex = exemptions.getExemption(q.get("host"));
        return ex == null ? "<exemption/>" : "<exemption>" + PlatformDaemon.esc(ex.encodeToString()) + "</exemption>";
      }
      case "setExemption": exemptions.setExemption(NHostExemption.make(xml(body).string().trim())); return OK;
      case "deleteExemption": exemptions.deleteExemption(q.get("host")); return OK;
      case "saveExemptions": exemptions.save(); return OK;
      case "getProvider":
      {
        StringBuilder r = new StringBuilder("<providers>");
        for (java.security.Provider p : java.security.Security.getProviders())
          if (q.get("name") == null || p.getName().equals(q.get("name")))
            r.append("<provider>").append(PlatformDaemon.esc(NProvider.make(p).encodeToString())).append("</provider>");
        return r.append("</providers>").toString();
      }
      default: throw new IllegalArgumentException("no crypto action " + action);
    }
  }

  private static String cert(X509Certificate c) throws Exception
  {
    return c == null ? "<certificate/>" : "<certificate>" + NX509Certificate.encodeToString(c) + "</certificate>";
  }

  private static String chain(String elem, String attrs, X509Certificate[] chain) throws Exception
  {
    StringBuilder r = new StringBuilder("<").append(elem).append(attrs).append('>');
    if (chain != null) for (X509Certificate c : chain) r.append(cert(c));
    return r.append("</").append(elem).append('>').toString();
  }

  private static String aliasOf(String alias) { return "<alias name='" + (alias == null ? "" : PlatformDaemon.esc(alias)) + "'/>"; }

  private static XElem xml(byte[] body) throws Exception { return XParser.make(new String(body, StandardCharsets.UTF_8)).parse(); }

  /** The secret parameter decrypted with the message's shared key; null when absent. */
  private char[] secret(Map<String, String> q, String param) throws Exception
  {
    String v = q.get(param);
    if (v == null || v.isEmpty()) return null;
    return new String(aes(Cipher.DECRYPT_MODE, q.get("sharedKeyName"), Base64.getMimeDecoder().decode(v)), StandardCharsets.UTF_8).toCharArray();
  }

  private byte[] aes(int mode, String keyName, byte[] data) throws Exception
  {
    byte[][] k = keyName == null ? null : keys.apply(keyName);
    if (k == null) throw new SecurityException("unknown shared key " + keyName);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(k[1]));
    return c.doFinal(data);
  }

  private static final String OK = "<ok/>";

  private final Map<String, CoreKeyStore> stores = new ConcurrentHashMap<>();
  private final CoreExemptionStore exemptions;
  private final Function<String, byte[][]> keys;
  private final Map<Integer, Integer> requests = new ConcurrentHashMap<>();
  private final AtomicInteger nextRequest = new AtomicInteger();
}
