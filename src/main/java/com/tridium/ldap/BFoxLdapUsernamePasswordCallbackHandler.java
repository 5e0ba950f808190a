package com.tridium.ldap;

import com.tridium.fox.authn.BFoxUsernamePasswordCallbackHandler;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  FOX username/password callback handler for the LDAP authentication scheme.
 */
@NiagaraType(agent = @AgentOn(types= "ldap:LdapAuthenticationScheme"))
public class BFoxLdapUsernamePasswordCallbackHandler
  extends BFoxUsernamePasswordCallbackHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  /**
   * Registered as an agent on ldap:LdapAuthenticationScheme, so it is picked only for that scheme
   * type.
   */
  public static final Type TYPE = Sys.loadType(BFoxLdapUsernamePasswordCallbackHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
