// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a host name verifier that
// accepts a certificate naming the host, or one the host's approved exemption holds.
package com.tridium.crypto.core.cert;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import com.tridium.crypto.core.io.ICoreExemptionStore;

public class TridiumHostnameVerifier
  implements HostnameVerifier
{
  public TridiumHostnameVerifier(ICoreExemptionStore exemptions) { this.exemptions = exemptions; }

  public boolean verify(String hostname, SSLSession session)
  {
    try
    {
      Certificate[] certs = session.getPeerCertificates();
      X509Certificate leaf = (X509Certificate)certs[0];
      if (TridiumCertValidator.hostnameMatches(hostname, leaf)) return true;
      if (exemptions == null) return false;
      NHostExemption ex = exemptions.getExemption(hostname + ":" + session.getPeerPort());
      if (ex == null) ex = exemptions.getExemption(hostname);
      return ex != null && ex.getApproved() && leaf.equals(ex.getCertificate().getCertificate());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private final ICoreExemptionStore exemptions;
}
