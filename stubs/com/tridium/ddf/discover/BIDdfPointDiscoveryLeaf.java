// Stand-in for the developer driver framework's discovered point (com.tridium.ddf.discover): a leaf
// whose point id and read and write parameters go to the proxy made of it.
package com.tridium.ddf.discover;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfPointDiscoveryLeaf extends BIDdfDiscoveryLeaf
{
  Type TYPE = Sys.loadType(BIDdfPointDiscoveryLeaf.class);

  BDdfIdParams getPointId();
  BDdfIdParams getReadParameters();
  BDdfIdParams getWriteParameters();
  /** What the new point and its proxy get; null keeps the defaults. */
  javax.baja.sys.BFacets getDiscoveryPointFacets();
  javax.baja.sys.BFacets getDiscoveryDeviceFacets();
  javax.baja.driver.point.BProxyConversion getDiscoveryConversion();
  String getDiscoveryTuningPolicyName();
}
