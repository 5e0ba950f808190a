/*
 * Checked exception declared by the ndio service's hardware access methods.
 */
package com.tridium.platNdio;

public class NdioPlatformServiceException
  extends Exception
{
  public NdioPlatformServiceException() {}
  public NdioPlatformServiceException(String msg) { super(msg); }
}
