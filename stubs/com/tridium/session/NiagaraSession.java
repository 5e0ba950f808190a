// Stand-in for the framework's sessions (com.tridium.session): a signed-in session of the station,
// known to the session manager by its super id.
package com.tridium.session;

public interface NiagaraSession
{
  String getSuperId();

  /** The session's own id; by default its super id. */
  default String getId() { return getSuperId(); }
  /** The super session the session joins (sessions sharing one sign-in). */
  default void setSuperId(String superId) { throw new UnsupportedOperationException("the super id of " + getId() + " is fixed"); }
  default java.util.Map<String, String> getSessionInfo() { return java.util.Collections.emptyMap(); }
  default String getRemoteHost() { return ""; }
  default long getCreationTime() { return 0L; }
  /** Marks the session logged in as the user. */
  default void doSetAuthenticated(javax.baja.user.BUser user) {}
  default void invalidate() {}
  default void invalidate(com.tridium.authn.LoginFailureCause cause) { invalidate(); }
  default String getAuditTarget() { return getId(); }
}
