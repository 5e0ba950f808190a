/*
 * A device network job view whose only change from its base is where the job list lives:
 * getJobListOrd hands BDeviceNetworkJobView a fixed ord.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.driver.BDeviceNetworkJobView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraNetworkJobView extends BDeviceNetworkJobView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobView.class);

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  @Override
  protected BOrd getJobListOrd()
  {
    // The same static ord comes back on every call; its two parts, joined by a bar, first resolve
    // the network extension service and then select the job list view on it.
    return JOB_LIST_ORD;
  }

////////////////////////////////////////////////////////////////////////////////////////
// Data and Constants
////////////////////////////////////////////////////////////////////////////////////////

  private static final BOrd JOB_LIST_ORD = BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt|view:provisioningNiagara:NiagaraNetworkJobList");
}
