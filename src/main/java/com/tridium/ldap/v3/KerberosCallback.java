package com.tridium.ldap.v3;

import javax.baja.security.BIUserCredentials;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;

/**
 * This carries the station's Kerberos context to the handler and carries the resulting user
 * credentials back.
 */
public class KerberosCallback implements Callback {
  public KerberosCallback(String server, String realm, String kdc, Subject subject)
  {
    this.server = server;
    this.realm = realm;
    this.kdc = kdc;
    this.subject = subject;
  }
  
  /**
   * @return the service name (station Kerberos name)
   */
  public String getServer()
  {
    return server;
  }

  public String getRealm()
  {
    return realm;
  }
  
  public String getKdc()
  {
    return kdc;
  }
  
  /**
   * @return the JAAS subject.
   */
  public Subject getSubject()
  {
    return subject;
  }
  
  public void setCredentials(BIUserCredentials credentials)
  {
    this.credentials = credentials;
  }

  /**
   * @return a set of user credentials, or null if the user did not pass the Kerberos authentication.
   */  
  public BIUserCredentials getCredentials()
  {
    return credentials;
  }
  
  private BIUserCredentials credentials;
  private String server;
  private String realm;
  private String kdc;
  private Subject subject;
}
