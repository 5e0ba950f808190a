// Stand-in for the framework's fox protocol (com.tridium.fox.session): one client's session, over a
// connection to a remote host.
package com.tridium.fox.session;

public abstract class FoxSession
{
  /** The connection component of the session. */
  public abstract Object conn();

  public abstract String getRemoteHost();

  /** The stand-in's sessions run in-process over no socket: no remote port (-1) and no socket (null). */
  public int getRemotePort() { return -1; }
  public java.net.Socket getSocket() { return null; }

  /** The id of the other side: its host. */
  public String getRemoteId() { return getRemoteHost(); }

  /** True when the session may carry secret data (such as passwords); none may by default. */
  public boolean supportsSecureData() { return false; }

  /** The hello the other side sent when the session opened. */
  public com.tridium.fox.message.FoxMessage getRemoteHello() { return new com.tridium.fox.message.FoxMessage(); }

  /** True when the other side speaks the older protocol. */
  public boolean isLegacyConnection() { return false; }

  public String getId() { return Integer.toHexString(System.identityHashCode(this)); }

  /** The session's settings on a spy page. */
  public void dumpProps(javax.baja.spy.SpyWriter out) { out.prop("remoteHost", getRemoteHost()); }
}
