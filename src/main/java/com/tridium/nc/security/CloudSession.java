package com.tridium.nc.security;

import com.tridium.session.SessionManager;
import com.tridium.web.session.NiagaraWebSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.user.BUser;

/**
 * The session of one cloud request: it exists while the request is signed in, from the station's
 * session manager's point of view, and ends (invalidate) once the request was handled.
 */
public class CloudSession
  implements NiagaraWebSession
{
  public CloudSession()
  {
    id = SessionManager.generateSessionId(CloudSession.class, 25);
  }

  @Override
  public String getId() { return id; }

  @Override
  public void setId(String id) { this.id = id; }

  @Override
  public String getSuperId() { return id; }

  @Override
  @SuppressWarnings("unchecked")
  public <V> V getAttribute(String key) { return (V) attributes.get(key); }

  @Override
  public Object setAttribute(String key, Object value) { return attributes.put(key, value); }

  @Override
  @SuppressWarnings("unchecked")
  public <V> V removeAttribute(String key) { return (V) attributes.remove(key); }

  @Override
  public void invalidate()
  {
    valid = false;
    user = null;
    attributes.clear();
    SessionManager.removeSession(this);
  }

  @Override
  public boolean isValid() { return valid; }

  @Override
  public void doSetAuthenticated(BUser user) { this.user = user; }

  /**
   * The cloud user the request signed in as, or null.
   */
  public BUser getUser() { return user; }

  @Override
  public String getAuditTarget() { return "ncloud:" + id; }

  private String id;
  private volatile boolean valid = true;
  private volatile BUser user;
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
}
