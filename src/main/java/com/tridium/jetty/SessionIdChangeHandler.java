package com.tridium.jetty;

import com.tridium.session.SessionManager;
import com.tridium.web.session.NiagaraWebSession;

import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;

/**
 * This class handles changing the session id of the Niagara session when the http session id is changed.
 * The existing Niagara session is kept, and the {@link SessionManager} is told to map it to the new id.
 */
public class SessionIdChangeHandler
    implements HttpSessionIdListener
{
  /**
   * Replace the old httpId for this Niagara session.
   * Since the jetty http session id changes before this method is called, the httpSession will show the new id.
   */
  @Override
  public void sessionIdChanged(HttpSessionEvent httpSessionEvent, String oldId)
  {
    HttpSession httpSession = httpSessionEvent.getSession();
    NiagaraWebSession niagaraSession = (NiagaraWebSession) SessionManager.getNiagaraSession(oldId, NiagaraWebSession.class);

    LOGGER.fine(() -> String.format("HttpSession id changed: oldId = %s, newId = %s",
      oldId,
      httpSessionEvent.getSession().getId()));

    if (niagaraSession != null)
    {
      SessionManager.changeSessionId(niagaraSession, NiagaraWebSession.class, httpSession.getId());

      LOGGER.fine(() -> String.format("Changed NiagaraHttpSession id: oldId = %s, superId = %s, newId = %s",
        oldId,
        niagaraSession.getSuperId(),
        niagaraSession.getId()));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(SessionIdChangeHandler.class.getName());
}
