/*
 * Supplies the basic HTML login form for web sign-in. It keeps the base form's behaviour unchanged
 * and only registers the form for the LDAP-related schemes.
 */
package com.tridium.ldap;

import com.tridium.web.authn.BBasicLoginHTMLForm;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The agent is registered on both the LDAP and the Kerberos authentication scheme types, so the
 * same form serves either scheme.
 */
@NiagaraType(
  agent = @AgentOn(types={"ldap:LdapAuthenticationScheme", "ldap:KerberosAuthenticationScheme"}) // supports more than ldap
)
public class BLdapBasicLoginHTMLForm extends BBasicLoginHTMLForm
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapBasicLoginHTMLForm.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  //////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////

  public BLdapBasicLoginHTMLForm()
  {
  }
}
