/*
 * Bridges an oBIX client's alarm feeds into the station by holding one session watch that every
 * alarm import below this extension shares. Imports queue their hrefs for subscribe or
 * unsubscribe, and each queue call fires the subscribe action, which the network's queue runs
 * later through doSubscribe. Each pass first drains the unsubscribe queue, then the subscribe
 * queue, creating the watch on demand and recording each accepted href in subscriptions. Feed
 * objects the watch reports come back through changed(Obj) and go to the import that owns their
 * href, while closed and detach tear the watch down and clear watchUri.
 */
package com.tridium.obix.driver.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import obix.Obj;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.SessionWatch;
import obix.net.WatchListener;

@NiagaraType
@NiagaraProperties({
        // Overrides the inherited alarmClass slot so that it shows the alarm class field editors
        // in both editor styles.
        @NiagaraProperty(name = "alarmClass", override = true,
                type = "String", defaultValue = "defaultAlarmClass", flags = 6,
                facets = {
                        @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"alarm:AlarmClassFE\")"),
                        @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "BString.make(\"alarm:AlarmClassEditor\")")
                }
        ),
        @NiagaraProperty(name = "watchInterval",
                type = "baja:RelTime", defaultValue = "BRelTime.makeSeconds(2)",
                facets = {
                        @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "true")
                }
        ),
        @NiagaraProperty(name = "watchUri",
                type = "String", defaultValue = "", flags = 3
        ),
        @NiagaraProperty(name = "debugWatch",
                type = "boolean", defaultValue = "false"
        )
})

@NiagaraActions({
        @NiagaraAction(name = "getClient", returnType = "baja:Ord", flags = 4),
        @NiagaraAction(name = "submitAlarmDiscoveryJob", returnType = "baja:Ord", flags = 4),
        @NiagaraAction(name = "subscribe", flags = 20)
})
/**
 * BObixAlarmDeviceExt manages a session watch for the alarm feeds of the client device.
 *
 */
