/*
 * Presents DHCP lease settings as DeviceInfo. The leased IP serves as the host name. Platform and
 * Fox ports are chosen by the secure flags, and a null station name becomes "".
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.platform.tcpip.dhcpd.DhcpdLeaseSettings;

public class DhcpdLeaseSettingsDeviceInfo implements DeviceInfo
{
  private DhcpdLeaseSettings dhcpSettings;
  public DhcpdLeaseSettingsDeviceInfo( DhcpdLeaseSettings dhcpSettings )
  {
    this.dhcpSettings = dhcpSettings;
  }
  
  @Override
  public String getHostName()
  {
    return dhcpSettings.getIp();
  }

  @Override
  public String getHostId()
  {
    return dhcpSettings.getHostid();
  }

  /**
   * With usePlatforms true this returns the platforms port; otherwise it returns the plain
   * platform port.
   */
  @Override
  public Integer getPlatformPort()
  {
    return dhcpSettings.getUsePlatforms() ? dhcpSettings.getPlatformsPort() : dhcpSettings.getPlatformPort();
  }

  @Override
  public Boolean getUsePlatforms()
  {
    return dhcpSettings.getUsePlatforms();
  }

  @Override
  public int getFoxPort()
  {
    return dhcpSettings.getUseFoxs() ? dhcpSettings.getFoxsPort() : dhcpSettings.getFoxPort();
  }

  @Override
  public boolean getUseFoxs()
  {
    return dhcpSettings.getUseFoxs();
  }

  @Override
  public String getStationName()
  {
    return dhcpSettings.getStationName() == null ? "" : dhcpSettings.getStationName();
  }

}
