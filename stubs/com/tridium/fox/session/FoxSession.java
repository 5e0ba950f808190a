// Stand-in for the framework's fox protocol (com.tridium.fox.session): one client's session, over a
// connection to a remote host.
package com.tridium.fox.session;

public abstract class FoxSession
{
  /** The first fox protocol version of the fourth generation of stations. */
  public static final javax.baja.util.Version VERSION_4 = new javax.baja.util.Version("4");

  /** The connection component of the session. */
  public abstract Object conn();

  /** What the session is doing now (shown when a step fails). */
  public void setState(String state) { this.state = state; }
  public String getState() { return state; }
  private volatile String state = "";

  /** Send a tuning (login step) message: its command, then its items, over the session's socket. */
  public void sendTuning(String command, com.tridium.fox.message.FoxMessage msg)
    throws Exception
  {
    java.io.DataOutputStream out = new java.io.DataOutputStream(getSocket().getOutputStream());
    out.writeUTF(command);
    com.tridium.fox.message.FoxMessage.write(out, msg);
    out.flush();
  }

  /** Receive the tuning message of the command the other side sent. */
  public com.tridium.fox.message.FoxMessage receiveTuning(String command)
    throws Exception
  {
    java.io.DataInputStream in = new java.io.DataInputStream(getSocket().getInputStream());
    String got = in.readUTF();
    if (!got.equals(command)) throw new java.io.IOException("expected tuning " + command + ", got " + got);
    com.tridium.fox.message.FoxMessage msg = new com.tridium.fox.message.FoxMessage(command);
    com.tridium.fox.message.FoxMessage.read(in, msg);
    return msg;
  }

  /** The user signed in on the session; the stand-in has no sign-in, so none. */
  public javax.baja.user.BUser getUser() { return null; }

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

  /** True once the session is closed; the stand-in's in-process sessions stay open. */
  public boolean isClosed() { return false; }

  /** The value cached on the session under the key, if any. */
  public java.util.Optional<String> getFromCache(String key) { return java.util.Optional.ofNullable(cache.get(key)); }

  /** The value cached under the key, made by the function (from the key) when there is none. */
  public String getFromCache(String key, java.util.function.Function<String, String> make) { return cache.computeIfAbsent(key, make); }
  private final java.util.Map<String, String> cache = new java.util.concurrent.ConcurrentHashMap<>();

  /** The super session id the remote side's session belongs to (its web sessions share it); the stand-in's sessions have none. */
  public String getRemoteSuperId() { return ""; }
}