public class BObixAlarmDeviceExt extends BAlarmDeviceExt
        implements WatchListener {


    ////////////////////////////////////////////////////////////////
// Property "alarmClass"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>alarmClass</code> property.
     *
     */
    public static final Property alarmClass = newProperty(6, "defaultAlarmClass",
            BFacets.make(BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")),
                    BFacets.make("uxFieldEditor", BString.make("alarm:AlarmClassEditor"))));

    ////////////////////////////////////////////////////////////////
// Property "watchInterval"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the <code>watchInterval</code> property.
     *
     */
    public static final Property watchInterval = newProperty(0, BRelTime.makeSeconds(2), BFacets.make("showMilliseconds", true));

    // The watch uses this interval as its poll period and doubles it as the floor for the watch
    // lease.
    public BRelTime getWatchInterval() {
        return (BRelTime) get(watchInterval);
    }

    public void setWatchInterval(BRelTime v) {
        set(watchInterval, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "watchUri"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>watchUri</code> property.
     *
     */
    public static final Property watchUri = newProperty(3, "", null);

    // Holds the href of the current watch, and is reset to an empty string whenever the watch is
    // closed or deleted.
    public String getWatchUri() {
        return getString(watchUri);
    }

    public void setWatchUri(String v) {
        setString(watchUri, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "debugWatch"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>debugWatch</code> property.
     *
     */
    public static final Property debugWatch = newProperty(0, false, null);

    // When true, debug(Obj) encodes every feed object the watch delivers to standard output.
    public boolean getDebugWatch() {
        return getBoolean(debugWatch);
    }

    public void setDebugWatch(boolean v) {
        setBoolean(debugWatch, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "getClient"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>getClient</code> action.
     *
     */
    public static final Action getClient = newAction(4, null);

    // Runs doGetClient and returns the slot path ord of the parent client.
    public BOrd getClient() {
        return (BOrd) invoke(getClient, null, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "submitAlarmDiscoveryJob"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>submitAlarmDiscoveryJob</code> action.
     *
     */
    public static final Action submitAlarmDiscoveryJob = newAction(4, null);

    // Runs doSubmitAlarmDiscoveryJob and returns the ord of the submitted job.
    public BOrd submitAlarmDiscoveryJob() {
        return (BOrd) invoke(submitAlarmDiscoveryJob, null, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "subscribe"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>subscribe</code> action.
     *
     */
    public static final Action subscribe = newAction(20, null);

    // Callers queue hrefs first and then call this, so that doSubscribe finds work waiting in the
    // pending maps.
    public void subscribe() {
        invoke(subscribe, null, null);
    }

    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixAlarmDeviceExt.class);

    ////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////

    /**
     * Queue all alarm imports below this extension for subscription.
     */
    public void attach() {
        // The flag must be set before subscribe(), because doSubscribe returns without doing
        // anything while attached is false.
        attached = true;
        BObixAlarmImport[] proxies = getProxies();
        synchronized (mutexSubscribe) {
            // Imports are keyed by href, so two imports with the same href leave only the last one
            // visited in the pending map.
            for (int i = proxies.length; --i >= 0; ) {
                pendingSubscribe.put(proxies[i].getHref(), proxies[i]);
            }
        }
        subscribe();
    }

    /**
     * @see obix.net.WatchListener#changed(Obj)
     */
    public void changed(Obj obj) {
        // The receive time is stamped before routing, so it is updated even when no import claims
        // the object.
        setLastReceivedTime(Clock.time());
        debug(obj);
        BObixAlarmImport proxy =
                subscriptions.get(obj.getHref().get());
        if (proxy == null) {
            getLogger().warning("No recipient for " + obj.toDisplayString());
        } else {
            proxy.processFeed(obj);
        }

        // Any delivered feed counts as proof that the client is reachable, including one no import
        // claims.
        getObixClient().pingOk();
    }

    /**
     * @see javax.baja.sys.BComponent#changed
     */
    public void changed(Property p, Context cx) {
        super.changed(p, cx);
        // Edits made while the component is not running are stored but not applied to a watch.
        if (!isRunning()) {
            return;
        }
        if (p.equals(watchInterval)) {
            try {
                if (watch != null) {
                    long millis = getWatchInterval().getMillis();
                    long lease = watch.getLease();
                    // For example, an interval of 2000 ms with a server lease of 60000 ms and a
                    // safety factor of 30000 ms gives max(4000, 90000) = 90000 ms.
                    long safeLease = Math.max(millis * 2L,
                            lease + getObixClient().getWatchSafetyFactor().getMillis());
                    watch.setLease(safeLease);
                    watch.setPollPeriod(millis);
                }
            } catch (Exception e) {
                // Any failure while re-leasing is rethrown as a localizable runtime exception that
                // quotes the interval which was rejected.
                throw new LocalizableRuntimeException("obix", "Invalid watch interval:" + getWatchInterval(), e);
            }
        }
    }

    /**
     * @see obix.net.WatchListener#closed
     */
    public void closed(SessionWatch toClose) {
        // Only the watch this extension currently holds is cleared, so a close reported for an
        // older watch does not drop the live one.
        if (toClose == watch) {
            watch = null;
            setWatchUri("");
            getLogger().fine("Watch closed " + toClose.getWatchObj().getHref().get());
            BObixClient client = getObixClient();
            // A close while the client is engaged is reported as a failed ping.
            if (client.getState().isEngaged()) {
                client.pingFail("Alarm watch unexpectedly closed.");
            }
        } else {
            getLogger().warning("Unknown watch closed " + toClose.getWatchObj().getHref().get());

        }
    }

    /**
     * Unsubscribe all alarm imports and delete the watch.
     */
    public void detach() {
        // Each subscribed import is told to unsubscribe before the map is cleared, so none is left
        // thinking it still holds a subscription.
        for (Iterator<BObixAlarmImport> i = subscriptions.values().iterator(); i.hasNext(); ) {
            BObixAlarmImport p = i.next();
            p.unsubscribe();
        }
        subscriptions.clear();

        if (watch != null) {
            // Deleting the watch and clearing watchUri keeps a later attach from reusing a stale
            // watch, because performSubscribe builds a new one when the field is null.
            watch.delete();
            watch = null;
            setWatchUri("");
        }

        attached = false;
    }

    ////////////////////////////////////////////////////////////////
    // Alarm Extension
    ////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.driver.alarm.BAlarmDeviceExt#doAckAlarm
     */
    public BBoolean doAckAlarm(BAlarmRecord alarm)
            throws Exception {
        // The feedName facet names a child slot of this extension that holds the import which
        // raised the alarm.
        BString feedName = (BString) alarm.getAlarmFacet("feedName");
        if (feedName != null) {
            BObixAlarmImport feed = (BObixAlarmImport) get(feedName.getString());
            if (feed != null) {
                return feed.doAckAlarm(alarm);
            } else {
                // A named feed that is no longer a child yields FALSE, while a record without any
                // feedName facet throws.
                return BBoolean.FALSE;
            }
        } else {
            throw new BajaRuntimeException("Cannot find feedName to acknowledge alarm!");
        }
    }

    /**
     * Return the ord of the owning client.
     */
    public BOrd doGetClient() {
        return getObixClient().getSlotPathOrd();
    }

    /**
     * @see javax.baja.driver.alarm.BAlarmDeviceExt#doRouteAlarm
     */
    public void doRouteAlarm(BAlarmRecord alarm)
            throws Exception {
        // Routing alarms out through this extension is refused for every record.
        throw new RuntimeException("Not supported.");
    }

    /**
     * Submit a discovery job starting at the client's lobby.
     */
    public BOrd doSubmitAlarmDiscoveryJob(Context cx) {
        // Discovery starts from the client's lobby slot and reports to this extension.
        return new BObixAlarmDiscoveryJob(this, getObixClient().get("lobby")).submit(cx);
    }

    /**
     * @see com.tridium.obix.driver.alarm.BObixAlarmDeviceExt#subscribe
     */
    public void doSubscribe() {
        // The check and the setting of subscribing happen under one lock, so only one pass runs at
        // a time and overlapping calls return at once.
        synchronized (mutexSubscribe) {
            if (subscribing) {
                return;
            }

            if (!isRunning()) {
                return;
            }

            if (!attached) {
                return;
            }

            subscribing = true;
        }

        try {
            // Unsubscribing first removes released hrefs from subscriptions, so an import that
            // queues an href another import is releasing is not rejected as a duplicate in the
            // same pass.
            performUnsubscribe();
            performSubscribe();
        } finally {
            subscribing = false;

            // Work queued while this pass was running is picked up by posting the action again
            // instead of looping on this thread.
            if (pendingSubscribe.size() > 0) {
                subscribe(); // run the subscription phase again async
            } else if (pendingUnsubscribe.size() > 0) {
                subscribe();
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Access
    ////////////////////////////////////////////////////////////////

    public Type getAlarmImportType() {
        return BObixAlarmImport.TYPE;
    }

    public Type getDeviceType() {
        return BObixClient.TYPE;
    }

    /**
     * Logger derived from the client's logger name.
     */
    public Logger getLogger() {
        // The logger is built once and cached, named after the client's logger with "-Alarms"
        // added, for example "obix.client" becomes "obix.client-Alarms".
        if (log == null) {
            try {
                log = Logger.getLogger(getObixClient().getLogger().getName() + "-Alarms");
            } catch (Exception x) {
                // If the named logger cannot be built, the client's own logger is cached and used.
                log = getObixClient().getLogger();
            }
        }
        return log;
    }

    public BObixClient getObixClient() {
        // The parent is cast straight to BObixClient, which matches the device type this extension
        // reports.
        return (BObixClient) getParent();
    }

    public BObixNetwork getObixNetwork() {
        return getObixClient().getObixNetwork();
    }

    public boolean isAttached() {
        return attached;
    }

    ////////////////////////////////////////////////////////////////
    // Containment
    ////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.sys.BComponent#isChildLegal
     */
    public boolean isChildLegal(BComponent comp) {
        // Any component may be added, so getProxies recurses through plain containers to reach the
        // imports nested inside them.
        return true;
    }

    /**
     * Enqueue the invocation on the network's queue.
     */
    public IFuture post(Action a, BValue arg, Context cx) {
        // Posted actions run later on the network's shared queue rather than on the caller's
        // thread, and the null return gives the caller nothing to wait on.
        getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
        return null;
    }

    ////////////////////////////////////////////////////////////////
    // Diagnostics
    ////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.sys.BObject#spy
     */
    public void spy(SpyWriter out) throws Exception {
        // Shows the queues, the subscriptions, the watch and the flags next to the inherited
        // diagnostics.
        super.spy(out);

        out.startProps();
        out.trTitle("ObixAlarmDeviceExt", 2);
        out.prop("attached", attached);
        out.prop("debugger", debugger);
        out.prop("log", getLogger().getName());
        out.prop("pendingSubscribe", pendingSubscribe);
        out.prop("pendingUnsubscribe", pendingUnsubscribe);
        out.prop("subscribing", subscribing);
        out.prop("subscriptions", subscriptions);
        out.prop("watch", watch);
        out.endProps();
    }

    ////////////////////////////////////////////////////////////////
    // Protocol Implementation
    ////////////////////////////////////////////////////////////////

    public void subscribe(String href, BObixAlarmImport ext, Context cx) {
        // Queuing under the lock and then posting subscribe lets any thread request a subscription
        // without touching the watch itself.
        synchronized (mutexSubscribe) {
            pendingSubscribe.put(href, ext);
        }
        subscribe();
    }

    public void unsubscribe(String href, BObixAlarmImport ext, Context cx) {
        // Uses the same action as subscribing, because one doSubscribe pass drains both queues.
        synchronized (mutexUnsubscribe) {
            pendingUnsubscribe.put(href, ext);
        }
        subscribe();
    }


    protected void performSubscribe() {
        // pull out the pending queue
        TreeMap<String, BObixAlarmImport> tmp = null;

        // The map is swapped out under the lock, so imports queued during this pass go into a
        // fresh map for the next pass.
        synchronized (mutexSubscribe) {
            if (pendingSubscribe.size() > 0) {
                tmp = pendingSubscribe;
                pendingSubscribe = new TreeMap<>();
            }
        }

        if (tmp != null) {
            synchronized (mutexSubscribe)
            {
                // create a watch if we don't have one yet
                if (watch == null) {
                    // The server picks the initial lease, which is then raised by the same rule
                    // changed(Property) applies when the interval is edited.
                    try {
                        long millis = getWatchInterval().getMillis();
                        watch = getObixClient().makeWatch(getName(), millis, this);
                        long lease = watch.getLease();
                        long safeLease = Math.max(millis * 2L,
                                lease + getObixClient().getWatchSafetyFactor().getMillis());
                        watch.setLease(safeLease);
                        watch.setPollPeriod(millis);
                        setWatchUri(watch.getWatchObj().getHref().get());
                        getLogger().fine("Watch created " + watch.getWatchObj().getHref().get());
                    } catch (Exception x) {
                        // A failure only logs here, leaving watch null so that every import in
                        // this batch is failed below.
                        getLogger().log(Level.SEVERE, "Watch creation failed", x);
                    }
                }
            }

            // iterator over the pending subscriptions
            BObixAlarmImport proxy = null;
            Iterator<BObixAlarmImport> i = tmp.values().iterator();

            // if we couldn't create a watch, then immediate fail all subscriptions
            if (watch == null) {
                // Failing the batch drains the shared iterator, so the loop that adds hrefs to the
                // watch then has nothing left to do.
                while (i.hasNext()) {
                    proxy = i.next();
                    proxy.subscribeFail("Watch creation failed");
                }
            }

            // make watch subscriptions
            try {
                while (i.hasNext()) {
                    proxy = i.next();

                    // don't allow same href to be subscribed many times
                    BObixAlarmImport oai = subscriptions.get(proxy.getHref());
                    // An href already held by another import is refused for the newcomer, while an
                    // import that resubscribes its own href passes through.
                    if (oai != null && oai != proxy) {
                        proxy.subscribeFail("Href already subscribed by " + oai.toPathString());
                        continue;
                    }

                    // add to watch subscription list
                    try {
                        // The server answers each add with an object, and an error object counts
                        // as a failure for that import only.
                        Obj res = watch.add(new Uri(proxy.getHref()));

                        if (res.isErr()) {
                            proxy.subscribeFail(res.toDisplayString());
                            subscriptions.remove(proxy.getHref());
                            continue;
                        } else {
                            subscriptions.put(proxy.getHref(), proxy);
                        }

                        // The import receives the server's reply, which it can treat as its first
                        // value.
                        proxy.subscribeOk(res);
                    } catch (Exception x) {
                        subscriptions.remove(proxy.getHref());
                        getLogger().log(Level.SEVERE,
                                "Subscribing " + proxy.getHref(), x);
                        proxy.subscribeFail(x.toString());
                    }
                }
            } catch (Exception x) {
                // Reached only if iteration itself throws, and the import being handled at that
                // moment is failed.
                getLogger().log(Level.SEVERE, "Subscribing " + proxy.getHref(), x);
                subscriptions.remove(proxy.getHref());
                proxy.subscribeFail(x.toString());
            }

            tmp = null;
        }
    }

    protected void performUnsubscribe() {
        // pull out the pending queue
        TreeMap<String, BObixAlarmImport> tmp = null;

        // Uses a separate lock from subscribing, so queuing an unsubscribe never waits behind a
        // subscribe swap.
        synchronized (mutexUnsubscribe) {
            if (pendingUnsubscribe.size() > 0) {
                tmp = pendingUnsubscribe;
                pendingUnsubscribe = new TreeMap<>();
            }
        }

        if (tmp != null) {
            // collect the hrefs still owned by the pending proxies
            Vector<Uri> v = new Vector<>(tmp.size());
            Iterator<String> i = tmp.keySet().iterator();
            while (i.hasNext()) {
                String href = i.next();
                BObixAlarmImport proxy = tmp.get(href);
                // Only hrefs still mapped to the same import are removed from the watch, so an
                // href another import now owns stays subscribed.
                if (subscriptions.get(href) == proxy) {
                    v.addElement(new Uri(href));
                }
                // Every queued import is told to unsubscribe, even when it no longer owns its
                // href.
                proxy.unsubscribe();
            }

            // nothing to do
            if (v.size() == 0) {
                return;
            }

            // remove all the pending subscriptions
            Uri[] toRemove = new Uri[v.size()];
            v.copyInto(toRemove);
            // The hrefs are sent to the watch in one call, and a failure or a missing watch still
            // lets the local entries be cleared below.
            if (watch != null) {
                try {
                    watch.remove(toRemove);
                } catch (Exception e) {
                }
            }

            // remove the subscriptions
            for (int j = toRemove.length; --j >= 0; ) {
                // Entries are removed by href, the same key changed(Obj) uses to look up
                // recipients.
                subscriptions.remove(toRemove[j].get());
            }

            tmp = null;
        }
    }

    ////////////////////////////////////////////////////////////////
    // Logger Support
    ////////////////////////////////////////////////////////////////

    /**
     * Debug the passed obj if debugWatch is true.
     */
    private void debug(Obj obj) {
        // Returns straight away unless debugWatch is set, so normal delivery skips encoding.
        if (!getDebugWatch()) {
            return;
        }

        try {
            if (debugger == null) {
                // The encoder is created on first use and then reused, and any failure while
                // writing is dropped so that delivery to the import goes on.
                debugger = ObixEncoder.make(System.out, null);
            }
            System.out.println(toPathString() + " Alarms:");
            debugger.encode(obj);
            debugger.flush();
        } catch (Exception e) { /*ignore*/ }
    }

    /**
     * Return the list of alarm imports below this watcher.
     */
    private BObixAlarmImport[] getProxies() {
        ArrayList<BObixAlarmImport> list = new ArrayList<>();
        getProxies(this, list);
        return list.toArray(new BObixAlarmImport[list.size()]);
    }

    // Walks the component tree depth first and stops at each import, so imports nested under
    // another import are not collected.
    private void getProxies(BComponent comp, ArrayList<BObixAlarmImport> list) {
        SlotCursor<Property> cursor = comp.loadSlots().getProperties();
        while (cursor.nextComponent()) {
            BComponent kid = cursor.get().asComponent();
            if (kid instanceof BObixAlarmImport) {
                list.add((BObixAlarmImport) kid);
            } else {
                getProxies(kid, list);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    private boolean attached = false;
    // Created lazily by debug and kept for later dumps.
    private ObixEncoder debugger = null;
    private Logger log = null;
    // Guards pendingSubscribe and the subscribing flag, while mutexUnsubscribe guards
    // pendingUnsubscribe.
    private Object mutexSubscribe = new Object();
    private Object mutexUnsubscribe = new Object();
    // Both queues are keyed by href and replaced, not cleared, each time a pass takes them.
    private TreeMap<String, BObixAlarmImport> pendingSubscribe = new TreeMap<>();
    private TreeMap<String, BObixAlarmImport> pendingUnsubscribe = new TreeMap<>();
    // Set while a doSubscribe pass is running, so a second pass does not start on top of it.
    private boolean subscribing = false;
    // Maps each href the watch accepted to the import that receives its feed.
    private TreeMap<String, BObixAlarmImport> subscriptions = new TreeMap<>();
    // The single shared watch, or null until performSubscribe creates one and again after closed
    // or detach.
    private SessionWatch watch = null;
}
