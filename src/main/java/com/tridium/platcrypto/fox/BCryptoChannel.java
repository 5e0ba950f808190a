/*
 * Sends key store, trust store, certificate, provider and host exemption operations over a Fox
 * connection, and runs them on the receiving end of the same command set. Each public method
 * builds a FoxRequest named by a command string, sends it with sendSync and turns the FoxResponse
 * fields back into Java values. On the receiving side, process routes each command to a private
 * handler of the same name, which runs it against the ICoreCryptoManager held in service.
 * sessionOpened must run first, because it chooses that manager. Keys, passwords and certificate
 * parameters cross the wire AES-encrypted through encrypt and decrypt. Handlers that change
 * stores, return keys, or generate certificates or CSRs first require admin invoke permission on
 * the CertManagerService.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.nre.security.AesAlgorithmBundle;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.BCertManagerService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.security.BPermissions;
import javax.baja.security.MissingEncodingKeyException;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

//mark - BCryptoChannel

/**
 * Fox channel through which key store, trust store, certificate, provider and
 * host exemption operations are sent by the client and served by the station.
 */
public class BCryptoChannel extends BFoxChannel
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCryptoChannel.class);

  /**
   * Default constructor.
   */
  public BCryptoChannel()
  {
    super("crypto");
  }

  public void sessionOpened()
    throws Exception
  {
    // service is left unassigned when the channel is not running, or when the session is neither a
    // BLocalHost nor a BFoxSession. Every handler that reads service depends on it being set here.
    if (isRunning()) // are we alive
    {
      logger.fine("pairing CertManagerService with CryptoChannel");

      BISession session = getSession();

      // Chooses the manager by session kind: a local host session uses the core manager directly,
      // and a remote Fox session uses a ChannelCryptoManager built on this channel.
      if (session instanceof BLocalHost)
      {
        // The lookup runs inside doPrivileged, so it is checked against this code's own
        // permissions rather than those of every caller on the stack.
        ISecurityInfoProvider provider = AccessController
            .doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
                () -> SecurityInitializer.getInstance().getSecurityInfoProvider());

        // service is the field that every server-side handler and getCorrectCryptoStore read to
        // reach the stores.
        service = CoreCryptoManager.get(provider);
      }
      else if (session instanceof BFoxSession)
      {
        service = new ChannelCryptoManager(this);
      }
    }
  }

  /**
   * Only logs here; service keeps the manager set by sessionOpened after the session closes.
   */
  public void sessionClosed(Throwable cause)
    throws Exception
  {
    logger.fine("unpairing CertManagerService with CryptoChannel");
  }

  /**
   * Server-side entry point. The command string selects exactly one handler, and each handler
   * builds and returns its own FoxResponse for that request.
   */
  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    String command = req.command;
    switch (command)
    {
      case "keystore.serverAliases":
        return keyStoreServerAliases(req);
      case "keystore.aliases":
        return keyStoreAliases(req);
      case "keystore.containsAlias":
        return keyStoreContainsAlias(req);
      case "keystore.deleteEntry":
        return keyStoreDeleteEntry(req);
      case "keystore.getCertificate":
        return keyStoreGetCertificate(req);
      case "keystore.getCertificateAlias":
        return keyStoreGetCertificateAlias(req);
      case "keystore.getCertificateChain":
        return keyStoreGetCertificateChain(req);
      case "keystore.getCreationDate":
        return keyStoreGetCreationDate(req);
      case "keystore.getKey":
        return keyStoreGetKey(req);
      case "keystore.isCertificateEntry":
        return keyStoreIsCertificateEntry(req);
      case "keystore.isKeyEntry":
        return keyStoreIsKeyEntry(req);
      case "keystore.setCertificateEntry":
        return keyStoreSetCertificateEntry(req);
      case "keystore.setKeyEntry0":
        return keyStoreSetKeyEntry0(req);
      case "keystore.setKeyEntry1":
        return keyStoreSetKeyEntry1(req);
      case "keystore.size":
        return keyStoreSize(req);
      case "keystore.save":
        return keyStoreSave(req);
      case "keystore.getCertificates":
        return keyStoreGetCertificates(req);
      case "keystore.deleteEntries":
        return keyStoreDeleteEntries(req);
      case "keystore.findCertificate":
        return keyStoreFindCertificate(req);
      case "mgr.generateSelfSignedCert":
        return mgrGenerateSelfSignedCert(req);
      case "mgr.getCertGenerationStatus":
        return mgrGetCertGenerationStatus(req);
      case "keystore.generateCSR":
        return keyStoreGenerateCSR(req);
      case "provider.Providers":
        return providerProviders(req);
      case "provider.getProvider":
        return providerGetProvider(req);
      case "exemption.exemptions":
        return exemptionExemptions(req);
      case "exemption.setExemption":
        return exemptionSetExemption(req);
      case "exemption.deleteExemption":
        return exemptionDeleteExemption(req);
      case "exemption.getExemption":
        return exemptionGetExemption(req);
      case "exemption.save":
        return exemptionSave(req);
      case "store.isReadOnly":
        return storeIsReadOnly(req);
      default:
        // An unrecognised command raises InvalidCommandException rather than returning an empty
        // response.
        throw new InvalidCommandException(command);
    }
  }

  /**
   * Fixed to true and declared final, so no subclass can switch this channel away from shared-key
   * encryption.
   */
  @Override
  protected final boolean useSharedKeyEncryption()
  {
    return true;
  }

  //mark - Key Store Channel Methods
  public Enumeration<String> keyStoreServerAliases(CryptoStoreId id)
    throws Exception
  {
    // Every store-specific call names its target store by sending CryptoStoreId.toString(). The
    // handler turns that string back into an id with CryptoStoreId.getEnum in
    // getCorrectCryptoStore.
    FoxRequest  req  = makeRequest("keystore.serverAliases");
    req.add("cryptoStoreId", id.toString());
    FoxResponse resp = sendSync(req);
    // The handler adds one repeated "alias" field per qualifying alias; listStrings gathers them
    // all, and the list is wrapped as an Enumeration to match the key store API.
    String[]    aliases = resp.listStrings("alias");

    List<String> list = Arrays.asList(aliases);
    return Collections.enumeration(list);
  }

  /**
   * Returns only the aliases that CertUtils.isValidServerCert accepts for this store, whereas
   * keyStoreAliases returns every alias.
   */
  private FoxResponse keyStoreServerAliases(FoxRequest req)
    throws Exception
  {
    FoxResponse      resp     = new FoxResponse(req);
    // The cast requires the store named by cryptoStoreId to implement ICoreKeyStore; a store that
    // does not fails here with ClassCastException.
    ICoreKeyStore keyStore = (ICoreKeyStore) getCorrectCryptoStore(req);
    Enumeration<String> e = keyStore.aliases();

    while (e.hasMoreElements())
    {
      String alias = e.nextElement();
      if (CertUtils.isValidServerCert(alias, keyStore))
      {
        resp.add("alias", alias);
      }
    }

    return resp;
  }


  public Enumeration<String> keyStoreAliases(CryptoStoreId id)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.aliases");
    req.add("cryptoStoreId", id.toString());
    FoxResponse resp = sendSync(req);
    String[]    aliases = resp.listStrings("alias");

    List<String> list = Arrays.asList(aliases);
    return Collections.enumeration(list);
  }

  /**
   * Copies every alias without filtering. A store with no entries gives a response with no "alias"
   * fields, which the client turns into an empty Enumeration.
   */
  private FoxResponse keyStoreAliases(FoxRequest req)
    throws Exception
  {
    FoxResponse      resp     = new FoxResponse(req);
    // Only the ICoreTrustStore view is needed, so any store returned by getCorrectCryptoStore that
    // implements that interface is accepted.
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    Enumeration<String> e = keyStore.aliases();

    while (e.hasMoreElements())
    {
      String alias = e.nextElement();
      resp.add("alias", alias);
    }

    return resp;
  }


  public boolean keyStoreContainsAlias(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.containsAlias");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    // getBoolean is called without a default because the handler always sets containsAlias.
    return resp.getBoolean("containsAlias");
  }
  private FoxResponse keyStoreContainsAlias(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    resp.add("containsAlias", keyStore.containsAlias(req.getString("alias")));
    return resp;
  }


  public void keyStoreDeleteEntry(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest req = makeRequest("keystore.deleteEntry");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);

    sendSync(req);
  }
  private FoxResponse keyStoreDeleteEntry(FoxRequest req)
    throws Exception
  {
    // The permission check runs before the store is looked up, so a refused request touches no
    // store.
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Only users whose permissions on the CertManagerService include admin invoke may delete an
    // entry. Anyone else gets a PermissionException whose message compares their permissions with
    // adminInvoke.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    keyStore.deleteEntry(req.getString("alias"));
    return resp;
  }


  public X509Certificate keyStoreGetCertificate(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.getCertificate");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    // The handler leaves out "certificate" when the alias has no certificate. The null default
    // turns that case into a null return instead of a decode error.
    String certString = resp.getString("certificate", null);
    if (certString != null)
    {
      return NX509Certificate.decodeFromString(certString);
    }
    return null;
  }
  private FoxResponse keyStoreGetCertificate(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    X509Certificate cert = keyStore.getCertificate(req.getString("alias"));
    if (cert != null)
    {
      // Certificates travel as strings from NX509Certificate.encodeToString and are rebuilt on the
      // other side with decodeFromString.
      resp.add("certificate", NX509Certificate.encodeToString(cert));
    }

    return resp;
  }


  public String keyStoreGetCertificateAlias(CryptoStoreId id, X509Certificate cert)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.getCertificateAlias");
    req.add("cryptoStoreId", id.toString());

    req.add("certificate", NX509Certificate.encodeToString(cert));
    FoxResponse resp = sendSync(req);
    return resp.getString("alias", null);
  }
  private FoxResponse keyStoreGetCertificateAlias(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    X509Certificate cert = NX509Certificate.decodeFromString(req.getString("certificate"));
    String alias = keyStore.getCertificateAlias(cert);
    // An unknown certificate leaves "alias" out of the response, and the client reads that back as
    // null.
    if (alias != null)
    {
      resp.add("alias", alias);
    }

    return resp;
  }


  public X509Certificate[] keyStoreGetCertificateChain(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.getCertificateChain");
    req.add("cryptoStoreId", id.toString());

    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    String[] certsStr = resp.listStrings("certificateChain");

    // An empty listing yields null rather than a zero-length array, so an unknown alias and an
    // alias without a chain both return null.
    X509Certificate[] certs = null;
    if (certsStr.length > 0)
    {
      certs = new X509Certificate[certsStr.length];
      for (int i = 0; i < certsStr.length; i++)
      {
        certs[i] = NX509Certificate.decodeFromString(certsStr[i]);
      }
    }

    return certs;
  }
  private FoxResponse keyStoreGetCertificateChain(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    X509Certificate[] certs = keyStore.getCertificateChain(req.getString("alias"));
    // A null chain adds no fields. Otherwise one "certificateChain" field is added for each
    // certificate, in chain order, and the client decodes them in the order listed.
    if (certs != null)
    {
      for (X509Certificate cert : certs)
      {
        resp.add("certificateChain", NX509Certificate.encodeToString(cert));
      }
    }

    return resp;
  }


  public Date keyStoreGetCreationDate(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.getCreationDate");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    // The handler sends the creation date as the millisecond count from Date.getTime, and the
    // client rebuilds a Date from that count.
    return new Date(resp.getTime("creationDate"));
  }
  private FoxResponse keyStoreGetCreationDate(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    Date date = keyStore.getCreationDate(req.getString("alias"));
    resp.add("creationDate", date.getTime());

    return resp;
  }


  /**
   * Fetches a key from the station. A password, if given, is encrypted before it is sent, and the
   * key comes back encrypted as well. A false success flag becomes UnrecoverableKeyException,
   * while success without a "key" field returns null.
   */
  public Key keyStoreGetKey(CryptoStoreId id, String alias, char[] password)
    throws Exception
  {
//     this handles the secret stuff
    FoxRequest  req  = makeRequest("keystore.getKey");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    if (password != null)
    {
      String pass    = new String(password);
      // Each encryption uses a fresh random IV, so the same password gives different ciphertext on
      // every call.
      String encpass = encrypt(pass, makeEncodingContext(null));
      req.add("password", encpass);
    }

    FoxResponse resp    = sendSync(req);
    Key         key     = null;
    // success defaults to false, so a response that lacks the flag is also treated as failure.
    boolean     success = resp.getBoolean("success", false);
    if (success)
    {
      // handle decrypt stuff
      String encKey = decryptToString(resp.getString("key", null), makeDecodingContext(null));
      if (encKey != null)
      {
        key = NKey.decodeFromString(encKey);
      }
    }
    else
    {
      throw new UnrecoverableKeyException("unable to recover key");
    }

    return key;
  }
  /**
   * Reports a wrong password or an absent key as success=false instead of throwing, and the client
   * then raises the exception. The key leaves the station only after it has been encrypted.
   */
  private FoxResponse keyStoreGetKey(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Reading keys requires admin invoke on the CertManagerService; any other permission set is
    // refused with a PermissionException before the store is touched.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse      resp     = new FoxResponse(req);
    ICoreKeyStore keyStore = (ICoreKeyStore) getCorrectCryptoStore(req);

    Key key;

    // Read once with a null default, so a request without a password can be told apart from one
    // that has it.
    String encryptedPassword = req.getString("password", null);

    // try-with-resources accepts a null resource and simply skips closing it. When a password was
    // sent, its decrypted SecretChars is closed as soon as the block exits, whether the key was
    // found or the exception below was caught.
    try (SecretChars secretChars = (encryptedPassword != null)
        ? SecretChars.fromSecretBytes( decrypt(req.getString("password"), makeDecodingContext(null)), StandardCharsets.UTF_8, true)
        : null)
    {
      // keyStore.getKey receives null when no password was sent.
      char[] password = (encryptedPassword != null) ? secretChars.get() : null;
      key = keyStore.getKey(req.getString("alias"), password);
      if (key != null)
      {
        resp.add("success", true);
        resp.add("key", encrypt(NKey.encodeToString(key), makeEncodingContext(null)));
      }
      else
      {
        resp.add("success", false);
      }

      return resp;
    }
    catch (UnrecoverableKeyException uke)
    {
      // A key that cannot be recovered with the given password yields success=false and falls
      // through to the return below.
      resp.add("success", false);
    }

    return resp;
  }



  public boolean keyStoreIsCertificateEntry(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.isCertificateEntry");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    // Like isKeyEntry, this flag is always set by its handler, so getBoolean is read without a
    // default.
    return resp.getBoolean("isCertificateEntry");
  }
  private FoxResponse keyStoreIsCertificateEntry(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    resp.add("isCertificateEntry", keyStore.isCertificateEntry(req.getString("alias")));
    return resp;
  }


  public boolean keyStoreIsKeyEntry(CryptoStoreId id, String alias)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.isKeyEntry");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    FoxResponse resp = sendSync(req);
    return resp.getBoolean("isKeyEntry");
  }
  private FoxResponse keyStoreIsKeyEntry(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    resp.add("isKeyEntry", keyStore.isKeyEntry(req.getString("alias")));
    return resp;
  }


  public void keyStoreSetCertificateEntry(CryptoStoreId id, String alias, X509Certificate cert)
    throws Exception
  {
    FoxRequest req = makeRequest("keystore.setCertificateEntry");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    req.add("certificate", NX509Certificate.encodeToString(cert));
    sendSync(req);
  }
  private FoxResponse keyStoreSetCertificateEntry(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Adding or replacing a certificate entry needs admin invoke on the CertManagerService,
    // checked before the certificate is decoded.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    X509Certificate cert     = NX509Certificate.decodeFromString(req.getString("certificate"));
    keyStore.setCertificateEntry(req.getString("alias"), cert);
    return resp;
  }


  /**
   * Sends raw key bytes and an optional chain. The bytes are wrapped in SecretBytes and
   * AES-encrypted, each certificate becomes its own "chain" field, and a null chain sends no chain
   * fields.
   */
  public void keyStoreSetKeyEntry0(CryptoStoreId id, String alias, byte[] key, X509Certificate[] chain)
    throws Exception
  {
//     this handles the secret stuff
    FoxRequest req = makeRequest("keystore.setKeyEntry0");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    req.add("key", encrypt(new SecretBytes(key, true), makeEncodingContext(null)));

    if (chain != null)
    {
      for (X509Certificate aChain : chain)
      {
        req.add("chain", NX509Certificate.encodeToString(aChain));
      }
    }

    sendSync(req);
  }
  private FoxResponse keyStoreSetKeyEntry0(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Storing key material is limited to users with admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse      resp     = new FoxResponse(req);
    ICoreKeyStore keyStore = (ICoreKeyStore) getCorrectCryptoStore(req);

    // decrypt returns SecretBytes, and get exposes the raw bytes that setKeyEntry stores.
    byte[] key = decrypt(req.getString("key"), makeDecodingContext(null)).get();

    // certs stays null if listStrings throws IOException; if listStrings returns an empty list,
    // certs becomes a zero-length array.
    X509Certificate[] certs = null;
    try
    {
      String[] chain = req.listStrings("chain");
      certs = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++)
      {
        certs[i] = NX509Certificate.decodeFromString(chain[i]);
      }
    }
    catch (IOException e) { /* do nothing, chain is empty/does not exist */ }

    keyStore.setKeyEntry(req.getString("alias"), key, certs);
    return resp;
  }



  /**
   * Sends a Key object rather than raw bytes, with an optional password and chain. One encoding
   * context encrypts both the key and the password, and the handler decrypts both with one
   * decoding context.
   */
  public void keyStoreSetKeyEntry1(CryptoStoreId id, String alias, Key key, char[] password, X509Certificate[] chain)
    throws Exception
  {
//     this handles the secret stuff
    Context    cx  = makeEncodingContext(null);
    FoxRequest req = makeRequest("keystore.setKeyEntry1");
    req.add("cryptoStoreId", id.toString());
    req.add("alias", alias);
    // The key is serialized with NKey.encodeToString and then encrypted; the handler reverses the
    // two steps in the opposite order.
    req.add("key", encrypt(NKey.encodeToString(key), cx));

    // protect password if not null
    if (password != null)
    {
      String pass    = new String(password);
      String encpass = encrypt(pass, cx);
      req.add("password", encpass);
    }

    // set cert chain if its not null
    if (chain != null)
    {
      for (X509Certificate aChain : chain)
      {
        req.add("chain", NX509Certificate.encodeToString(aChain));
      }
    }

    sendSync(req);
  }
  private FoxResponse keyStoreSetKeyEntry1(FoxRequest req)
    throws Exception
  {
    // The decoding context is created before the permission check, but it is not used until after
    // that check passes.
    Context cx = makeDecodingContext(null);

    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // As with the other write commands, only admin invoke on the CertManagerService lets the key
    // entry through.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse      resp     = new FoxResponse(req);
    ICoreKeyStore keyStore = (ICoreKeyStore) getCorrectCryptoStore(req);

    Key key = NKey.decodeFromString(decryptToString(req.getString("key"), cx));

    String encryptedPassword = req.getString("password", null);

    try (SecretChars secretChars = (encryptedPassword != null)
        ? SecretChars.fromSecretBytes( decrypt(req.getString("password"), cx), StandardCharsets.UTF_8, true)
        : null)

    {
      // setKeyEntry receives a null password when none was sent. A decrypted password is closed
      // when this try block ends, after setKeyEntry returns.
      char[] password = (encryptedPassword != null) ? secretChars.get() : null;
      X509Certificate[] certs = null;
      try
      {
        String[] chain = req.listStrings("chain");
        certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
        {
          certs[i] = NX509Certificate.decodeFromString(chain[i]);
        }
      }
      catch (IOException e) { /* do nothing, chain is empty/does not exist */ }

      keyStore.setKeyEntry(req.getString("alias"), key, password, certs);
      return resp;
    }
  }


  public int keyStoreSize(CryptoStoreId id)
    throws Exception
  {
    FoxRequest req = makeRequest("keystore.size");
    req.add("cryptoStoreId", id.toString());
    FoxResponse resp = sendSync(req);
    return resp.getInt("size");
  }
  private FoxResponse keyStoreSize(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    resp.add("size", keyStore.size());
    return resp;
  }

