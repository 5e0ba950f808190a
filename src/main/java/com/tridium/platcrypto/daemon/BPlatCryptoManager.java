/*
 * Implements the crypto manager interface against a remote platform daemon by turning each store,
 * exemption and provider call into one crypto servlet message sent over the daemon session, with
 * the reply parsed by send into an XML root element. PlatStore and PlatExemptionStore objects hold
 * no copies of entries, only a store id string and the outer session. Every query therefore asks
 * the daemon again, and load does nothing. Keys, passwords and certificate parameters are handed
 * to their messages together with the session's shared secret key, and a key that comes back is
 * decrypted with that same key.
 */
package com.tridium.platcrypto.daemon;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.install.BDaemonPlatform;
import com.tridium.platcrypto.daemon.messages.CertGenerationStatusMessage;
import com.tridium.platcrypto.daemon.messages.CryptoServletMessage;
import com.tridium.platcrypto.daemon.messages.DeleteEntryMessage;
import com.tridium.platcrypto.daemon.messages.DeleteExemptionMessage;
import com.tridium.platcrypto.daemon.messages.FindCertificateMessage;
import com.tridium.platcrypto.daemon.messages.GenerateCertificateMessage;
import com.tridium.platcrypto.daemon.messages.GenerateCsrMessage;
import com.tridium.platcrypto.daemon.messages.GetCertificateAliasMessage;
import com.tridium.platcrypto.daemon.messages.GetCertificateChainMessage;
import com.tridium.platcrypto.daemon.messages.GetCertificateMessage;
import com.tridium.platcrypto.daemon.messages.GetCertificatesMessage;
import com.tridium.platcrypto.daemon.messages.GetExemptionMessage;
import com.tridium.platcrypto.daemon.messages.GetExemptionsMessage;
import com.tridium.platcrypto.daemon.messages.GetKeyMessage;
import com.tridium.platcrypto.daemon.messages.GetProviderMessage;
import com.tridium.platcrypto.daemon.messages.SaveExemptionMessage;
import com.tridium.platcrypto.daemon.messages.SaveMessage;
import com.tridium.platcrypto.daemon.messages.SendAliasesMessage;
import com.tridium.platcrypto.daemon.messages.SetCertificateEntryMessage;
import com.tridium.platcrypto.daemon.messages.SetExemptionMessage;
import com.tridium.platcrypto.daemon.messages.SetKeyEntryMessage;
import com.tridium.platform.daemon.BDaemonSession;

/**
 * BPlatCryptoManager is the crypto manager of a remote platform: its key store, trust stores,
 * exemptions and providers are the platform daemon's, reached with the crypto servlet messages
 * (daemon.messages) over the daemon session. Secrets (passwords, keys, certificate parameters)
 * travel encrypted with the session's shared key.
 *
 * The daemon answers each message with an XML document: {@code <aliases>} of {@code <alias
 * name key created/>}, {@code <certificate>} and {@code <certChain>} of base64 certificates,
 * {@code <entries>} of {@code <entry alias>} chains, {@code <alias name/>} for a found
 * certificate, {@code <key>} (encrypted with the shared key), {@code <request id/>} and
 * {@code <status value/>} for certificate generation, {@code <csr>}, {@code <exemptions>} and
 * {@code <providers>}, or {@code <ok/>}.
 */
public class BPlatCryptoManager
  extends BObject
  implements ICoreCryptoManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatCryptoManager.class);

  /**
   * The session is the only state; every store and provider view created later sends through it.
   */
  public BPlatCryptoManager(BDaemonSession session)
  {
    this.session = session;
  }

  /** The crypto manager of the platform's daemon session. */
  public static BPlatCryptoManager make(BDaemonPlatform platform)
  {
    // Any manager built from the same platform talks to the daemon of that platform's session.
    return new BPlatCryptoManager(platform.getDaemonSession());
  }

  public BDaemonSession getDaemonSession() { return session; }

