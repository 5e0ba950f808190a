package com.tridium.saml.rp.servlet;

import com.tridium.web.session.NiagaraWebSession;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The SAMLAuthenticationInfoHandler class is used to share information about a successful SAML
 * login attempt. The SAMLConsumerServlet writes to this static handler specifying the information
 * about the login attempt, and callers of getAuthenticationInfo read it back for a session.
 *
 * The class holds a map of sessions -> auth info, and exposes static members to map them to
 * one another.
 *
 * The sessions are the keys of a WeakHashMap, so an entry is dropped together with its
 * session once the session is garbage collected.
 **/
public final class SAMLAuthenticationInfoHandler
{
  static void addAuthenticationInfo(NiagaraWebSession session, SAMLAuthenticationInfo authInfo)
  {
    authenticationInfoMap.put(session, authInfo);
  }

  public static SAMLAuthenticationInfo getAuthenticationInfo(NiagaraWebSession session)
  {
    if (null == session || !session.isValid()) {
      return null;
    }
    return authenticationInfoMap.get(session);
  }

  // Note: We don't remove anything from this map explicitly - the map is a weak map, so
  // once the session is GCed, the authenticationInfo is removed also
  private static Map<NiagaraWebSession, SAMLAuthenticationInfo> authenticationInfoMap = Collections.synchronizedMap(new WeakHashMap<>());
}