//mark - Key Store SAVE and GET ALL command channel methods

  public void keyStoreSave(CryptoStoreId id)
    throws Exception
  {
    FoxRequest req = makeRequest("keystore.save");
    req.add("cryptoStoreId", id.toString());
    sendSync(req);
  }
  private FoxResponse keyStoreSave(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Persisting a store also requires admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse      resp     = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    keyStore.save();
    return resp;
  }

  /**
   * Each entry arrives as one "cert" string produced by NX509CertificateEntry.encodeToString. The
   * entries are decoded in the order received into an Array before being exposed as an
   * Enumeration.
   */
  public Enumeration<NX509CertificateEntry> keyStoreGetCertificates(CryptoStoreId id)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.getCertificates");
    req.add("cryptoStoreId", id.toString());
    FoxResponse resp = sendSync(req);
    String[]    certs = resp.listStrings("cert");

    Array<NX509CertificateEntry> entries = new Array<>(NX509CertificateEntry.class);
    for (String cert : certs)
    {
      NX509CertificateEntry entry = NX509CertificateEntry.decodeFromString(cert);
      entries.add(entry);
    }

    return Collections.enumeration(entries.list());
  }

  /**
   * An empty store yields a response with no "cert" fields, and the client then returns an empty
   * Enumeration.
   */
  private FoxResponse keyStoreGetCertificates(FoxRequest req)
    throws Exception
  {
    FoxResponse      resp     = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);
    Enumeration<NX509CertificateEntry> e = keyStore.getCertificates();

    while (e.hasMoreElements())
    {
      NX509CertificateEntry entry = e.nextElement();
      resp.add("cert", entry.encodeToString());
    }

    return resp;
  }


  /**
   * Asks the store for the alias of an entry matching the certificate. The result is null when the
   * handler finds no match and omits "alias".
   */
  public String keyStoreFindCertificate(CryptoStoreId id, X509Certificate cert)
    throws Exception
  {
    FoxRequest  req  = makeRequest("keystore.findCertificate");
    req.add("cryptoStoreId", id.toString());
    req.add("certificate", NX509Certificate.encodeToString(cert));
    FoxResponse resp = sendSync(req);
    return resp.getString("alias", null);
  }
  private FoxResponse keyStoreFindCertificate(FoxRequest req)
    throws Exception
  {
    FoxResponse  resp = new FoxResponse(req);

    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    X509Certificate match = NX509Certificate.decodeFromString(req.getString("certificate"));
    String          alias = keyStore.findCertificate(match);
    if (alias != null)
    {
      resp.add("alias", alias);
    }

    return resp;
  }

  /**
   * All aliases go in one request as repeated "alias" fields, so the deletions take a single round
   * trip. An empty array sends none, and nothing is deleted.
   */
  public void keyStoreDeleteEntries(CryptoStoreId id, String[] aliases)
    throws Exception
  {
    FoxRequest req = makeRequest("keystore.deleteEntries");
    req.add("cryptoStoreId", id.toString());
    for (String aliase : aliases)
    {
      req.add("alias", aliase);
    }

    sendSync(req);
  }
  private FoxResponse keyStoreDeleteEntries(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Bulk deletion is refused unless the user has admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse      resp     = new FoxResponse(req);
    ICoreTrustStore keyStore = (ICoreTrustStore) getCorrectCryptoStore(req);

    // Entries are deleted in the order listed. If one deleteEntry call throws, the loop stops and
    // the later aliases stay in place.
    String[] aliases = req.listStrings("alias");
    for (String aliase : aliases)
    {
      log.trace("deleting entry " + aliase);
      keyStore.deleteEntry(aliase);
    }

    return resp;
  }

