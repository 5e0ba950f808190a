// Stand-in for the platform API's TCP/IP settings manager (javax.baja.platform.tcpip.TcpIpManager):
// host name and per-adapter address, gateway, DHCP, DNS and domain settings of a platform.
package javax.baja.platform.tcpip;

public interface TcpIpManager
{
  String[] getAdapterIds();
  String getDefaultGateway(String adapterId);
  void setDefaultGateway(String adapterId, String gateway);
  boolean isDhcpEnabled(String adapterId);
  void enableDhcp(String adapterId, boolean enable);
  int getDnsServerLimit(String adapterId);
  String[] getDnsServers(String adapterId);
  void setDnsServers(String adapterId, String[] servers);
  String getDomain(String adapterId);
  void setDomain(String adapterId, String domain);
  String getHostName();
  void setHostName(String newName);
  String getIpAddress(String adapterId);
  void setIpAddress(String adapterId, String address);
  String getSubnetMask(String adapterId);
  void setSubnetMask(String adapterId, String mask);
  String getMediaAccessControlAddress(String adapterId);
  /** Write the changed settings to the platform. */
  void saveProperties();
}
