// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): validates a peer's chain
// against a crypto manager's user and system trust stores (PKIX, no revocation), its host name against
// the certificate's names, its dates, and looks up the host's exemption.
package com.tridium.crypto.core.cert;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;

public final class TridiumCertValidator
{
  private TridiumCertValidator() {}

  public static CertValidationResult validateCertificate(ICoreCryptoManager mgr, X509Certificate[] chain,
                                                         String hostName, String host)
    throws Exception
  {
    X509Certificate leaf = chain[0];
    boolean expired = false;
    try { leaf.checkValidity(); }
    catch (Exception e) { expired = true; }
    NHostExemption ex = mgr.getExemptionStore() == null ? null : mgr.getExemptionStore().getExemption(host);
    return new CertValidationResult(hostName, host, ex == null ? null : ex.getCertificate().getCertificate(), leaf,
      hostnameMatches(hostName, leaf), isTrusted(mgr, chain), expired);
  }

  /** Whether the chain leads to a certificate of the user or system trust store. */
  public static boolean isTrusted(ICoreCryptoManager mgr, X509Certificate[] chain)
  {
    try
    {
      Set<TrustAnchor> anchors = new HashSet<>();
      add(anchors, mgr.getUserTrustStore());
      add(anchors, mgr.getSystemTrustStore());
      return validates(anchors, chain);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Whether the chain leads to one of the anchors (a chain whose first certificate is an anchor does). */
  public static boolean validates(Collection<TrustAnchor> anchors, X509Certificate[] chain)
  {
    if (anchors.isEmpty()) return false;
    for (TrustAnchor a : anchors) if (chain[0].equals(a.getTrustedCert())) return true;
    try
    {
      PKIXParameters params = new PKIXParameters(new HashSet<>(anchors));
      params.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(
        CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static void add(Set<TrustAnchor> anchors, ICoreTrustStore store) throws Exception
  {
    if (store == null) return;
    for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); )
    {
      X509Certificate c = store.getCertificate(e.nextElement());
      if (c != null) anchors.add(new TrustAnchor(c, null));
    }
  }

  /** Whether the host name is one of the certificate's DNS or IP names, or, without those, its common name. */
  public static boolean hostnameMatches(String hostName, X509Certificate cert)
  {
    if (hostName == null) return false;
    try
    {
      Collection<List<?>> sans = cert.getSubjectAlternativeNames();
      if (sans != null && !sans.isEmpty())
      {
        for (List<?> san : sans)
        {
          int t = (Integer)san.get(0);
          if ((t == 2 || t == 7) && matches(hostName, (String)san.get(1))) return true;
        }
        return false;
      }
      for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
        if (rdn.getType().equalsIgnoreCase("CN") && matches(hostName, String.valueOf(rdn.getValue()))) return true;
    }
    catch (Exception e)
    {
      return false;
    }
    return false;
  }

  private static boolean matches(String host, String name)
  {
    if (name.startsWith("*."))
    {
      int dot = host.indexOf('.');
      return dot > 0 && host.substring(dot + 1).equalsIgnoreCase(name.substring(2));
    }
    return host.equalsIgnoreCase(name);
  }
}
