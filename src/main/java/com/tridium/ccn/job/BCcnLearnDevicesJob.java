package com.tridium.ccn.job;

import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.messages.CcnLearnNetworkRequest;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnLearnDevicesJob is the BJob implementation of the autoLearning devices
 * in the BCcnNetwork.
 */
public class BCcnLearnDevicesJob
    extends BSimpleJob
{
////////////////////////////////////////////////////////////////
//Job
////////////////////////////////////////////////////////////////

    public Type getType()
    {
        return TYPE;
    }

    /**
     * Registers the class with the type system; getType returns this so the framework can resolve
     * the job's type.
     */
    public static final Type TYPE = Sys.loadType(BCcnLearnDevicesJob.class);

    /**
     * Construct the job
     */
    public BCcnLearnDevicesJob()
    {
        // A job built by the no-argument constructor has no network, so run would hand a null
        // network to the learn request.
        ccnNetwork  = null;
    }

    /**
     * Construct a discover job for the given network
     */
    public BCcnLearnDevicesJob(BCcnNetwork network)
    {
        // The network whose devices are learned; the job itself is passed to the request so it can
        // report progress and log.
        ccnNetwork  = network;
    }

    void removeLearnedDevice(int deviceAddress)
    {
    }

    /**
     * log cancel item and complete the job as canceled
     */
    @Override
    public void doCancel(Context cx)
    {
        // Level 2 is the log item kind used for cancellation in all learn jobs; complete then
        // marks the job canceled.
        log().add(new JobLogItem(2, "Job Canceled"));
        complete(BJobState.canceled);
    }

    /**
     * runs the CcnLearnNetworkRequest.
     */
    public void run(Context cx)
        throws Exception
    {
        // The job passes itself so the request can drive progress and completion; run blocks until
        // execute returns.
        CcnLearnNetworkRequest ccnLNR = new CcnLearnNetworkRequest(ccnNetwork, this);
        ccnLNR.execute();
    }

    ////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
    BCcnNetwork ccnNetwork;

}
