package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonCommConfig;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonIpNetwork is a LonWorks network whose channel is LON over IP: its
 * comm runs over the LON/IP link layer, its IP channel holds the channel's
 * configuration and member table, and its local device is the station's
 * own node on the channel.
 */
@NiagaraType
public class BLonIpNetwork
  extends BLonNetwork
{
  public static final Property ipChannel = newProperty(0, new BIpChannel(), null);
  public BIpChannel getIpChannel() { return (BIpChannel)get(ipChannel); }

  public static final Property localDevice = newProperty(0, new BIpLocalDevice(), null);
  public BIpLocalDevice getLocalDevice() { return (BIpLocalDevice)get(localDevice); }

  public BLonIpNetwork()
  {
    setLonCommConfig(new BIpLonCommConfig());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonIpNetwork.class);
}
