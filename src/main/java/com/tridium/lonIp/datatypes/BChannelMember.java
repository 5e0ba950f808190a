package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.enums.BStatusAuxCommandEnum;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.util.MemberAction;
import com.tridium.lonworks.datatypes.BLonRouteTable;

import java.net.InetAddress;
import java.util.logging.Logger;

import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.BAddressEntry;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BChannelMember class is a component containing the information
 * about a member of a LonWORKS/IP channel.
 */
public class BChannelMember extends BComponent
  implements BIStatus
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "cnName"

  /**
   * Slot for the {@code cnName} property.
   * @see #getCnName
   * @see #setCnName
   */
  public static final Property cnName = newProperty(0, "", null);

  /**
   * Get the {@code cnName} property.
   * @see #cnName
   */
  public String getCnName() { return getString(cnName); }

  /**
   * Set the {@code cnName} property.
   * @see #cnName
   */
  public void setCnName(String v) { setString(cnName, v, null); }

  //endregion Property "cnName"

  //region Property "ipUcAddress"

  /**
   * Slot for the {@code ipUcAddress} property.
   * @see #getIpUcAddress
   * @see #setIpUcAddress
   */
  public static final Property ipUcAddress = newProperty(0, BIpAddress.DEFAULT, null);

  /**
   * Get the {@code ipUcAddress} property.
   * @see #ipUcAddress
   */
  public BIpAddress getIpUcAddress() { return (BIpAddress)get(ipUcAddress); }

  /**
   * Set the {@code ipUcAddress} property.
   * @see #ipUcAddress
   */
  public void setIpUcAddress(BIpAddress v) { set(ipUcAddress, v, null); }

  //endregion Property "ipUcAddress"

  //region Property "ipUcPort"

  /**
   * Slot for the {@code ipUcPort} property.
   * @see #getIpUcPort
   * @see #setIpUcPort
   */
  public static final Property ipUcPort = newProperty(0, 1628, null);

  /**
   * Get the {@code ipUcPort} property.
   * @see #ipUcPort
   */
  public int getIpUcPort() { return getInt(ipUcPort); }

  /**
   * Set the {@code ipUcPort} property.
   * @see #ipUcPort
   */
  public void setIpUcPort(int v) { setInt(ipUcPort, v, null); }

  //endregion Property "ipUcPort"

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

  //region Property "ipFlags"

  /**
   * Slot for the {@code ipFlags} property.
   * @see #getIpFlags
   * @see #setIpFlags
   */
  public static final Property ipFlags = newProperty(0, BIpLonIpFlagsEnum.Udp, null);

  /**
   * Get the {@code ipFlags} property.
   * @see #ipFlags
   */
  public BIpLonIpFlagsEnum getIpFlags() { return (BIpLonIpFlagsEnum)get(ipFlags); }

  /**
   * Set the {@code ipFlags} property.
   * @see #ipFlags
   */
  public void setIpFlags(BIpLonIpFlagsEnum v) { set(ipFlags, v, null); }

  //endregion Property "ipFlags"

  //region Property "routerType"

  /**
   * Slot for the {@code routerType} property.
   * @see #getRouterType
   * @see #setRouterType
   */
  public static final Property routerType = newProperty(0, BIpLonRouterTypeEnum.Configured, null);

  /**
   * Get the {@code routerType} property.
   * @see #routerType
   */
  public BIpLonRouterTypeEnum getRouterType() { return (BIpLonRouterTypeEnum)get(routerType); }

  /**
   * Set the {@code routerType} property.
   * @see #routerType
   */
  public void setRouterType(BIpLonRouterTypeEnum v) { set(routerType, v, null); }

  //endregion Property "routerType"

  //region Property "cnFlags"

  /**
   * Slot for the {@code cnFlags} property.
   * @see #getCnFlags
   * @see #setCnFlags
   */
  public static final Property cnFlags = newProperty(0, BIpLonCnFlagsEnum.none, null);

  /**
   * Get the {@code cnFlags} property.
   * @see #cnFlags
   */
  public BIpLonCnFlagsEnum getCnFlags() { return (BIpLonCnFlagsEnum)get(cnFlags); }

  /**
   * Set the {@code cnFlags} property.
   * @see #cnFlags
   */
  public void setCnFlags(BIpLonCnFlagsEnum v) { set(cnFlags, v, null); }

  //endregion Property "cnFlags"

  //region Property "nodeType"

  /**
   * Slot for the {@code nodeType} property.
   * @see #getNodeType
   * @see #setNodeType
   */
  public static final Property nodeType = newProperty(0, BIpLonNodeTypeEnum.NonIpToIpRouter, null);

  /**
   * Get the {@code nodeType} property.
   * @see #nodeType
   */
  public BIpLonNodeTypeEnum getNodeType() { return (BIpLonNodeTypeEnum)get(nodeType); }

  /**
   * Set the {@code nodeType} property.
   * @see #nodeType
   */
  public void setNodeType(BIpLonNodeTypeEnum v) { set(nodeType, v, null); }

  //endregion Property "nodeType"

  //region Property "subnetNode"

  /**
   * Slot for the {@code subnetNode} property.
   * @see #getSubnetNode
   * @see #setSubnetNode
   */
  public static final Property subnetNode = newProperty(0, BSubnetNode.DEFAULT, null);

  /**
   * Get the {@code subnetNode} property.
   * @see #subnetNode
   */
  public BSubnetNode getSubnetNode() { return (BSubnetNode)get(subnetNode); }

  /**
   * Set the {@code subnetNode} property.
   * @see #subnetNode
   */
  public void setSubnetNode(BSubnetNode v) { set(subnetNode, v, null); }

  //endregion Property "subnetNode"

  //region Property "subnetMask"

  /**
   * Slot for the {@code subnetMask} property.
   * @see #getSubnetMask
   * @see #setSubnetMask
   */
  public static final Property subnetMask = newProperty(0, BLonRouteTable.DEFAULT, null);

  /**
   * Get the {@code subnetMask} property.
   * @see #subnetMask
   */
  public BLonRouteTable getSubnetMask() { return (BLonRouteTable)get(subnetMask); }

  /**
   * Set the {@code subnetMask} property.
   * @see #subnetMask
   */
  public void setSubnetMask(BLonRouteTable v) { set(subnetMask, v, null); }

  //endregion Property "subnetMask"

  //region Property "groupMask"

  /**
   * Slot for the {@code groupMask} property.
   * @see #getGroupMask
   * @see #setGroupMask
   */
  public static final Property groupMask = newProperty(0, BLonRouteTable.DEFAULT, null);

  /**
   * Get the {@code groupMask} property.
   * @see #groupMask
   */
  public BLonRouteTable getGroupMask() { return (BLonRouteTable)get(groupMask); }

  /**
   * Set the {@code groupMask} property.
   * @see #groupMask
   */
  public void setGroupMask(BLonRouteTable v) { set(groupMask, v, null); }

  //endregion Property "groupMask"

  //region Property "neuronId"

  /**
   * Slot for the {@code neuronId} property.
   * @see #getNeuronId
   * @see #setNeuronId
   */
  public static final Property neuronId = newProperty(0, BNeuronId.DEFAULT, null);

  /**
   * Get the {@code neuronId} property.
   * @see #neuronId
   */
  public BNeuronId getNeuronId() { return (BNeuronId)get(neuronId); }

  /**
   * Set the {@code neuronId} property.
   * @see #neuronId
   */
  public void setNeuronId(BNeuronId v) { set(neuronId, v, null); }

  //endregion Property "neuronId"

  //region Property "domainId"

  /**
   * Slot for the {@code domainId} property.
   * @see #getDomainId
   * @see #setDomainId
   */
  public static final Property domainId = newProperty(0, BDomainId.DEFAULT, null);

  /**
   * Get the {@code domainId} property.
   * @see #domainId
   */
  public BDomainId getDomainId() { return (BDomainId)get(domainId); }

  /**
   * Set the {@code domainId} property.
   * @see #domainId
   */
  public void setDomainId(BDomainId v) { set(domainId, v, null); }

  //endregion Property "domainId"

  //region Property "configTimeStamp"

  /**
   * Slot for the {@code configTimeStamp} property.
   * @see #getConfigTimeStamp
   * @see #setConfigTimeStamp
   */
  public static final Property configTimeStamp = newProperty(0, BDateTime.DEFAULT, null);

  /**
   * Get the {@code configTimeStamp} property.
   * @see #configTimeStamp
   */
  public BDateTime getConfigTimeStamp() { return (BDateTime)get(configTimeStamp); }

  /**
   * Set the {@code configTimeStamp} property.
   * @see #configTimeStamp
   */
  public void setConfigTimeStamp(BDateTime v) { set(configTimeStamp, v, null); }

  //endregion Property "configTimeStamp"

  //region Property "routeTimeStamp"

  /**
   * Slot for the {@code routeTimeStamp} property.
   * @see #getRouteTimeStamp
   * @see #setRouteTimeStamp
   */
  public static final Property routeTimeStamp = newProperty(0, BDateTime.DEFAULT, null);

  /**
   * Get the {@code routeTimeStamp} property.
   * @see #routeTimeStamp
   */
  public BDateTime getRouteTimeStamp() { return (BDateTime)get(routeTimeStamp); }

  /**
   * Set the {@code routeTimeStamp} property.
   * @see #routeTimeStamp
   */
  public void setRouteTimeStamp(BDateTime v) { set(routeTimeStamp, v, null); }

  //endregion Property "routeTimeStamp"

  //region Property "sequence"

  /**
   * Slot for the {@code sequence} property.
   * @see #getSequence
   * @see #setSequence
   */
  public static final Property sequence = newProperty(0, 1, null);

  /**
   * Get the {@code sequence} property.
   * @see #sequence
   */
  public int getSequence() { return getInt(sequence); }

  /**
   * Set the {@code sequence} property.
   * @see #sequence
   */
  public void setSequence(int v) { setInt(sequence, v, null); }

  //endregion Property "sequence"

  //region Property "iState"

  /**
   * Slot for the {@code iState} property.
   * @see #getIState
   * @see #setIState
   */
  public static final Property iState = newProperty(0, BMemberStateEnum.NewMember, null);

  /**
   * Get the {@code iState} property.
   * @see #iState
   */
  public BMemberStateEnum getIState() { return (BMemberStateEnum)get(iState); }

  /**
   * Set the {@code iState} property.
   * @see #iState
   */
  public void setIState(BMemberStateEnum v) { set(iState, v, null); }

  //endregion Property "iState"

  //region Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(0, "", null);

  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //endregion Property "faultCause"

  //region Action "update"

  /**
   * Slot for the {@code update} action.
   * @see #update()
   */
  public static final Action update = newAction(0, null);

  /**
   * Invoke the {@code update} action.
   * @see #update
   */
  public void update() { invoke(update, null, null); }

  //endregion Action "update"

  //region Action "getStatistics"

  /**
   * Slot for the {@code getStatistics} action.
   * @see #getStatistics()
   */
  public static final Action getStatistics = newAction(0, null);

  /**
   * Invoke the {@code getStatistics} action.
   * @see #getStatistics
   */
  public void getStatistics() { invoke(getStatistics, null, null); }

  //endregion Action "getStatistics"

  //region Action "getStatusAux"

  /**
   * Slot for the {@code getStatusAux} action.
   * @see #getStatusAux(BStatusAuxCommandEnum parameter)
   */
  public static final Action getStatusAux = newAction(0, BStatusAuxCommandEnum.StatusNoClear, null);

  /**
   * Invoke the {@code getStatusAux} action.
   * @see #getStatusAux
   */
  public void getStatusAux(BStatusAuxCommandEnum parameter) { invoke(getStatusAux, parameter, null); }

  //endregion Action "getStatusAux"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChannelMember.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BChannelMember() {}

  /**
   * Create a member at the given unicast address and port.
   */
  public BChannelMember(InetAddress destAdr, int destPort)
  {
    setIpUcAddress(BIpAddress.make(destAdr));
    setIpUcPort(destPort);
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // Changes made while the component is not running, such as during loading, are ignored.
    // getParent().getParent() is only reached when running.
    if (!isRunning()) { return; }
    if (p == iState)
    {
      // Any state transition restarts the retry count. Leaving the Error state also clears the old
      // fault cause, while entering Error keeps the cause that error() sets.
      retryCount = 0;
      if (getIState() != BMemberStateEnum.Error)
        setFaultCause("");
    }

    // The grandparent is expected to be a BIpChannel, with a BMemberTable in between (see
    // isParentLegal). Any other layout fails here with a ClassCastException.
    BIpChannel  ipChan  = (BIpChannel)getParent().getParent();
    // Only identity and addressing properties are reported to the address manager. This runs
    // before the internalChange check, so values stored from received messages still reach it.
    if (p == ipUcAddress || p == ipUcPort || p == routerType || p == subnetNode || p == neuronId || p == domainId)
    {
      ipChan.getAddressManager().memberChanged(cx);
    }

    // Values stored from device messages use internalChange and stop here. Without this check,
    // storing a peer's data would trigger another update to the config server or channel monitor.
    if (cx == BMemberTable.internalChange)  { return; }

    BIpLonNetworkConfig  netCfg  = ipChan.getNetworkConfig();

    if (netCfg.getIsConfigServer())
    {
      ConfigServer  cs  = ipChan.getConfigServer();
      // On the config server, naming and addressing changes call updateMember with true and
      // routing changes call it with false. neuronId appears only in the routing group here, but
      // the local branch below counts it as both config and route.
      if (p == cnName || p == ipUcAddress || p == ipUcPort)
      {
        cs.updateMember(this, true);
      }
      if (p == subnetNode || p == neuronId || p == subnetMask || p == groupMask)
      {
        cs.updateMember(this, false);
      }
    }
    else if (netCfg.isLocal(this)) // is myMember
    {
      ChannelMonitor  chanMon     = ipChan.getChannelMonitor();
      boolean         newConfig   = false;
      boolean         newRoute    = false;
      // neuronId sets both flags, so a neuron ID change refreshes configuration as well as
      // routing.
      if (p == cnName || p == ipUcAddress || p == ipUcPort || p == neuronId)
      {
        newConfig = true;
      }
      if (p == subnetNode || p == neuronId || p == subnetMask || p == groupMask)
      {
        newRoute = true;
      }
      chanMon.localDataChanged(newConfig, newRoute);
    }
  }

  public boolean isParentLegal(BComponent p)
  {
    // Members may only live directly inside a BMemberTable. changed() and action() cast the parent
    // on that assumption.
    if (!(p instanceof BMemberTable)) return false;
    return super.isParentLegal(p);
  }

  public String toString(Context cx)
  {
    return getCnName() + ":" + getIpUcAddress() + ":" + getIpUcPort();
  }

  ////////////////////////////////////////////////////////////////
  ///  Member data operations
  ////////////////////////////////////////////////////////////////

  /**
   * Return and increment the sequence count.
   */
  public synchronized int getSequenceAndIncrement()
  {
    // The stored value is advanced before it is returned. From the default of 1, the first call
    // returns 2.
    int  seq  = getSequence() + 1;
    setSequence(seq);
    return seq;
  }

  /**
   * Store the route information from a device ChannelRouting message.
   * @return true if the route time stamp differs from the message's time stamp.
   */
  public boolean storeChannelRoute(ChannelRouting cr, Logger log)
  {
    ChannelRouting.SubnetNodeRecord  sr    = null;
    // With no subnet record nothing is stored, not even the route time stamp, and the method
    // reports no change.
    if (cr.snRec.length == 0)
    {
      log.fine("ChannelRouting message has no subnet records");
      return false;
    }
    // Only the first subnet record is used. Its nidNdx selects the neuron ID from cr.nids and must
    // be within that array's bounds.
    sr = cr.snRec[0];
    if (!getSubnetNode().equals(sr.sn))
      set(subnetNode, sr.sn, BMemberTable.internalChange);

    if (cr.nids.length == 0)
    {
      log.fine("ChannelRouting message has no neuronId records");
    }
    else
    {
      BNeuronId  nid  = cr.nids[sr.nidNdx];
      if (!getNeuronId().equals(nid))
        set(neuronId, nid, BMemberTable.internalChange);
    }

    if (cr.domRec.length == 0)
    {
      log.fine("ChannelRouting message has no domain records");
    }
    else
    {
      ChannelRouting.DomainRecord  dr  = cr.domRec[0];

      BLonRouteTable  sm  = BLonRouteTable.make(dr.subnetMask);
      if (!getSubnetMask().equals(sm))
        set(subnetMask, sm, BMemberTable.internalChange);

      BLonRouteTable  gm  = BLonRouteTable.make(dr.groupMask);
      if (!getGroupMask().equals(gm))
        set(groupMask, gm, BMemberTable.internalChange);

      if (!getDomainId().equals(dr.domainId))
        set(domainId, dr.domainId, BMemberTable.internalChange);
    }

    // The comparison is taken before the stamp is overwritten. The result reports whether the
    // peer's routing time differs, not whether any mask changed.
    boolean  routingChange  = !getRouteTimeStamp().equals(cr.dateTime);
    setRouteTimeStamp(cr.dateTime);

    return routingChange;
  }

  /**
   * Store registration data from a device to the member.
   */
  public void storeDeviceConfiguration(DeviceRegistration msg)
  {
    boolean  changed  = false;
    // A device-supplied name is only accepted while the member is UpToDate. In any other state the
    // locally held name is kept.
    if (!getCnName().equals(msg.name) && getIState().equals(BMemberStateEnum.UpToDate))
    {
      setString(cnName, msg.name, BMemberTable.internalChange);
      changed  = true;
    }

    if (!getIpFlags().equals(msg.ipFlags))
    {
      set(ipFlags, msg.ipFlags, BMemberTable.internalChange);
      changed  = true;
    }

    if (!getRouterType().equals(msg.routerType))
    {
      set(routerType, msg.routerType, BMemberTable.internalChange);
      changed  = true;
    }

    if (!getCnFlags().equals(msg.cnFlags))
    {
      set(cnFlags, msg.cnFlags, BMemberTable.internalChange);
      changed  = true;
    }

    if (!getNodeType().equals(msg.nodeType))
    {
      set(nodeType, msg.nodeType, BMemberTable.internalChange);
      changed  = true;
    }

    // The time stamp is always updated, even when no field changed, because updateTime may still
    // move it past the message time.
    updateTime(msg.dateTime, changed);
  }

  /**
   * Update the configTimeStamp from a message time.
   * If the stored time is not later than the message time, use the message time plus one second.
   * Otherwise, only when changes were stored, advance to the current time (or past the stored time).
   * @param  dt     Date time obtained from the message
   * @param  change true if member data was changed
   */
  private void updateTime(BDateTime dt, boolean change)
  {
    BDateTime  lt  = getConfigTimeStamp();
    // A message time at or after the stored time wins, plus one second. For example, with a stored
    // time of 100 and a message time of 100, the new value is 101. That makes the stored stamp
    // strictly later than the message.
    if (!lt.isLaterThan(dt))
    {
      setConfigTimeStamp(BDateTime.make(dt.getSeconds() + 1));
      return;
    }
    if (!change) // use previous time as is
      return;

    // The stored time is already later than the message time. The new value is the current time,
    // or the stored time plus one if the clock is behind it, so the stamp never moves backward.
    BDateTime  nt  = BDateTime.make();
    if (lt.isLaterThan(nt)) // increment old value if appropriate
      nt  = BDateTime.make(lt.getSeconds() + 1);
    setConfigTimeStamp(nt);
  }

  /**
   * Update the natIpAddress from the optional or default extended NAT option.
   */
  public void updateNat(LonIpMessage msg)
  {
    if (msg.hasExtendedNat)
    {
      // If the unicast address had been replaced by the NAT address, it is restored to the private
      // address from the message before the NAT address is recorded separately.
      if (getIpUcAddress().equals(msg.natAdr)) // already updated to use natAdr as ipUcAddress for NAT
        setIpUcAddress(msg.ipAdr);
      setNatIpAddress(msg.natAdr);
    }
  }

  /**
   * Return true if a non-default natIpAddress is set.
   */
  public boolean hasNatIp()
  {
    // The all-zero default address means no NAT address is known.
    return !getNatIpAddress().equals(BIpAddress.DEFAULT);
  }

  /**
   * For the member's network choose the right address for ipUcTx or ipBcTx
   */
  public BIpAddress getNetworkIp()
  {
    if (hasNatIp())
      return getNatIpAddress();
    else
      return getIpUcAddress();
  }

  /**
   * For the member's network within the local client's segment choose the right address as seen from the IP stack for ipUcTx or ipBcTx
   */
  public BIpAddress getSegmentIp(BIpLonNetworkConfig netCfg)
  {
    return getSegmentIp(netCfg.getMyIpAddress(), netCfg.getNatIpAddress());
  }

  /**
   * For the member's network within another client's segment choose the right address as seen from the IP stack for ipUcTx or ipBcTx
   */
  public BIpAddress getSegmentIp(BChannelMember cm)
  {
    return getSegmentIp(cm.getIpUcAddress(), cm.getNatIpAddress());
  }

  /**
   * For the member's network within another client's segment choose the right address as seen from the IP stack for ipUcTx or ipBcTx
   */
  public BIpAddress getSegmentIp(BIpAddress clientIpUc, BIpAddress clientNatIp)
  {
    BIpAddress  ipUc  = getIpUcAddress();
    BIpAddress  natIp = getNatIpAddress();
    // The rules are checked in order. For the client itself, the member's network address is used.
    // When both sides share the same NAT address they are behind the same NAT, so the private
    // unicast address is used. Otherwise the NAT address is used when one is known, else the
    // unicast address.
    if (clientIpUc.equals(ipUc)) // local
      return getNetworkIp();
    else if (natIp.equals(clientNatIp))
      return ipUc;
    else if (hasNatIp())
      return natIp;
    else
      return ipUc;
  }

  /**
   *  Store the local network configuration to the BChannelMember.
   */
  public void storeLocalConfiguration(BIpLonNetworkConfig netCfg, BLonNetwork lonworks)
  {
    boolean  changed  = false;

    // check for change in NAT or my IP address.
    if (!netCfg.getNatIpAddress().equals(BIpAddress.DEFAULT) && !getNatIpAddress().equals(netCfg.getNatIpAddress()))
    {
      setNatIpAddress(netCfg.getNatIpAddress());
      changed = true;
    }
    if (!getIpUcAddress().equals(netCfg.getMyIpAddress()))
    {
      setIpUcAddress(netCfg.getMyIpAddress());
      changed = true;
    }

    // check for changes in the Niagara lon data
    if (!getCnName().equals(netCfg.getNetName()))
    {
      setCnName(netCfg.getNetName());
      changed = true;
    }
    if (!getIpFlags().equals(LonIp.NIAGARA_IP_FLAG))
    {
      setIpFlags(LonIp.NIAGARA_IP_FLAG);
      changed = true;
    }
    if (!getRouterType().equals(LonIp.NIAGARA_ROUTER_TYPE))
    {
      setRouterType(LonIp.NIAGARA_ROUTER_TYPE);
      changed = true;
    }
    if (!getCnFlags().equals(LonIp.NIAGARA_FLAG))
    {
      setCnFlags(LonIp.NIAGARA_FLAG);
      changed = true;
    }
    if (!getNodeType().equals(LonIp.NIAGARA_NODE_TYPE))
    {
      setNodeType(LonIp.NIAGARA_NODE_TYPE);
      changed = true;
    }

    // check for changed Lonworks data that is copied to local member table
    BDeviceData     dd  = lonworks.getLocalLonDevice().getDeviceData();
    BSubnetNode     sn  = dd.getSubnetNodeId();
    if (!getSubnetNode().equals(sn))
    {
      setSubnetNode(sn);
      changed = true;
    }
    BNeuronId  nid  = dd.getNeuronId();
    if (!getNeuronId().equals(nid))
    {
      setNeuronId(nid);
      changed = true;
    }
    BDomainId  domainId  = lonworks.getLonNetmgmt().getDomainId();
    if (!getDomainId().equals(domainId))
    {
      setDomainId(domainId);
      changed = true;
    }
    // updateLocalRoutes always refreshes routeTimeStamp. Its result only feeds the config time
    // stamp.
    if (updateLocalRoutes(lonworks.getLocalLonDevice(), false))
    {
      changed = true;
    }

    if (changed)
    {
      // The config time stamp is set to the current time only when some field actually changed.
      setConfigTimeStamp(BDateTime.make());
    }
  }

  /**
   *  Determine routes for a local member from LonWORKS configuration.
   * @return changed true if changes were made
   */
  public boolean updateLocalRoutes(BLocalLonDevice locDev, boolean notify)
  {
    boolean     changed = false;
    BDeviceData dd      = locDev.getDeviceData();

    byte[] sna = new byte[32];
    // Subnet 0 is always marked in the route mask, along with the device's own subnet.
    setFlag(0, sna); // always flag subnet 0
    setFlag(dd.getSubnetNodeId().getSubnetId(), sna);
    BLonRouteTable  sm  = BLonRouteTable.make(sna);
    if (!getSubnetMask().equals(sm))  { setSubnetMask(sm); changed = true; }

    byte[]  gra = new byte[32];
    // Only group address entries contribute, each setting the bit for its group number.
    BAddressEntry[]  aea = dd.getAddressTable().getAddresses();
    for (int i=0; i<aea.length; ++i)
    {
      if(aea[i].isGroupAddress()) // set group flag
      {
        setFlag(aea[i].getGroupOrSubnet(), gra);
      }
    }
    BLonRouteTable  gm  = BLonRouteTable.make(gra);
    if (!getGroupMask().equals(gm))  { setGroupMask(gm); changed = true; }

    // The route time stamp is refreshed on every call, even when neither mask changed.
    setRouteTimeStamp(BDateTime.make());

    return changed;
  }

  /**
   * Set one flag in the 32 byte flag array.
   * @param index Index into the flag table
   * @param flags 32 byte flag array
   */
  private void setFlag(int index, byte[] flags)
  {
    // The flag is stored LSB-first within each byte. For example, index 10 sets bit 2 of byte 1
    // (mask 0x04). The 32-byte arrays hold indexes 0..255. A larger index throws
    // ArrayIndexOutOfBoundsException.
    int byteOffset  = index / 8;
    int bitOffset   = index % 8;
    flags[byteOffset] |= 0x01 << bitOffset;
  }

  public void doUpdate()
  {
    BIpChannel  ipChan = (BIpChannel)getParent().getParent();
    BIpLonNetworkConfig  netCfg  = ipChan.getNetworkConfig();
    if (netCfg.getIsConfigServer())
    {
      // The update is handled by the config server when this node is one, otherwise by the channel
      // monitor.
      ipChan.getConfigServer().doUpdateMember(this);
    }
    else
    {
      ipChan.getChannelMonitor().doUpdateMember(this);
    }
  }

  /**
   * Retrieve statistics.
   */
  public void doGetStatistics()
  {
    action().getStatus(this, false);
  }

  /**
   * Retrieve auxillary status.
   */
  public void doGetStatusAux(BStatusAuxCommandEnum  auxCmd)
  {
    // The switch uses ordinals of BStatusAuxCommandEnum. Ordinals 0 and 1 both read status, and
    // only 1 passes true. Ordinals outside 0..4 do nothing.
    switch (auxCmd.getOrdinal())
    {
      case 0 : action().getStatus(this, false);                    break;
      case 1 : action().getStatus(this, true);                     break;
      case 2 : action().getDeviceConfig(this);                     break;
      case 3 : action().getChannelMembership(this);                break;
      case 4 : action().getRoute(this);                            break;
    }
  }

  private MemberAction action() { return ((BMemberTable)getParent()).memberAction(); }

///////////////////////////////////////////////////////////////
// Member state machine
///////////////////////////////////////////////////////////////

  private int retryCount = 0;

  public synchronized int incrementRetryCount()
  {
    // retryCount is only reset when iState changes (see changed()).
    ++retryCount;
    return retryCount;
  }

  /**
   * Put the member in an error state (faulted).
   */
  public synchronized void error(String s)
  {
    // Both writes happen under the lock. The iState change triggers changed(), which resets
    // retries but keeps the fault cause because the state is Error.
    setIState(BMemberStateEnum.Error);
    setFaultCause(s);
  }

  ////////////////////////////////////////////////////////////////
  // BIStatus
  ////////////////////////////////////////////////////////////////

  public BStatus getStatus()
  {
    BMemberStateEnum  ims  =  getIState();
    // Status is mapped from BMemberStateEnum ordinals. Ordinals 0 to 3 are stale, 4 is ok, and 5
    // or anything else is fault.
    switch (ims.getOrdinal())
    {
      case 0:
      case 1:
      case 2:
      case 3:
      {
        return BStatus.stale;
      }

      case 4:  return BStatus.ok;
      case 5:  return BStatus.fault;
      default: return BStatus.fault;
    }
  }


}
