package com.tridium.portal.api;

/**
 * The licensing portal answered a request with an error (its message is the portal's).
 */
public class PortalApiException
  extends Exception
{
  public PortalApiException(String message)
  {
    super(message);
  }
}
