// Stand-in for the framework's certificate management (javax.baja.security.crypto): gives the
// station's crypto manager: the certificate manager service when one runs under the station's
// Services, else a manager straight on the station's stores (the crypto core's CoreCryptoManager).
package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.crypto.core.io.CryptoCoreServerSocketFactory;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nre.security.SecurityInitializer;

public final class CertManagerFactory
{
  private CertManagerFactory() {}

  public static ICryptoManager getInstance()
  {
    ICryptoManager service = findService();
    return service != null ? service : DEFAULT;
  }

  /** Whether a certificate manager service runs under the station. */
  public static boolean isCertManagerActive() { return findService() != null; }

  private static ICryptoManager findService()
  {
    try
    {
      return find(Sys.getStation().getServices());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static ICryptoManager find(BComponent c)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof ICryptoManager && kid.isRunning()) return (ICryptoManager)kid;
      ICryptoManager m = find(kid);
      if (m != null) return m;
    }
    return null;
  }

  private static CoreCryptoManager core() { return CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider()); }

  private static final ICryptoManager DEFAULT = new ICryptoManager()
  {
    public ITrustStore getUserTrustStore() { return wrap(core().getUserTrustStore()); }
    public ITrustStore getUserUntrustedStore() { return wrap(core().getUserUntrustedStore()); }
    public ITrustStore getSystemTrustStore() { return wrap(core().getSystemTrustStore()); }
    public IKeyStore getKeyStore() { return wrap(core().getKeyStore()); }

    public ServerSocketFactory getServerSocketFactory(BSslTlsEnum type, boolean clientAuth, String serverAlias) throws Exception
    {
      return getServerSocketFactory(new ServerTlsParameters(type.getTag(), serverAlias, null, clientAuth));
    }

    public ServerSocketFactory getServerSocketFactory(ServerTlsParameters params) throws Exception
    {
      return new CryptoCoreServerSocketFactory(SecurityInitializer.getInstance().getSecurityInfoProvider(), params);
    }

    public SocketFactory getClientSocketFactory(BSslTlsEnum type) throws Exception
    {
      return getClientSocketFactory(new ClientTlsParameters(type.getTag()));
    }

    public SocketFactory getClientSocketFactory(ClientTlsParameters params) throws Exception
    {
      return new CryptoCoreClientSocketFactory(SecurityInitializer.getInstance().getSecurityInfoProvider(), params);
    }
  };

  private static Store wrap(ICoreTrustStore s) { return new Store(s); }

  /** A core store seen through the framework's store API. */
  private static final class Store implements IKeyStore
  {
    Store(ICoreTrustStore s) { this.s = s; }

    public Enumeration<String> aliases() throws Exception { return s.aliases(); }
    public boolean containsAlias(String alias) throws Exception { return s.containsAlias(alias); }
    public void deleteEntry(String alias) throws Exception { s.deleteEntry(alias); }
    public X509Certificate getCertificate(String alias) throws Exception { return s.getCertificate(alias); }
    public String getCertificateAlias(X509Certificate cert) throws Exception { return s.getCertificateAlias(cert); }
    public X509Certificate[] getCertificateChain(String alias) throws Exception { return s.getCertificateChain(alias); }
    public Date getCreationDate(String alias) throws Exception { return s.getCreationDate(alias); }
    public boolean isCertificateEntry(String alias) throws Exception { return s.isCertificateEntry(alias); }
    public boolean isKeyEntry(String alias) throws Exception { return s.isKeyEntry(alias); }
    public void setCertificateEntry(String alias, X509Certificate cert) throws Exception { s.setCertificateEntry(alias, cert); }
    public int size() throws Exception { return s.size(); }
    public void save() throws Exception { s.save(); }
    public boolean canGenerateCertificate() { return s instanceof ICoreKeyStore; }
    public Key getKey(String alias, char[] password) throws Exception { return ((ICoreKeyStore)s).getKey(alias, password); }
    public void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain) throws Exception { ((ICoreKeyStore)s).setKeyEntry(alias, encKey, chain); }
    public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception { ((ICoreKeyStore)s).setKeyEntry(alias, key, password, chain); }

    private final ICoreTrustStore s;
  }
}