////////////////////////////////////////////////////////////////
// ICoreCryptoManager
////////////////////////////////////////////////////////////////

  public ICoreKeyStore getKeyStore() { return new PlatStore(CryptoStoreId.USER_KEY_STORE); }
  /**
   * Each getter returns a new PlatStore bound to one store id; creating it sends nothing, and two
   * stores from separate calls see the same daemon data.
   */
  public ICoreTrustStore getUserTrustStore() { return new PlatStore(CryptoStoreId.USER_TRUST_STORE); }
  public ICoreTrustStore getUserUntrustedStore() { return new PlatStore(CryptoStoreId.USER_UNTRUSTED_STORE); }
  public ICoreTrustStore getSystemTrustStore() { return new PlatStore(CryptoStoreId.SYSTEM_TRUST_STORE); }
  public ICoreExemptionStore getExemptionStore() { return new PlatExemptionStore(); }

  public ICoreProviderInfo getProviderInfo()
  {
    // The provider view is also built anew on each call, and each of its methods sends its own
    // GetProviderMessage.
    return new ICoreProviderInfo()
    {
      public Enumeration<? extends IProvider> providers() throws Exception
      {
        List<IProvider> list = new ArrayList<>();
        // Each provider element's text is decoded separately; a reply with no provider elements
        // gives an empty enumeration.
        for (XElem p : send(new GetProviderMessage()).elems("provider")) list.add(NProvider.decodeFromString(p.string()));
        return Collections.enumeration(list);
      }

      public IProvider getProvider(String name) throws Exception
      {
        // A reply without a provider element yields null rather than an error.
        XElem p = send(new GetProviderMessage(name)).elem("provider");
        return p == null ? null : NProvider.decodeFromString(p.string());
      }
    };
  }

  public int generateSelfSignedCert(NCertificateParameters params) throws Exception
  {
    // The reply's id attribute is the request id to pass to getCertGenerationStatus while
    // generation runs on the daemon; the certificate parameters are sent with the shared secret
    // key.
    return send(new GenerateCertificateMessage(KEY_STORE, params, session.getSharedSecretKey())).geti("id");
  }

  public int getCertGenerationStatus(int requestId) throws Exception
  {
    // Reads the value attribute of the status reply for the given request id.
    return send(new CertGenerationStatusMessage(KEY_STORE, requestId)).geti("value");
  }

  public NPKCS10CertificationRequest generateCSR(String alias, String password) throws Exception
  {
    // The reply text is trimmed before decoding, because surrounding whitespace in the XML would
    // otherwise reach the CSR parser.
    return NPKCS10CertificationRequest.make(send(new GenerateCsrMessage(KEY_STORE, alias, password, session.getSharedSecretKey())).string().trim());
  }

  /**
   * A remote platform always reports that it can generate certificates.
   */
  public boolean canGenerateCertificate() { return true; }

  /** Whether the daemon session runs over TLS. */
  public boolean isSecure()
  {
    return session.isSecure();
  }

