/*
 * Checks the security dashboard providers for the LDAP and Kerberos schemes against an
 * authentication service added to the station. Each provider, given the service as its source,
 * returns one item: OK for an LDAP scheme whose config has SSL set true, and ALERT for a Kerberos
 * scheme left at its defaults. The service is removed in finally so later tests do not find it.
 */
package com.tridium.ldap.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapAuthenticationScheme;
import com.tridium.ldap.v3.BKerberosAuthenticationScheme;

/** The security dashboard's items for the directory and Kerberos schemes: TLS on is fine, off an alert. */
class SchemeSecurityItemProvidersTest
{
  @Test
  void schemesAreRatedByTheirTls()
  {
    BAuthenticationService authn = new BAuthenticationService();
    Sys.getStation().getServices().add("LdapDashboardAuthn", authn);
    try
    {
      BLdapAuthenticationScheme ldap = new BLdapAuthenticationScheme();
      // A dynamic SSL slot set true is what the LDAP provider rates as OK.
      ldap.getConfig().add("SSL", BBoolean.TRUE);
      authn.getAuthenticationSchemes().add("dashLdap", ldap);
      authn.getAuthenticationSchemes().add("dashKerberos", new BKerberosAuthenticationScheme());

      // The provider reads the schemes from whatever source it is given, here the service built
      // above.
      BLdapSchemeSecurityItemProvider ldapItems = new BLdapSchemeSecurityItemProvider();
      ldapItems.setSecurityDashboardItemsSource(authn);
      List<SecurityDashboardItem> items = ldapItems.getSecurityDashboardItems(null);
      assertEquals(1, items.size());
      assertEquals(SecurityDashboardItem.OK, items.get(0).getLevel());

      BKerberosSchemeSecurityItemProvider kerberosItems = new BKerberosSchemeSecurityItemProvider();
      kerberosItems.setSecurityDashboardItemsSource(authn);
      items = kerberosItems.getSecurityDashboardItems(null);
      assertEquals(1, items.size());
      // The Kerberos scheme was added unchanged, so its item is an alert.
      assertEquals(SecurityDashboardItem.ALERT, items.get(0).getLevel());
    }
    finally
    {
      Sys.getStation().getServices().remove(authn);
    }
  }
}
