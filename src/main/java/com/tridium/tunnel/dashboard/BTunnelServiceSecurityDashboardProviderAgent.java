/*
 * Builds the tunnel service's section of the security dashboard. setSecurityDashboardItemsSource
 * stores the service and creates the item builder, and it must run before any other call.
 * getSecurityDashboardItems then reports the cipher suite group, the minimum TLS protocol, and the
 * server certificate's validity and signing. Each item's status and lexicon summary key depend on
 * whether the service is enabled, so a disabled service turns every status into info. Description
 * keys do not depend on that state.
 */
package com.tridium.tunnel.dashboard;

import com.tridium.tunnel.BTunnelService;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsCipherSuiteGroup;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.dashboard.BISecurityDashboardProviderAgent;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTunnelServiceSecurityDashboardProviderAgent is the BISecurityDashboardProviderAgent
 * implementation for TunnelService.
 *
 */
@NiagaraType(agent = @AgentOn(types = { "tunnel:TunnelService" }))
public class BTunnelServiceSecurityDashboardProviderAgent
  extends BObject
  implements BISecurityDashboardProviderAgent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelServiceSecurityDashboardProviderAgent.class);

  @Override
  public void setSecurityDashboardItemsSource(BIObject source)
  {
    // The cast requires the source to be a BTunnelService; makeItem uses the builder created here.
    tunnelService = (BTunnelService)source;
    builder = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx)
  {
    return LexiconFormatInfo.make(TYPE, SECTION_HEADER);
  }

  @Override
  public BOrd getSecurityDashboardSectionHyperlinkOrd()
  {
    return tunnelService.getNavOrd().relativizeToSession();
  }

  @Override
  public int getSecurityDashboardItemsVersion()
  {
    return 1;
  }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
  {
    List<SecurityDashboardItem> items = new ArrayList<SecurityDashboardItem>();

    items.add(getCipherSuiteItem());
    items.add(getTlsMinProtocolItem());
    // Certificate checks usually add two items, a validity item and a signing item, or a single
    // not-found warning if loading or checking throws.
    items.addAll(getCertificateItems());

    return items;
  }

  private List<SecurityDashboardItem> getCertificateItems()
  {
    List<SecurityDashboardItem> items = new ArrayList<SecurityDashboardItem>();

    // The configured value serves both as the key store alias and as the summary argument.
    String cert = tunnelService.getTlsServerCertificate();

    try
    {
      // When the alias is absent the key store returns null, so checkValidity throws and control
      // reaches the outer not-found catch.
      X509Certificate certificate = getCertificate(cert);
      try
      {
        certificate.checkValidity();

        // Reached only for a currently valid certificate; expiry within 90 days is a warning whose
        // summary also receives the end date.
        if (isNearExpiration(certificate))
        {
          items.add(makeItem(BSecurityItemStatus.securityStatusWarning)
            .withSummary(getSummaryKey(CERT_NEAR_EXPIRY_PREFIX), cert, certificate.getNotAfter())
            .withDescription(getDescriptionKey(CERT_NEAR_EXPIRY_PREFIX)));
        }
        else
        {
          items.add(makeItem(BSecurityItemStatus.securityStatusOK)
            .withSummary(getSummaryKey(CERT_VALID_PREFIX), cert)
            .withDescription(getDescriptionKey(CERT_VALID_PREFIX)));
        }
      }
      catch (CertificateExpiredException e)
      {
        // Expired and not-yet-valid certificates raise alerts, but the signing check below still
        // runs afterward.
        items.add(makeItem(BSecurityItemStatus.securityStatusAlert)
          .withSummary(getSummaryKey(CERT_EXPIRED_PREFIX), cert)
          .withDescription(getDescriptionKey(CERT_EXPIRED_PREFIX)));
      }
      catch (CertificateNotYetValidException e)
      {
        items.add(makeItem(BSecurityItemStatus.securityStatusAlert)
          .withSummary(getSummaryKey(CERT_NOT_YET_VALID_PREFIX), cert, certificate.getNotBefore())
          .withDescription(getDescriptionKey(CERT_NOT_YET_VALID_PREFIX)));
      }

      // Compares issuer and subject distinguished names only; equal names count as self-signed.
      if (isSelfSigned(certificate))
      {
        items.add(makeItem(BSecurityItemStatus.securityStatusWarning)
          .withSummary(getSummaryKey(CERT_SELF_SIGNED_PREFIX), cert)
          .withDescription(getDescriptionKey(CERT_SELF_SIGNED_PREFIX)));
      }
      else
      {
        items.add(makeItem(BSecurityItemStatus.securityStatusOK)
          .withSummary(getSummaryKey(CERT_SIGNED_PREFIX), cert)
          .withDescription(getDescriptionKey(CERT_SIGNED_PREFIX)));
      }
    }
    catch (Exception e)
    {
      // Any exception, such as a missing entry or a key store failure, yields one warning and no
      // signing item, even if a validity item was already added.
      items.add(makeItem(BSecurityItemStatus.securityStatusWarning)
        .withSummary(getSummaryKey(CERT_NOT_FOUND_PREFIX), cert)
        .withDescription(getDescriptionKey(CERT_NOT_FOUND_PREFIX)));
    }

    return items;
  }

  private SecurityDashboardItem getCipherSuiteItem()
  {
    BTlsCipherSuiteGroup csg = tunnelService.getCipherSuiteGroup();
    // Only the recommended group scores OK; every other group is a warning.
    BSecurityItemStatus status = isCipherSuiteStrong(csg) ? BSecurityItemStatus.securityStatusOK : BSecurityItemStatus.securityStatusWarning;
    return makeItem(status)
      .withSummary(getSummaryKey(CIPHER_SUITE_PREFIX), csg)
      .withDescription(getDescriptionKey(CIPHER_SUITE_PREFIX));
  }

  private SecurityDashboardItem getTlsMinProtocolItem()
  {
    BSslTlsEnum tlsen = tunnelService.getTlsMinProtocol();
    // Only TLS 1.2 as the minimum protocol scores OK; every other value is a warning.
    BSecurityItemStatus status = isTlsVersionStrong(tlsen) ? BSecurityItemStatus.securityStatusOK : BSecurityItemStatus.securityStatusWarning;
    return makeItem(status)
      .withSummary(getSummaryKey(TLS_PREFIX), tlsen)
      .withDescription(getDescriptionKey(TLS_PREFIX));
  }

  private SecurityDashboardItemBuilder.ItemBuild makeItem(BSecurityItemStatus preferredScore)
  {
    boolean isEnabled = tunnelService.getEnabled();
    // A disabled service replaces the preferred score with info; for example, an expired
    // certificate shows info instead of alert.
    BSecurityItemStatus score = isEnabled ? preferredScore : BSecurityItemStatus.securityStatusInfo;
    return builder.make(score);
  }

  private String getSummaryKey(String prefix)
  {
    boolean isEnabled = tunnelService.getEnabled();
    // For example, TLS_PREFIX on an enabled service gives
    // securityDashboard.tlsMinProtocol.enabled.summary.
    return prefix + (isEnabled ? ".enabled" : ".disabled") + ".summary";
  }

  private static String getDescriptionKey(String prefix)
  {
    return prefix + ".description";
  }

  private static X509Certificate getCertificate(String alias)
    throws Exception
  {
    return CertManagerFactory.getInstance()
      .getKeyStore()
      .getCertificate(alias);
  }

  private static boolean isCipherSuiteStrong(BTlsCipherSuiteGroup csg)
  {
    return csg == BTlsCipherSuiteGroup.recommended;
  }

  private static boolean isNearExpiration(X509Certificate cert)
  {
    // Compares remaining lifetime in milliseconds with 90 days; a certificate ending in 30 days
    // leaves 2,592,000,000 ms, under the 7,776,000,000 ms threshold, so it warns.
    return cert.getNotAfter().getTime() - new Date().getTime() < CERT_EXPIRY_WARNING_MILLIS;
  }

  private static boolean isSelfSigned(X509Certificate cert)
  {
    return cert.getIssuerDN().equals(cert.getSubjectDN());
  }

  private static boolean isTlsVersionStrong(BSslTlsEnum tlsen)
  {
    return tlsen == BSslTlsEnum.tlsv1_2;
  }

  // Ninety days in milliseconds, 7,776,000,000, compared against the long difference computed in
  // isNearExpiration.
  private static final double CERT_EXPIRY_WARNING_MILLIS
    = BRelTime.makeDays(90).getMillis();

  private static final String SECTION_HEADER = "securityDashboard.sectionHeader";
  private static final String CERT_EXPIRED_PREFIX = "securityDashboard.certificate.expired";
  private static final String CERT_NEAR_EXPIRY_PREFIX = "securityDashboard.certificate.nearExpiry";
  private static final String CERT_NOT_FOUND_PREFIX = "securityDashboard.certificate.notFound";
  private static final String CERT_NOT_YET_VALID_PREFIX = "securityDashboard.certificate.notYetValid";
  private static final String CERT_SELF_SIGNED_PREFIX = "securityDashboard.certificate.selfSigned";
  private static final String CERT_SIGNED_PREFIX = "securityDashboard.certificate.signed";
  private static final String CERT_VALID_PREFIX = "securityDashboard.certificate.valid";
  private static final String CIPHER_SUITE_PREFIX = "securityDashboard.cipherSuiteGroup";
  private static final String TLS_PREFIX = "securityDashboard.tlsMinProtocol";

  // Both fields stay null until setSecurityDashboardItemsSource runs, so other methods depend on
  // that call happening first.
  private SecurityDashboardItemBuilder builder;
  private BTunnelService tunnelService;
}
