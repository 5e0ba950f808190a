/*
 * Workbench handler that reacts to a job notification by opening a JobTracker for the job ord it
 * carries.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.util.BJobNotification;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

public final class BJobNotificationHandler extends BNotificationHandler
{
    /**
     * Overrides #handle to track the job in JobTracker.
     */
    public void handle (BWbShell shell, BNotification notification, Context cx)
    {
        BJobNotification notify = (BJobNotification)(Object)notification;
        // The notification must be a BJobNotification, and the context's facets must hold a
        // pickled BComponent. That component becomes the one the tracker is opened for.
        JobTracker.open (shell, (BComponent)cx.getFacets().getPickle (), notify.getJobOrd ());
    }
    
    public Type getType() 
    { 
        return TYPE; 
    }
    public static final Type TYPE = Sys.loadType(BJobNotificationHandler.class);
}
