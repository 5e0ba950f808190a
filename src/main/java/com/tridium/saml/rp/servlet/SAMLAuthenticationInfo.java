package com.tridium.saml.rp.servlet;

/**
 * SAMLAuthenticationInfo is a struct-like class that holds information discovered from a
 * SAML Response Assertion. See SAMLConsumerServlet for more details.
 */
public class SAMLAuthenticationInfo
{
  SAMLAuthenticationInfo(String username)
  {
    this.username = username;
  }

  public String getUsername()
  {
    return username;
  }

  private final String username;
}
