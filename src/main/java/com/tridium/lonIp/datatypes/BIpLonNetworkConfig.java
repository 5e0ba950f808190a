package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.loncomm.NLonComm;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

import java.net.InetAddress;
import java.util.logging.Logger;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BIpLonNetworkConfig
 */
public class BIpLonNetworkConfig
  extends BComponent
{
  /**
   * Lexicon text fills the adapter enum before any real adapters are known.
   */
  private static String NONE = Lexicon.make("lonIp").getText("adapter.none");
  /**
   * BEnumRange cannot be empty, so a single "none" tag with ordinal -1 is used.
   */
  private static String[] noAdapterArray = { NONE };    // workaround for enum containing no elements
  private static int[] noneOrdinals = { -1 };

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BIpLonNetworkConfig(3358504929)1.0$ @*/

  //region Property "isConfigServer"

  /**
   * Slot for the {@code isConfigServer} property.
   * @see #getIsConfigServer
   * @see #setIsConfigServer
   */
  public static final Property isConfigServer = newProperty(0, true, null);

  /**
   * Get the {@code isConfigServer} property.
   * @see #isConfigServer
   */
  public boolean getIsConfigServer() { return getBoolean(isConfigServer); }

  /**
   * Set the {@code isConfigServer} property.
   * @see #isConfigServer
   */
  public void setIsConfigServer(boolean v) { setBoolean(isConfigServer, v, null); }

  //endregion Property "isConfigServer"

  //region Property "rcvPort"

  /**
   * Slot for the {@code rcvPort} property.
   * @see #getRcvPort
   * @see #setRcvPort
   */
  public static final Property rcvPort = newProperty(0, 1628, BFacets.make(BFacets.MIN, BInteger.make(0), BFacets.MAX, BInteger.make(65535)));

  /**
   * Get the {@code rcvPort} property.
   * @see #rcvPort
   */
  public int getRcvPort() { return getInt(rcvPort); }

  /**
   * Set the {@code rcvPort} property.
   * @see #rcvPort
   */
  public void setRcvPort(int v) { setInt(rcvPort, v, null); }

  //endregion Property "rcvPort"

  //region Property "configServerIp"

  /**
   * Slot for the {@code configServerIp} property.
   * @see #getConfigServerIp
   * @see #setConfigServerIp
   */
  public static final Property configServerIp = newProperty(0, BIpAddress.DEFAULT, null);

  /**
   * Get the {@code configServerIp} property.
   * @see #configServerIp
   */
  public BIpAddress getConfigServerIp() { return (BIpAddress)get(configServerIp); }

  /**
   * Set the {@code configServerIp} property.
   * @see #configServerIp
   */
  public void setConfigServerIp(BIpAddress v) { set(configServerIp, v, null); }

  //endregion Property "configServerIp"

  //region Property "configServerPort"

  /**
   * Slot for the {@code configServerPort} property.
   * @see #getConfigServerPort
   * @see #setConfigServerPort
   */
  public static final Property configServerPort = newProperty(0, 1629, BFacets.make(BFacets.MIN, BInteger.make(0), BFacets.MAX, BInteger.make(65535)));

  /**
   * Get the {@code configServerPort} property.
   * @see #configServerPort
   */
  public int getConfigServerPort() { return getInt(configServerPort); }

  /**
   * Set the {@code configServerPort} property.
   * @see #configServerPort
   */
  public void setConfigServerPort(int v) { setInt(configServerPort, v, null); }

  //endregion Property "configServerPort"

  //region Property "netName"

  /**
   * Slot for the {@code netName} property.
   * @see #getNetName
   * @see #setNetName
   */
  public static final Property netName = newProperty(0, "Niagara", null);

  /**
   * Get the {@code netName} property.
   * @see #netName
   */
  public String getNetName() { return getString(netName); }

  /**
   * Set the {@code netName} property.
   * @see #netName
   */
  public void setNetName(String v) { setString(netName, v, null); }

  //endregion Property "netName"

  //region Property "useExtendedNat"

  /**
   * Slot for the {@code useExtendedNat} property.
   * @see #getUseExtendedNat
   * @see #setUseExtendedNat
   */
  public static final Property useExtendedNat = newProperty(0, false, null);

  /**
   * Get the {@code useExtendedNat} property.
   * @see #useExtendedNat
   */
  public boolean getUseExtendedNat() { return getBoolean(useExtendedNat); }

  /**
   * Set the {@code useExtendedNat} property.
   * @see #useExtendedNat
   */
  public void setUseExtendedNat(boolean v) { setBoolean(useExtendedNat, v, null); }

  //endregion Property "useExtendedNat"

  //region Property "adapter"

  /**
   * Slot for the {@code adapter} property.
   * @see #getAdapter
   * @see #setAdapter
   */
  public static final Property adapter = newProperty(64, BDynamicEnum.make(-1, BEnumRange.make(noneOrdinals, noAdapterArray)), null);

  /**
   * Get the {@code adapter} property.
   * @see #adapter
   */
  public BEnum getAdapter() { return (BEnum)get(adapter); }

  /**
   * Set the {@code adapter} property.
   * @see #adapter
   */
  public void setAdapter(BEnum v) { set(adapter, v, null); }

  //endregion Property "adapter"

  //region Property "myIpAddress"

  /**
   * Slot for the {@code myIpAddress} property.
   * @see #getMyIpAddress
   * @see #setMyIpAddress
   */
  public static final Property myIpAddress = newProperty(1, BIpAddress.DEFAULT, null);

  /**
   * Get the {@code myIpAddress} property.
   * @see #myIpAddress
   */
  public BIpAddress getMyIpAddress() { return (BIpAddress)get(myIpAddress); }

  /**
   * Set the {@code myIpAddress} property.
   * @see #myIpAddress
   */
  public void setMyIpAddress(BIpAddress v) { set(myIpAddress, v, null); }

  //endregion Property "myIpAddress"

  //region Property "natIpAddress"

  /**
   * Slot for the {@code natIpAddress} property.
   * @see #getNatIpAddress
   * @see #setNatIpAddress
   */
  public static final Property natIpAddress = newProperty(0, BIpAddress.DEFAULT, null);

  /**
   * Get the {@code natIpAddress} property.
   * @see #natIpAddress
   */
  public BIpAddress getNatIpAddress() { return (BIpAddress)get(natIpAddress); }

  /**
   * Set the {@code natIpAddress} property.
   * @see #natIpAddress
   */
  public void setNatIpAddress(BIpAddress v) { set(natIpAddress, v, null); }

  //endregion Property "natIpAddress"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonNetworkConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @inheritDoc
   */
  public void changed(Property prop, Context c)
  {
    // The parent is called first; nothing else here runs until the component is running.
    super.changed(prop, c);
    if (!isRunning())
      return;
    // isConfigServer changes update the flag even when the change is internal.
    if (prop == isConfigServer)
      setFlag(c);
    // Internal changes, such as myIpAddress set by updateMyIp, stop here so they do not cause a
    // restart or loop back.
    if (c == BMemberTable.internalChange)
      return;
    if (prop == adapter)
    {
      // A new adapter selection copies that adapter's address into myIpAddress before lon comm
      // restarts.
      resetIp();
      restart();
    }
    else if (prop == myIpAddress)
      restart();
    else
      ((BComponent) getParent()).changed(BIpChannel.networkConfig, c);
  }

  public void started() throws Exception
  {
    // Log is created here; updateMyIp and restart use it, so they must not run before started.
    log = Logger.getLogger(getLonNetwork().getLogName());
    // Flag 4 on configServerIp is set only when this node is the config server, and cleared
    // otherwise.
    setFlag(null);
    initAdapter();
  }

  private void setFlag(Context c)
  {
    int f = getFlags(configServerIp);
    f = getIsConfigServer() ? f | 4: f & ~4;
    setFlags(configServerIp, f, c);
  }

  /**
   * With no NAT address, the member sees myIp. A member behind a different NAT sees myNat. A
   * member behind the same NAT sees myIp.
   */
  public BIpAddress getSegmentConfigServerIp(BChannelMember cm)
  {
    BIpAddress myNat  = getNatIpAddress();
    BIpAddress myIp   = getMyIpAddress();
    if (myNat.equals(BIpAddress.DEFAULT))
      return myIp;
    if (!myNat.equals(cm.getNatIpAddress()))
      return myNat;
    return myIp;
  }

  public BIpAddress getMyNetworkIp()
  {
    BIpAddress natIp = getNatIpAddress();
    return natIp.equals(BIpAddress.DEFAULT) ? getMyIpAddress(): natIp;
  }

  public boolean isLocal(BChannelMember cm)
  {
    // Address, NAT address and receive port must all match for the member to count as local.
    return cm.getIpUcAddress().equals(getMyIpAddress()) &&
           cm.getNatIpAddress().equals(getNatIpAddress()) &&
           cm.getIpUcPort() == getRcvPort();
  }

  private void initAdapter()
  {
    BTcpIpPlatformService svc = (BTcpIpPlatformService) Sys.getService(BTcpIpPlatformService.TYPE);
    // The platform service is leased so its host and adapter settings are loaded before they are
    // read.
    svc.lease();
    BDynamicEnum currAdapt = (BDynamicEnum) getAdapter();
    BTcpIpHostSettings hostSettings = svc.getSettings();
    Array<String> a = new Array<String>(String.class);
    Array<String> aIp = new Array<String>(String.class);
    SlotCursor<Property> c = hostSettings.getAdapters().getProperties();
    while (c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings as = (BTcpIpAdapterSettings) c.get();
      if (!as.getIsAdapterEnabled())
        continue;
      String adptNam = SlotPath.escape(as.getDescription());
      a.add(adptNam);
      aIp.add(as.getIpAddress());
    }
    String[] adptDscps = a.trim();
    String[] adptIps = aIp.trim();
    boolean rebuild = false;;
    BEnumRange origEnmRng = (BEnumRange) currAdapt.getRange();
    int[] origOds = origEnmRng.getOrdinals();
    // The enum is rebuilt only if the enabled adapter names differ in count or order from the
    // current tags.
    if (origOds.length == adptDscps.length)
    {
      for (int i = 0; i < origOds.length; i++)
        if (!origEnmRng.getTag(origOds[i]).equals(adptDscps[i]))
        {
          rebuild = true;
          break;
        }
    }
    else
      rebuild = true;
    // Finds the adapter whose address equals myIpAddress; adapter 0 is used if none matches.
    String currIp = getMyIpAddress().getInetAddress().getHostAddress();
    int currAdp = 0;
    boolean ipFound = false;
    for (int i = 0; i < adptIps.length; i++)
    {
      if (currIp.equals(adptIps[i]))
      {
        currAdp = i;
        ipFound = true;
        break;
      }
    }
    if (rebuild)
    {
      // Rebuilding with ordinal currAdp keeps the selection on the adapter that owns the current
      // address.
      setAdapter(BDynamicEnum.make(currAdp, BEnumRange.make(adptDscps)));
    }
    // If no adapter owns myIpAddress, the first enabled adapter's address is taken; with no
    // adapters it stays unchanged.
    if (!ipFound && adptIps.length > 0)
    {
      updateMyIp(adptIps[0]);
    }
  }

  private void resetIp()
  {
    BTcpIpPlatformService svc = (BTcpIpPlatformService) Sys.getService(BTcpIpPlatformService.TYPE);
    svc.lease();
    // Tags are compared against the escaped description, the same form initAdapter uses to build
    // them.
    String adpt =getAdapter().getTag();
    BTcpIpHostSettings hostSettings = svc.getSettings();
    SlotCursor<Property> c = hostSettings.getAdapters().getProperties();
    while (c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings as = (BTcpIpAdapterSettings) c.get();
      if (!as.getIsAdapterEnabled())
        continue;
      String adptNam = SlotPath.escape(as.getDescription());
      if (adpt.equals(adptNam))
      {
        updateMyIp(as.getIpAddress());
        break;
      }
    }
  }

  private void updateMyIp(String ip)
  {
    try
    {
      // The local member is found by the old address and any port before myIpAddress is
      // overwritten.
      BChannelMember locMem = getIpChannel().getMemberTable().findEntry(getMyIpAddress(), 0);
      BIpAddress newIp = BIpAddress.make(InetAddress.getByName(ip));
      set(myIpAddress, newIp, BMemberTable.internalChange);
      if (locMem != null)
        locMem.setIpUcAddress(newIp);
    }
    catch (Exception e)
    {
      log.severe(e.getMessage());
    }
  }

  /**
   * Restart the lon comm.
   */
  private void restart()
  {
    try
    {
      // Stops and starts lon comm so the link layer binds to the new address; failures are only
      // logged.
      NLonComm lc = (NLonComm) getLonNetwork().lonComm();
      lc.stop();
      lc.start();
      log.config("IpLonNetworkConfig myIp address changed");
    }
    catch (Throwable e)
    {
      log.severe(e.getMessage());
    }
  }

  private Logger log;

  /**
   * Assumes the hierarchy network > channel > this config.
   */
  private BLonNetwork getLonNetwork() { return (BLonNetwork)getParent().getParent(); }
  private BIpChannel getIpChannel() { return (BIpChannel)getParent(); }

}
