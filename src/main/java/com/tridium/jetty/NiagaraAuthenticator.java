/*
 * Authenticates Jetty requests for the web server. Depending on the request, it defers the
 * request, runs a Kerberos login, handles a form post to /j_security_check, reuses an
 * authentication already stored in the session, or reads the Authorization header; otherwise it
 * redirects to /login. Form and Kerberos logins walk a list of authentication schemes. Each
 * scheme's callback handler judges the request, and the handler, the current form, the forms left
 * to try and the schemes left to try are kept in the web session between requests. The handler
 * result codes drive each step: 0 succeeded, 1 issued a challenge, 2 asks for the login page and 3
 * failed. After a form login succeeds, any expiring or forced password reset is dealt with before
 * the user is sent back to the saved origin URI.
 */
package com.tridium.jetty;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.LoginFailureCause;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.web.CookieUtil;
import com.tridium.web.authn.BHttpCallbackHandler;
import com.tridium.web.servlets.LoginSupport;
import com.tridium.web.servlets.WbServlet;
import com.tridium.web.servlets.WebStartServlet;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.file.types.application.BWasmFile;
import javax.baja.file.types.audio.BAudioFile;
import javax.baja.file.types.font.BFontFile;
import javax.baja.file.types.image.BImageFile;
import javax.baja.file.types.text.BCssFile;
import javax.baja.file.types.text.BHbsFile;
import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.file.types.text.BJsonFile;
import javax.baja.file.types.video.BVideoFile;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.web.authn.AuthMessage;
import javax.baja.web.authn.BHttpHeaderCallbackHandler;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The only instance state is the webStartEnabled switch. Every step of a multi-request login is
 * carried in the web session, under the SESS_ATTR_* keys and the other literal attribute names, so
 * one instance can serve all requests.
 */
public final class NiagaraAuthenticator extends LoginAuthenticator
{
  @Override
  public String getAuthMethod()
  {
    return AUTH_METHOD;
  }

  /**
   * Decides in a fixed order how Jetty should treat the request: deferral checks first, then the
   * Kerberos path, web start deferral, the form post, an authentication already stored in the
   * session, an Authorization header, and finally a redirect to the login page.
   */
  @Override
  public Authentication validateRequest(ServletRequest request, ServletResponse response, boolean mandatory) throws ServerAuthException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    NiagaraWebSession session = WebSessionUtil.getSession(req);

    // Runs before every branch, including the deferred ones, so the username cookie is processed
    // for each request this authenticator sees.
    LoginSupport.handleUsernameCookie(req, resp);

    String uri = req.getRequestURI();
    if( uri == null )
    {
      // A null URI is treated as the root, so the startsWith and indexOf checks below never see
      // null.
      uri = "/";
    }

    // servlets that do not require authentication are deferred
    if( request instanceof Request ) {
      UserIdentity.Scope scope = ((Request)request).getUserIdentityScope();
      // Only servlets whose class extends or implements UnauthenticatedServlet are deferred. Jetty
      // then authenticates them lazily, if at all, instead of forcing a login here.
      if( scope instanceof ServletHolder && UnauthenticatedServlet.class.isAssignableFrom(((ServletHolder)scope).getHeldClass()) )
      {
        return new DeferredAuthentication(this);
      }
    }

    // Lower-casing makes the prefix test case-insensitive, so "/Login-Kerb/x" also enters the
    // Kerberos flow.
    if( uri.toLowerCase().startsWith("/login-kerb") )
    {
      try
      {
        return authenticateKerberos(req, resp, uri);
      }
      catch(IOException e)
      {
        throw new ServerAuthException(e);
      }
    }

    // web start requests that need deferred authentication
    if( isWebStartDeferredRequest(uri) && !DeferredAuthentication.isDeferred(resp) )
    {
      // This is reached only when the response is not already Jetty's deferred one. When Jetty
      // later authenticates a deferred request it passes that deferred response, so the call goes
      // on to real authentication instead of being deferred again.
      return new DeferredAuthentication(this);
    }

