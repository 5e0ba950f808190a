/*
 * Exposes the platform's TCP/IP configuration through the TcpIpManager interface by reading and
 * writing the settings components held by the TCP/IP platform service, which is looked up through
 * Sys.getService. Each call fetches the service afresh, so the class keeps no state of its own,
 * and construction only asks the service to poll once. Address, mask, MAC and DHCP values always
 * come from an adapter component. Gateway, DNS servers, DNS limit and domain come from the adapter
 * when the host reports adapter-level settings, and from the host component otherwise. Setters
 * throw IllegalStateException when the target is readonly or under DHCP, and saveProperties pushes
 * the result to the platform.
 */
package com.tridium.platform.tcpip;

import javax.baja.naming.SlotPath;
import javax.baja.platform.tcpip.TcpIpManager;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;

/**
 *  This implementation of {@link TcpIpManager} is responsible
 *  for delegating device level tcp/ip admin to a host settings 
 *  component or, when using advanced network management, an adapter
 *  component.
 */
public class PlatformTcpIpManager implements TcpIpManager
{

///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////
  
  /**
   *  Public factory method.
   */
  public static PlatformTcpIpManager make()
  {
    return new PlatformTcpIpManager();
  }
  
  /**
   *  Construct a new platform TcpIpManager.
   */
  private PlatformTcpIpManager()
  {
    // Polls only here, at construction; later calls read whatever the service's settings
    // components hold at that moment, with no further poll.
    loadPlatformProperties();
  }

///////////////////////////////////////////////////////////////////////////
// IP Settings API
///////////////////////////////////////////////////////////////////////////

  /** @see TcpIpManager#getAdapterIds() */
  @Override
  public String[] getAdapterIds()
  {
    // Ids come back in the order the adapter components sit under the host settings, and an empty
    // adapter list gives an empty array.
    BTcpIpAdapterSettings[] adapters = getAllTcpIpAdapterSettings();
    int count = adapters.length;
    String[] ids = new String[count];
    for (int i=0; i<count; ++i)
      ids[i] = adapters[i].getAdapterId();
    return ids;
  }
  

  /** @see TcpIpManager#getDefaultGateway(String) */
  @Override
  public String getDefaultGateway(String adapterId)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();

    // In adapter-level mode the gateway is read from the matching adapter, and an unknown id falls
    // back to the first adapter through resolveAdapter.
    if (hostSettings.getUsesAdapterLevelSettings())
      return getTcpIpAdapterSettings(hostSettings, adapterId).getDefaultGateway();

