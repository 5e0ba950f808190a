/*
 * Keeps one shared, process-wide mapping from web session to client-certificate authentication
 * info. It uses a synchronized wrapper, so each single put, remove or get is serialized, around a
 * weak-keyed map, so an entry goes away once its session key is garbage collected.
 */
package com.tridium.clientCertAuth.web;

import com.tridium.clientCertAuth.ClientCertAuthenticationInfo;
import com.tridium.web.session.NiagaraWebSession;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class ClientCertAuthInfoHandler {
  static void addAuthenticationInfo(NiagaraWebSession session,
                                    ClientCertAuthenticationInfo authInfo) {
    authenticationInfoMap.put(session, authInfo);
  }

  static void removeAuthenticationInfo(NiagaraWebSession session) {
    authenticationInfoMap.remove(session);
  }

  /**
   * Returns null for a null or invalid session, even if an entry for it is still stored.
   */
  static ClientCertAuthenticationInfo getAuthenticationInfo(NiagaraWebSession session) {
    if (session != null && session.isValid()) {
      return authenticationInfoMap.get(session);
    }
    return null;
  }

  private static Map<NiagaraWebSession, ClientCertAuthenticationInfo> authenticationInfoMap =
      Collections.synchronizedMap(new WeakHashMap<NiagaraWebSession, ClientCertAuthenticationInfo>());
}
