package com.tridium.provisioningNiagara.ui.station;

import com.tridium.batchJob.ui.driver.BDeviceJobList;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job list for the device of a station proxy.
 */
public class BStationJobList
        extends BDeviceJobList
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.ui.station.BStationJobList(3539970019)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** The type for this class. */
  public static final Type TYPE = Sys.loadType(BStationJobList.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  protected BDevice getDevice()
  {
    // Jobs are listed for the device owned by the station proxy this view is showing; the current
    // value must be a BStationProxy.
    return ((BStationProxy)getCurrentValue()).getDevice();
  }



}
