package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.TridiumHostnameVerifier;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.platcrypto.core.IProviderInfo;
import com.tridium.platcrypto.core.NExemptionStore;
import com.tridium.platcrypto.core.NKeyStore;
import com.tridium.platcrypto.core.NProviderInfo;
import com.tridium.platcrypto.core.NTrustStore;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;

/**
 * WbCertManager
 */
public class BWbCertManager extends BComponent implements IExtCryptoManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCertManager.class);

  public static BWbCertManager make()
    throws Exception
  {
    return new BWbCertManager();
  }

  /**
   * Constructor
   */
  public BWbCertManager()
    throws Exception
  {
    log.finest("WbCryptoFactory started");

    final ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
    cryptoManager = CoreCryptoManager.get(provider);

    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        // default hostname verifier: the certificate names the host, or the host's exemption holds it
        HttpsURLConnection.setDefaultHostnameVerifier(new TridiumHostnameVerifier(cryptoManager.getExemptionStore()));
        return null;
      });
      return;
    }
    catch (final PrivilegedActionException e)
    {
      throw e.getException();
    }
  }

  // getters
  /**
   * Getter for the user trust store
   */
  @Override
  public ITrustStore getUserTrustStore()
    throws Exception
  {
    if (userTrustStore == null)
    {
      userTrustStore = new NTrustStore(cryptoManager.getUserTrustStore());
    }

    return userTrustStore;
  }

  /**
   * Getter for the user untrusted certs
   */
  @Override
  public ITrustStore getUserUntrustedStore()
    throws Exception
  {
    if (userUntrustedStore == null)
    {
      userUntrustedStore = new NTrustStore(cryptoManager.getUserUntrustedStore());
    }

    return userUntrustedStore;
  }

  /**
   * Getter for the system trust store
   */
  @Override
  public ITrustStore getSystemTrustStore()
    throws Exception
  {
    if (systemTrustStore == null)
    {
      systemTrustStore = new NTrustStore(cryptoManager.getSystemTrustStore());
    }

    return systemTrustStore;
  }

  /**
   * Getter for the local key store
   */
  @Override
  public synchronized IKeyStore getKeyStore()
    throws Exception
  {
    if (keyStore == null)
    {
      keyStore = new NKeyStore(cryptoManager.getKeyStore());
    }

    return keyStore;
  }

  @Override
  public synchronized ICoreExemptionStore getExemptionStore()
    throws Exception
  {
    if (exemptionStore == null)
    {
      exemptionStore = new NExemptionStore(cryptoManager.getExemptionStore());
    }

    return exemptionStore;
  }

  @Override
  public synchronized IProviderInfo getProviderInfo()
    throws Exception
  {
    if (providerInfo == null)
    {
      providerInfo = new NProviderInfo(cryptoManager.getProviderInfo());
    }

    return providerInfo;
  }

  @Override
  public File getBaseDir()
  {
    try
    {
      return new File(getFilePath(BOrd.make("file:~etc/workbench")));
    }
    catch (final Exception e)
    {
      return new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "workbench");
    }
  }

  /**
   * Server socket factories are not supported by workbench.
   *
   * @param type        The SSL/TLS protocol.
   * @param clientAuth  Whether client certificate authentication would be requested.
   * @param serverAlias The alias of the certificate of the local server.
   *
   * @throws UnsupportedOperationException always
   */
  @Deprecated
  @Override
  public ServerSocketFactory getServerSocketFactory(final BSslTlsEnum type,
                                                    final boolean clientAuth,
                                                    final String serverAlias)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by workbench");
  }

  /**
   * Create a client socket factory for the given SSL/TLS protocol.
   *
   * @param type The SSL/TLS protocol each socket will be restricted to only
   *             accept this protocol.
   *
   * @return a new client socket factory
   */
  @Deprecated
  @Override
  public SocketFactory getClientSocketFactory(final BSslTlsEnum type)
    throws Exception
  {
    return getClientSocketFactory(new ClientTlsParameters(type.getTag()));
  }

  /**
   * Create a client socket factory for the given TLS parameters.
   *
   * @param tlsParams contains relevant data to authenticate the server.
   *
   * @return a new client socket factory
   */
  @Override
  public SocketFactory getClientSocketFactory(ClientTlsParameters tlsParams)
    throws Exception
  {
    final ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
    return new CryptoWbClientSocketFactory(provider, tlsParams);
  }

  /**
   * @return core crypto manager instance
   */
  @Override
  public ICoreCryptoManager getCoreCryptoManager()
  {
    return cryptoManager;
  }

  /**
   * Get full filename from ord.
   *
   * @param ord full ord to the local file
   *
   * @return full path to file
   */
  private static String getFilePath(final BOrd ord)
    throws IOException
  {
    final OrdQuery[] ordQueries = ord.parse();
    final FilePath filePath = (FilePath)ordQueries[ordQueries.length - 1];
    final File file = BFileSystem.INSTANCE.pathToLocalFile(filePath);
    return file.getPath();
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private static Logger log = Logger.getLogger("crypto");

  @Override
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("files/certificate.png");

  private ICoreCryptoManager cryptoManager = null;

  private NTrustStore userTrustStore = null;
  private NTrustStore userUntrustedStore = null;
  private NTrustStore systemTrustStore = null;
  private NKeyStore keyStore = null;
  private NExemptionStore exemptionStore = null;
  private NProviderInfo providerInfo = null;
}
