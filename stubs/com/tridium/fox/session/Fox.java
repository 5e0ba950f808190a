// Stand-in for the framework's fox protocol (com.tridium.fox.session): the sessions that clients
// (the workbench) hold open with this station. The stand-in station runs no fox server, so no
// session is ever open.
package com.tridium.fox.session;

public final class Fox
{
  private Fox() {}

  /** The open session with the given id, or null. */
  public static FoxSession getSession(String id) { return null; }
}
