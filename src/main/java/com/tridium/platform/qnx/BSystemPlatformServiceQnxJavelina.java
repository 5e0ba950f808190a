package com.tridium.platform.qnx;

import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;

import java.util.HashMap;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 *  Subclass of BSystemPlatformServiceQnxLegacy implementing the tamper switch which
 *  is only used on the Javelina platform.
 */
public class BSystemPlatformServiceQnxJavelina
    extends BSystemPlatformServiceQnxLegacy
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "minFreeHeap"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>minFreeHeap</code> property.
     * Specifies the minimum allowable amount of heap memory for javelina platform
     * @see #getMinFreeHeap
     * @see #setMinFreeHeap
     */
    public static final Property minFreeHeap = newProperty(Flags.READONLY, 8, null);

////////////////////////////////////////////////////////////////
// Property "tamperSwitchEnabled"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>tamperSwitchEnabled</code> property.
     * Tells if tamper switch is enabled or not.
     * @see #getTamperSwitchEnabled
     * @see #setTamperSwitchEnabled
     */
    public static final Property tamperSwitchEnabled = newProperty(0, false, null);
    
    /**
     * Get the <code>tamperSwitchEnabled</code> property.
     * Tells if tamper switch is enabled or not.
     * @see #tamperSwitchEnabled
     */
    public boolean getTamperSwitchEnabled() {  return getBoolean(tamperSwitchEnabled); }
    
    /**
     * Set the <code>tamperSwitchEnabled</code> property.
     * Tells if tamper switch is enabled or not.
     * @see #tamperSwitchEnabled
     */
    public void setTamperSwitchEnabled(boolean v) {  setBoolean(tamperSwitchEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "tamperSwitchOk"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>tamperSwitchOk</code> property.
     * Tells if tamper switch status is Ok, this field is ignored if tamper switch is not enabled.
     * @see #getTamperSwitchOk
     * @see #setTamperSwitchOk
     */
    public static final Property tamperSwitchOk = newProperty(Flags.READONLY|Flags.TRANSIENT, false, null);
    
    /**
     * Get the <code>tamperSwitchOk</code> property.
     * Tells if tamper switch status is Ok, this field is ignored if tamper switch is not enabled.
     * @see #tamperSwitchOk
     */
    public boolean getTamperSwitchOk() {  return getBoolean(tamperSwitchOk); }
    
    /**
     * Set the <code>tamperSwitchOk</code> property.
     * Tells if tamper switch status is Ok, this field is ignored if tamper switch is not enabled.
     * @see #tamperSwitchOk
     */
    public void setTamperSwitchOk(boolean v) {  setBoolean(tamperSwitchOk, v, null); }

////////////////////////////////////////////////////////////////
// Property "tamperSwitchAlarmSupport"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>tamperSwitchAlarmSupport</code> property.
     * Container for tamper switch alarm extension.
     * @see #getTamperSwitchAlarmSupport
     * @see #setTamperSwitchAlarmSupport
     */
    public static final Property tamperSwitchAlarmSupport = newProperty(0, initTamperSwitchAlarmSupport(), null);
    
    /**
     * Get the <code>tamperSwitchAlarmSupport</code> property.
     * Container for tamper switch alarm extension.
     * @see #tamperSwitchAlarmSupport
     */
    public BPlatformAlarmSupport getTamperSwitchAlarmSupport() {  return (BPlatformAlarmSupport)get(tamperSwitchAlarmSupport); }
    
    /**
     * Set the <code>tamperSwitchAlarmSupport</code> property.
     * Container for tamper switch alarm extension.
     * @see #tamperSwitchAlarmSupport
     */
    public void setTamperSwitchAlarmSupport(BPlatformAlarmSupport v) {  set(tamperSwitchAlarmSupport, v, null); }

////////////////////////////////////////////////////////////////
// Property "tamperSwitchAlarmProxy"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>tamperSwitchAlarmProxy</code> property.
     * Proxy to route tamper switch alarm to the station.
     * @see #getTamperSwitchAlarmProxy
     * @see #setTamperSwitchAlarmProxy
     */
    public static final Property tamperSwitchAlarmProxy = newProperty(Flags.TRANSIENT|Flags.HIDDEN, new BPlatformAlarmProxy(), null);
    
    /**
     * Get the <code>tamperSwitchAlarmProxy</code> property.
     * Proxy to route tamper switch alarm to the station.
     * @see #tamperSwitchAlarmProxy
     */
    public BPlatformAlarmProxy getTamperSwitchAlarmProxy() {  return (BPlatformAlarmProxy)get(tamperSwitchAlarmProxy); }
    
    /**
     * Set the <code>tamperSwitchAlarmProxy</code> property.
     * Proxy to route tamper switch alarm to the station.
     * @see #tamperSwitchAlarmProxy
     */
    public void setTamperSwitchAlarmProxy(BPlatformAlarmProxy v) {  set(tamperSwitchAlarmProxy, v, null); }

////////////////////////////////////////////////////////////////
// Action "tamperSwitchTimerExpired"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>tamperSwitchTimerExpired</code> action.
     * Notification that the timer for tamper switch is expired.
     * @see #tamperSwitchTimerExpired()
     */
    public static final Action tamperSwitchTimerExpired = newAction(Flags.HIDDEN, null);
    
    /**
     * Invoke the <code>tamperSwitchTimerExpired</code> action.
     * Notification that the timer for tamper switch is expired.
     * @see #tamperSwitchTimerExpired
     */
    public void tamperSwitchTimerExpired() { invoke(tamperSwitchTimerExpired, null, null); }

    /*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
    public Type getType() { return TYPE; }

    /**
     * This is the fully qualified Type name.
     */
    public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxJavelina.class);

    /**
     * Handler for the tamperSwitchTimerExpired action. Does nothing here;
     * override this method to get notified of tamper switch timer expiration.
     *
     * @see #tamperSwitchTimerExpired
     */
    public void doTamperSwitchTimerExpired () {};

    /**
     * Adds the specified listener to those that will be notified when the
     * platform service alarms.
     *
     * @param p the listener to add
     **/
    public void addPlatformServiceAlarmListener( PlatformServiceAlarmListener p )
    {
        // The listener is registered both on the inherited service alarms and on the tamper switch
        // proxy, so it receives tamper switch alarms as well as the ones the base service raises.
        // Dropping either call silently loses one source of alarms.
        super.addPlatformServiceAlarmListener( p );
        getTamperSwitchAlarmProxy().addPlatformServiceAlarmListener( p );
    }

    /**
     * Remove the specified listener from the list that will be notified
     * when the platform service alarms.
     *
     * @param p the listener to remove
     **/
    public void removePlatformServiceAlarmListener( PlatformServiceAlarmListener p )
    {
        // Mirrors addPlatformServiceAlarmListener: the listener must be removed from both the
        // inherited list and the tamper switch proxy, or the proxy keeps notifying a listener the
        // caller believes is gone.
        super.removePlatformServiceAlarmListener( p );
        getTamperSwitchAlarmProxy().removePlatformServiceAlarmListener( p );
    }

    /**
     * @exclude
     * Throws an IllegalStateException.
     */
    public void firePlatformServiceAlarmEvent( BPlatformServiceAlarmRecord alarmData )
    {
        // Every call fails here; callers on this type must not rely on firing alarm events through
        // the service itself.
        throw new IllegalStateException();
    }

    /**
     * @exclude
     * Throws an IllegalStateException.
     */
    public BBoolean ackAlarm( BPlatformServiceAlarmRecord alarmRecord )
    {
        // Every call fails here, so no alarm record can be acknowledged through this method on
        // this type.
        throw new IllegalStateException();
    }

    /**
     * @exclude
     */
    static BPlatformAlarmSupport initTamperSwitchAlarmSupport()
    {
        // Builds the default value of the tamperSwitchAlarmSupport property. It runs during static
        // initialization of the slot, before the rest of the class body is set up.
        BPlatformAlarmSupport pas = new BPlatformAlarmSupport();
        // Fault and normal texts are lexicon lookups resolved when the alarm text is formatted,
        // not fixed strings.
        pas.setToFaultText( BFormat.make( "%lexicon(platform:tamperSwitchFailed)%" ) );
        pas.setToNormalText( BFormat.make( "%lexicon(platform:tamperSwitchOk)%" ) );
        HashMap<String, BString> map = new HashMap<>();
        // The alarmType facet tags every alarm from this support as a tamper switch alarm. This
        // method is reached while the tamperSwitchAlarmSupport slot is created, textually before
        // the constant below. The constant is a compile-time String constant, so it is inlined and
        // already holds its value here; making it non-constant would leave it null at that point.
        map.put( "alarmType", BString.make( ALARM_TYPE_TAMPER_SWITCH ) );
        pas.setMetaData( BFacets.make( map ) );
        return pas;
    }

    /**
     * Value of the alarmType facet placed in the tamper switch alarm metadata.
     */
    private static final String ALARM_TYPE_TAMPER_SWITCH = "tamperSwitch";
}
