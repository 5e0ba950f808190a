// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the trust manager of the
// station's TLS clients: a server's chain is accepted when it leads to the user or system trust store
// and names the host; else when the host's approved exemption holds that certificate; else when the
// exemption approver (if any) accepts it, which records the exemption.
package com.tridium.crypto.core.io;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.ExemptionApprover;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.nre.security.ISecurityInfoProvider;

public class TrustManagerBuilder
{
  public TrustManagerBuilder(ISecurityInfoProvider provider) { this.manager = CoreCryptoManager.get(provider); }

  public TrustManagerBuilder(ICoreCryptoManager manager) { this.manager = manager; }

  public TrustManagerBuilder setExemptionApprover(ExemptionApprover approver)
  {
    this.approver = approver;
    return this;
  }

  /** Trust managers for the server at "host:port" (or, with null, the peer the connection names). */
  public X509TrustManager[] getTrustManagers(String hostKey)
  {
    return new X509TrustManager[] { new Manager(hostKey) };
  }

  /** Check a server chain for the host key; throws when it is refused. */
  public void checkServer(X509Certificate[] chain, String hostKey) throws CertificateException
  {
    String hostName = hostKey == null ? null : hostKey.contains(":") ? hostKey.substring(0, hostKey.lastIndexOf(':')) : hostKey;
    try
    {
      CertValidationResult r = TridiumCertValidator.validateCertificate(manager, chain, hostName, hostKey);
      if (r.isValid()) return;
      ICoreExemptionStore store = manager.getExemptionStore();
      NHostExemption ex = store == null ? null : store.getExemption(hostKey);
      if (ex != null && ex.getApproved() && chain[0].equals(ex.getCertificate().getCertificate())) return;
      if (approver != null && approver.approveExemption(r))
      {
        if (store != null)
        {
          boolean isTransient = false;
          try { isTransient = (Boolean)approver.getClass().getMethod("isTransientApproval").invoke(approver); }
          catch (NoSuchMethodException e) { /* a lasting approval */ }
          store.setExemption(NHostExemption.make(hostKey, chain[0], true, isTransient));
          if (!isTransient) store.save();
        }
        return;
      }
    }
    catch (CertificateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException("cannot validate the certificate of " + hostKey, e);
    }
    throw new CertificateException("certificate of " + hostKey + " is not trusted");
  }

  private class Manager extends X509ExtendedTrustManager
  {
    Manager(String hostKey) { this.hostKey = hostKey; }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      checkServer(chain, hostKey);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
      String key = hostKey;
      if (key == null && socket instanceof SSLSocket)
        key = ((SSLSocket)socket).getHandshakeSession().getPeerHost() + ":" + socket.getPort();
      checkServer(chain, key);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
      checkServer(chain, hostKey != null ? hostKey : engine.getPeerHost() + ":" + engine.getPeerPort());
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("a client's trust manager does not check clients");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { checkClientTrusted(chain, authType); }
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { checkClientTrusted(chain, authType); }
    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

    private final String hostKey;
  }

  private final ICoreCryptoManager manager;
  private ExemptionApprover approver;
}
