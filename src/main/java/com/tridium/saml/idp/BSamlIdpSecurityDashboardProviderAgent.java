package com.tridium.saml.idp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardProviderAgent;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Implementation of BISecurityDashboardProviderAgent for the SAMLIdPService, which displays the TLS status of
 * SAML Service Provider connections.</p>
 *
 * <p>Service providers are grouped by their TLS status, and one dashboard item is created for each
 * non-empty group:
 * <ol>
 *   <li>OK - service providers whose issuer URL uses https</li>
 *   <li>WARNING - service providers without https that use encryption</li>
 *   <li>ALERT - service providers without https that do not use encryption</li>
 * </ol>
 * </p>
 *
 * @see BISecurityDashboardProviderAgent
 */
@NiagaraType(agent = @AgentOn(types = "saml:SAMLIdPService" ))
public class BSamlIdpSecurityDashboardProviderAgent extends BObject implements BISecurityDashboardProviderAgent {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSamlIdpSecurityDashboardProviderAgent.class);

  /**
   * <p>The SAMLIdP Service</p>
   */
  private BSAMLIdPService idPService;

  /**
   * <p>Builder for SAMLIdP Security Dashboard items.</p>
   */
  private SecurityDashboardItemBuilder builder;

  /**
   * This is returned as the items version, so it should change whenever the set or meaning of the
   * items below changes. The strings are lexicon keys resolved against TYPE.
   */
  private static final int SECURITY_DASHBOARD_ITEMS_VERSION = 1;
  private static final String SECTION_HEADER = "securityDashboard.samlIdp.sectionHeader";
  private static final String TLS_ENABLED_SUMMARY = "securityDashboard.samlIdp.tls.enabled.summary";
  private static final String TLS_DISABLED_SUMMARY = "securityDashboard.samlIdp.tls.disabled.summary";
  private static final String ALERT_SUMMARY = "securityDashboard.samlIdp.tls.disabled.noEncryption.summary";
  private static final String TLS_DESCRIPTION = "securityDashboard.samlIdp.tls.description";

  /**
   * <p>Default constructor.</p>
   */
  public BSamlIdpSecurityDashboardProviderAgent() {
  }

  /**
   * <p>Initializes the agent; must be called before use.</p>
   *
   * @see BISecurityDashboardProviderAgent#setSecurityDashboardItemsSource(BIObject)
   *
   * @param source The BISecurityDashboardProvider implementation (in this case, the SAMLIdPService).
   */
  @Override
  public void setSecurityDashboardItemsSource(BIObject source) {
    // Throws ClassCastException if the source is not a BSAMLIdPService. The builder is created
    // here, so every other method needs this call first or it will hit a null field.
    idPService = (BSAMLIdPService) source;
    builder = new SecurityDashboardItemBuilder(this);
  }

  /**
   * <p>Returns the Security Dashboard section header.</p>
   *
   * @param cx Context used to localize the header text.
   *
   * @see BISecurityDashboardProviderAgent#getSecurityDashboardSectionHeader(Context)
   *
   * @return The section header text.
   */
  @Override
  public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx) {
    return LexiconFormatInfo.make(TYPE, SECTION_HEADER);
  }

  /**
   * <p>Returns the hyperlink to the section header.  This navigates to the SAMLIdPService.</p>
   *
   * @see BISecurityDashboardProviderAgent#getSecurityDashboardSectionHyperlinkOrd()
   *
   * @return The navigation ord to the service, relative to the session.
   */
  @Override
  public BOrd getSecurityDashboardSectionHyperlinkOrd() {
    // Requires the source to have been set. The ord is made session-relative so the dashboard link
    // resolves for the viewing session.
    return idPService.getNavOrd().relativizeToSession();
  }

  /**
   * <p>Gets the version number of the items provided by this agent.</p>
   *
   * @see BISecurityDashboardProviderAgent#getSecurityDashboardItemsVersion()
   *
   * @return The version number of the agent.
   */
  @Override
  public int getSecurityDashboardItemsVersion() {
    return SECURITY_DASHBOARD_ITEMS_VERSION;
  }

  /**
   * <p>Returns a list of Security Dashboard items representing the status of the TLS connections.</p>
   *
   * <p>The implementation checks the issuer URL and encryption setting of each service provider in every
   * circle of trust, and creates one item for each non-empty status group.</p>
   *
   * @param cx Context used for localization.
   *
   * @see BISecurityDashboardProviderAgent#getSecurityDashboardItems(Context)
   *
   * @return List of the Security Dashboard items.
   */
  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx) {
    // Items are always added in the order OK, warning, alert, each at most once.
    final List<SecurityDashboardItem> items = new ArrayList<>();
    final List<String> okServiceProviders = new ArrayList<>();
    final List<String> warningServiceProviders = new ArrayList<>();
    final List<String> alertServiceProviders = new ArrayList<>();

    // Only direct children of the circle-of-trust folder that are BCircleOfTrust are scanned.
    // Other child types are skipped.
    final List<BCircleOfTrust> circles = Arrays.asList(idPService.getCircleOfTrustFolder().getChildren(BCircleOfTrust.class));

    for (BCircleOfTrust circle : circles) {
      final List<BStationServiceProvider> serviceProviders = Arrays.asList(circle.getServiceProviders().getChildren(BStationServiceProvider.class));
      for (BStationServiceProvider sp : serviceProviders) {
        boolean usesTls = sp.getIssuerUrl().startsWith("https");

        if (usesTls) {
          // Entries read "circle/provider", for example "cot1/spA". This keeps providers with the
          // same name in different circles distinct.
          okServiceProviders.add(circle.getName() + '/' + sp.getName());
        } else if (sp.getUseEncryption()) {
          warningServiceProviders.add(circle.getName() + '/' + sp.getName());
        } else {
          alertServiceProviders.add(circle.getName() + '/' + sp.getName());
        }
      }
    }

    // An empty group adds no item, so a service with no providers returns an empty list.
    if (!okServiceProviders.isEmpty()) {
      // Names are joined with a bare comma and no space, for example "cot1/spA,cot2/spB".
      items.add(builder.makeOk()
        .withSummary(TLS_ENABLED_SUMMARY, String.join(",", okServiceProviders))
        .withDescription(TLS_DESCRIPTION));
    }

    if (!warningServiceProviders.isEmpty()) {
      items.add(builder.makeWarning()
        .withSummary(TLS_DISABLED_SUMMARY, String.join(",", warningServiceProviders))
        .withDescription(TLS_DESCRIPTION));
    }

    if (!alertServiceProviders.isEmpty()) {
      items.add(builder.makeAlert()
        .withSummary(ALERT_SUMMARY, String.join(",", alertServiceProviders))
        .withDescription(TLS_DESCRIPTION));
    }

    return items;
  }
}
