package com.tridium.ldap;

import com.tridium.fox.authn.BFoxUsernamePasswordClientAuthnHandler;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  FOX username/password client authentication handler for the LDAP authentication scheme.
 */
@NiagaraType(agent = @AgentOn(types= "ldap:LdapAuthenticationScheme"))
public class BFoxLdapUsernamePasswordClientAuthnHandler
  extends BFoxUsernamePasswordClientAuthnHandler 
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  /**
   * Registered as an agent on ldap:LdapAuthenticationScheme, so the framework binds it only to
   * that scheme type.
   */
  public static final Type TYPE = Sys.loadType(BFoxLdapUsernamePasswordClientAuthnHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
