/*
 * Turns each received event into an alert through AlarmSupport, copying the event's id, source and
 * value into the alert's facets under the three EVENT_ keys. The AlarmSupport is created in
 * started() with the current alarm class and is given the new class in changed() when that
 * property is edited while running. eventReceived therefore needs started() to have run first. Any
 * failure while building or raising an alert is logged and not rethrown.
 */
package com.tridium.event.recipients;

import java.util.logging.Level;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.event.BEventService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Send incoming BEvent payload to Alarms, where they<br>
 * can be handled in whatever manner was prescribed<br>
 * for the alarm class.
 *
 */
public class BAlarmRecipient
    extends BEventRecipient
  implements BIAlarmSource
{            
    /**
     * Names the alarm class that alerts are routed to, defaulting to the string defaultAlarmClass;
     * the facets pick the editors used to choose one.
     */
    public static final Property alarmClass = newProperty(0,
        "defaultAlarmClass",
        BFacets.make(
          "fieldEditor", BString.make("alarm:AlarmClassFE"),
          "uxFieldEditor", BString.make("alarm:AlarmClassEditor")
        ));
    
    public String getAlarmClass() { return getString(alarmClass); }
    public void setAlarmClass(String v) { setString(alarmClass, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);

    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////

    public void eventReceived(BEvent ev) {
        try {
            // Each part is stored in its data-value form rather than as the live object.
            BFacets alarmFacets = BFacets.make(
                EVENT_ID, ev.getUuid().toDataValue(),
                EVENT_SOURCE, ev.getSource().toDataValue(),
                EVENT_VALUE, ev.getValue().toDataValue());
            support.newAlert(alarmFacets);
        } catch (Exception e) {
            // Any failure, including a missing uuid, source or value, is logged at SEVERE and not
            // rethrown to the caller.
            BEventService.log.log(Level.SEVERE, "Unable to generate alarm.", e);
        } 
    }
    
    /**
     * Acknowledgement always succeeds; nothing here records whether an alert was acked.
     */
    public BBoolean ackAlarm(BAlarmRecord alarm) {
        return BBoolean.TRUE;
    }
    
    public void started() {
        support = new AlarmSupport(this, getAlarmClass());
    }
    
    /**
     * The superclass sees every change first; the new alarm class is pushed to AlarmSupport only
     * while running and once it has been created.
     */
    public void changed(Property p, Context cx) {
        super.changed(p, cx);  
        if (!isRunning()) return;
        if (p.equals(alarmClass) && (support!=null)) 
            support.setAlarmClass(getAlarmClass());
    }
    
    public BIcon getIcon() { return icon; }
    
    private static final BIcon icon = 
        BIcon.make(BIcon.std("alarm.png"), BIcon.make("module://event/icons/eventBadge.png"));
    
    /**
     * Facet keys under which eventReceived stores the event's uuid, value and source.
     */
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_VALUE = "eventValue";
    public static final String EVENT_SOURCE = "eventSource";
    
    protected AlarmSupport support;
}
