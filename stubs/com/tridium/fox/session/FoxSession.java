// Stand-in for the framework's fox protocol (com.tridium.fox.session): one client's session, over a
// connection to a remote host.
package com.tridium.fox.session;

public abstract class FoxSession
{
  /** The connection component of the session. */
  public abstract Object conn();

  public abstract String getRemoteHost();

  /** True when the session may carry secret data (such as passwords); none may by default. */
  public boolean supportsSecureData() { return false; }
}
