/*
 * Sends one ReinitializeDevice request to a device, with the reinitialize state, password and
 * character set from its config. The job requires a network and returns early without a config.
 * Any failure is logged, stored in a failureCause slot, marked as failed with the lexicon's
 * reinitDevice.fail text and rethrown.
 */
package com.tridium.bacnetAws.job;

import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.tridium.bacnetAws.datatypes.BReinitializeDeviceConfig;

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
 * BReinitializeDeviceJob is a Job to send a Reinitialize Device command to a BACnet device.
 */
public class BReinitializeDeviceJob
        extends BDeviceManagerJob
{
    /*-
    class BReinitializeDeviceJob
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
public static final Type TYPE = Sys.loadType(BReinitializeDeviceJob.class);

//endregion /*+ @end type +*/

//endregion /*+ ------------- END COMPONENT GENERATED CODE ----------- */

    private BReinitializeDeviceConfig params;

    /**
     * Constructor.
     */
    public BReinitializeDeviceJob()
    {
    }

    /**
     * Constructor.
     */
    public BReinitializeDeviceJob(BBacnetAwsNetwork bacnet, BReinitializeDeviceConfig params)
    {
        // Passes the network to the superclass, which sets the bacnet link that run checks.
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
            logger.fine("Reinitializing device at " + params.getDeviceAddress() + " with command"
                        + params.getReinitializeCommand() + "...");

        try
        {
            String password = null;
            // The password is read in a privileged block; an empty password is sent as null rather
            // than as an empty string.
            String pw = AccessController.doPrivileged((PrivilegedAction<String>) params.getPassword()::getValue);
            if(pw.length() > 0)
                password = pw;

            // The debug line above logs getReinitializeCommand, but the request sends
            // getReinitializedStateOfDevice.
            client().reinitializeDevice(params.getDeviceAddress(), params.getReinitializedStateOfDevice(),
                    password, params.getCharacterSet());
        }
        catch (Exception e)
        {
            // Logs with the stack trace, records the exception text in a failureCause slot, marks
            // the job log failed and rethrows.
            logger.log(Level.INFO, "Exception sending ReinitializeDevice: " + e, e);
            String msg = MessageFormat.format(lex.getText("reinitDevice.fail"), e);
            add("failureCause", BString.make(e.toString()));
            log().failed(msg);
            throw(e);
        }
    }

    /**
     * Supplies the reinitDevice.fail text.
     */
    static Lexicon lex = Lexicon.make("bacnetAws");
}
