package com.tridium.ccn.job;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.messages.CcnLearnPICPointsRequest;
import com.tridium.ccn.tables.BCcnPicTable;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnLearnPICPointsJob is the BJob implementation of the autoLearning Pic Code & Instance
 * in the BCcnNetwork.
 */
public class BCcnLearnPICPointsJob
    extends BSimpleJob
{
////////////////////////////////////////////////////////////////
//Job
////////////////////////////////////////////////////////////////

    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BCcnLearnPICPointsJob.class);

    /**
     * Construct the job
     */
    public BCcnLearnPICPointsJob()
    {
    }

    public BCcnLearnPICPointsJob(BCcnPicTable picTable)
    {
    	this.picTable = picTable;
    	// The device is read from the table once here; the table must not be null or this throws.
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
     * runs the CcnLearnPICPointsRequest.
     */
    public void run(Context cx)
        throws Exception
    {
    	// Both fields are null when the no-argument constructor was used.
    	CcnLearnPICPointsRequest req = new CcnLearnPICPointsRequest(this.picTable, this.ccnDevice, this);
    	req.execute();
    }      

    BCcnPicTable picTable;
    
    BCcnDevice ccnDevice;     
    
}
