/*
 * When Jetty destroys an HttpSession, this looks up the NiagaraWebSession registered under the
 * same id and invalidates it, which invalidates its other HttpSessions too. Session creation is
 * ignored.
 */
package com.tridium.jetty;

import com.tridium.session.SessionManager;
import com.tridium.web.session.NiagaraWebSession;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionInvalidationHandler
    implements HttpSessionListener
{

  @Override
  public void sessionCreated(HttpSessionEvent se)
  {
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se)
  {
   NiagaraWebSession niagaraSession = (NiagaraWebSession) SessionManager.getNiagaraSession(se.getSession().getId(),
       NiagaraWebSession.class);

   if(niagaraSession != null)
     niagaraSession.invalidate();
  }

}
