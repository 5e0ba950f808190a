/*
 * Presents a station found by discovery as DeviceInfo. It carries no platform details, so the
 * platform port and usePlatforms are null. Foxs is detected from a "foxs" scheme, compared
 * ignoring case.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.fox.sys.BLearnStation;

public class LearnStationDeviceInfo implements DeviceInfo
{
  private BLearnStation learnStation;
  public LearnStationDeviceInfo( BLearnStation learnStation )
  {
    this.learnStation = learnStation;
  }
  @Override
  public String getHostName()
  {
    return learnStation.getAddress();
  }

  @Override
  public String getHostId()
  {
    return learnStation.getHostId();
  }

  @Override
  public Integer getPlatformPort()
  {
    return null;
  }

  @Override
  public Boolean getUsePlatforms()
  {
    return null;
  }

  @Override
  public int getFoxPort()
  {
    return learnStation.getFoxPort();
  }

  @Override
  public boolean getUseFoxs()
  {
    return learnStation.getScheme().equalsIgnoreCase("foxs");
  }

  @Override
  public String getStationName()
  {
    return learnStation.getStationName();
  }

}
