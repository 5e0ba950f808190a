package com.tridium.ldap;

import com.tridium.web.authn.BWebUsernamePasswordCallbackHandler;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Web username/password callback handler for the LDAP authentication scheme.
 */
@NiagaraType(agent = @AgentOn(types= "ldap:LdapAuthenticationScheme"))
public class BWebLdapUsernamePasswordCallbackHandler extends BWebUsernamePasswordCallbackHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebLdapUsernamePasswordCallbackHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
