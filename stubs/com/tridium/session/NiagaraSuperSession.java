// Stand-in for the framework's sessions (com.tridium.session): the sessions (of each kind: http,
// fox, ...) that share one sign-in, its super session id.
package com.tridium.session;

import java.util.Collection;

public class NiagaraSuperSession
{
  NiagaraSuperSession(String superId, Collection<Object> sessions)
  {
    this.superId = superId;
    this.sessions = sessions;
  }

  public String getSuperId() { return superId; }

  /** The session of the kind in the super session, or null. */
  public Object getSession(Class<?> kind)
  {
    for (Object s : sessions) if (kind.isInstance(s)) return s;
    return null;
  }

  private final String superId;
  private final Collection<Object> sessions;
}
