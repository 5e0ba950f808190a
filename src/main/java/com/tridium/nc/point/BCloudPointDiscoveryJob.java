package com.tridium.nc.point;

import com.tridium.ndriver.discover.BNDiscoveryJob;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovers the station points that a cloud device may export: the points the preferences' query
 * finds, other than the device's own proxies.
 */
@NiagaraType
public class BCloudPointDiscoveryJob
  extends BNDiscoveryJob
{
  public BCloudPointDiscoveryJob() {}

  public BCloudPointDiscoveryJob(BCloudPointDeviceExt deviceExt)
  {
    super(deviceExt, deviceExt.getDiscoveryPreferences());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointDiscoveryJob.class);
}
