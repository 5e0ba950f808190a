/*
 * Renders a spy diagnostic page for the platform's crypto setup: FIPS mode, security providers,
 * recommended and supported TLS cipher suites, and the system and user trust stores. While
 * writing, it also registers child pages through add: a CertificatePage for each X.509 certificate
 * in either trust store, keyed by alias, and a ProviderPage for each provider, keyed by provider
 * name. The provider and system-certificate tables pass those same names to out.a. The crypto
 * manager is fetched lazily from CertManagerFactory and cached in the shared service field, which
 * the inner CertificatePage also reads and fills.
 */
package com.tridium.platcrypto.spy;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.IProviderEntry;
import com.tridium.crypto.core.provider.IProviderSection;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.IExtCryptoManager;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.baja.nre.security.TlsCipherSuiteGroup;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class CryptoPlatformPage extends SpyDir
{
  public void write(SpyWriter out) throws Exception 
  {
    // Fetch the manager once and reuse it on later writes; the cast throws ClassCastException if
    // the factory returns anything that is not an IExtCryptoManager.
    if (service == null)  service = (IExtCryptoManager)CertManagerFactory.getInstance();
    
    // Each trust store is scanned inside its own try, so any exception while reading the system
    // store still lets the user store and the rest of the page be written. Child pages added
    // before the failure stay registered.
    try { 
      ITrustStore systemCACerts = service.getSystemTrustStore();

      if (systemCACerts != null)
      {
        Enumeration<String> e = systemCACerts.aliases();
        while (e.hasMoreElements())
        {
          String alias = e.nextElement();
          X509Certificate cert = systemCACerts.getCertificate(alias);
          // Only certificates whose type is X.509 get a child page; any other type is skipped
          // silently.
          if ("X.509".equals(cert.getType()))
          {
            // The single certificate is wrapped as a one-element chain, which is why
            // CertificatePage reads everything from getCertificate(0).
            NX509CertificateEntry x509cert = NX509CertificateEntry.make(alias, new X509Certificate[] { cert }, null);
            add(alias, new CertificatePage(x509cert));
          }
        }
      }
    } catch (Exception ignored) {}

    // Same scan as above for the user trust store, with its own catch so a failure here does not
    // stop the tables below.
    try { 
      ITrustStore userCACerts = service.getUserTrustStore();

      if (userCACerts != null)
      {
        Enumeration<String> e = userCACerts.aliases();
        while (e.hasMoreElements())
        {
          String alias = e.nextElement();
          X509Certificate cert = userCACerts.getCertificate(alias);
          if ("X.509".equals(cert.getType()))
          {
            NX509CertificateEntry x509cert = NX509CertificateEntry.make(alias, new X509Certificate[] { cert }, null);
            add(alias, new CertificatePage(x509cert));
          }
        }
      }
    } catch (Exception ignored) {}

    out.startTable(true);
    out.trTitle("FIPS",2);
    // FIPS state comes from the SecurityInitializer singleton, not from the crypto manager.
    out.tr("fips mode",SecurityInitializer.getInstance().isFips() ? "ON" : "OFF");
    out.endTable();
    out.nbsp();
    out.nl();
    out.startTable(true);
    out.trTitle("Providers",3);
    // The raw header row has three cells to match the span of 3 given to the title row.
    out.w("<tr>").th("Provider").th("Version").th("Description").w("</tr>\n");
    
    // This loop is not wrapped in a try, so a provider lookup failure propagates out of write and
    // ends the page here.
    Enumeration<? extends IProvider> providers = service.getProviderInfo().providers();
    while (providers.hasMoreElements())
    {
      IProvider provider = providers.nextElement();
      add(provider.getName(), new ProviderPage(provider));
      // The version goes through String.valueOf, so it prints whatever value getVersion returns.
      out.w("<tr><td>").a(provider.getName()).w("</td>").td(String.valueOf(provider.getVersion())).w("<td align='left'>"+provider.getDescription()+"</td>").w("</tr>");
    }
    out.endTable();
    out.nbsp();
    out.nl();

    out.startTable(true);

    // The count in the title is the array length, so it includes the renegotiation signaling entry
    // if the group contains it.
    String[] supportedCiphers = TlsCipherSuiteGroup.recommended.getEnabledCipherSuites();

    out.trTitle("Recommended Cipher Suites ("+supportedCiphers.length+" values)",5);
    out.w("<tr>").th("Name").th("Encryption Bits").th("Message Auth Cipher").th("Key Exchange Cipher").th("Encryption Cipher").w("</tr>\n");
    for (String supportedCipher1 : supportedCiphers) {
      // This entry is a signaling value rather than a real cipher suite, so its four detail
      // columns are left blank instead of being parsed by CryptoSupport.
      if ("TLS_EMPTY_RENEGOTIATION_INFO_SCSV".equals(supportedCipher1)) {
        out.tr(supportedCipher1, "", "", "", "");
      }
      else
        out.tr(supportedCipher1, Integer.toString(CryptoSupport.getEncryptionBits(supportedCipher1)), CryptoSupport.getMessageAuthCipher(supportedCipher1), CryptoSupport.getKeyExchangeCipher(supportedCipher1), CryptoSupport.getEncryptionCipher(supportedCipher1));
    }
    out.endTable();
    out.nbsp();
    out.nl();

    out.startTable(true);

    // The variable is reused for the supported group, which gets the same five-column layout as
    // the recommended table.
    supportedCiphers = TlsCipherSuiteGroup.supported.getEnabledCipherSuites();

    out.trTitle("Supported Cipher Suites ("+supportedCiphers.length+" values)",5);
    out.w("<tr>").th("Name").th("Encryption Bits").th("Message Auth Cipher").th("Key Exchange Cipher").th("Encryption Cipher").w("</tr>\n");
    for (String supportedCipher : supportedCiphers) {
      if ("TLS_EMPTY_RENEGOTIATION_INFO_SCSV".equals(supportedCipher)) {
        out.tr(supportedCipher, "", "", "", "");
      }
      else
        out.tr(supportedCipher, Integer.toString(CryptoSupport.getEncryptionBits(supportedCipher)), CryptoSupport.getMessageAuthCipher(supportedCipher), CryptoSupport.getKeyExchangeCipher(supportedCipher), CryptoSupport.getEncryptionCipher(supportedCipher));
    }
    out.endTable();
    
    // The system store is read again here outside any try, so an exception now propagates. A null
    // store drops the whole section, including its spacing.
    ITrustStore certs = service.getSystemTrustStore();
    if (certs != null)
    {
      out.nbsp();
      out.nl();
      out.startTable(true);
      // size counts every entry, while rows are written only for X.509 certificates, so the title
      // count can exceed the number of rows.
      out.trTitle("Trusted System Certificates ("+certs.size()+" certs)",4);
      out.w("<tr>").th("Alias").th("Issued To").th("Issued By").th("Expires").w("</tr>\n");
      Enumeration<String> e = certs.aliases();
      while (e.hasMoreElements())
      {
        String alias = e.nextElement();
        X509Certificate cert = certs.getCertificate(alias);
        if ("X.509".equals(cert.getType()))
        {
          // The wrapper supplies the issuer and expiry strings for the row.
          NX509Certificate x509cert = NX509Certificate.make(cert);
          out.w("<tr><td>").a(alias).w("</td>").td(alias).td(x509cert.getIssuer()).td(x509cert.getNotAfter()).w("</tr>");
        }
      }
      out.endTable();
    }

    certs = service.getUserTrustStore();
    if (certs != null)
    {
      out.nbsp();
      out.nl();
      out.startTable(true);
      out.trTitle("Trusted User Certificates ("+certs.size()+" certs)",4);
      // Unlike the system table, the column headers are written only when the store has entries,
      // so an empty store shows just the "(0 certs)" title.
      if (certs.size() > 0)
      {
        out.w("<tr>").th("Alias").th("Issued To").th("Issued By").th("Expires").w("</tr>\n");
        Enumeration<String> e = certs.aliases();
        while (e.hasMoreElements())
        {
          String alias = e.nextElement();
          X509Certificate cert = certs.getCertificate(alias);
          if ("X.509".equals(cert.getType()))
          {
            NX509Certificate x509cert = NX509Certificate.make(cert);
            out.w("<tr><td>").a(alias).w("</td>").td(alias).td(x509cert.getIssuer()).td(x509cert.getNotAfter()).w("</tr>");
          }
        }
      }
      out.endTable();
    }

  }
  
  /**
   * A non-static inner class, so it can read and set the outer page's cached service field.
   */
  private class CertificatePage extends SpyDir {

    public CertificatePage(NX509CertificateEntry cert) { this.cert = cert; }

    public void write(SpyWriter out) throws Exception
    {
      if (service == null)  service = (IExtCryptoManager)CertManagerFactory.getInstance();

      out.startTable(true);
      out.trTitle(cert.getAlias(),2);
      // Every row reads index 0, the only certificate in entries built by the outer write.
      out.tr("Version","v" + cert.getCertificate(0).getVersion());
      out.tr("Serial Number",cert.getCertificate(0).getSerialNumber());
      out.tr("Issued By",cert.getCertificate(0).getIssuer());
      out.tr("Subject",cert.getCertificate(0).getSubject());
      out.tr("Not Before",cert.getCertificate(0).getNotBefore());
      out.tr("Not After",cert.getCertificate(0).getNotAfter());
      out.tr("Signature Algorithm",cert.getCertificate(0).getSignatureAlgorithm());
      out.tr("Basic Constraints",cert.getCertificate(0).getBasicConstraints());
      out.tr("Key Usage",cert.getCertificate(0).getKeyUsage());
      out.tr("Extended Key Usage",cert.getCertificate(0).getExtendedKeyUsage());
      out.tr("MD5 Fingerprint",cert.getCertificate(0).getMD5Fingerprint());
      out.tr("SHA1 Fingerprint",cert.getCertificate(0).getSHA1Fingerprint());
      out.endTable();
    }

    private final NX509CertificateEntry cert;
  }

  /**
   * Static nested page that needs no outer state, only the provider it was created for.
   */
  private static class ProviderPage extends SpyDir {

    public ProviderPage(IProvider provider) { this.provider = provider; }

    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      out.trTitle("info",2);
      out.tr("provider",provider.getName());
      out.tr("name",String.valueOf(provider.getVersion()));
      out.tr("description",provider.getDescription());
      out.endTable();      
      
      // Collections.list copies the enumeration into a list so it can be sorted in place by
      // section name.
      List<? extends IProviderSection> sections = Collections.list(provider.sections());
      sections.sort(new ProviderSectionNameComparator());
      
      for (final IProviderSection section : sections)
      {
        out.nbsp();
        out.nl();
        out.startTable(true);
        out.trTitle(section.getName(),2);
        // Entries in each section are sorted by key, and each section gets its own two-column
        // table.
        List<? extends IProviderEntry> entries = Collections.list(section.entries());
        entries.sort(new ProviderEntryKeyComparator());
        for (final IProviderEntry entry : entries)
          out.tr(entry.getKey(),entry.getValue());
        out.endTable();
      }
    }

    private final IProvider provider;  
  }

  /**
   * Null until the first write of this page or one of its CertificatePages, then shared by both.
   */
  private IExtCryptoManager service;

  /**
   * Orders sections by String.compareTo on their names, which is case-sensitive, so "Zeta" sorts
   * before "alpha". A null name throws NullPointerException.
   */
  public static class ProviderSectionNameComparator implements Comparator<IProviderSection>, Serializable
  {
    @Override
    public int compare(IProviderSection section1, IProviderSection section2) { return section1.getName().compareTo(section2.getName()); }
  }

  /**
   * Orders provider entries by String.compareTo on their keys, with the same case-sensitive
   * ordering and null behaviour as the section comparator.
   */
  public static class ProviderEntryKeyComparator implements Comparator<IProviderEntry>, Serializable
  {
    @Override
    public int compare(IProviderEntry entry1, IProviderEntry entry2) { return entry1.getKey().compareTo(entry2.getKey()); }
  }

}
