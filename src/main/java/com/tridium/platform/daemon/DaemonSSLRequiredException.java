/*
 * Response exception for daemon actions that require an SSL connection. It keeps the location to
 * retry at next to the response code and message held by DaemonResponseException, and each
 * constructor passes its message details to one of the two parent constructors.
 */
package com.tridium.platform.daemon;

import javax.baja.net.HttpConnection;

/**
 * DaemonSSLRequiredException indicate that a SSL connection is required to 
 * complete action.
 *
 */
public class DaemonSSLRequiredException
  extends DaemonResponseException
{
  public DaemonSSLRequiredException(int responseCode, String address, String method, String uri, String newLocation)
  {
    super(responseCode, address, method, uri);
    this.newLocation = newLocation;
  }

  public DaemonSSLRequiredException(int responseCode, String address, String daemonMessage, String newLocation)
  {
    super(responseCode, address, daemonMessage);
    this.newLocation = newLocation;
  }
  
  public DaemonSSLRequiredException(HttpConnection con, int responseCode, String address, String daemonMessage, String newLocation)
  {
    super(responseCode, address, daemonMessage);
    this.newLocation = newLocation;
  }

  /**
   * Returns the location given at construction, which may be null.
   */
  public String getNewLocation()
  {
    return newLocation;
  }
  private String newLocation;

}
