package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.util.LonIpAddressManager;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BIpChannel functions as the 'main controller' for the ip domain.
 * All ip domain child components retrieve references to the:
 * ConfigServer, Config Server.  These two components provide
 * important ip answers to other components in the domain.  Both
 * ConfigServer, Config Server receive most of their settings
 * from the children of this component.
 */
public class BIpChannel
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BIpChannel(2908974648)1.0$ @*/

  //region Property "networkConfig"

  /**
   * Slot for the {@code networkConfig} property.
   * @see #getNetworkConfig
   * @see #setNetworkConfig
   */
  public static final Property networkConfig = newProperty(0, new BIpLonNetworkConfig(), null);

  /**
   * Get the {@code networkConfig} property.
   * @see #networkConfig
   */
  public BIpLonNetworkConfig getNetworkConfig() { return (BIpLonNetworkConfig)get(networkConfig); }

  /**
   * Set the {@code networkConfig} property.
   * @see #networkConfig
   */
  public void setNetworkConfig(BIpLonNetworkConfig v) { set(networkConfig, v, null); }

  //endregion Property "networkConfig"

  //region Property "memberTable"

  /**
   * Slot for the {@code memberTable} property.
   * @see #getMemberTable
   * @see #setMemberTable
   */
  public static final Property memberTable = newProperty(0, new BMemberTable(), null);

  /**
   * Get the {@code memberTable} property.
   * @see #memberTable
   */
  public BMemberTable getMemberTable() { return (BMemberTable)get(memberTable); }

  /**
   * Set the {@code memberTable} property.
   * @see #memberTable
   */
  public void setMemberTable(BMemberTable v) { set(memberTable, v, null); }

  //endregion Property "memberTable"

  //region Action "channelMonitorTimeout"

  /**
   * Slot for the {@code channelMonitorTimeout} action.
   * @see #channelMonitorTimeout()
   */
  public static final Action channelMonitorTimeout = newAction(4, null);

  /**
   * Invoke the {@code channelMonitorTimeout} action.
   * @see #channelMonitorTimeout
   */
  public void channelMonitorTimeout() { invoke(channelMonitorTimeout, null, null); }

  //endregion Action "channelMonitorTimeout"

  //region Topic "statusResponse"

  /**
   * Slot for the {@code statusResponse} topic.
   * @see #fireStatusResponse
   */
  public static final Topic statusResponse = newTopic(0, null);

  /**
   * Fire an event for the {@code statusResponse} topic.
   * @see #statusResponse
   */
  public void fireStatusResponse(BString event) { fire(statusResponse, event, null); }

  //endregion Topic "statusResponse"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpChannel.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final BIcon icon = BIcon.make(BIcon.std("cloud.png"), BIcon.std("badges/gear.png"));

  /**
   * @return the icon for this component.
   */
  public BIcon getIcon() { return icon; }

  /**
   * maintain ip domain functionality when the network configuration changes.
   */
  public void changed(Property p, Context cx)
  {
    // Property changes during load or before start are ignored, because chanMon and cnfgSrv may
    // still be null.
    if (!isRunning())
      return;
    if (p.equals(networkConfig))
    {
      // Changes made by the ip domain itself carry internalChange and are not passed on, so they
      // do not loop back into the monitor and server.
      if (cx != BMemberTable.internalChange)
      {
        // The channel monitor is told before the config server, which receives the same context.
        chanMon.networkConfigChanged(cx);
        cnfgSrv.networkConfigChanged(cx);
      }
    }
  }


  /**
   * register the channel monitor.
   * @param cm The channel monitor.
   */
  public void registerChannelMonitor(ChannelMonitor cm) { chanMon = cm; }

  /**
   * register the config change server;
   * @param cs The config change server.
   */
  public void registerConfigServer(ConfigServer cs) { cnfgSrv = cs; }

  /**
   * register the ip address manager.
   * @param am
   */
  public void registerAddressManager(LonIpAddressManager am) { adrMan = am; }

  /**
   * get the channel monitor.
   * @return the channel monitor.
   */
  public ChannelMonitor getChannelMonitor() { return chanMon; }

  /**
   * get the config change server.
   * @return the config change server.
   */
  public ConfigServer getConfigServer() { return cnfgSrv; }

  /**
   * Returns null until registerAddressManager is called.
   */
  public LonIpAddressManager getAddressManager() { return adrMan; }

  /**
   * Action handler; the check covers a timer firing before a channel monitor is registered.
   */
  public void doChannelMonitorTimeout()
  {
    if (chanMon != null)
      chanMon.channelTimerCallback();
  }

  /** get the local member in the member table.
   * <p>
   * if the member table does not have a member that should
   * represent the local machine, no member will be returned.
   */
  public BChannelMember getLocalMember()
  {
    // Returns the first member that isLocal accepts, so at most one match is reported even if
    // several qualify.
    BChannelMember[] mems = getMemberTable().getChannelMembers();
    BIpLonNetworkConfig netCfg = getNetworkConfig();
    for (int i = 0; i < mems.length; i++)
      if (netCfg.isLocal(mems[i]))
        return mems[i];
    return null;
  }

  /**
   * Child components use the channel monitor and the ip address manager
   * all the time.  These references are maintained here.
   */
  ChannelMonitor chanMon;
  /**
   * Set by registerConfigServer; BMemberTable.added and removed use it without a null check.
   */
  ConfigServer cnfgSrv;
  LonIpAddressManager adrMan;

  /**
   * Assumes a channel monitor is registered; spy throws NullPointerException if not.
   */
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    chanMon.spy(out);
  }

}
