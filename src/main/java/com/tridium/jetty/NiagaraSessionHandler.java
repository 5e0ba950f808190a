/*
 * Extends Jetty's session handling so that a request can reach its session through Authorization
 * header tokens or an NTOKEN cookie, and binds every new HttpSession to a NiagaraHttpSession. The
 * constructor sets the default inactivity timeout from a system property and registers three
 * listeners. checkRequestedSessionId lets Jetty look up the session first, then falls back to the
 * Authorization header, then to NTOKEN. Finally, if a close cause was recorded for the originally
 * requested id, it stores that cause on a session. newHttpSession reuses a NiagaraHttpSession
 * already registered under the new id or creates and registers one.
 */
package com.tridium.jetty;

import com.tridium.authn.LoginFailureCause;
import com.tridium.session.SessionManager;
import com.tridium.web.CookieUtil;
import com.tridium.web.session.NiagaraWebSession;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.web.authn.AuthMessage;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.session.SessionHandler;

/* Create a new NiagaraSessionHandler to be used to handle session requests in jetty.
 */
public class NiagaraSessionHandler
    extends SessionHandler
{
  public NiagaraSessionHandler()
  {
    setMaxInactiveInterval(DEFAULT_MAX_INACTIVE_TIME);

    addEventListener( new SessionIdChangeHandler());

    addEventListener( new SessionInvalidationHandler());

    addEventListener( new HttpSessionLogger());
  }

  @Override
  protected void checkRequestedSessionId(Request baseRequest, HttpServletRequest request)
  {
    super.checkRequestedSessionId(baseRequest, request);

    String requested_session_id = request.getRequestedSessionId();

    // The cause is looked up with the id Jetty found, before the fallbacks below overwrite
    // requested_session_id.
    LoginFailureCause cause = SessionManager.getCloseCause(requested_session_id);

    HttpSession session = request.getSession(false);


    // check for session id on the auth header
    if ( requested_session_id == null || session == null )
    {
      String authHeader = request.getHeader("Authorization");

      if (authHeader != null)
      {
        try
        {
          AuthMessage message = AuthMessage.decodeFromString(authHeader);

          requested_session_id = message.getParameter("handshakeToken");

          // A handshakeToken parameter wins; authToken is used only for the Bearer scheme,
          // compared case-insensitively.
          if(requested_session_id == null )
          {
            if(message.getScheme().equalsIgnoreCase("BEARER"))
            {
              requested_session_id = message.getParameter("authToken");
            }
          }

          if(requested_session_id != null)
          {
            session = getHttpSession(requested_session_id);

            baseRequest.setRequestedSessionId(requested_session_id);

            if (session != null && isValid(session))
            {
              baseRequest.setSession(session);
            }
            else
            {
              // Clearing the id lets the NTOKEN fallback below run even though an id was already
              // set on baseRequest.
              requested_session_id = null;
            }
          }

        }
        catch (IllegalArgumentException e)
        {
          // unhandled auth scheme
        }
      }
    }

    Cookie token = CookieUtil.getCookieFromName(request, "NTOKEN");

    // NTOKEN is consulted only when neither the standard lookup nor the header produced a session.
    if (token != null && (requested_session_id == null || session == null))
    {
      String NToken = token.getValue();

      String uri = request.getRequestURI();

      // SessionManager resolves the token together with the request URI to a session id, or null.
      requested_session_id = SessionManager.getSessionFromNtoken(NToken, NiagaraHttpSession.class, uri);

      if (requested_session_id != null)
      {
        session = getHttpSession(requested_session_id);

        baseRequest.setRequestedSessionId(requested_session_id);

        baseRequest.setRequestedSessionIdFromCookie(requested_session_id != null);

        if ( session != null && isValid(session))
          baseRequest.setSession(session);

        // For the killntokens path, the response also carries the normal session cookie for the
        // resolved session.
        if (session != null && uri.startsWith("/wb/killntokens"))
        {
          HttpCookie cookie = getSessionCookie(session, request.getContextPath(), request.isSecure());

          ((Request) request).getResponse().addCookie(cookie);
        }
      }

      // invalid NTOKEN so remove the cookie
      if ((requested_session_id == null) || (session == null)
          || ( ! isValid(session)))
      {
        // An empty value with max age 0 tells the browser to delete the cookie.
        Cookie removeNtoken = CookieUtil.createCookie("NTOKEN", "", 0);

        // allow javascript to remove this cookie
        removeNtoken.setHttpOnly(false);

        ((Request) request).getResponse().addCookie(removeNtoken);
      }
    }


    if(cause != null)
    {
      // getSession(true) creates a session when none exists, which runs newHttpSession below.
      session = request.getSession(true);
      session.setAttribute("loginFailureCause", cause);
    }

  }

  @Override
  public HttpSession newHttpSession(HttpServletRequest request)
  {
    HttpSession httpSession = super.newHttpSession(request);

    LOGGER.fine(() -> String.format("[%s] Created new HttpSession: id = %s", request.getRequestURI(), httpSession.getId()));

    // A NiagaraHttpSession may already be registered under this id, in which case it is reused
    // instead of being created.
    NiagaraHttpSession niagaraSession = (NiagaraHttpSession) SessionManager.getNiagaraSession(httpSession.getId(),
      NiagaraWebSession.class);

    if(niagaraSession == null)
    {
      niagaraSession = new NiagaraHttpSession(httpSession, request);

      SessionManager.addSession(niagaraSession, NiagaraWebSession.class);

      if (LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine(String.format("[%s] Created new NiagaraHttpSession: id = %s, superId = %s",
          request.getRequestURI(),
          niagaraSession.getId(),
          niagaraSession.getSuperId()));
      }
    }

    if(niagaraSession.isCreatedWithSuperSessionId())
    {
      // An interval of zero keeps the http session from timing out on its own.
      httpSession.setMaxInactiveInterval(0);
    }

    // For a reused NiagaraHttpSession this attaches the new HttpSession; addHttpSession throws
    // IllegalStateException if that session was already invalidated.
    niagaraSession.addHttpSession(httpSession);

    return httpSession;
  }

  /**
   * Invalidates the session inside an AccessController.doPrivileged block.
   * @param id
   */
  @Override
  public void invalidate(String id)
  {
    // Jetty's invalidation, and any listener work it triggers, runs with this class's own
    // permissions instead of the caller's.
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      super.invalidate(id);
      return null;
    });
  }

  /**
   * The property is read in minutes and converted to seconds; with the default of 240 minutes the
   * timeout is 14400 seconds.
   */
  private final static int DEFAULT_MAX_INACTIVE_TIME =
      (int) TimeUnit.MINUTES.toSeconds (
        AccessController.doPrivileged(
          (PrivilegedAction<java.lang.Long>) () ->
            Long.getLong("niagara.session.inactive.time", 240L)));

  private static final Logger LOGGER = Logger.getLogger(NiagaraSessionHandler.class.getName());
}
