// Stand-in for the station's web framework (com.tridium.web.session): the station's side of a browser
// session; the web server's HTTP sessions of one browser share it.
package com.tridium.web.session;

import javax.baja.security.AuditEvent;
import javax.baja.user.BUser;

public interface NiagaraWebSession
  extends com.tridium.session.NiagaraSession
{
  String getId();

  /** The session manager changes the id when the HTTP session's id changes. */
  void setId(String id);

  String getSuperId();

  <V> V getAttribute(String key);

  Object setAttribute(String key, Object value);

  <V> V removeAttribute(String key);

  void invalidate();

  /** Whether the session is still in use (not invalidated). */
  boolean isValid();

  /** Marks the session logged in as the user. */
  void doSetAuthenticated(BUser user);

  String getAuditTarget();

  default AuditEvent makeAuditEvent(String operation, BUser user)
  {
    return new AuditEvent(operation, getAuditTarget(), user.getName());
  }
}
