package com.tridium.clientCertAuth;

import com.tridium.security.ClientCertAuthPermission;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The <code>ClientCertAuthenticationInfo</code> object provides a container for information about 
 * a client which is logging in using client certificate authentication.
 */
public final class ClientCertAuthenticationInfo
  implements HttpSessionBindingListener
{
  /**
   * Construct a new <code>ClientCertAuthenticationInfo</code> instance. If a SecurityManager is currently
   * installed, this call will only succeed if the caller has been granted the
   * <code>ClientCertAuthPermission("addAuthnInfo")</code>.
   *
   * @param username The username of the user logging in.
   * @param clientCertificate The client certificate received by the server.
   * @return A newly constructed <code>ClientCertAuthenticationInfo</code> instance.
   * @throws AccessControlException if the caller has not been granted the
   *          <code>ClientCertAuthPermission("addAuthnInfo")</code> permission.
   */
  public static ClientCertAuthenticationInfo make(String username, X509Certificate clientCertificate)
  {
    // If a SecurityManager is installed, check ClientCertAuthPermission.
    Permission clientCertAuthPermission = new ClientCertAuthPermission("addAuthnInfo");
    // Without a SecurityManager no check is made, and any caller can create an instance.
    SecurityManager sm = System.getSecurityManager ();
    if (sm != null)
    {
      sm.checkPermission(clientCertAuthPermission);
    }
    return new ClientCertAuthenticationInfo(username, clientCertificate);
  }

  /**
   * Get the username.
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * Get the client certificate provided by the client.
   */
  public X509Certificate getClientCertificate()
  {
    return clientCertificate;
  }

  private ClientCertAuthenticationInfo(String username, X509Certificate clientCertificate)
  {
    this.username = username;
    this.clientCertificate = clientCertificate;
  }

  /**
   * Invoked when this object is bound to an HTTP session.
   * <p>
   * If a SecurityManager is installed check ClientCertAuthPermission, throws
   * an AccessControlException if not granted.
   *
   * @param event The HttpSessionBindingEvent.
   */
  @Override 
  public void valueBound(HttpSessionBindingEvent event)
  {
    // only callers granted ClientCertAuthPermission may bind this object into a session;
    // otherwise it is removed from the session again
    try
    {
      Permission clientCertAuthPermission = new ClientCertAuthPermission("addAuthnInfo");
      SecurityManager sm = System.getSecurityManager();
      if (sm != null)
      {
        // The same permission as make is checked, so binding into a session needs it as well as
        // creation.
        sm.checkPermission(clientCertAuthPermission);
      }
    }
    catch (AccessControlException ace)
    {
      // Removed before rethrowing, so a caller without permission leaves no authentication info in
      // the session.
      event.getSession().removeAttribute(event.getName());
      throw ace;
    }
  }

  /**
   * Does nothing.
   */
  @Override 
  public void valueUnbound(HttpSessionBindingEvent event) {}

  private final String username;
  private final X509Certificate clientCertificate;
}