    return hostSettings.getDefaultGateway();
  }

  /** @see TcpIpManager#setDefaultGateway(String, String) */
  @Override
  public void setDefaultGateway(String adapterId, String gateway)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();

    // The readonly check runs before the DHCP check, so a readonly adapter with DHCP on reports
    // readonly; in this mode only the addressed adapter's DHCP state matters.
    if (hostSettings.getUsesAdapterLevelSettings())
    {
      BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(hostSettings, adapterId);
      if (adapterSettings.getIsAdapterReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");
      if (usingDhcp(adapterSettings))
        throw new IllegalStateException("Can not set value because DHCP is enabled");

      adapterSettings.setDefaultGateway(gateway);
    }
    else
    {
      if (hostSettings.getIsReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");
      // At host level one adapter with usable, enabled DHCP is enough to block the change: with
      // adapter A static and adapter B on DHCP, setting the host gateway throws even though A is
      // static.
      if (usingDhcp())
        throw new IllegalStateException("Can not set value because DHCP is enabled");

      hostSettings.setDefaultGateway(gateway);
    }
  }

  @Override
  public boolean isDhcpEnabled(String adapterId)
  {
    // Reads from the adapter list whatever the adapter-level mode, and returns the stored flag
    // without the getCanUseDhcp test that usingDhcp applies.
    return getTcpIpAdapterSettings(adapterId).getIsDhcpEnabled();
  }

  @Override
  public void enableDhcp(String adapterId, boolean enable)
  {
    BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(adapterId);

    if (adapterSettings.getIsAdapterReadonly())
      throw new IllegalStateException("Can not set value because settings are readonly");
    // Adapters that cannot use DHCP reject enable=false as well as enable=true.
    if (!adapterSettings.getCanUseDhcp())
      throw new IllegalStateException("Can not set value because DHCP is not supported");

    adapterSettings.setIsDhcpEnabled(enable);
  }
  

  /** @see TcpIpManager#getDnsServerLimit(String) */
  @Override
  public int getDnsServerLimit(String adapterId)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();
    // The limit comes from the same place the servers are stored, so setDnsServers checks against
    // the component it will write.
    if (hostSettings.getUsesAdapterLevelSettings())
      return getTcpIpAdapterSettings(hostSettings, adapterId).getMaxDnsHosts();

    return hostSettings.getMaxDnsHosts();
  }

  /** @see TcpIpManager#getDnsServers(String) */
  @Override
  public String[] getDnsServers(String adapterId)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();
    BVector v;
    if (hostSettings.getUsesAdapterLevelSettings())
      v = getTcpIpAdapterSettings(hostSettings, adapterId).getDnsHosts();
    else
      v = hostSettings.getDnsHosts();
      
    // Only BString children are taken, in child order, and each is turned back into plain text.
    BString[] hosts = v.getChildren(BString.class);
    int count = hosts.length;
    String[] array = new String[count];
    for (int i=0; i<count; ++i)  array[i] = hosts[i].toString();
    return array;
  }
  
  /** @see TcpIpManager#setDnsServers(String, String[]) */
  @Override
  public void setDnsServers(String adapterId, String[] servers)
  {
    // The vector is built and its size checked before any readonly or DHCP guard runs, so an
    // oversized list throws IllegalArgumentException even on a locked target; with a limit of 2,
    // three servers are refused. A null array fails inside buildHostsVector's loop.
    BVector v = buildHostsVector(servers);
    if (v.getSlotCount() > getDnsServerLimit(adapterId))
      throw new IllegalArgumentException("Server array exceeds maximum size");
    
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();
    if (hostSettings.getUsesAdapterLevelSettings())
    {
      BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(hostSettings, adapterId);
      if (adapterSettings.getIsAdapterReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");
      if (usingDhcp(adapterSettings))
        throw new IllegalStateException("Can not set value because DHCP is enabled");

      adapterSettings.setDnsHosts(v);
    }
    else
    {
      if (hostSettings.getIsReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");
      if (usingDhcp())
        throw new IllegalStateException("Can not set value because DHCP is enabled");

      hostSettings.setDnsHosts(v);
    }
  }
  

  /** @see TcpIpManager#getDomain(String) */
  @Override
  public String getDomain(String adapterId)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();
    if (hostSettings.getUsesAdapterLevelSettings())
      return getTcpIpAdapterSettings(hostSettings, adapterId).getDomain();

    return hostSettings.getDomain();
  }

  /** @see TcpIpManager#setDomain(String, String) */
  @Override
  public void setDomain(String adapterId, String domain)
  {
    BTcpIpHostSettings hostSettings = getTcpIpHostSettings();

    if (hostSettings.getUsesAdapterLevelSettings())
    {
      BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(hostSettings, adapterId);
      // The DHCP test comes before the readonly test here, the reverse of the gateway and DNS
      // setters, so when both hold the DHCP message is the one thrown.
      if (usingDhcp(adapterSettings))
        throw new IllegalStateException("Can not set value because DHCP is enabled");
      if (adapterSettings.getIsAdapterReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");

      adapterSettings.setDomain(domain);
    }
    else
    {
      if (usingDhcp())
        throw new IllegalStateException("Can not set value because DHCP is enabled");
      if (hostSettings.getIsReadonly())
        throw new IllegalStateException("Can not set value because settings are readonly");

      hostSettings.setDomain(domain);
    }
  }
  
  /** @see TcpIpManager#getHostName() */
  @Override
  public String getHostName()
  {
    return getTcpIpHostSettings().getHostName();
  }

  /** @see TcpIpManager#setHostName(String) */
  @Override
  public void setHostName(String newName)
  {
    // The host name always lives on the host component, so only the host readonly flag is
    // consulted, never DHCP or adapter flags.
    if (getTcpIpHostSettings().getIsReadonly())
      throw new IllegalStateException("Can not set value because settings are readonly");
    
    getTcpIpHostSettings().setHostName(newName);
  }
  
  /** @see TcpIpManager#getIpAddress(String) */
  @Override
  public String getIpAddress(String adapterId)
  {
    return getTcpIpAdapterSettings(adapterId).getIpAddress();
  }
  
  /** @see TcpIpManager#setIpAddress(String, String) */
  @Override
  public void setIpAddress(String adapterId, String address)
  {
    BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(adapterId);
    if (adapterSettings.getIsAdapterReadonly())
      throw new IllegalStateException("Can not set value because settings are readonly");
    // The address and mask setters ignore adapter-level mode and check only the resolved adapter's
    // own readonly and DHCP state.
    if (usingDhcp(adapterSettings))
      throw new IllegalStateException("Can not set value because DHCP is enabled");

    adapterSettings.setIpAddress(address);
  }
  
  /** @see TcpIpManager#getSubnetMask(String) */
  @Override
  public String getSubnetMask(String adapterId)
  {
    return getTcpIpAdapterSettings(adapterId).getSubnetMask();
  }
  
  /** @see TcpIpManager#setSubnetMask(String, String) */
  @Override
  public void setSubnetMask(String adapterId, String mask)
  {
    BTcpIpAdapterSettings adapterSettings = getTcpIpAdapterSettings(adapterId);
    if (adapterSettings.getIsAdapterReadonly())
      throw new IllegalStateException("Can not set value because settings are readonly");
    if (usingDhcp(adapterSettings))
      throw new IllegalStateException("Can not set value because DHCP is enabled");

    adapterSettings.setSubnetMask(mask);
  }

  @Override
  public String getMediaAccessControlAddress(String adapterId)
  {
    return getTcpIpAdapterSettings(adapterId).getMediaAccessControlAddress();
  }

  /**
   *  Save changes to the platform.
   */
  @Override
  public void saveProperties()
  {
    // Saving is refused whenever the host component is readonly, even if only adapter-level values
    // were changed.
    if (getTcpIpHostSettings().getIsReadonly())
      throw new IllegalStateException("Can not set value because settings are readonly");   
    getTcpIpService().savePlatformServiceProperties();
  }
  
  /**
   * Each server becomes a BString child whose slot name is the SlotPath-escaped text, so address
   * characters that slot names reject can still be stored; array order is kept as child order.
   */
  private BVector buildHostsVector(String[] servers)
  {
    BVector v = new BVector();
    for(String server : servers)
      v.add(SlotPath.escape(server), BString.make(server));
    return v;
  }
  
///////////////////////////////////////////////////////////////////////////
// Helper methods
///////////////////////////////////////////////////////////////////////////
  
  private BTcpIpHostSettings getTcpIpHostSettings()
  {
    return getTcpIpService().getSettings();
  }

  private BTcpIpAdapterSettings getTcpIpAdapterSettings(BTcpIpHostSettings hostSettings, String adapterId)
  {
    // Uses the host settings the caller already fetched, so the adapter-level flag test and the
    // adapter lookup read the same component.
    BTcpIpAdapterSettings[] settings = hostSettings.getAdapters().getChildren(BTcpIpAdapterSettings.class);
    return resolveAdapter(settings, adapterId);
  }
  
  private BTcpIpAdapterSettings getTcpIpAdapterSettings(String adapterId)
  {
    // Performs the same lookup as the overload above but fetches the host settings itself.
    BTcpIpAdapterSettings[] settings = getAllTcpIpAdapterSettings();
    return resolveAdapter(settings, adapterId);
  }
  
  /**
   * Scans linearly for an exact, case-sensitive id match. An id that matches nothing yields the
   * first adapter, so callers never receive null. With no adapter components at all, reading
   * element zero throws ArrayIndexOutOfBoundsException.
   */
  private BTcpIpAdapterSettings resolveAdapter(BTcpIpAdapterSettings[] settings, String adapterId)
  {
    for(BTcpIpAdapterSettings setting : settings)
    {
      if (setting.getAdapterId().equals(adapterId))
        return setting;
    }
    
    return settings[0]; // return primary adapter
  }
  
  private BTcpIpAdapterSettings[] getAllTcpIpAdapterSettings()
  {
    return getTcpIpHostSettings().getAdapters().getChildren(BTcpIpAdapterSettings.class);
  }
  
  private BTcpIpPlatformService getTcpIpService()
  {
    // Asks Sys.getService on every call instead of caching, and casts the result to the platform
    // service type.
    return (BTcpIpPlatformService)Sys.getService(BTcpIpPlatformService.TYPE);
  }
  
  private void loadPlatformProperties()
  {
    getTcpIpService().poll();
  }
 
  private boolean usingDhcp()
  {
    // Returns true as soon as any adapter passes the per-adapter test; an empty adapter list gives
    // false.
    BTcpIpAdapterSettings[] settings = getAllTcpIpAdapterSettings();
    for(BTcpIpAdapterSettings setting : settings)
      if (usingDhcp(setting))
        return true;
    
    return false;
  }
  
  private boolean usingDhcp(BTcpIpAdapterSettings settings)
  {
    // DHCP counts as in use only when the adapter both supports it and has it enabled, so an
    // adapter flagged enabled but unable is treated as static.
    return settings.getCanUseDhcp() && settings.getIsDhcpEnabled();
  }
  
  private static final String readonlyNsg         = "Can not set value because settings are readonly";
  private static final String dhcpNotSupportedMsg = "Can not set value because DHCP is not supported";
  private static final String dhcpEnabledMsg      = "Can not set value because DHCP is enabled";
  private static final String serverArrayTooLargeMsg  ="Server array exceeds maximum size";
}
