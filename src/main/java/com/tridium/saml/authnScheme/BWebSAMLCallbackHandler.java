package com.tridium.saml.authnScheme;

import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;
import com.tridium.saml.rp.servlet.SAMLAuthenticationInfoHandler;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered as an agent on the SAML scheme so that web logins using that scheme go through this
 * handler.
 */
@NiagaraType(
  agent = @AgentOn(
    types={"saml:SAMLAuthenticationScheme"}
  )
)
public class BWebSAMLCallbackHandler extends BWebCallbackHandler
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebSAMLCallbackHandler.class);

////////////////////////////////////////////////////////////////
// Handling
////////////////////////////////////////////////////////////////

  /**
   *
   * @param  request  request
   * @param  response response
   * @return 0 if the session holds SAML authentication info, 1 if redirected to the SAML login
   * @throws IOException if io problem
   */
  @Override
  public int handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Looks for SAML authentication info stored in the current web session; it is absent until the
    // SAML flow has completed for that session.
    SAMLAuthenticationInfo info = SAMLAuthenticationInfoHandler.getAuthenticationInfo(WebSessionUtil.getSession(request.getSession()));
    if (info != null) {
      // Kept on the handler so that a later handle() call can pass it to SAMLLoginModule through a
      // SAMLCallback.
      authenticationInfo = info;
      username = authenticationInfo.getUsername();
    } else {
      // redirect to saml flow
      response.sendRedirect("saml/samlrp/");
      // Returns 1 to tell the caller a redirect was sent and the request should not be processed
      // further.
      return 1;
    }
    return 0;
  }
  
  /**
   * Method to return the username.
   * @return String username
   */
  public String getUsername()
  {
    // Null until handleRequest has found SAML authentication info.
    return username;
  }

  /**
   * Callback handler to handle the SAML callback
   * @param callbacks 
   */
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
     // fill in the callbacks
    for (Callback callback : callbacks) {
      // Only SAMLCallback is accepted; any other callback type aborts handling of the whole array.
      if (callback instanceof SAMLCallback) {
        SAMLCallback samlCallback = (SAMLCallback)callback;
        // May pass null if handleRequest was not called first; SAMLLoginModule treats null as no
        // login.
        samlCallback.setAuthenticationInfo(authenticationInfo);
      } else {
        throw new UnsupportedCallbackException
          (callback, "Callback " + callback.getClass().getName() + " is not supported.");
      }
    }
  }

  
  // State is kept per handler instance, so one instance must not serve more than one session.
  private SAMLAuthenticationInfo authenticationInfo = null;
  private String                 username            = null;
}
