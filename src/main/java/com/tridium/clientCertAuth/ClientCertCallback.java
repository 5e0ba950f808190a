package com.tridium.clientCertAuth;

import javax.security.auth.callback.Callback;

/**
 * The <code>ClientCertCallback</code> class provides a simple wrapper around 
 * client certificate data so it can be passed to a callback handler via a JAAS
 * callback.
 *
 */
public class ClientCertCallback
  implements Callback
{
  /**
   * Get the client certificate authentication info to use for authentication.
   */
  public ClientCertAuthenticationInfo getAuthenticationInfo ()
  {
    return authenticationInfo;
  }
  
  /**
   * Set the authentication info.
   */
  public void setAuthenticationInfo (ClientCertAuthenticationInfo authenticationInfo)
  {
    // Set by the callback handler and read by ClientCertLoginModule; it stays null when the
    // handler does not supply info.
    this.authenticationInfo = authenticationInfo;
  }
  
  private ClientCertAuthenticationInfo authenticationInfo;
}
