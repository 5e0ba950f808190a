/*
 * Tracks the hardware override flag reported for an output and reflects it in the point's status
 * and in alarms. The owning output proxy passes each freshly read status value and override flag
 * to evaluate, which records the flag; while overridden it sets the overridden bit plus optional
 * fault and alarm bits and raises one alarm per override episode, and when the override ends it
 * restores the saved status bits and returns the alarm to normal. inAlarm records an alarm that is
 * still in force, and haveUnackedAlarm keeps the unacked-alarm bit set on every evaluated value
 * until doAckAlarm succeeds. alarmSupport exists only between started and stopped.
 */
package com.tridium.ndio.point;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BNdioHardwareOverride is used by I/O output points to model whether the
 *  hardware override mechanism is active, and if so then what faults
 *  and/or alarms should be generated to indicate this status.
 */
public class BNdioHardwareOverride
  extends BComponent
  implements BIAlarmSource
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public boolean getOverridden() { return getBoolean(overridden); }
    public void setOverridden(boolean v) { setBoolean(overridden, v, null); }
    /**
     * Read-only mirror of the last override flag passed to evaluate.
     */
    public static final Property overridden = newProperty(Flags.READONLY, false, null);
    public boolean getFaultEnable() { return getBoolean(faultEnable); }
    public void setFaultEnable(boolean v) { setBoolean(faultEnable, v, null); }
    /**
     * Controls both the fault status bit and whether the override alarm is raised as a fault alarm
     * or as an offnormal alarm.
     */
    public static final Property faultEnable = newProperty(0, true, null);
    public boolean getAlarmEnable() { return getBoolean(alarmEnable); }
    public void setAlarmEnable(boolean v) { setBoolean(alarmEnable, v, null); }
    /**
     * Disabled by default; changing it clears any in-force alarm and makes the parent output
     * re-check whether its point needs subscription.
     */
    public static final Property alarmEnable = newProperty(0, false, null);
    public String getAlarmClass() { return getString(alarmClass); }
    public void setAlarmClass(String v) { setString(alarmClass, v, null); }
    /**
     * Handed to AlarmSupport when started and pushed to it again whenever it changes while
     * running.
     */
    public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE"), "uxFieldEditor", BString.make("alarm:AlarmClassEditor")));

    public BBoolean ackAlarm(BAlarmRecord r) { return (BBoolean)invoke(ackAlarm, r, null); }
    public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNdioHardwareOverride.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public void started() { alarmSupport = new AlarmSupport(this, getAlarmClass()); }
    /**
     * After stop alarmSupport is null, which is why changed acts only while running.
     */
    @Override
    public void stopped() { alarmSupport = null; }
    
    @Override
    public void changed(Property prop, Context cx)
    {
        super.changed(prop, cx);
        if (isRunning())
        {
            if (prop.equals(alarmClass))
                alarmSupport.setAlarmClass(getAlarmClass());
            if (prop.equals(alarmEnable))
            {
                // Clear any in-force alarm when enable property changes
                if (inAlarm)
                {
                    try
                    { 
                        // If toNormal throws, inAlarm stays true so a later evaluate without
                        // override retries the return to normal.
                        alarmSupport.toNormal(null);
                        inAlarm = false;
                    }
                    catch(Exception e)
                    {
                       log.error("Unable to clear alarm", e);
                    }
                }

                // isParentLegal limits the parent to output proxy extensions, which is what makes
                // this cast hold; checkPointSubscription asks the control point to re-evaluate its
                // extensions' subscription needs, since the output requires subscription only
                // while alarms are enabled.
                BNdioOutputProxyExt ext = (BNdioOutputProxyExt)getParent();
                if (ext != null)
                {
                    ext.checkPointSubscription();
                }
            }
        }
    }

    /**
     * Can only live under an output proxy extension.
     */
    public boolean isParentLegal(BComponent parent)
    {
        if (super.isParentLegal(parent))
           if (parent instanceof BNdioOutputProxyExt) return true;
        return false;
    }

    /////////////////////////////////////////////////////////////////
    // Methods for update
    /////////////////////////////////////////////////////////////////
    
    public synchronized void evaluate(BStatusValue out, boolean overridden)
    {
        // Clear sticky unacked alarm if none is pending
        if (!haveUnackedAlarm) out.setStatusUnackedAlarm(false);
    
        // save our current copy of the overridden status on point's status
        setOverridden(overridden);

        // save the current states as this method overrides them
        boolean isWorkingVariableOverridden = out.getStatus().isOverridden();
        // The bits are saved after the unacked bit may have been cleared above, so the restore in
        // the non-overridden path never reinstates a stale unacked flag.
        boolean isWorkingVariableFault = out.getStatus().isFault();
        boolean isWorkingVariableAlarm = out.getStatus().isAlarm();
        boolean isWorkingVariableUnackedAlarm = out.getStatus().isUnackedAlarm();

        // Example: overridden with faultEnable true and alarmEnable false yields overridden and
        // fault bits but no alarm; with both enabled, a fault alarm is also raised.
        if (overridden)
        {
            // update the point status based on the enable properties
            
            out.setStatusOverridden(true);

            if (getFaultEnable())
                out.setStatusFault(true);
            
            if (getAlarmEnable())
            {
                out.setStatusInAlarm(true);
                // Guard so a persisting override produces a single alarm rather than one per read.
                if (!inAlarm)
                {
                    // Push alarm
                    try
                    {
                        // The source name is the grandparent's name, the control point that owns
                        // the proxy extension.
                        BFacets facets = BFacets.make("msgText", BString.make("ndio hardware override activated"),
                            "sourceName", BString.make(getParent().getParent().getName()));
                        if (getFaultEnable())
                        {
                            alarmSupport.newFaultAlarm(facets);
                            // The sticky unacked flag is set only when the alarm class requires
                            // acknowledgement for this source state.
                            if (alarmSupport.isAckRequired(BSourceState.fault)) haveUnackedAlarm = true;
                        }
                        else
                        {
                            alarmSupport.newOffnormalAlarm(facets);
                            if (alarmSupport.isAckRequired(BSourceState.offnormal)) haveUnackedAlarm = true;
                        }
                        // Set only after the alarm call succeeded, so a failed attempt is retried
                        // on the next overridden evaluate.
                        inAlarm = true;
                    }
                    catch(Exception e)
                    {
                        log.error("Unable to generate alarm", e);
                    }
                }
            }
        }
        else
        {
            // put back the working variables
            out.setStatusFault(isWorkingVariableFault);
            // Without override the status bits read at entry are written back unchanged, apart
            // from the sticky unacked handling at the end.
            out.setStatusInAlarm(isWorkingVariableAlarm);
            out.setStatusOverridden(isWorkingVariableOverridden);
            out.setStatusUnackedAlarm(isWorkingVariableUnackedAlarm);
            
            // Check if alarm is in-force, and take to-normal if it is
            if (inAlarm)
            {
                try
                { 
                    // Sends the return-to-normal once the override is released, ending the episode
                    // so a later override raises a new alarm.
                    alarmSupport.toNormal(null);
                    inAlarm = false;
                }
                catch(Exception e)
                {
                   log.error("Unable to clear alarm", e);
                }
            }
        }
        
        // Set new sticky unacked alarm if required
        if (haveUnackedAlarm) out.setStatusUnackedAlarm(true);
    }

    /////////////////////////////////////////////////////////////////
    // Methods for actions
    /////////////////////////////////////////////////////////////////

    public synchronized BBoolean doAckAlarm(BAlarmRecord ackRequest)
    {
        try
        {
            // The sticky flag is cleared only when the acknowledgement is accepted; a failure or
            // exception returns false and keeps the unacked bit set.
            boolean val = alarmSupport.ackAlarm(ackRequest);
            if (val) haveUnackedAlarm = false;
            return BBoolean.make(val);
        }
        catch(Exception e)
        {
            return BBoolean.FALSE;
        }
    }
    
    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////
    // log
    protected static final Log log = Log.getLog("ndio");

    /**
     * Null before started and after stopped.
     */
    private AlarmSupport alarmSupport;
    /**
     * True from a successful alarm until a successful return to normal.
     */
    private boolean inAlarm = false;
    /**
     * Set when a raised alarm requires acknowledgement; makes evaluate keep the unacked bit set
     * until doAckAlarm succeeds.
     */
    private boolean haveUnackedAlarm = false;
}
