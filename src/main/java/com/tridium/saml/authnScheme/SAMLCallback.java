package com.tridium.saml.authnScheme;

import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;

import javax.security.auth.callback.Callback;

/**
 *
 * The SAMLCallback is used to pass the SAMLAuthenticationInfo object
 * to the SAMLLoginModule from the BWebSAMLCallbackHandler.
 *
 *
 */
public final class SAMLCallback
  implements Callback
{

  /**
   * Method to set the authentication info object.
   * @param samlAuthenticationInfo authentication information
   */
  void setAuthenticationInfo(SAMLAuthenticationInfo samlAuthenticationInfo)
  {
    // Package-private so that only classes in this package, such as BWebSAMLCallbackHandler, can
    // supply the info.
    this.authenticationInfo = samlAuthenticationInfo;
  }
  
 /**
   * Method to return the authentication info object
   * @return SAMLAuthenticationInfo
   */
  public SAMLAuthenticationInfo getAuthenticationInfo()
  {
    // Null if no handler filled the callback.
    return authenticationInfo;
  }
  
  private SAMLAuthenticationInfo authenticationInfo;

}
