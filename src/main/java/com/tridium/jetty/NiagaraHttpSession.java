/*
 * Groups one or more servlet HttpSessions under a single Niagara web session that has its own id,
 * attribute map, remote host and creation time. The constructor reads a super session id from the
 * incoming request's cookies, marks the session authenticated when SessionManager reports that
 * super id as authenticated, and then registers the first HttpSession. Each registered HttpSession
 * gets an attribute that points back to this object. Invalidation removes the session from
 * SessionManager, invalidates every registered HttpSession, clears the list and audits a logout.
 * The valid flag and the list share the lock on httpSessions.
 */
package com.tridium.jetty;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.session.SessionManager;
import com.tridium.web.session.NiagaraWebSession;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.Auditor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.BWebService;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.UserIdentity;

public class NiagaraHttpSession
    implements NiagaraWebSession
{
  public NiagaraHttpSession(HttpSession httpSession, HttpServletRequest request)
  {
    // The id starts as the first HttpSession's id and can later be replaced through setId.
    this.id = httpSession.getId();
    this.creationTime = System.currentTimeMillis();
    // The super_session_id must be found on the request's cookies, not the
    // new session's cookies. When creating the new session the session
    // id cookie is added.
    Cookie[] cookies = request.getCookies();
    // getCookies returns null when the request carries no cookies, which leaves superId null and
    // createdWithSuperSessionId false; only the first matching cookie is used.
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if ("super_session_id".equals(cookie.getName()))
        {
          this.superId = cookie.getValue();
          this.createdWithSuperSessionId = true;
          break;
        }
      }
    }

    this.setRemoteHost(request.getRemoteHost());

    // This runs before addHttpSession, but the attribute map is initialized at its declaration, so
    // doSetAuthenticated can already store into it.
    if (SessionManager.isAuthenticated(getSuperId()))
    {
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        doSetAuthenticated(SessionManager.getAuthenticatedUserFromSession(getSuperId()));
        return null;
      });

    }

    addHttpSession(httpSession);
  }

  @Override
  public String getSuperId()
  {
    return this.superId;
  }

  public void setSuperId(String superId)
  {
    NiagaraBasicPermission initPermission = new NiagaraBasicPermission("MODIFY_SESSION_IDS");
    SecurityManager sm = System.getSecurityManager();
    // The permission is checked only when a SecurityManager is installed; without one any caller
    // may change the super id.
    if (sm != null) sm.checkPermission(initPermission);
    this.superId = superId;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public Map<String, String> getSessionInfo()
  {
    return Collections.emptyMap();
  }

  public String getRemoteHost()
  {
    return remoteHost;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  @Override
  public String getId()
  {
    return this.id;
  }

  public void setRemoteHost(String remoteHost)
  {
    this.remoteHost = remoteHost;
  }

  public String getAuditTarget()
  {
    // The path of the web service is cached in a static field, so it is looked up once and shared
    // by every session.
    if (auditTarget == null)
    {
      BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);

      auditTarget = webService.toPathString();
    }
    return auditTarget;
  }

  public void doSetAuthenticated(BUser user)
  {
    // The identity is stored under the key Jetty uses for a session's user identity; auditLogout
    // reads the same key back to find the user.
    setAttribute("org.eclipse.jetty.security.UserIdentity",
      new SessionAuthentication("NIAGARA_AUTH", new NiagaraUserIdentity(user), null));
  }

  public Set<String> getAttributeKeys()
  {
    // The key set is a live view of the ConcurrentHashMap, so later attribute changes show through
    // it.
    Set<String> attributeKeys = attributes.keySet();

    LOGGER.finest(() -> {
      StringJoiner joiner = new StringJoiner(",");
      for (String attributeKey : attributeKeys)
        joiner.add(attributeKey);
      return String.format("%s, getAttributes: keys = [%s]", getId(), joiner.toString());
    });

    return attributeKeys;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <V> V getAttribute(String key)
  {
    Object value = attributes.get(key);

    LOGGER.finest(() -> String.format("%s: getAttribute, key = [%s], value = [%s]", getId(), key, value));

    return (V) value;
  }

  @Override
  public Object setAttribute(String key, Object value)
  {
    LOGGER.finest(() -> String.format("%s: setAttribute, key = [%s], value = [%s]", getId(), key, value));

    // ConcurrentHashMap rejects null values, so a null value removes the key instead; the previous
    // value is returned in both cases.
    if (value == null)
      return attributes.remove(key);

    return attributes.put(key, value);
  }

  @Override
  public <V> V removeAttribute(String key)
  {
    V value = (V) attributes.remove(key);

    LOGGER.finest(() -> String.format("%s: removeAttribute, key = [%s], value = [%s]", getId(), key, value));

    return value;
  }

  @Override
  public void invalidate()
  {
    synchronized (httpSessions)
    {
      // isValid takes the same monitor again, which is allowed because Java monitors are
      // reentrant; the check makes repeated calls do the work only once.
      if (isValid())
      {
        LOGGER.fine(() -> String.format("[%s] Invalidating NiagaraHttpSession: %s", Thread.currentThread().getName(), getId()));

        SessionManager.removeSession(this, NiagaraWebSession.class);

        // The flag is cleared before the HttpSessions are invalidated, so a reentrant call on this
        // thread finds the session invalid and returns, and addHttpSession rejects new sessions.
        this.valid = false;

        for (HttpSession httpSession : httpSessions)
        {
          LOGGER.finer(() -> String.format("[%s] Invalidating HttpSession: %s", Thread.currentThread().getName(), JettyDiagUtil.getProperties(httpSession)));

          try
          {
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
              httpSession.invalidate();
              return null;
            });
          }
          catch (IllegalStateException ise)
          {
            LOGGER.finer(() -> String.format("[%s] HttpSession already invalid: %s", Thread.currentThread().getName(), JettyDiagUtil.getProperties(httpSession)));
          }
        }

        httpSessions.clear();

        // The attribute map is not cleared, so auditLogout can still read the stored user
        // identity.
        auditLogout();
      }
    }
  }

  public void invalidate(LoginFailureCause cause)
  {
    LOGGER.fine(() -> String.format("[%s] Invalidating NiagaraHttpSession %s due to failure cause %s", Thread.currentThread().getName(), getId(), cause));

    // The cause is recorded under this session's id before invalidation, so a later request that
    // names this id can find it through getCloseCause.
    SessionManager.putCloseCause(this.getId(), cause);

    invalidate();
  }

  public boolean isValid()
  {
    synchronized (httpSessions)
    {
      return valid;
    }
  }

  public void addHttpSession(HttpSession httpSession)
  {
    synchronized (httpSessions)
    {
      LOGGER.fine(() -> String.format("[%s] NiagaraHttpSession %s: Adding HttpSession: %s", Thread.currentThread().getName(), getId(), JettyDiagUtil.getProperties(httpSession)));

      // Once invalidate has run, no further HttpSession can be attached.
      if (!valid)
        throw new IllegalStateException(String.format("[%s] NiagaraHttpSession is invalid. Cannot add HttpSession.",
          Thread.currentThread().getName()));

      httpSession.setAttribute("javax.baja.web.niagaraWebSession", this);
      httpSessions.add(httpSession);
    }
  }

  public void removeAllHttpSessions()
  {
    synchronized (httpSessions)
    {
      httpSessions.clear();
    }
  }

  public boolean isCreatedWithSuperSessionId()
  {
    return this.createdWithSuperSessionId;
  }

  private void auditLogout()
  {
    SessionAuthentication seshAuth = (SessionAuthentication) getAttribute("org.eclipse.jetty.security.UserIdentity");
    Auditor auditor = Sys.getAuditor();

    // No event is audited when no user was authenticated or no auditor is available.
    if (!(seshAuth == null || auditor == null))
    {
      UserIdentity identity = seshAuth.getUserIdentity();
      BUser user = (BUser) identity.getUserPrincipal();
      Object fromLogoutServlet = getAttribute("isManualLogout");
      String auditType = "Logout";

      // if the manual logout flag is not set then the session timed out
      if (fromLogoutServlet == null)
      {
        auditType += " (Timeout)";
      }

      try
      {
        auditor.audit(makeAuditEvent(auditType, user));
      }
      catch (Throwable e)
      {
        LOGGER.log(Level.WARNING, String.format("Failed to audit logout of NiagaraHttpSession: %s", getId()), e);
      }
    }
  }

  /**
   * A plain list that is used only while holding its own monitor, which also guards valid.
   */
  private Collection<HttpSession> httpSessions = new ArrayList<>();
  private ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<>();
  private String superId;
  private String remoteHost;
  private long creationTime;
  private String id;
  private boolean valid = true;
  private boolean createdWithSuperSessionId = false;

  private static String auditTarget = null;

  private final static Logger LOGGER = Logger.getLogger("web");
}