//mark - Manager Channel Methods

  public int mgrGenerateSelfSignedCert(final NCertificateParameters certParams)
    throws Exception
  {
    // The parameters are serialized with encodeToString and encrypted before sending; the handler
    // decrypts them and rebuilds them with the NCertificateParameters string constructor.
    FoxRequest req = makeRequest( "mgr.generateSelfSignedCert" );
    String     certParamString = encrypt(certParams.encodeToString(), makeEncodingContext(null));
    req.add("certParams", certParamString);

    FoxResponse resp = sendSync(req);
    // Returns -1 if the response lacks requestId. Otherwise the id is the value to pass to
    // mgrGetCertGenerationStatus.
    return resp.getInt("requestId", -1);
  }
  private FoxResponse mgrGenerateSelfSignedCert(FoxRequest req )
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Starting certificate generation requires admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null) );
    }

    FoxResponse resp = new FoxResponse(req);

    String certParamsStr = req.getString("certParams");
    certParamsStr = decryptToString(certParamsStr, makeDecodingContext(null));

    NCertificateParameters certParams = new NCertificateParameters(certParamsStr);

    // The manager returns an id for the generation request rather than the certificate itself; the
    // status is read separately through that id.
    int requestId = service.generateSelfSignedCert(certParams);

    resp.add("requestId", requestId); // stick request id on response

    return resp;
  }

  /**
   * Polls the station for the status of a generation request. It returns -1 if the response
   * carries no status field.
   */
  public int mgrGetCertGenerationStatus(int requestId)
    throws Exception
  {
    FoxRequest req = makeRequest( "mgr.getCertGenerationStatus" );
    req.add("requestId", requestId);

    FoxResponse resp = sendSync(req);
    return resp.getInt("status", -1);
  }
  private FoxResponse mgrGetCertGenerationStatus( FoxRequest req )
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);

    // A missing requestId becomes -1 and is still passed to the manager.
    int requestId = req.getInt("requestId", -1);

    int status = service.getCertGenerationStatus(requestId);

    resp.add("requestId", requestId); // stick request id on response
    resp.add("status", status); // stick status on response

    return resp;
  }

