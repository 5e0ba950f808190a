package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.messages.CcnLearnFidPointsRequest;
import com.tridium.ccn.tables.BCcnFidTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnLearnFidPointsJob is the BJob implementation of the autoLearning Fid Code & Instance
 * in the BCcnNetwork.
 */
public class BCcnLearnFidPointsJob
    extends BSimpleJob
{
////////////////////////////////////////////////////////////////
//Job
////////////////////////////////////////////////////////////////

    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BCcnLearnFidPointsJob.class);

    /**
     * Construct the job
     */
    public BCcnLearnFidPointsJob()
    {
    }

    public BCcnLearnFidPointsJob(BCcnFidTable picTable)
    {
    	this.fidTable = picTable;
    	// The device is taken from the table at construction, so a later change of the table's
    	// device is not seen by this job.
    	this.ccnDevice = picTable.getCcnDevice();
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
     * runs the CcnLearnFidPointsRequest.
     */
    public void run(Context cx)
        throws Exception
    {
    	// Both fields are null when the no-argument constructor was used.
    	CcnLearnFidPointsRequest req = new CcnLearnFidPointsRequest(this.fidTable, this.ccnDevice, this);
    	req.execute();
    }      

    BCcnFidTable fidTable;
    
    BCcnDevice ccnDevice;     
    
}
