/*
 * Reports for the security dashboard whether TLS is on for each Kerberos authentication scheme
 * that an authentication service supports. The service arrives through
 * setSecurityDashboardItemsSource, which also creates the item builder. getSecurityDashboardItems
 * then walks the service's schemes and keeps only the Kerberos ones. It splits their names by the
 * "SSL" value in each scheme's config and turns each non-empty group into one item. Both fields
 * are set only by that source call, so it must come before any item request.
 */
package com.tridium.ldap.dashboard;

import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.v3.BKerberosAuthenticationScheme;
import com.tridium.ldap.v3.BKerberosConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardItemProvider;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(
  agent = @AgentOn(
    types = "baja:AuthenticationServiceSecurityDashboardProviderAgent"
  )
)
/*
This class provides the diagnostic items for the KerberosAuthenticationScheme that are TLS related.
 */
public final class BKerberosSchemeSecurityItemProvider
  extends BObject
  implements BISecurityDashboardItemProvider, BIAgent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKerberosSchemeSecurityItemProvider.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private BAuthenticationService authService;
  /**
   * Created together with authService in setSecurityDashboardItemsSource; until then both are null
   * and getSecurityDashboardItems would throw a NullPointerException.
   */
  private SecurityDashboardItemBuilder builder;

  ///////////////////////////////////////////////////////////////////////
  // Static helper members
  ///////////////////////////////////////////////////////////////////////

  private static final String KERB_TLS_DESCRIPTION        = "securityDashboard.kerberosSchemeTLS.description";
  private static final String KERB_TLS_DISABLED_SUMMARY   = "securityDashboard.kerberosSchemeTLS.disabled.summary";
  /**
   * Each summary key is given the comma-joined scheme names as its parameter, while both items
   * share the one description key.
   */
  private static final String KERB_TLS_ENABLED_SUMMARY    = "securityDashboard.kerberosSchemeTLS.enabled.summary";

  /////////////////////////////////////////////////////////////////////////
  // BISecurityDashboardItemProvider interface
  /////////////////////////////////////////////////////////////////////////

  @Override
  public int getSecurityDashboardItemsVersion()
  {
    return 1;
  }

  @Override
  public void setSecurityDashboardItemsSource(BIObject object)
  {
    // The cast throws ClassCastException if the source is not a BAuthenticationService.
    authService = (BAuthenticationService) object;
    builder     = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
  {
    // A new list is built on every call, and it is handed out read-only.
    return Collections.unmodifiableList(getTlsItems());
  }

  /**
   * Returns zero, one or two items, with the OK item before the alert. For example, scheme A with
   * SSL true and schemes B and C without it yield an OK item for "A" and an alert for "B, C". A
   * service with no Kerberos schemes yields an empty list.
   */
  private List<SecurityDashboardItem> getTlsItems()
  {
    List<String> tlsEnabledSchemes       = new ArrayList<>();
    List<String> tlsDisabledSchemes      = new ArrayList<>();
    List<SecurityDashboardItem> items = new ArrayList<>();

    for(BKerberosAuthenticationScheme kerbScheme : getKerberosSchemes(authService))
    {
      if( isTlsEnabled(kerbScheme) )
      {
        tlsEnabledSchemes.add(kerbScheme.getName());
      }
      else
      {
        tlsDisabledSchemes.add(kerbScheme.getName());
      }
    }

    // A group is reported only when it is non-empty, so if every Kerberos scheme uses TLS there is
    // no alert.
    if( !tlsEnabledSchemes.isEmpty() )
    {
      final String schemeNames = String.join(", ", tlsEnabledSchemes);

      items.add(builder.makeOk()
                       .withSummary(KERB_TLS_ENABLED_SUMMARY, schemeNames)
                       .withDescription(KERB_TLS_DESCRIPTION));
    }
    if( !tlsDisabledSchemes.isEmpty() )
    {
      final String schemeNames = String.join(", ", tlsDisabledSchemes);

      items.add(builder.makeAlert()
                       .withSummary(KERB_TLS_DISABLED_SUMMARY, schemeNames)
                       .withDescription(KERB_TLS_DESCRIPTION));
    }

    return items;
  }

    ///////////////////////////////////////////////////////////////////////
    // Private helper methods
    ///////////////////////////////////////////////////////////////////////

  private static boolean isTlsEnabled( BKerberosAuthenticationScheme scheme )
  {
    BKerberosConfig config = scheme.getConfig();

    // A missing or non-boolean "SSL" value fails this equals check, so that scheme counts as
    // TLS-disabled and ends up in the alert.
    return BBoolean.TRUE.equals(config.get("SSL"));
  }

    private static List<BKerberosAuthenticationScheme> getKerberosSchemes(BAuthenticationService authService)
    {
      // Keeps the service's scheme order, which sets the order of names in the summaries; schemes
      // of any other type are dropped.
      return authService.getSupportedSchemes().stream()
                        .filter(scheme -> scheme instanceof BKerberosAuthenticationScheme)
                        .map(scheme -> (BKerberosAuthenticationScheme)scheme)
                        .collect(Collectors.toList());
    }
}
