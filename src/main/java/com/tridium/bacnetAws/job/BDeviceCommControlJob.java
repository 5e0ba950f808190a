/*
 * Sends a single DeviceCommunicationControl request to one device, using the enable/disable
 * choice, duration, password and character set from its config. The job requires a network and
 * returns early without a config. A failure is logged, stored in a failureCause slot, marked as
 * failed with the lexicon's devCommCtrl.fail text and rethrown.
 */
package com.tridium.bacnetAws.job;

import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.datatypes.BCommControlConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BDeviceCommControlJob is a Job to send a Device Communication Control command to a BACnet device.
 */
public class BDeviceCommControlJob
        extends BDeviceManagerJob
{
    /*-
    class BDeviceCommControlJob
    {
    }
    -*/

//region /*+ ------------- BEGIN COMPONENT GENERATED CODE ------------- */
//region /*+ @interface +*/
////////////////////////////////////////////////////////////////
// +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
//+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ 
////////////////////////////////////////////////////////////////
//endregion /*+ @interface +*/

//region /*+ @begin type +*/
public Type getType() { return TYPE; }
/**
 * Type registered with the framework for this job.
 */
public static final Type TYPE = Sys.loadType(BDeviceCommControlJob.class);

//endregion /*+ @end type +*/

//endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */

    private BCommControlConfig params;

    /**
     * Constructor.
     */
    public BDeviceCommControlJob()
    {
    }

    /**
     * Passes the network to the superclass, which sets the bacnet link that run checks.
     */
    public BDeviceCommControlJob(BBacnetAwsNetwork bacnet, BCommControlConfig params)
    {
        super(bacnet);
        this.params = params;
    }

    @Override
    public void run(Context cx)
            throws Exception
    {

        // A job built with the no-argument constructor has no network, so it must be rejected
        // before any request.
        if (bacnet == null)
            throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");

        // With no config there is nothing to send and the job ends without error.
        if (params == null)
            return;

        if (logger.isLoggable(Level.FINE))
            logger.fine("Executing Communication Control to device at " + params.getDeviceAddress()
                        + ": " + params.getEnableDisable() + " for " + params.getDuration());

        try
        {
            String password = null;
            // The password is read in a privileged block; an empty password is sent as null.
            String pw = AccessController.doPrivileged((PrivilegedAction<String>) params.getPassword()::getValue);
            if (pw.length() > 0)
                password = pw;

            // Sends the request to the configured address and passes the config's enable/disable
            // value and duration to the client unchanged.
            client().deviceCommunicationControl(params.getDeviceAddress(), params.getEnableDisable(),
                    params.getDuration(),
                    password, params.getCharacterSet());
        }
        catch (Exception e)
        {
            // Logs with the stack trace, then records the exception text in a failureCause slot
            // and rethrows so the job ends as failed.
            logger.log(Level.INFO, "Exception sending DeviceCommunicationControl: " + e, e);
            String msg = MessageFormat.format(lex.getText("devCommCtrl.fail"), e);
            add("failureCause", BString.make(e.toString()));
            log().failed(msg);
            throw(e);
        }
    }


    /**
     * Supplies the devCommCtrl.fail text.
     */
    static Lexicon lex = Lexicon.make("bacnetAws");
}
