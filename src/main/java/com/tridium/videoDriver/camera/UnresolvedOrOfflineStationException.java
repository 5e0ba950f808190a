package com.tridium.videoDriver.camera;

import javax.baja.naming.UnresolvedException;

/**
 * A custom exception to indicate that a station is unresolved or offline.
 *
 */
public class UnresolvedOrOfflineStationException
  extends UnresolvedException
{
  /**
   * Constructs a new UnresolvedOrOfflineStationException.
   */
  public UnresolvedOrOfflineStationException()
  {
  }

  /**
   * Constructs a new UnresolvedOrOfflineStationException with the specified detail message.
   *
   * @param msg The detail message.
   */
  public UnresolvedOrOfflineStationException(String msg)
  {
    // Thrown when a station cannot be resolved or is offline; callers that catch
    // UnresolvedException also catch this.
    super(msg);
  }

  /**
   * Constructs a new UnresolvedOrOfflineStationException with the specified detail message and cause.
   *
   * @param msg   The detail message.
   * @param cause The cause of the exception.
   */
  public UnresolvedOrOfflineStationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