////////////////////////////////////////////////////////////////
// Messages
////////////////////////////////////////////////////////////////

  /** Send the message and give the daemon's reply document. */
  XElem send(CryptoServletMessage msg) throws Exception
  {
    // try-with-resources closes the reply stream even when parsing throws, so a bad reply does not
    // leave the session stream open.
    try (InputStream in = session.getInputStream(msg))
    {
      return XParser.make(in).parse();
    }
  }

  private static X509Certificate cert(XElem e) throws Exception
  {
    // Blank or missing certificate text maps to null instead of a decode failure.
    return e == null || e.string().trim().isEmpty() ? null : NX509Certificate.decodeFromString(e.string().trim());
  }

  private static X509Certificate[] chain(XElem e) throws Exception
  {
    if (e == null) return null;
    // The chain keeps the document order of the certificate children, and a blank child becomes a
    // null entry in that position.
    XElem[] certs = e.elems("certificate");
    X509Certificate[] chain = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) chain[i] = cert(certs[i]);
    return chain;
  }

  /**
   * A store of the daemon, named by its store id.  The entries' aliases, kinds and creation dates
   * come from one aliases reply.
   */
  private final class PlatStore
    implements ICoreKeyStore
  {
    /**
     * The id's string value is sent in every message of this store and is compared in isReadOnly.
     */
    PlatStore(CryptoStoreId id) { this.type = id.getValue(); }

    private Map<String, XElem> entries() throws Exception
    {
      // The LinkedHashMap keeps the daemon's alias order; if a name repeats, the later element
      // replaces the earlier one in its first position.
      Map<String, XElem> map = new LinkedHashMap<>();
      for (XElem a : send(new SendAliasesMessage(type)).elems("alias")) map.put(a.get("name"), a);
      return map;
    }

    /**
     * Each of these calls sends a fresh SendAliasesMessage, so checking three aliases with
     * isKeyEntry costs three round trips.
     */
    public Enumeration<String> aliases() throws Exception { return Collections.enumeration(entries().keySet()); }
    public boolean containsAlias(String alias) throws Exception { return entries().containsKey(alias); }
    public int size() throws Exception { return entries().size(); }

    public boolean isKeyEntry(String alias) throws Exception
    {
      XElem a = entries().get(alias);
      // An alias without a key attribute counts as a certificate entry; an unknown alias is false
      // for both isKeyEntry and isCertificateEntry.
      return a != null && a.getb("key", false);
    }

    public boolean isCertificateEntry(String alias) throws Exception
    {
      XElem a = entries().get(alias);
      return a != null && !a.getb("key", false);
    }

    public Date getCreationDate(String alias) throws Exception
    {
      XElem a = entries().get(alias);
      // A missing created attribute gives a Date at 0 milliseconds, while an unknown alias gives
      // null.
      return a == null ? null : new Date(a.getl("created", 0L));
    }

    public X509Certificate getCertificate(String alias) throws Exception { return cert(send(new GetCertificateMessage(type, alias))); }
    public X509Certificate[] getCertificateChain(String alias) throws Exception { return chain(send(new GetCertificateChainMessage(type, alias))); }

    public String getCertificateAlias(X509Certificate cert) throws Exception
    {
      // A missing or empty name attribute means the daemon found no alias, reported as null.
      String name = send(new GetCertificateAliasMessage(type, cert)).get("name", "");
      return name.isEmpty() ? null : name;
    }

    public String findCertificate(X509Certificate cert) throws Exception
    {
      String name = send(new FindCertificateMessage(type, cert)).get("name", "");
      return name.isEmpty() ? null : name;
    }

    public Enumeration<NX509CertificateEntry> getCertificates() throws Exception
    {
      List<NX509CertificateEntry> list = new ArrayList<>();
      // Each entry's own certificate children form its chain, and no key is attached to the entry.
      for (XElem e : send(new GetCertificatesMessage(type)).elems("entry"))
        list.add(NX509CertificateEntry.make(e.get("alias"), chain(e), null));
      return Collections.enumeration(list);
    }

    public void setCertificateEntry(String alias, X509Certificate cert) throws Exception { send(new SetCertificateEntryMessage(type, alias, cert)); }
    public void deleteEntry(String alias) throws Exception { send(new DeleteEntryMessage(type, alias)); }
    /**
     * Sends one delete per alias in array order; if one throws, the aliases before it have already
     * been deleted on the daemon and the rest are not tried.
     */
    public void deleteEntries(String[] aliases) throws Exception { for (String a : aliases) deleteEntry(a); }

    public Key getKey(String alias, char[] password) throws Exception
    {
      // The reply text is the key encrypted with the shared secret key and base64 encoded; blank
      // text means no key and yields null.
      XElem key = send(new GetKeyMessage(type, alias, password, session.getSharedSecretKey()));
      if (key.string().trim().isEmpty()) return null;
      // Decoding reverses the transport: base64 to bytes, decrypt with the shared key, read as
      // UTF-8, then hand the string to NKey.
      byte[] plain = session.getSharedSecretKey().decrypt(java.util.Base64.getDecoder().decode(key.string().trim()));
      return NKey.decodeFromString(new String(plain, java.nio.charset.StandardCharsets.UTF_8));
    }

    public void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain) throws Exception
    {
      // The already encrypted key bytes and the shared key go into the message unchanged; the
      // other overload sends a Key object and password instead.
      send(new SetKeyEntryMessage(type, alias, encKey, chain, session.getSharedSecretKey()));
    }

    public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception
    {
      send(new SetKeyEntryMessage(type, alias, key, password, chain, session.getSharedSecretKey()));
    }

    /** The daemon's stores stay on the daemon: no local key store object stands for them. */
    public KeyStore getKeyStore() { throw new UnsupportedOperationException("the platform's store is on its daemon"); }

    /**
     * Returns 0 because nothing of the store is held locally to date.
     */
    public long getLastModified() { return 0L; }
    /**
     * Only the system trust store is read-only, matched by its id string.
     */
    public boolean isReadOnly() { return type.equals(CryptoStoreId.SYSTEM_TRUST_STORE.getValue()); }
    /**
     * Load has nothing to refresh because every read already goes to the daemon; save sends the
     * store's id in a SaveMessage.
     */
    public void load() {}
    public void save() throws Exception { send(new SaveMessage(type)); }

    private final String type;
  }

  /** The daemon's exemptions. */
  private final class PlatExemptionStore
    implements ICoreExemptionStore
  {
    public Enumeration<NHostExemption> exemptions() throws Exception
    {
      List<NHostExemption> list = new ArrayList<>();
      // Each exemption element's trimmed text is decoded into one exemption, in document order.
      for (XElem e : send(new GetExemptionsMessage()).elems("exemption")) list.add(NHostExemption.make(e.string().trim()));
      return Collections.enumeration(list);
    }

    public NHostExemption getExemption(String host) throws Exception
    {
      XElem e = send(new GetExemptionMessage(host));
      // Blank reply text means the daemon has no exemption for that host, so null is returned.
      return e.string().trim().isEmpty() ? null : NHostExemption.make(e.string().trim());
    }

    public void setExemption(NHostExemption exemption) throws Exception { send(new SetExemptionMessage(exemption)); }
    public void deleteExemption(String host) throws Exception { send(new DeleteExemptionMessage(host)); }

    public long getLastModified() { return 0L; }
    public boolean isReadOnly() { return false; }
    public void load() {}
    public void save() throws Exception { send(new SaveExemptionMessage()); }
  }

  /**
   * Certificate generation, status polling and CSR creation always act on the user key store,
   * whatever store the caller holds.
   */
  private static final String KEY_STORE = CryptoStoreId.USER_KEY_STORE.getValue();

  private final BDaemonSession session;
}
