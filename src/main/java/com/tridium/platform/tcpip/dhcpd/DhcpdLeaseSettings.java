/*
 * Holds the values of one dhcpd client lease as plain fields: address, subnet, MAC id, host id,
 * platform and fox ports with their secure-use flags, station name and an ignore flag. The
 * constructor and every setter are package-private, so only code in this package can build and
 * fill an instance; other code can only read it through the public getters. Nothing is validated
 * or derived here, and each getter returns whatever was last set, or the field's initial value.
 */
package com.tridium.platform.tcpip.dhcpd;

/**
 * DhcpdLeaseSettings is a helper class for getting and setting a client lease
 * of dhcpd.
 *
 */
public class DhcpdLeaseSettings
{
  /**
   * Default constructor.
   */
  DhcpdLeaseSettings()
  {
  }

  public String getIp()
  {
    return ip;
  }

  public String getSubnet()
  {
    return subnet;  
  }

  public String getMacId()
  {
    return macId;  
  }

  public String getHostid()
  {
    return hostid;
  }

  public int getPlatformPort()
  {
    return platformPort;
  }

  public int getPlatformsPort()
  {
    return platformsPort;
  }

  public boolean getUsePlatforms()
  {
    return usePlatforms;
  }

  public int getFoxPort()
  {
    return foxPort;
  }

  public int getFoxsPort()
  {
    return foxsPort;
  }

  public boolean getUseFoxs()
  {
    return useFoxs;
  }

  public String getStationName()
  {
    return stationName;
  }

  /**
   * This flag is the only field that toString does not print.
   */
  public boolean getIgnoreLease()
  {
    return ignoreLease;
  }

  /**
   * Setters store the argument as given, null included, with no format check of the address or
   * other strings.
   */
  void setIp(String ip)
  {
    this.ip = ip;
  }

  void setSubnet(String subnet)
  {
    this.subnet = subnet;
  }

  void setMacId(String macId)
  {
    this.macId = macId;
  }

  void setHostid(String hostid)
  {
    this.hostid = hostid;
  }

  void setPlatformPort(int platformPort)
  {
    this.platformPort = platformPort;
  }

  void setPlatformsPort(int platformsPort)
  {
    this.platformsPort = platformsPort;
  }

  void setUsePlatforms(boolean usePlatforms)
  {
    this.usePlatforms = usePlatforms;
  }

  void setFoxPort(int foxPort)
  {
    this.foxPort = foxPort;
  }

  void setFoxsPort(int foxsPort)
  {
    this.foxsPort = foxsPort;
  }

  void setUseFoxs(boolean useFoxs)
  {
    this.useFoxs = useFoxs;
  }

  void setStationName(String stationName)
  {
    this.stationName = stationName;
  }

  void setIgnoreLease(boolean ignoreLease)
  {
    this.ignoreLease = ignoreLease;
  }

  /**
   * Get printable string of this.
   */
  @Override
  public String toString()
  {
    // Unset string fields print as "null" through %s, and unset ports print as 0 through %d.
    return String.format("ip: %s, subnet: %s, macId: %s, hostId: %s, platformPort: %d, platformsPort: %d, usePlatforms: %b, foxPort: %d, foxsPort: %d, useFoxs: %b, stationName: %s",
      ip, subnet, macId, hostid, platformPort, platformsPort, usePlatforms, foxPort, foxsPort, useFoxs, stationName);
  }
//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private String ip = null;
  private String subnet = null;
  private String macId = null;
  private String hostid = null;
  /**
   * The four port fields have no initializer, so they read as 0 until their setters are called.
   */
  private int platformPort;
  private int platformsPort;
  private boolean usePlatforms = false;
  private int foxPort;
  private int foxsPort;
  private boolean useFoxs = false;
  private String stationName = null;
  private boolean ignoreLease = false;
}