//mark - Manager Channel Methods

  public NPKCS10CertificationRequest keyStoreGenerateCSR(String alias, String passwd)
    throws Exception
  {
    // Unlike the key store calls, no cryptoStoreId is sent; the handler calls service.generateCSR
    // directly with the alias.
    FoxRequest req = makeRequest("keystore.generateCSR");
    req.add("alias", alias);
    if (passwd != null)
    {
      req.add("passwd", encrypt(passwd, makeEncodingContext(null)));
    }
    FoxResponse resp = sendSync(req);
    // The CSR arrives as the string from encodeToString and is rebuilt with
    // NPKCS10CertificationRequest.make.
    return NPKCS10CertificationRequest.make(resp.getString("csr"));
  }
  private FoxResponse keyStoreGenerateCSR(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Generating a CSR requires admin invoke on the CertManagerService, checked before the
    // password is decrypted.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null) );
    }

    FoxResponse resp = new FoxResponse(req);
    String      alias = req.getString("alias");
    // decrypt returns null for a null input, so a request without passwd reaches generateCSR with
    // a null password.
    String      passwd = decryptToString(req.getString("passwd", null), makeDecodingContext(null));
    NPKCS10CertificationRequest csr = service.generateCSR(alias, passwd);
    resp.add("csr", csr.encodeToString());
    return resp;
  }


  /**
   * 'provider.Providers'
   */
  public Enumeration<NProvider> providerProviders()
    throws Exception
  {
    FoxRequest req = makeRequest("provider.Providers");
    FoxResponse resp = sendSync(req);
    Vector<NProvider> providers = new Vector<>();
    String[] tproviders = resp.listStrings("provider");
    for (String tprovider : tproviders)
    {
      // Providers are decoded in the order received into a Vector, whose elements() supplies the
      // returned Enumeration.
      providers.add(NProvider.decodeFromString(tprovider));
    }
    return providers.elements();
  }
  private FoxResponse providerProviders(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    // Lists the providers that NProvider.getProviders reports in the process running this handler;
    // no crypto store is consulted.
    NProvider[] providers = NProvider.getProviders();
    for (NProvider provider : providers)
    {
      resp.add("provider", provider.encodeToString());
    }
    return resp;
  }


  /**
   * 'provider.getProvider'
   */
  public IProvider providerGetProvider(String name)
    throws Exception
  {
    FoxRequest req = makeRequest("provider.getProvider");
    req.add("name", name);
    FoxResponse resp = sendSync(req);
    // getString is called without a default, so the response is expected to hold a matching
    // provider.
    return NProvider.decodeFromString(resp.getString("provider"));
  }
  private FoxResponse providerGetProvider(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    String name = req.getString("name");
    NProvider[] providers = NProvider.getProviders();
    for (NProvider provider : providers)
    {
      // Every provider whose name equals the requested one is added. String.equals compares
      // exactly, so case matters.
      if (provider.getName().equals(name)) resp.add("provider", provider.encodeToString());
    }
    return resp;
 }

