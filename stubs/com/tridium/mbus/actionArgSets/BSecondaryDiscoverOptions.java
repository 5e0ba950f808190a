// Stand-in for the metering-bus driver's options of a discovery by secondary address (com.tridium.mbus.actionArgSets.BSecondaryDiscoverOptions).
package com.tridium.mbus.actionArgSets;

import com.tridium.mbus.types.BMbusSecondaryAddressFilters;
import com.tridium.mbus.jobs.BMbusTxRxProfile;

import javax.baja.sys.BVector;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Options of a secondary address discovery, an identity-only scan by default; the network's full
 * and address-scan submit methods in this stub ignore them.
 */
public class BSecondaryDiscoverOptions extends BStruct
{
  public static final Property baudRates = newProperty(0, new BVector(), null);
  public BVector getBaudRates() { return (BVector)get(baudRates); }
  public void setBaudRates(BVector v) { set(baudRates, v, null); }
  public static final Property txRxProfile = newProperty(0, new BMbusTxRxProfile(), null);
  public BMbusTxRxProfile getTxRxProfile() { return (BMbusTxRxProfile)get(txRxProfile); }
  public void setTxRxProfile(BMbusTxRxProfile v) { set(txRxProfile, v, null); }
  public static final Property identScanOnly = newProperty(0, true, null);
  public boolean getIdentScanOnly() { return getBoolean(identScanOnly); }
  public void setIdentScanOnly(boolean v) { setBoolean(identScanOnly, v, null); }
  public static final Property filters = newProperty(0, new BMbusSecondaryAddressFilters(), null);
  public BMbusSecondaryAddressFilters getFilters() { return (BMbusSecondaryAddressFilters)get(filters); }
  public void setFilters(BMbusSecondaryAddressFilters v) { set(filters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSecondaryDiscoverOptions.class);
}
