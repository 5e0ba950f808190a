package com.tridium.platform.daemon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.Properties;

import javax.baja.net.HttpConnection;

/**
 * This class performs HTTP Basic authentication.
 * Note that the username and password provided are sent in plaintext on the
 * network.  This should only be used as an authentication scheme when using
 * HTTPS.
 */
public class BasicAuthenticator extends Authenticator
{
  protected BasicAuthenticator(String realm)
  {
    this.realm = realm;
  }

  public String getAuthenticationScheme()
  {
    return "HTTP-Basic";
  }

  /**
   * Set the Basic Authorization header on the connection.
   *
   * @param conn the HttpConnection to set the Authorization header on.
   * @param uri the URI of the requested resource
   * @return false if no credentials are available, true otherwise.
   */
  @Override
  public boolean setAuthorization(HttpConnection conn, String uri) throws IOException
  {
    return setAuthorization(conn, uri, null);
  }

  /**
   * Set the Basic Authorization header on the connection.  The properties
   * are not used by this authenticator.
   *
   * @see #setAuthorization(HttpConnection,String)
   */
  @Override
  public boolean setAuthorization(HttpConnection conn, String uri, Properties properties)
    throws IOException
  {
    // Without credentials no header is set and finalAuthorizationSet is left as it is.
    if (getUserAndPwd() == null)
    {
      return false;
    }
  
    StringBuilder response = new StringBuilder();
    // The password is read inside a privileged block. The credentials are joined as
    // "user:password", so a colon in the user name cannot be told apart from the separator.
    String userPass = getUserAndPwd().getUsername() + ":" + AccessController.doPrivileged((PrivilegedAction<String>)getUserAndPwd().getPassword()::getValue);
    // The credentials are encoded as UTF-8, so they encode the same on every host.
    response.append("Basic ").append(Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
  
    conn.setRequestHeader("Authorization", response.toString());
  
    // Set only after the header is written; once true it is never cleared.
    finalAuthorizationSet = true;
    return true;
  }

  /**
   * Return true once setAuthorization has successfully set the
   * Authorization header.
   */
  @Override
  public boolean finalAuthorizationSet()
  {
    return finalAuthorizationSet;
  }

  /**
   * This authenticator keeps no failure message.
   *
   * @return always null.
   */
  @Override
  public String getAuthenticationFailureMessage()
  {
    return null;
  }

  /**
   * The Basic header is the same for every request, so it can be reused.
   */
  @Override
  public boolean canReuseAuthorizationHeader()
  {
    return true;
  }

  /**
   * This method returns the realm name for this authenticator.
   *
   * @return the name of the realm for which this authenticator is
   * intended to get authorization.
   */
  @Override
  public String getAuthenticationRealmName()
  {
    return realm;
  }

  private String realm;
  private boolean finalAuthorizationSet = false;
}
