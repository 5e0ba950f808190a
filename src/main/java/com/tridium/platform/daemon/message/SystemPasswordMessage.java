package com.tridium.platform.daemon.message;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.security.BPassword;

/**
 * SystemPasswordMessage is a message to change the unix
 * system password.
 */
public class SystemPasswordMessage
    extends EncryptableXmlResponseMessage
{
  public SystemPasswordMessage() { }

  public SystemPasswordMessage(BPassword newPassword, 
                               BPassword oldPassword, boolean pCheckPasswordAgreement, SharedSecretKey sharedSecretKey)
      throws Exception
  {
    this.sharedSecretKey    = sharedSecretKey;
    
    // Reads each password value under doPrivileged and passes it through prepareMessage. A null
    // password leaves its encoding null.
    oldPasswordEncoding = oldPassword == null ? null : prepareMessage(AccessController.doPrivileged((PrivilegedAction<String>) oldPassword::getValue));
    newPasswordEncoding = newPassword == null ? null : prepareMessage(AccessController.doPrivileged((PrivilegedAction<String>) newPassword::getValue)); 

    
    // If true, the message asks the daemon to check a password instead of changing it.
    checkIfValid = pCheckPasswordAgreement;
  }

  @Override
  public boolean requiresSharedKey()
  {
    // Overrides the base class to return false.
    return false;
  }

  public String getMessageString()
  {
    StringBuilder messageString = new StringBuilder();
    
    
    messageString.append("systempw");
    // In check mode the old password takes precedence, and the new one is sent only when there is
    // no old one.
    if (checkIfValid)
    {
      messageString.append("?check=true");
      
      // if old password, always use old password to check for equality
      if (oldPasswordEncoding != null)
      {
        messageString.append("&oldSystemPassword=").append(oldPasswordEncoding);
        // Every branch that sends an encoded password also names the shared key, so
        // sharedSecretKey must be non-null there.
        messageString.append("&").append("sharedKeyName").append("=").append(sharedSecretKey.getName());
      }
      else
      {
        // no old password, see if new password matches empty string
        if (newPasswordEncoding != null)
        {
          messageString.append("&systemPassword=").append(newPasswordEncoding);
          messageString.append("&").append("sharedKeyName").append("=").append(sharedSecretKey.getName());
        }
      }
    }
    else if ((newPasswordEncoding != null) && (oldPasswordEncoding != null))
    {
      messageString.append("?update=true");
      messageString.append("&oldSystemPassword=").append(oldPasswordEncoding);
      messageString.append("&").append("sharedKeyName").append("=").append(sharedSecretKey.getName());
      messageString.append("&systemPassword=").append(newPasswordEncoding);
    }

    return messageString.toString();
  }

  public boolean isStateChangeMessage()
  {
    // With no passwords the message changes nothing. Check mode only queries, so only an update
    // counts as a state change.
    if ((oldPasswordEncoding==null) && (newPasswordEncoding == null)) return false;
    return !checkIfValid;
  }

  private String oldPasswordEncoding; 
  private String newPasswordEncoding; 
  
  /**
   * The flag indicating if the new password is being used to validate password agreement with an
   * old password or if we are simply setting the new password.
   **/
  private boolean checkIfValid;
}
