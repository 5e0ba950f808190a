/*
 * Keeps session data grouped per web context, as a concurrent map from canonical context path to a
 * concurrent map of string keys to SessionData.
 */
package com.tridium.jetty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.session.SessionContext;
import org.eclipse.jetty.server.session.SessionData;

public class ContextSessionData
{
  public ContextSessionData()
  {
    sessionDataByContextPath = new ConcurrentHashMap<>();
  }

  public Map<String, SessionData> getSessionData(SessionContext sessionContext)
  {
    // computeIfAbsent creates the inner map once per path, so all callers for one context share
    // it.
    return sessionDataByContextPath.computeIfAbsent(sessionContext.getCanonicalContextPath(), k ->  new ConcurrentHashMap<>());
  }

  private final Map<String, Map<String,SessionData>> sessionDataByContextPath;
}
