/*
 * Builds security dashboard items that show which LDAP authentication schemes of an authentication
 * service have TLS turned on. setSecurityDashboardItemsSource stores the service and creates the
 * item builder. After that, getSecurityDashboardItems filters the service's schemes down to LDAP
 * ones, groups their names by the "SSL" value in each scheme's config, and emits an OK item for
 * the enabled group and an alert for the disabled group. No item is emitted for an empty group,
 * and an item request made before the source is set fails.
 */
package com.tridium.ldap.dashboard;

import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapAuthenticationScheme;
import com.tridium.ldap.BLdapTypeConfig;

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
This class provides the diagnostic items for the LdapAuthenticationScheme that are TLS related.
 */
public final class BLdapSchemeSecurityItemProvider
  extends BObject
  implements BISecurityDashboardItemProvider, BIAgent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapSchemeSecurityItemProvider.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private BAuthenticationService authService;
  /**
   * Stays null until setSecurityDashboardItemsSource runs, along with authService, which
   * getTlsItems dereferences.
   */
  private SecurityDashboardItemBuilder builder;

  ///////////////////////////////////////////////////////////////////////
  // Static helper members
  ///////////////////////////////////////////////////////////////////////

  private static final String LDAP_TLS_DESCRIPTION        = "securityDashboard.ldapSchemeTLS.description";
  private static final String LDAP_TLS_DISABLED_SUMMARY   = "securityDashboard.ldapSchemeTLS.disabled.summary";
  /**
   * Both summary keys take the joined scheme names as their one parameter, and the description key
   * is used for both items.
   */
  private static final String LDAP_TLS_ENABLED_SUMMARY    = "securityDashboard.ldapSchemeTLS.enabled.summary";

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
    // Any source other than a BAuthenticationService makes this cast throw ClassCastException.
    authService = (BAuthenticationService) object;
    builder     = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
  {
    // The fresh list from getTlsItems is exposed only through an unmodifiable view.
    return Collections.unmodifiableList(getTlsItems());
  }

  /**
   * The result holds at most two items, OK first. For example, LDAP schemes X and Y with SSL true
   * and Z without it give an OK item for "X, Y" and an alert for "Z". With no LDAP schemes the
   * result is empty.
   */
  private List<SecurityDashboardItem> getTlsItems()
  {
    List<String> tlsEnabledSchemes       = new ArrayList<>();
    List<String> tlsDisabledSchemes      = new ArrayList<>();
    List<SecurityDashboardItem> items = new ArrayList<>();

    for(BLdapAuthenticationScheme ldapScheme : getLdapSchemes(authService))
    {
       if( isTlsEnabled(ldapScheme) )
       {
         tlsEnabledSchemes.add(ldapScheme.getName());
       }
       else
       {
         tlsDisabledSchemes.add(ldapScheme.getName());
       }
    }

    if( !tlsEnabledSchemes.isEmpty() )
    {
      final String schemeNames = String.join(", ", tlsEnabledSchemes);

      items.add(builder.makeOk()
                       .withSummary(LDAP_TLS_ENABLED_SUMMARY, schemeNames)
                       .withDescription(LDAP_TLS_DESCRIPTION));
    }
    // When every LDAP scheme has TLS on, this group stays empty and no alert is added.
    if( !tlsDisabledSchemes.isEmpty() )
    {
      final String schemeNames = String.join(", ", tlsDisabledSchemes);

      items.add(builder.makeAlert()
                       .withSummary(LDAP_TLS_DISABLED_SUMMARY, schemeNames)
                       .withDescription(LDAP_TLS_DESCRIPTION));
    }

    return items;
  }

    ///////////////////////////////////////////////////////////////////////
    // Private helper methods
    ///////////////////////////////////////////////////////////////////////

  private static boolean isTlsEnabled( BLdapAuthenticationScheme scheme )
  {
    BLdapTypeConfig config = scheme.getConfig();

    // Only a stored BBoolean.TRUE counts as enabled; an absent or non-boolean "SSL" value is
    // reported as disabled.
    return BBoolean.TRUE.equals(config.get("SSL"));
  }

    private static List<BLdapAuthenticationScheme> getLdapSchemes(BAuthenticationService authService)
    {
      // Filtering keeps the service's order, so scheme names are joined in the order the service
      // lists them; non-LDAP schemes are left out.
      return authService.getSupportedSchemes().stream()
        .filter(scheme -> scheme instanceof BLdapAuthenticationScheme)
        .map(scheme -> (BLdapAuthenticationScheme)scheme)
        .collect(Collectors.toList());
    }
}
