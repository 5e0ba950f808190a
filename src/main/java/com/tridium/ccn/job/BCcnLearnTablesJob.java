package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.messages.CcnLearnDeviceRequest;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnLearnTablesJob is the BJob implementation of the autoDiscovery of points by getting
 * the text summary of variables in the BCcnNetwork.
 */
public class BCcnLearnTablesJob
    extends BSimpleJob
{
////////////////////////////////////////////////////////////////
//Job
////////////////////////////////////////////////////////////////

    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BCcnLearnTablesJob.class);

    /**
     * Construct the job
     */
    public BCcnLearnTablesJob()
    {
        ccnNetwork  = null;
    }

    public BCcnLearnTablesJob(BCcnDevice device)
    {
    	ccnDevice = device;
    	// The network is derived from the device, so device must not be null here.
    	ccnNetwork = ccnDevice.getCcnNetwork();
    }
    
    /**
     * log cancel item and complete the job as canceled
     */
    @Override
    public void doCancel(Context cx)
    {
        log().add(new JobLogItem(2, "Job Canceled"));
        complete(BJobState.canceled);
    }

    /**
     * runs the CcnLearnDeviceRequest.
     */
    public void run(Context cx)
        throws Exception
    {
        // Only the device is handed to the request; the network field is kept but not used by run.
        CcnLearnDeviceRequest ccnLDR = new CcnLearnDeviceRequest(ccnDevice, this);
        ccnLDR.execute();
    }      

    ////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
    BCcnNetwork ccnNetwork;
    
    BCcnDevice ccnDevice; 
}