    try
    {
      // Support for HTTP POST
      // ---------------------
      // This branch of logic is used in the HTTP POST login case. The login form
      // posts to the action url "/j_security_check".

      if( isJSecurityCheck(uri) )
      {
        // Every post to the form endpoint runs the scheme loop, even when the session already
        // holds an authentication, because this test comes before the session lookup.
        return jSecurityCheck(req, resp, uri);
      }

      // If already authenticated, return, otherwise send the user
      // to the login page.

      Authentication authentication = (Authentication) session.getAttribute("org.eclipse.jetty.security.UserIdentity");
      // The attribute name is the key Jetty uses for a session's stored authentication; once it is
      // set, later requests skip all login handling here.
      if (authentication != null)
      {
        return authentication;
      }

      //---
      // Support for HTTP Auth Headers

      // we short-circuit the regular login process, and rely solely on the header to confirm authentication
      String header = req.getHeader("Authorization");
      if (header != null)
      {
        // Any Authorization header, whatever its scheme, goes to the header flow, and no login
        // page redirect happens for it.
        return authenticateHeader(req, resp, uri);
      }

      //we sometimes interpret resource url as login URI, exclude them.
      if( isValidRedirect(req) )
      {
        // Only valid redirect targets overwrite originURI, so a stylesheet fetched while
        // unauthenticated does not replace the page. The query string is kept, so "/ord" with
        // query "x=1" is saved as "/ord?x=1".
        String fullUri = uri;
        if( req.getQueryString() != null ) {
          fullUri = fullUri + "?" + req.getQueryString();
        }
        session.setAttribute("originURI", fullUri);
      }

      // redirect to the login page, flagging a previous login failure if there was one
      if( session.getAttribute("loginFailureCause") != null )
      {
        // A loginFailureCause left by an earlier failed attempt makes the login page open in its
        // failure state.
        resp.sendRedirect("/login?auth=fail");
      }
      else
      {
        resp.sendRedirect("/login");
      }

      // SEND_CONTINUE tells Jetty that a challenge (here a redirect) is under way and the servlet
      // must not run.
      return Authentication.SEND_CONTINUE;
    }
    catch(IOException e)
    {
      throw new ServerAuthException(e);
    }
  }

  /**
   * Runs a form login by trying authentication schemes one per loop pass. Before returning, it
   * writes back to the session the schemes and forms left to try, the current form and the chosen
   * handler, so the next post resumes where this one stopped. Within one request the loop moves to
   * the next scheme only when a handler reports success but login returns no user.
   */
  private Authentication jSecurityCheck(HttpServletRequest req, HttpServletResponse resp, String uri) throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);

    String requestedUsername = (String)session.getAttribute("username");
    if( requestedUsername == null )
    {
      // A missing name becomes the empty string, so the equals check after a successful handler
      // cannot fail on null.
      requestedUsername = "";
    }
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

    List<BILoginHTMLForm> forms = new ArrayList<BILoginHTMLForm>();
    BILoginHTMLForm currentForm = null;
    List<BAuthenticationScheme> schemes;

    // we need to verify that we follow the strict enterprise authentication scheme, if selected
    BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    // Strict mode limits the attempt to the single scheme that LoginSupport reports as selected
    // for this session; no other scheme or form is tried.
    if( authnService.getStrictAuthentication() )
    {
      schemes = new ArrayList<BAuthenticationScheme>();
      schemes.add(LoginSupport.getSelectedAuthenticationScheme(session));
    }
    // otherwise, use the permissive behavior
    else
    {
      // if no user is found attempt all remaining authentication schemes
      if( userService.getUser(requestedUsername) == null )
      {
        // For an unknown user, the forms and schemes saved by a previous failed attempt are
        // resumed. Only when none were saved is a fresh list built from the remote schemes.
        forms = (List<BILoginHTMLForm>)session.getAttribute(SESS_ATTR_FORMS);
        schemes = authnService.getRemoteSchemes();

        currentForm = (BILoginHTMLForm)session.getAttribute(SESS_ATTR_CURRENT_FORM);
        if( forms == null )
        {
          // we have a user with an unknown scheme, check all login forms
          forms = new ArrayList<BILoginHTMLForm>();
          // The current form is added first, so the contains check stops a scheme offering the
          // same form from adding it again, and the later removal drops it entirely. Example:
          // current form A and schemes offering A, B, B give [A, B], which leaves [B] as the forms
          // still to try.
          forms.add(currentForm);
          for(Object scheme : schemes)
          {
            BILoginHTMLForm form = (BILoginHTMLForm)((BAuthenticationScheme)scheme).getAgentOn(BILoginHTMLForm.class);
            if( form == null )
            {
              continue;
            }

            if (!forms.contains(form))
            {
              forms.add(form);
            }
          }
        }

        // run the remaining login forms
        forms.remove(currentForm);

        // attempt all authentication schemes
        schemes = (List<BAuthenticationScheme>)session.getAttribute(SESS_ATTR_SCHEMES);
        if( schemes == null )
        {
          // we have a user with an unknown scheme, check all auth method types
          schemes = authnService.getRemoteSchemes();

          // remove schemes whose login form does not match the current form
          if( currentForm != null )
          {
            // Keeps only schemes whose login form has the same type as the current form, so only
            // schemes sharing the posted form's type are tried.
            for(int i = 0; i < schemes.size(); i++)
            {
              BILoginHTMLForm form = (BILoginHTMLForm)schemes.get(i).getAgentOn(BILoginHTMLForm.class);
              if( form == null || !form.getType().equals(currentForm.getType()) )
              {
                schemes.remove(i);
                // Stepping back after a removal keeps the next element from being skipped:
                // removing index 1 of [a, b, c] shifts c to index 1, which is then examined.
                i--;
              }
            }
          }
        }
      }
      // check against the known user's scheme
      else
      {
        schemes = new ArrayList<BAuthenticationScheme>();
        try
        {
          // A known user is tried only with the scheme configured for that user, and only if that
          // scheme provides a login form; otherwise the list stays empty. Any exception from the
          // lookup is ignored, which also leaves the list empty.
          BAuthenticationScheme scheme = userService.getAuthenticationSchemeForUser(requestedUsername);
          if( scheme.getAgentOn(BILoginHTMLForm.class) != null )
          {
            schemes.add(userService.getAuthenticationSchemeForUser(requestedUsername));
          }
          else
          {
            log.warning(String.format("User <%s> attempting web login with unsupported authentication scheme <%s>", requestedUsername, scheme.getName()));
          }
        }
        catch(Exception e)
        {
          //user could not be found
        }
      }
    }

    // sanity check that the user does get a valid scheme
    if( schemes.isEmpty() )
    {
      // An empty list from any branch falls back to a digest scheme, so the loop always starts
      // with at least one scheme.
      schemes.add(new BDigestAuthenticationScheme());
    }

    while( schemes.isEmpty() == false )
    {
      BAuthenticationScheme scheme = schemes.get(0);
      BWebCallbackHandler handler;

      //in case the origin is null, set to default station
      String originUri = (String)session.getAttribute("originURI");
      if( originUri == null )
      {
        originUri = "/ord";
      }

      // The handler is chosen in priority order. An SSO scheme stored in the session replaces both
      // scheme and handler. With no handler, or one whose type differs from the current scheme's
      // handler, the session is recreated and the scheme's own handler is stored. A handler of the
      // matching type is kept, so a challenge started on an earlier request can continue.
      handler = (BWebCallbackHandler)session.getAttribute("callbackHandler");
      BSSOAuthenticationScheme ssoScheme = (BSSOAuthenticationScheme)session.getAttribute("ssoScheme");
      if( ssoScheme != null )
      {
        handler = (BWebCallbackHandler)ssoScheme.getAgentOn(BWebCallbackHandler.class);
        session.setAttribute("callbackHandler", handler);
        scheme = ssoScheme;
      }
      else if( handler == null )
      {
        session = recreateSession(req, originUri);
        handler = (BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class);
        session.setAttribute("callbackHandler", handler);
      }
      else if( !handler.getType().equals(((BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class)).getType()) )
      {
        session = recreateSession(req, originUri);
        handler = (BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class);
        session.setAttribute("callbackHandler", handler);
      }
      // Records which scheme is active for this pass; it stays in the session until a completed
      // login removes it.
      session.setAttribute("authenticationScheme", scheme);

      // ask the handler if we are logged in, set our user
      final int responseCode = handler.handleRequest(req, resp);

      // redirect back to the login page
      if( responseCode == 2 )
      {
        resp.sendRedirect("/login");
        return Authentication.SEND_CONTINUE;
      }

      // success
      if( responseCode == 0 )
      {
        // The tried scheme is removed before any early return, so any list saved afterwards holds
        // only untried schemes.
        schemes.remove(0);
        if( handler.getUsername() == null )
        {
          resp.sendRedirect("/login");
          return Authentication.SEND_CONTINUE;
        }

        // When the handler resolves a different, non-empty username than the one requested, the
        // session username is updated. If the web service remembers user ids, a cookie is also
        // set, secure only when the request is. SSO logins leave both untouched.
        if( !requestedUsername.equals(handler.getUsername()) && !handler.getUsername().isEmpty() )
        {
          if( !(scheme instanceof BSSOAuthenticationScheme) )
          {
            session.setAttribute("username", handler.getUsername());
            BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
            if( webService.getRememberUserIdCookie() )
            {
              String newUserCookieName = "niagara_userid";
              Cookie cookie = CookieUtil.createCookie(newUserCookieName, handler.getUsername(), CookieUtil.COOKIE_AGE);
              cookie.setSecure(req.isSecure());
              resp.addCookie(cookie);
            }
         }
        }

        requestedUsername = handler.getUsername();

        // Delegates to Jetty's LoginAuthenticator login. A null result means the resolved user
        // could not be logged in, and the next scheme is tried.
        UserIdentity user = login(handler.getUsername(), session, req);

        if( user != null )
        {
          // forceReset is set by handlePasswordReset on an earlier request. The first pass without
          // resetToken recreates the session, restores the forced-reset flag and the login state,
          // and sends the user to the login page to enter a new password.
          Boolean reset = (Boolean)session.getAttribute("forceReset");
          if( reset != null && reset )
          {
            if( req.getParameter("resetToken") == null )
            {
              session = recreateSession(req, originUri);
              session.setAttribute("forceReset", true);
              session.setAttribute("callbackHandler", handler);
              session.setAttribute(SESS_ATTR_CURRENT_FORM, currentForm);
              session.setAttribute(SESS_ATTR_FORMS, forms);
              session.setAttribute(SESS_ATTR_SCHEMES, schemes);
              resp.sendRedirect("/login");
              return Authentication.SEND_CONTINUE;
            }

            // The new password arrives Base64 encoded in the resetToken parameter. It is decoded
            // as UTF-8.
            String newPassword = new String(Base64.getDecoder().decode(req.getParameter("resetToken")), StandardCharsets.UTF_8);
            BUser requestedUser = userService.getUser(requestedUsername);
            try
            {
              // A successful reset clears the flag and falls through to the normal redirect to the
              // origin page. A rejected password keeps the user on the reset step, with the
              // exception message, or "Security Exception" when there is none, stored as
              // resetError.
              resetPassword(requestedUser, newPassword);
              session.setAttribute("forceReset", false);
            }
            catch(Exception e)
            {
              log.log(Level.SEVERE, "Unable to Reset Password", e);
              String errMsg = e.getMessage();
              if( errMsg == null )
              {
                errMsg = "Security Exception";
              }
              session = recreateSession(req, originUri);
              session.setAttribute("forceReset", true);
              session.setAttribute("resetError", errMsg);
              session.setAttribute("callbackHandler", handler);
              session.setAttribute(SESS_ATTR_CURRENT_FORM, currentForm);
              session.setAttribute(SESS_ATTR_FORMS, forms);
              session.setAttribute(SESS_ATTR_SCHEMES, schemes);
              resp.sendRedirect("/login");
              return Authentication.SEND_CONTINUE;
            }
          }
          else if( handlePasswordReset(req, resp, userService.getUser(requestedUsername)) )
          {
            session = WebSessionUtil.getSession(req);
            LoginFailureCause loginFailureCause = (LoginFailureCause)session.getAttribute("loginFailureCause");
            // A reset that is not allowed, over plain HTTP when HTTPS is required or for a
            // network-synced user, ends the attempt as a failure. Otherwise the login state is
            // saved so the reset can continue.
            if( loginFailureCause != null && (loginFailureCause == LoginFailureCause.ILLEGAL_NETWORK_USER_RESET || loginFailureCause == LoginFailureCause.INSECURE_PASSWORD_RESET) )
            {
              return Authentication.SEND_FAILURE;
            }

            session.setAttribute("callbackHandler", handler);
            session.setAttribute(SESS_ATTR_CURRENT_FORM, currentForm);
            session.setAttribute(SESS_ATTR_FORMS, forms);
            session.setAttribute(SESS_ATTR_SCHEMES, schemes);
            return Authentication.SEND_CONTINUE;
          }

          // Login is complete: the user returns to the saved origin and the per-attempt attributes
          // are dropped. NiagaraAuthentication marks the response as already sent, so Jetty does
          // not run the servlet.
          resp.sendRedirect(originUri);
          session.removeAttribute("callbackHandler");
          session.removeAttribute("authenticationScheme");
          session.removeAttribute(SESS_ATTR_CURRENT_FORM);
          session.removeAttribute(SESS_ATTR_SCHEMES);
          session.removeAttribute(SESS_ATTR_FORMS);
          return new NiagaraAuthentication(scheme.getSchemeName(), user);
        }

        // With no user and no schemes left, the failure cause survives the session recreation. The
        // next untried form, if any, becomes current, and the login page opens in its failure
        // state.
        if( schemes.isEmpty() )
        {
          LoginFailureCause loginFailureCause = (LoginFailureCause)session.getAttribute("loginFailureCause");
          session = recreateSession(req, originUri);
          session.setAttribute("loginFailureCause", loginFailureCause);
          if( !forms.isEmpty() )
          {
            session.setAttribute(SESS_ATTR_CURRENT_FORM, forms.get(0));
            session.setAttribute(SESS_ATTR_FORMS, forms);
          }
          resp.sendRedirect("/login?auth=fail");
          return Authentication.SEND_FAILURE;
        }
      }

      // if we have a challenge that must be responded to
      else if( responseCode == 1 )
      {
        // A challenge is pending, so the handler and the remaining lists are kept for the client's
        // reply.
        session.setAttribute("callbackHandler", handler);
        session.setAttribute(SESS_ATTR_CURRENT_FORM, currentForm);
        session.setAttribute(SESS_ATTR_FORMS, forms);
        session.setAttribute(SESS_ATTR_SCHEMES, schemes);
        return Authentication.SEND_CONTINUE;
      }

      // if we have failed, keep the remaining schemes for the next attempt and redirect to failed login
      else if( responseCode == 3 )
      {
        // The failed scheme is dropped. If schemes remain, the same form stays current along with
        // them. If none remain, the first untried form becomes current and no scheme list is
        // saved, so the next post rebuilds the list for that form.
        schemes.remove(0);
        session = recreateSession(req, originUri);
        if( schemes.isEmpty() )
        {
          if( !forms.isEmpty() )
          {
            session.setAttribute(SESS_ATTR_CURRENT_FORM, forms.get(0));
          }
        }
        else
        {
          session.setAttribute(SESS_ATTR_CURRENT_FORM, currentForm);
          session.setAttribute(SESS_ATTR_SCHEMES, schemes);
        }

        if( !forms.isEmpty() )
        {
          session.setAttribute(SESS_ATTR_FORMS, forms);
        }
        resp.sendRedirect("/login?auth=fail");
        return Authentication.SEND_FAILURE;
      }
    }
    resp.sendRedirect("/login");
    return Authentication.SEND_CONTINUE;
  }

  /**
   * Runs the Kerberos login, trying only schemes named "n4Kerberos", taken from the remote list or
   * from a list saved by an earlier attempt. It reads and writes the same "authenticationSchemes"
   * key as SESS_ATTR_SCHEMES, and its failures redirect to /prelogin rather than /login.
   */
  private Authentication authenticateKerberos(HttpServletRequest req, HttpServletResponse resp, String uri) throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);

    //use the remote authentication schemes; only the Kerberos scheme is handled here
    List<BAuthenticationScheme> schemes = (List<BAuthenticationScheme>)session.getAttribute("authenticationSchemes");
    if( schemes == null )
    {
      BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      schemes = authnService.getRemoteSchemes();
    }

    //in case the origin is null, set to default station
    String originUri = (String)session.getAttribute("originURI");
    if( originUri == null )
    {
      originUri = "/ord";
    }

    while( schemes.isEmpty() == false )
    {
      BAuthenticationScheme scheme = schemes.get(0);
      BWebCallbackHandler handler;

      // Other schemes are discarded one at a time. If that empties the list, no Kerberos scheme
      // exists and the attempt fails at once.
      if( !scheme.getSchemeName().equals("n4Kerberos") )
      {
        schemes.remove(0);
        if( schemes.isEmpty() )
        {
          recreateSession(req, originUri);
          resp.sendRedirect("/prelogin?auth=fail");
          return Authentication.SEND_FAILURE;
        }
        continue;
      }

      // Handler selection matches the form flow but has no SSO override: a missing or differently
      // typed handler recreates the session and stores the scheme's own handler.
      handler = (BWebCallbackHandler)session.getAttribute("callbackHandler");
      if( handler == null )
      {
        session = recreateSession(req, originUri);
        handler = (BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class);
        session.setAttribute("callbackHandler", handler);
      }
      else if( !handler.getType().equals(((BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class)).getType()) )
      {
        session = recreateSession(req, originUri);
        handler = (BWebCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class);
        session.setAttribute("callbackHandler", handler);
      }

      session.setAttribute("authenticationScheme", scheme);

      // ask the handler if we are logged in, set our user
      final int responseCode = handler.handleRequest(req, resp);

      // redirect back to the login page
      if( responseCode == 2 )
      {
        resp.sendRedirect("/login");
        return Authentication.SEND_CONTINUE;
      }

      // success
      if( responseCode == 0 )
      {
        schemes.remove(0);

        // login is called with an empty username here, unlike the form flow, which passes the
        // handler's username.
        UserIdentity user = login("", session, req);

        if( user != null )
        {
          resp.sendRedirect(originUri);
          session.removeAttribute("callbackHandler");
          session.removeAttribute("authenticationScheme");
          session.removeAttribute("authenticationSchemes");
          return new NiagaraAuthentication(scheme.getSchemeName(), user);
        }

        if( schemes.isEmpty() )
        {
          recreateSession(req, originUri);
          resp.sendRedirect("/prelogin?auth=fail");
          return Authentication.SEND_FAILURE;
        }
      }

      // if we have a challenge that must be responded to
      else if( responseCode == 1 )
      {
        session.setAttribute("callbackHandler", handler);
        session.setAttribute("authenticationSchemes", schemes);
        return Authentication.SEND_CONTINUE;
      }

      // if we have failed, keep the remaining schemes and redirect to failed login
      else if( responseCode == 3 )
      {
        // The failed scheme is removed, and any remaining schemes are saved in the recreated
        // session for the next Kerberos attempt.
        session = recreateSession(req, originUri);
        schemes.remove(0);
        session = recreateSession(req, originUri);
        if( !schemes.isEmpty() )
        {
          session.setAttribute("authenticationSchemes", schemes);
        }
        resp.sendRedirect("/prelogin?auth=fail");
        return Authentication.SEND_FAILURE;
      }
    }
    resp.sendRedirect("/login");
    return Authentication.SEND_CONTINUE;
  }

  /**
   * Authenticates from the Authorization header alone. The scheme comes from the session, or else
   * from the username in a HELLO message or in Basic credentials; its callback handler then judges
   * the request. Results map to 401 or 403 errors rather than login page redirects, and HELLO
   * exchanges report the session id in response headers.
   */
  private Authentication authenticateHeader(HttpServletRequest req, HttpServletResponse resp, String uri) throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);

    boolean authHello = false;
    // now switch over to rely on auth scheme header
    BAuthenticationScheme scheme;
    String header = req.getHeader("Authorization");
    AuthMessage message = null;
    try
    {
      // An undecodable header leaves message null, which sends the username lookup to the Basic
      // parsing branch.
      message = AuthMessage.decodeFromString( header );
    }
    catch( IllegalArgumentException e ) {
      // do nothing
    }

    // A scheme stored by an earlier request in the same session is reused, and username parsing is
    // skipped.
    scheme = (BAuthenticationScheme)session.getAttribute("authenticationScheme");

    // if there is no scheme associated with the session, find the username from the header,
    // so that we can find the scheme appropriate for that user
    if( scheme == null )
    {
      String requestedUsername = null;

      if( (message != null) && (message.getScheme().equalsIgnoreCase("HELLO")) )
      {
        authHello = true;
        try
        {
          String base64Username = message.getParameter("username");
          if( base64Username != null )
          {
            // The username parameter uses the URL-safe Base64 alphabet and is read as UTF-8; an
            // invalid value leaves the username null.
            requestedUsername = new String(Base64.getUrlDecoder().decode(base64Username.getBytes()), StandardCharsets.UTF_8);
          }
        }
        catch( IllegalArgumentException e )
        {
          // do nothing
        }
      }
      // if header is not "HELLO" scheme, get basic auth username
      else
      {
        //check for definite request username
        int spaceIndex = header.indexOf(' ');
        // Expects "<scheme> <token>". For Basic, the decoded token is "user:password" and
        // everything before the first colon is the username, so credentials "operator:a:b" give
        // "operator".
        if( spaceIndex > -1 )
        {
          String scheme2 = header.substring(0, spaceIndex);
          //only parse Basic scheme
          if( "Basic".equalsIgnoreCase(scheme2) )
          {
            try
            {
              String creds = new String(Base64.getDecoder().decode(header.substring(spaceIndex + 1)));
              int colIndex = creds.indexOf(':');
              if( colIndex > -1 )
              {
                requestedUsername = creds.substring(0, colIndex);
              }
              else
              {
                log.warning("Invalid authorization header, colon delimiter not found.");
              }
            }
            catch( IllegalArgumentException e )
            {
              log.warning("Invalid authorization header, not valid base64.");
            }
          }
          else
          {
            log.warning("Invalid authorization header, scheme not supported: " + scheme2);
          }
        }
        else
        {
          log.warning("Invalid authorization header, unable to parse scheme.");
        }
      }

      // if we could get a specific username, get their auth scheme
      if( requestedUsername != null )
      {
        BUserService user = (BUserService)Sys.getService(BUserService.TYPE);
        scheme = (BAuthenticationScheme)user.getAuthenticationSchemeForUser(requestedUsername);
        // Only a HELLO request falls back to digest when the user has no scheme. A Basic request
        // keeps a null scheme and, without a handler already in the session, ends with a 401.
        if( scheme == null && authHello )
        {
          scheme = new BDigestAuthenticationScheme();
        }
        // Stored so the next request in this session finds it at the session lookup above.
        session.setAttribute("authenticationScheme", scheme);
      }
    }

    // get the handler for the scheme
    // check session first
    BHttpCallbackHandler handler = (BHttpCallbackHandler)session.getAttribute("callbackHandler");
    if( handler == null && scheme != null )
    {
      if( authHello )
      {
        handler = (BHttpCallbackHandler)scheme.getAgentOn(BHttpHeaderCallbackHandler.class);
      }
      else
      {
        handler = (BHttpCallbackHandler)scheme.getAgentOn(BWebCallbackHandler.class);
      }
      session.setAttribute("callbackHandler", handler);
    }
    // With no handler, the request is rejected with 401.
    if( handler == null )
    {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed.");
      return Authentication.SEND_FAILURE;
    }

    // let handler determine success
    final int responseCode = handler.handleRequest(req, resp);

    // success
    if( responseCode == 0 )
    {
      // if our callback was a success, go ahead and recreate our session and set it to them as having auth and proceed
      session = recreateSession(req, uri);
      session.setAttribute("callbackHandler", handler);
      session.setAttribute("authenticationScheme", scheme);

      UserIdentity user = login(handler.getUsername(), session, req);

      session.removeAttribute("callbackHandler");
      session.removeAttribute("authenticationScheme");

      if( user != null )
      {
        if( handler instanceof BHttpHeaderCallbackHandler )
        {
          // if we succeeded with a hello callback, set response header for auth info
          Map<String, String> authInfoParameters = ((BHttpHeaderCallbackHandler)handler).getAuthInfoParameters();
          StringJoiner joiner = new StringJoiner(", ");
          joiner.add("authToken=" + session.getId());
          for( Map.Entry<String, String> entry : authInfoParameters.entrySet() )
          {
            joiner.add(entry.getKey() + "=" + entry.getValue());
          }
          resp.setHeader("Authentication-Info", joiner.toString());
        }
        // NiagaraUserAuthentication is an Authentication.User, so Jetty goes on to the servlet
        // with this user.
        return new NiagaraUserAuthentication(scheme.getSchemeName(), user);
      }
      else
      {
        // HELLO exchanges that pass the handler but cannot log in get 403; other handlers get 401.
        int code = handler instanceof BHttpHeaderCallbackHandler ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
        resp.sendError(code, "Authentication failed.");
        return Authentication.SEND_FAILURE;
      }
    }

    // if we have a challenge that must be responded to
    else if( responseCode == 1 )
    {
      // A challenge answers 401, and the handler stays in the session for the next request.
      resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

      if( handler instanceof BHttpHeaderCallbackHandler )
      {
        // for an auth 'hello' callback, add the handshake token to the challenge header
        String respHeader = resp.getHeader("WWW-Authenticate");
        if( respHeader != null )
        {
          try
          {
            AuthMessage respMessage = AuthMessage.decodeFromString(respHeader);
            respMessage.setParameter("handshakeToken", session.getId());
            resp.setHeader("WWW-Authenticate", respMessage.encodeToString());
          }
          catch( IllegalArgumentException e ) {
            // do nothing
          }
        }
      }

      return Authentication.SEND_CONTINUE;
    }

    // authentication failed
    int code = handler instanceof BHttpHeaderCallbackHandler ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
    resp.sendError(code, "Authentication failed.");
    return Authentication.SEND_FAILURE;
  }

  /**
   * Checks the user's password expiry and forced-reset rules, and returns true when it has
   * redirected the response to the login page. The outcome is left in the session: passwordExpires
   * and networkUser for an expiry warning, forceReset for a reset the user may perform, or
   * loginFailureCause when a forced reset is refused.
   */
  private boolean handlePasswordReset(HttpServletRequest req, HttpServletResponse resp, BUser user) throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);

    BAuthenticationScheme scheme = user.getAuthenticationScheme();
    BAbstractAuthenticator authenticator = (BAbstractAuthenticator)user.getAuthenticator();

    BUserPasswordConfiguration userPassConfig = null;
    BGlobalPasswordConfiguration[] globalPassConfig = (BGlobalPasswordConfiguration[])scheme.getChildren(BGlobalPasswordConfiguration.class);

    if( authenticator instanceof BPasswordAuthenticator )
    {
      userPassConfig = ((BPasswordAuthenticator)authenticator).getPasswordConfig();
    }

    boolean redirect = false;
    boolean forceReset = false;
    boolean confirmForceReset = false;
    boolean expReset = false;

    TypeInfo USER_SYNC_EXT_TYPE = BTypeSpec.make("niagaraDriver", "UserSyncExt").getTypeInfo();
    Property syncExtProp = user.getProperty("syncExt");
    // A user counts as a network user only if flagged as one, read-only in its parent, and
    // carrying a syncExt property of the UserSyncExt type. Such users cannot reset their password
    // here.
    boolean networkUser =
       user.getNetworkUser() &&
       Flags.isReadonly(user.getParent(), user.getPropertyInParent()) &&
       syncExtProp != null &&
       USER_SYNC_EXT_TYPE != null &&
       syncExtProp.getType().is(USER_SYNC_EXT_TYPE);

    if( userPassConfig != null )
    {
      // Expiry is checked only when the scheme has a global password configuration, and only the
      // first one supplies the warning period.
      if( globalPassConfig.length > 0 )
      {
        BAbsTime expTime = userPassConfig.getExpiration();
        BRelTime warningPeriod = globalPassConfig[0].getWarningPeriod();

        if( !expTime.isNull() && expTime.isBefore(BAbsTime.now()) )
        {
          forceReset = true;
        }
        else if( !expTime.isNull() && expTime.subtract(warningPeriod).isBefore(BAbsTime.now()) )
        {
          session.setAttribute("passwordExpires", expTime.getMillis());
          session.setAttribute("networkUser", networkUser);

          redirect = true;

          if( req.getParameter("yes-reset") != null )
          {
            expReset = true;
            session.removeAttribute("passwordExpires");
            session.removeAttribute("networkUser");
          }
          else if( req.getParameter("no-reset") != null )
          {
            session.removeAttribute("passwordExpires");
            session.removeAttribute("networkUser");
            redirect = false;
          }
        }
      }

      // The user's force-reset flag, an accepted warning and an expired password all lead to the
      // same forced-reset handling.
      forceReset = userPassConfig.getForceResetAtNextLogin() || expReset || forceReset;
      if( forceReset )
      {
        String originUri = (String)session.getAttribute("originURI");
        session = recreateSession(req, originUri);

        // Refusal reasons are checked in order: a non-secure request while HTTPS is required for
        // passwords, then network users. Only when neither applies is the reset allowed and
        // forceReset stored.
        if( !req.isSecure() && (((BWebService)Sys.getService(BWebService.TYPE)).getRequireHttpsForPasswords()) )
        {
          session.setAttribute("loginFailureCause", LoginFailureCause.INSECURE_PASSWORD_RESET);
        }
        else if( networkUser )
        {
          session.setAttribute("loginFailureCause", LoginFailureCause.ILLEGAL_NETWORK_USER_RESET);
        }
        else
        {
          confirmForceReset = true;
          session.setAttribute("forceReset", true);
        }

        redirect = true;
      }
    }

    // A refused forced reset redirects to the failure page; an allowed reset or a pending warning
    // redirects to the plain login page.
    if( forceReset && !confirmForceReset )
    {
      resp.sendRedirect("/login?auth=fail");
    }
    else if( redirect )
    {
      resp.sendRedirect("/login");
    }
    return redirect;
  }

  /**
   * Checks and then stores the new password. A value the authenticator's cache already validates
   * is rejected. Password schemes also apply checkPassword and their duplicate check, then clear
   * the force-reset flag. setPassword runs last, so a failed check throws before anything is
   * changed.
   */
  public void resetPassword(BUser user, String password) throws Exception
  {
    BAuthenticationScheme scheme = user.getAuthenticationScheme();
    BAbstractAuthenticator auth = (BAbstractAuthenticator)user.getAuthenticator();

    BPasswordCache cache = (BPasswordCache)user.getAuthenticator();
    if( cache.validate(password) )
    {
      throw new LocalizableException(Lexicon.make("baja"), "user.strongPassword.alreadyUsed");
    }

    if( scheme instanceof BPasswordAuthenticationScheme )
    {
      BPasswordAuthenticationScheme passScheme = (BPasswordAuthenticationScheme)scheme;
      passScheme.checkPassword(password);

      BUserPasswordConfiguration userConfig = ((BPasswordAuthenticator)user.getAuthenticator()).getPasswordConfig();
      if( passScheme.isDuplicatePassword(password, user) )
      {
        throw new LocalizableException(Lexicon.make("baja"), "user.strongPassword.alreadyUsed");
      }

      userConfig.setForceResetAtNextLogin(false);
    }

    ((BPasswordCache)auth).setPassword(BPassword.make(password));
  }

  /**
   * Nothing is added to responses after the servlet runs; false is returned for every request.
   */
  @Override
  public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory, Authentication.User validatedUser) throws ServerAuthException
  {
    return false;
  }

  /**
   * Callers pass the web session in Jetty's credentials position, so the configured login service
   * receives the session in place of a password.
   */
  @Override
  public UserIdentity login(String username, Object session, ServletRequest request)
  {
    return super.login(username, session, request);
  }

  /**
   * Check if the request URI targets the "j_security_check" endpoint,
   * while also considering any potential path parameters.
   *
   * @param uri The full request URI.
   * @return true if the URI targets "j_security_check", false otherwise.
   */
  private boolean isJSecurityCheck(String uri)
  {
    // Find the position of the security check endpoint
    final int jsc = uri.indexOf(__J_SECURITY_CHECK);

    // If the endpoint is not found, return false
    if (jsc < 0)
    {
      return false;
    }

    // Calculate the position of the character following the security check endpoint
    final int e = jsc + __J_SECURITY_CHECK.length();

    // If the endpoint is at the end of the URI, return true
    if (e == uri.length())
    {
      // For instance, "/j_security_check" and "/a/j_security_check;x" match, while
      // "/j_security_checks" does not; only the first occurrence is tested.
      return true;
    }

    // Get the character that follows the security check endpoint
    final char c = uri.charAt(e);

    // Check if the character matches valid delimiters for path parameters
    // Returns true if the next character is ';', '#', '/', or '?'
    return c == ';' ||
      c == '#' ||
      c == '/' ||
      c == '?';
  }

  /**
   * Each recreation here passes null as the middle argument and hands the origin URI to the new
   * session.
   */
  private static NiagaraWebSession recreateSession(HttpServletRequest req, String originUri)
  {
    return LoginSupport.recreateSession(req, null, originUri);
  }

  /**
   * Returns true only while web start support is enabled, and only for three kinds of URI:
   * matching web start requests, the exact applet page address, and jar requests under
   * /wb/bin/ext/jxbrowser when that browser is not disabled.
   */
  private boolean isWebStartDeferredRequest(String uri)
  {
    // only bother if webstart is at all enabled
    if( webStartEnabled )
    {
      // if this is a jnlp request and appears to need deferred authentication
      if( uri.startsWith("/webstart/") && WebStartServlet.matchDeferredAuthRequest(uri) )
      {
        return true;
      }
      // if this is a request for the applet html page
      else if( uri.startsWith("/wb/wbapplet") )
      {
        // check for our public html path
        if( WebStartServlet.getAppletHref().equals(uri) )
        {
          return true;
        }
      }
      // if jx browser is enabled, and the request is for jx browser
      else if( !(WbServlet.disableJxBrowser) && uri.startsWith("/wb/bin/ext/jxbrowser") )
      {
        // if the request is for a jx browser jar
        if( WebStartServlet.isJxBrowserJarRequest(uri) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Off by default; until it is enabled, no web start request is deferred.
   */
  public void setWebStartEnabled(boolean enabled)
  {
    this.webStartEnabled = enabled;
  }

  /**
   * Result for form and Kerberos logins, which have already sent a redirect. As an
   * Authentication.ResponseSent, it tells Jetty the response is complete.
   */
  public static final class NiagaraAuthentication extends UserAuthentication implements Authentication.ResponseSent
  {
    public NiagaraAuthentication(String method, UserIdentity userIdentity)
    {
      super(method, userIdentity);
    }

    @Override
    public String toString()
    {
      return "Niagara" + super.toString();
    }
  }

  public static final class NiagaraUserAuthentication extends UserAuthentication implements Authentication.User
  {
    public NiagaraUserAuthentication(String method, UserIdentity userIdentity)
    {
      super(method, userIdentity);
    }

    @Override
    public String toString()
    {
      return "Niagara" + super.toString();
    }
  }

  /**
   * Decides whether the current GET may be remembered as the destination after login. Login,
   * logout and prelogin pages, web start requests and static file types are excluded. Example:
   * "/ord?x=1" qualifies, while "/module/x/site.css" does not when css is registered as a
   * stylesheet type.
   */
  private static boolean isValidRedirect(HttpServletRequest req)
  {
    if( !req.getMethod().equals("GET") ) { return false; }

    String servletPath = req.getServletPath();
    for(String s : TERMINAL_BLACKLIST)
    {
      if( servletPath.equals(s) )
      {
        return false;
      }
    }

    // web start requests appear as GETs, but are not redirect targets
    String uri = req.getRequestURI();
    if( WebStartServlet.matchDeferredAuthRequest(uri) ) { return false; }

    // neither the uri nor a non-null query string may point to a static file
    String queryString = req.getQueryString();
    return isValidRedirectFile(uri) &&
      (Objects.isNull(queryString) || isValidRedirectFile(req.getQueryString()));
  }

  /**
   * Missing or unregistered extensions count as valid targets. Only registered types that are, or
   * extend, one of the listed image, audio, video, style, script, font, wasm, template or JSON
   * types are rejected.
   */
  private static boolean isValidRedirectFile(String file)
  {
    String ext = FileUtil.getExtension( file);

    // Default assume that the request is for a redirect if it's not a file
    if( ext == null ) { return true; }

    TypeInfo t = Sys.getRegistry().getFileTypeForExtension(ext);
    if( t == null ) { return true; }

    // Static files are not valid redirect targets, so the station does not redirect to a static file after login.
    return  !( t.is(BImageFile.TYPE.getTypeInfo()) ||
      t.is(BAudioFile.TYPE.getTypeInfo()) ||
      t.is(BVideoFile.TYPE.getTypeInfo()) ||
      t.is(BCssFile.TYPE.getTypeInfo()) ||
      t.is(BJavascriptFile.TYPE.getTypeInfo()) ||
      t.is(BFontFile.TYPE.getTypeInfo()) ||
      t.is(BWasmFile.TYPE.getTypeInfo()) ||
      t.is(BHbsFile.TYPE.getTypeInfo()) ||
      t.is(BJsonFile.TYPE.getTypeInfo()));
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  private static final String AUTH_METHOD = "NIAGARA_AUTH";
  private static final String __J_SECURITY_CHECK = "/j_security_check";

  /**
   * Servlet paths that are never saved as the page to return to after login.
   */
  private static final String[] TERMINAL_BLACKLIST = { "/login", "/logout", "/prelogin" };

  /**
   * These values match the literal attribute names used in the methods above, so changing one
   * means changing the matching literals too.
   */
  protected static final String SESS_ATTR_CALLBACK = "callbackHandler";
  protected static final String SESS_ATTR_AUTH_SCHEME = "authenticationScheme";
  public static final String SESS_ATTR_CURRENT_FORM = "currentForm";
  public static final String SESS_ATTR_FORMS = "loginForms";
  /**
   * Also the key that authenticateKerberos uses for its list of remaining schemes, so form and
   * Kerberos attempts share this session entry.
   */
  public static final String SESS_ATTR_SCHEMES = "authenticationSchemes";


  /**
   * Changes only through setWebStartEnabled.
   */
  private boolean webStartEnabled = false;

  /**
   * Header parsing warnings, unsupported scheme warnings and password reset failures are logged to
   * the "web" logger.
   */
  private static final Logger log = Logger.getLogger("web");
}
