/*
 * A batch job list limited to network jobs: it keeps everything from BBatchJobList and only
 * overrides getJobType so the base list works with BNiagaraNetworkJob.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.BBatchJobList;

import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A list for displaying network job. 
 */
public class BNiagaraNetworkJobList extends BBatchJobList
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobList.class);

////////////////////////////////////////////////////////////////
// Job Type
////////////////////////////////////////////////////////////////

  /**
   * Get the select able type
   */
  protected Type getJobType()
  {
    // The type constant of the job class is returned, not an instance, so no job object is created
    // to answer this.
    return BNiagaraNetworkJob.TYPE;
  }

}
