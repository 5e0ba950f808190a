/*
 * Builds the daemon request that sets the authentication scheme, user and password. The password
 * goes through prepareMessage from the encryptable base class and is tagged with the shared key's
 * name, so the daemon knows which key applies.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.security.BPassword;

/**
 * UpdateFileAuthenticationMessage is a message to update the
 * users and passwords in the unix authenticator.
 */
public class UpdateFileAuthenticationMessage
    extends EncryptableXmlResponseMessage
{
  public UpdateFileAuthenticationMessage(String authType, String user, BPassword password, SharedSecretKey sharedSecretKey)
  {
    this.sharedSecretKey         = sharedSecretKey;
    this.adminUser               = user;
    // Reads the password value inside doPrivileged; password must be non-null or this line throws.
    this.adminPasswordEncoding   = prepareMessage(AccessController.doPrivileged((PrivilegedAction<String>) password::getValue));
    this.authenticationScheme    = authType;
  }

  public String getMessageString()
  {
    // The key is only checked here, when the string is built, not in the constructor.
    if (sharedSecretKey==null)
    {
      throw new IllegalStateException("Attempting to generate message string without a shared key for encryption");
    }
    
    StringBuilder buf = new StringBuilder("auth?update=true");
    buf.append("&authtype=");
    buf.append(HttpUtil.encodeUrl(authenticationScheme));
    buf.append("&user=");
    buf.append(HttpUtil.encodeUrl(adminUser));
    // Password and key name are appended together, so a request never carries one without the
    // other.
    if (adminPasswordEncoding != null)
    {
      buf.append("&password=").append(adminPasswordEncoding);
      buf.append("&").append("sharedKeyName").append("=").append(sharedSecretKey.getName());
    }

    return buf.toString();
  }

  public int getConnectionFlags() { return 16; }
  public boolean isStateChangeMessage() { return true; }

  String authenticationScheme;
  String adminUser;
  String adminPasswordEncoding; 

}
