// Stand-in for the station's session framework (com.tridium.session): the registry of the station's
// sessions by kind and id. It makes unique ids, follows id changes, keeps why a session was closed,
// and tells whether a super session (sessions sharing a super_session_id) has logged in.
package com.tridium.session;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.baja.user.BUser;

import org.eclipse.jetty.security.authentication.SessionAuthentication;

import com.tridium.authn.LoginFailureCause;
import com.tridium.web.session.NiagaraWebSession;

public final class SessionManager
{
  private SessionManager() {}

  public static void addSession(NiagaraSession session, Class<?> kind)
  {
    sessions(kind).put(session.getId(), session);
  }

  /** Adds a session of the station's own (no web session) to the sessions of its class. */
  public static void addSession(NiagaraSession session)
  {
    addSession(session, session.getClass());
  }

  public static void removeSession(NiagaraWebSession session, Class<?> kind)
  {
    sessions(kind).remove(session.getId(), session);
  }

  /** Removes the session from the sessions of every kind that hold it. */
  public static void removeSession(NiagaraSession session)
  {
    for (Map<String, Object> map : byKind.values()) map.values().remove(session);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getNiagaraSession(String id, Class<T> kind)
  {
    return id == null ? null : (T)sessions(kind).get(id);
  }

  @SuppressWarnings("unchecked")
  public static <T> Collection<T> getNiagaraSessions(Class<T> kind)
  {
    return new ArrayList<>((Collection<T>)sessions(kind).values());
  }

  public static boolean sessionIdInUse(String id, Class<?> kind)
  {
    return sessions(kind).containsKey(id);
  }

  /** A new random id of the given length, unused among the sessions of that kind. */
  public static String generateSessionId(Class<?> kind, int length)
  {
    StringBuilder s = new StringBuilder(length);
    do
    {
      s.setLength(0);
      for (int i = 0; i < length; i++) s.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
    }
    while (sessionIdInUse(s.toString(), kind));
    return s.toString();
  }

  public static void changeSessionId(NiagaraWebSession session, Class<?> kind, String newId)
  {
    Map<String, Object> map = sessions(kind);
    map.remove(session.getId(), session);
    session.setId(newId);
    map.put(newId, session);
  }

  public static void putCloseCause(String id, LoginFailureCause cause)
  {
    if (id != null && cause != null) closeCauses.put(id, cause);
  }

  /** Why the session of that id was closed, once; null when it was not closed for a cause. */
  public static LoginFailureCause getCloseCause(String id)
  {
    return id == null ? null : closeCauses.remove(id);
  }

  /** True when a web session of that super id holds a logged-in user. */
  public static boolean isAuthenticated(String superId)
  {
    return getAuthenticatedUserFromSession(superId) != null;
  }

  public static BUser getAuthenticatedUserFromSession(String superId)
  {
    if (superId == null) return null;
    for (NiagaraWebSession s : getNiagaraSessions(NiagaraWebSession.class))
    {
      Object auth = s.getAttribute("org.eclipse.jetty.security.UserIdentity");
      if (superId.equals(s.getSuperId()) && auth instanceof SessionAuthentication)
        return (BUser)((SessionAuthentication)auth).getUserIdentity().getUserPrincipal();
    }
    return null;
  }

  /** The JAAS subject of the user signed in on the super session (its user as principal); null when none is. */
  public static javax.security.auth.Subject getAuthenticatedSubjectFromSession(String superId)
  {
    BUser user = getAuthenticatedUserFromSession(superId);
    if (user == null) return null;
    javax.security.auth.Subject subject = new javax.security.auth.Subject();
    subject.getPrincipals().add(user);
    return subject;
  }

  /** The session id an NTOKEN cookie stands for; the stand-in issues no NTOKENs, so none. */
  public static String getSessionFromNtoken(String token, Class<?> kind, String uri)
  {
    return null;
  }

  /** The sessions (of every kind) that share the session's super id; null when it has none. */
  public static NiagaraSuperSession getNiagaraSuperSession(NiagaraSession session)
  {
    String superId = session.getSuperId();
    if (superId == null) return null;
    Collection<Object> members = new ArrayList<>();
    for (Map<String, Object> map : byKind.values())
      for (Object s : map.values())
        if (s instanceof NiagaraSession && superId.equals(((NiagaraSession)s).getSuperId()) && !members.contains(s)) members.add(s);
    return new NiagaraSuperSession(superId, members);
  }

  private static Map<String, Object> sessions(Class<?> kind)
  {
    return byKind.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
  }

  public static final Logger logger = Logger.getLogger("session");

  private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final SecureRandom random = new SecureRandom();
  private static final Map<Class<?>, Map<String, Object>> byKind = new ConcurrentHashMap<>();
  private static final Map<String, LoginFailureCause> closeCauses = new ConcurrentHashMap<>();
}