//mark - Exemption Channel Methods
  /**
   * exemption.exemptions
   */
  public Enumeration<NHostExemption> exemptionExemptions()
    throws Exception
  {
    FoxRequest req = makeRequest("exemption.exemptions");
    FoxResponse resp = sendSync(req);
    String[] exemptionStrings = resp.listStrings("exemption");

    Array<NHostExemption> exemptions = new Array<>(NHostExemption.class);
    for (String exemptionString : exemptionStrings)
    {
      exemptions.push(NHostExemption.decodeFromString(exemptionString));
    }

    return Collections.enumeration(exemptions.list());
  }
  private FoxResponse exemptionExemptions(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    // Exemptions live in the manager's exemption store, reached directly through service rather
    // than through a cryptoStoreId.
    ICoreExemptionStore mgr = service.getExemptionStore();
    Enumeration<NHostExemption> e = mgr.exemptions();
    while (e.hasMoreElements())
    {
      NHostExemption exemption = e.nextElement();
      resp.add("exemption", exemption.encodeToString());
    }

    return resp;
  }

  /**
   * exemption.setExemption
   */
  public void exemptionSetExemption(NHostExemption exemption)
    throws Exception
  {
    FoxRequest req = makeRequest("exemption.setExemption");
    // The exemption is encoded with encodeToString and rebuilt on the station with
    // NHostExemption.make.
    req.add("exemption", exemption.encodeToString());
    sendSync(req);
  }
  private FoxResponse exemptionSetExemption(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Changing an exemption requires admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse resp = new FoxResponse(req);
    ICoreExemptionStore mgr = service.getExemptionStore();
    NHostExemption exemption = NHostExemption.make(req.getString("exemption"));
    mgr.setExemption(exemption);

    return resp;
  }

  /**
   * exemption.deleteExemption
   */
  public void exemptionDeleteExemption(String host)
    throws Exception
  {
    FoxRequest req = makeRequest("exemption.deleteExemption");
    // Exemptions are keyed by host string, and this value is what the station passes to
    // deleteExemption.
    req.add("host", host);
    sendSync(req);
  }
  private FoxResponse exemptionDeleteExemption(FoxRequest req)
    throws Exception
  {
    BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
    // Removing an exemption is refused unless the user has admin invoke on the CertManagerService.
    if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
    {
      throw new PermissionException( "insufficient permissions " +
        perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
    }

    FoxResponse resp = new FoxResponse(req);
    ICoreExemptionStore mgr = service.getExemptionStore();
    String host = req.getString("host");
    mgr.deleteExemption(host);

    return resp;
  }

  /**
   * exemption.getExemption
   */
  public NHostExemption exemptionGetExemption(String host)
    throws Exception
  {
    FoxRequest req = makeRequest("exemption.getExemption");
    req.add("host", host);
    FoxResponse resp = sendSync(req);
    // getString is called without a default, so the handler is expected to have filled "exemption"
    // for this host.
    String      exemptString = resp.getString("exemption");
    return NHostExemption.make(exemptString);
  }
  private FoxResponse exemptionGetExemption(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    ICoreExemptionStore mgr = service.getExemptionStore();
    String host = req.getString("host");
    NHostExemption exemption = mgr.getExemption(host);
    // encodeToString is called on whatever getExemption returns, so the host is expected to have
    // an exemption.
    resp.add("exemption", exemption.encodeToString());

    return resp;
  }

  /**
   * exemption.save
   */
  public void exemptionSave()
      throws Exception
    {
      FoxRequest req = makeRequest("exemption.save");
      sendSync(req);
    }
    private FoxResponse exemptionSave(FoxRequest req)
      throws Exception
    {
      BCertManagerService cms = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
      BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms );
      // Saving exemptions requires admin invoke on the CertManagerService.
      if( !BUser.getCurrentAuthenticatedUser().getPermissionsFor( cms ).hasAdminInvoke() )
      {
        throw new PermissionException( "insufficient permissions " +
          perms.toString( null ) + " < " + BPermissions.adminInvoke.toString( null ) );
      }

      FoxResponse resp = new FoxResponse(req);
      ICoreExemptionStore mgr = service.getExemptionStore();
      mgr.save();

      return resp;
    }

  /**
   * store.isReadOnly
   */
  public boolean storeIsReadOnly(CryptoStoreId id)
    throws Exception
  {
    FoxRequest req = makeRequest("store.isReadOnly");
    req.add("cryptoStoreId", id.toString());
    FoxResponse resp = sendSync(req);
    // Defaults to true, so a response without isReadOnly is treated as read-only.
    return resp.getBoolean("isReadOnly", true);
  }
  private FoxResponse storeIsReadOnly(FoxRequest req)
    throws Exception
  {
    FoxResponse      resp     = new FoxResponse(req);
    // Uses only the common ICoreStore view, so any id that getCorrectCryptoStore accepts can be
    // checked, including the exemption store.
    ICoreStore storeToCheck = getCorrectCryptoStore(req);
    resp.add("isReadOnly", storeToCheck.isReadOnly());
    return resp;
  }


  /**
   * Determines which store (USER_KEY_STORE, USER_TRUST_STORE, USER_UNTRUSTED_STORE, SYSTEM_TRUST_STORE,
   * USER_EXEMPTION_STORE) is required to execute the command being received from the client.
   *
   * @param req the FoxRequest as received on the server
   * @return the store named by the request's cryptoStoreId
   *
   * @throws IllegalArgumentException if the id does not name a supported store.
   */
  private ICoreStore getCorrectCryptoStore(FoxRequest req)
    throws Exception
  {
    // getEnum parses the string that the client methods send as CryptoStoreId.toString().
    CryptoStoreId location = CryptoStoreId.getEnum(req.getString("cryptoStoreId"));
    switch (location)
    {
      case USER_KEY_STORE:
        return service.getKeyStore();
      case USER_TRUST_STORE:
        return service.getUserTrustStore();
      case USER_UNTRUSTED_STORE:
        return service.getUserUntrustedStore();
      case SYSTEM_TRUST_STORE:
        return service.getSystemTrustStore();
      case USER_EXEMPTION_STORE:
        return service.getExemptionStore();
      default:
        throw new IllegalArgumentException("invalid key store location provided");
    }
  }

  /* ---------------------------------------------------------------
   * Accessors
   * ---------------------------------------------------------------
   */
  public File getBaseDir()
  {
    // Resolves the "file:~" ord to a local directory. Any exception while parsing or mapping it
    // falls back to the Niagara home directory.
    try
    {
      return new File(getFilePath(BOrd.make("file:~")));
    }
    catch (Exception e)
    {
      return Sys.getNiagaraHome();
    }
  }

  private static String getFilePath(BOrd ord) throws IOException
  {
    OrdQuery[] o = ord.parse();
    // Takes the last query of the parsed ord as the file path. If that query is not a FilePath, a
    // ClassCastException is thrown, which getBaseDir catches like any other exception.
    FilePath p = (FilePath)o[o.length-1];
    File f = BFileSystem.INSTANCE.pathToLocalFile(p);
    return f.getPath();
  }


  private String encrypt(final String secret, Context cx) throws Exception
  {
    // A null secret passes through as null instead of being encrypted.
    if(secret == null)
    {
      return null;
    }
    else
    {
      // fromString turns the text into SecretBytes for the byte-level overload below.
      return encrypt(SecretBytes.fromString(secret), cx);
    }
  }

  /**
   * Produces the wire form of a secret: a random IV and the AES ciphertext, both hex-encoded and
   * packed by the bundle's encode. Every caller in this class passes makeEncodingContext(null) as
   * cx.
   */
  private String encrypt(SecretBytes secret, Context cx) throws Exception
  {
    PasswordEncodingContext pContext = PasswordEncodingContext.from(cx);

    // Fails fast with MissingEncodingKeyException when the context reports no key source, before
    // any key is read.
    if(pContext.getDecryptionKeySource() == EncryptionKeySource.none)
    {
      throw new MissingEncodingKeyException();
    }

    // Key reading and cipher work run inside doPrivileged, so they are checked against this code's
    // own permissions.
    return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
    {
      AesAlgorithmBundle bundle;
      // Only an AES bundle is accepted as encryptionAlgorithmBundle; any other bundle raises
      // SecurityException naming its algorithm.
      if (encryptionAlgorithmBundle instanceof AesAlgorithmBundle)
      {
        // A bundle at algorithm version "1" is replaced by AesAlgorithmBundle.make(256, "1"); any
        // other version is used as configured.
        bundle = encryptionAlgorithmBundle.getAlgorithmVersion().equals("1")
            ? AesAlgorithmBundle.make(256, "1")
            : (AesAlgorithmBundle) encryptionAlgorithmBundle;
      }
      else
      {
        throw new SecurityException("Invalid algorithm bundle: "
            + encryptionAlgorithmBundle.getAlgorithmName());
      }

      // A new 16-byte IV is drawn from SecureRandom on every call. Sixteen bytes is the AES block
      // size, and as hex the IV becomes 32 characters in data[0].
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);

      String aesTransformation = bundle.getAesTransformation();
      // Three get calls unwrap the context's encryption key down to its raw byte array.
      byte[] key = pContext.getEncryptionKey().get().get().get();

      byte[] cipher = Aes256PasswordManager.encrypt(secret.get(), iv, key, aesTransformation);

      // The index order matters, because decrypt reads data[0] as the IV and data[1] as the
      // ciphertext.
      String[] data = new String[2];
      data[0] = ByteArrayUtil.toHexString(iv);
      data[1] = ByteArrayUtil.toHexString(cipher);


      // encode packs the IV and the ciphertext into one string, and decrypt later finds the bundle
      // from that same string with getInstanceFor.
      return bundle.encode(data);
    });
  }

  private String decryptToString(final String encrypted, Context cx) throws Exception
  {
    SecretBytes decrypted = decrypt(encrypted, cx);
    if(decrypted == null)
    {
      return null;
    }
    else
    {
      // The decrypted bytes are read back as UTF-8 text, matching the bytes that
      // SecretBytes.fromString produced before encryption.
      return decrypted.asString(true, StandardCharsets.UTF_8);
    }
  }

  /**
   * Reverses encrypt. The bundle is chosen by getInstanceFor from the encrypted string itself, not
   * from encryptionAlgorithmBundle.
   */
  private SecretBytes decrypt(final String encrypted, Context cx) throws Exception
  {
    // A null input returns null, which lets optional fields such as an absent password pass
    // through decryptToString.
    if(encrypted == null)
    {
      return null;
    }

    PasswordEncodingContext pContext = PasswordEncodingContext.from(cx);

    if(pContext.getDecryptionKeySource() == EncryptionKeySource.none)
    {
      throw new MissingEncodingKeyException();
    }

    return AccessController.doPrivileged((PrivilegedExceptionAction<SecretBytes>) () ->
    {
      CryptographicAlgorithmBundle algorithmBundle = CryptographicAlgorithmBundle.getInstanceFor(encrypted);
      // Any bundle other than AES is refused with SecurityException.
      if (!(algorithmBundle instanceof AesAlgorithmBundle))
      {
        throw new SecurityException("Invalid algorithm bundle: " + algorithmBundle.getAlgorithmName());
      }

      String[] data = algorithmBundle.decode(encrypted);
      // A null result from decode fails here with NullPointerException, before the array is
      // indexed.
      Objects.requireNonNull(data);
      String iv = data[0];
      byte[] ivBytes = ByteArrayUtil.hexStringToBytes(iv);
      String cipher = data[1];
      byte[] cipherBytes = ByteArrayUtil.hexStringToBytes(cipher);

      // The decryption key is unwrapped with three get calls down to its raw bytes. The
      // transformation comes from the same bundle that decoded the string.
      return Aes256PasswordManager.decryptSecret(pContext.getDecryptionKey()
            .get()
            .get()
            .get(), cipherBytes, ivBytes, ((AesAlgorithmBundle) algorithmBundle).getAesTransformation());
    });
  }



  //mark - Fields

  private ICoreCryptoManager service;
  private boolean validChannel;


  //mark - Logger

  private static final Logger logger = Logger.getLogger("crypto");

}
