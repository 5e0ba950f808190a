package com.tridium.jetty;

import java.security.Principal;

import javax.baja.user.BUser;
import javax.security.auth.Subject;

import org.eclipse.jetty.server.UserIdentity;

/**
 * UserIdentity interface implementation
 *
 * This interface is used when Jetty wants to interface to the security part
 * of our system.
 */
final class NiagaraUserIdentity  implements UserIdentity
{

  NiagaraUserIdentity(BUser user)
  {
    this.user = user;
  }

  /**
   * This subject is created on the first getSubject() call.
   */
  public Subject getSubject()
  {
    if( subject == null )
    {
      Principal principal = getUserPrincipal();
      Subject s = new Subject();
      s.getPrincipals().add( principal );
      subject = s;
    }
    return subject;
  }

  /**
   * This just returns the BUser object, cast as a principal.
   * @return the user object specified in the BUser class so this can fit into the
   * Java security system.
   */
@Override
public Principal getUserPrincipal() {
	return user;

}

  /**
   * Check for a role.
   * @param role String that specifies a role.
   * @return Always returns true.
   */
public boolean isUserInRole(String role, Scope scope) {

	return true;

}


  private BUser user;
  private Subject subject;


}
