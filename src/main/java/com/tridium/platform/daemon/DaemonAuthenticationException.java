/*
 * Authentication failure that stores a caller-supplied cause message and returns it unchanged from
 * getCauseMessage.
 */
package com.tridium.platform.daemon;

import javax.baja.security.AuthenticationException;
import javax.baja.security.ReportCauseAuthenticationException;

/**
 * Simple authentication exception with cause message
 *
 */
public class DaemonAuthenticationException extends AuthenticationException implements ReportCauseAuthenticationException
{
/**
 * Constructor
 */
  public DaemonAuthenticationException(String causeMsg)
  {
    this.message = causeMsg;
  }
  
  @Override
  public String getCauseMessage()
  {
    return message;
  }
  
  /**
   * Fixed at construction; a null argument is kept and returned as null.
   */
  private final String message;
}
