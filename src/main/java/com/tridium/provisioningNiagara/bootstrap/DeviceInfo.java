package com.tridium.provisioningNiagara.bootstrap;

/**
 * This class looks similar to BLearnStation, but avoids adding a dependency of BLearnStation for
 * those users that are connecting to a new platform without using the Learn mechanism.
 */
public interface DeviceInfo
{
  public String getHostName();
  /**
   * May be null for sources that do not report a host id.
   */
  public String getHostId();
  /**
   * Null when the source has no platform information. getUsePlatforms follows the same rule.
   */
  public Integer getPlatformPort();
  public Boolean getUsePlatforms();
  public int getFoxPort();
  public boolean getUseFoxs();
  public String getStationName();
}
