// Stand-in for the metering-bus driver's options of a discovery by primary address (com.tridium.mbus.actionArgSets.BPrimaryDiscoverOptions).
package com.tridium.mbus.actionArgSets;

import com.tridium.mbus.types.BMbusPrimaryAddressRange;
import com.tridium.mbus.jobs.BMbusTxRxProfile;

import javax.baja.sys.BVector;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Options of a primary address discovery, held as struct properties; the network's submit methods
 * in this stub ignore them.
 */
public class BPrimaryDiscoverOptions extends BStruct
{
  public static final Property baudRates = newProperty(0, new BVector(), null);
  public BVector getBaudRates() { return (BVector)get(baudRates); }
  public void setBaudRates(BVector v) { set(baudRates, v, null); }
  public static final Property txRxProfile = newProperty(0, new BMbusTxRxProfile(), null);
  public BMbusTxRxProfile getTxRxProfile() { return (BMbusTxRxProfile)get(txRxProfile); }
  public void setTxRxProfile(BMbusTxRxProfile v) { set(txRxProfile, v, null); }
  public static final Property addrRange = newProperty(0, new BMbusPrimaryAddressRange(), null);
  public BMbusPrimaryAddressRange getAddrRange() { return (BMbusPrimaryAddressRange)get(addrRange); }
  public void setAddrRange(BMbusPrimaryAddressRange v) { set(addrRange, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrimaryDiscoverOptions.class);
}
