/*
 * Walks the client's oBIX object tree looking for alarm subjects that expose a feed, and turns
 * what it reads into a tree of BObixAlarmDiscoveryResult components. doDiscover reads the starting
 * uri given at construction and stores the tree in the "result" slot. References met along the way
 * are stored as href strings, which doFetch, invoked as the fetch action, reads later on demand.
 * Every read goes through the owning client of the alarm extension.
 */
package com.tridium.obix.driver.alarm;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

/**
 * BObixAlarmDiscoveryJob performs alarm discovery.
 *
 */
public class BObixAlarmDiscoveryJob extends BObixDiscoveryJob {

    ////////////////////////////////////////////////////////////////
// Action "fetch"
////////////////////////////////////////////////////////////////


    /**
     * Slot for the <code>fetch</code> action.
     *
     * @see BObixAlarmDiscoveryJob#doFetch
     */
    public static final Action fetch = newAction(0, BString.make(""), null);

    /**
     * Invoke the <code>fetch</code> action.
     *
     * @see BObixAlarmDiscoveryJob#doFetch
     */
    public BObixAlarmDiscoveryResult fetch(BString arg) {
        return (BObixAlarmDiscoveryResult) invoke(fetch, arg, null);
    }

    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixAlarmDiscoveryJob.class);

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    public BObixAlarmDiscoveryJob() {
    }

    /**
     * Constructor.
     */
    public BObixAlarmDiscoveryJob(BObixAlarmDeviceExt ext, BValue uri) {
        // The job runs on the network of the extension it was created for.
        super(ext.getObixNetwork());
        this.ext = ext;
        // Only the string form of this value is used, as the href to read.
        this.uri = uri;
    }

    ////////////////////////////////////////////////////////////////
    // Discovery
    ////////////////////////////////////////////////////////////////

    /**
     * Discover starting from the configured uri.
     */
    public void doDiscover() {
        try {
            // Progress is reported at 25 before the read and 75 after it, and success marks
            // completion.
            progress(25);

            BObixAlarmDiscoveryResult res =
                    read(uri.toString(null), Context.decoding);
            progress(75);
            addResult("result", res);

            success();
        } catch (Throwable t) {
            // Any throwable, including from a nested read, fails the whole job.
            failed(t);
        }
    }

    /**
     * Fetch the additional result.
     */
    public BObixAlarmDiscoveryResult doFetch(BString href) {
        try {
            // Called for the lazy href kids; a failure marks the job failed and returns null, and
            // getChildren skips null results.
            return read(href.getString(), Context.decoding);
        } catch (Throwable t) {
            t.printStackTrace();
            failed(t);
            return null;
        }
    }

    /**
     * Get the top level result of the discovery job.
     */
    public BObixAlarmDiscoveryResult getResult() {
        return (BObixAlarmDiscoveryResult) get("result");
    }

    ////////////////////////////////////////////////////////////////
    // Utils
    ////////////////////////////////////////////////////////////////

    /**
     * Perform synchronous read of href relative to current session.
     */
    protected BObixAlarmDiscoveryResult read(String href, Context cx)
            throws Exception {
        BObixClient client = ext.getObixClient();
        // The href is resolved by the client relative to its current session.
        Obj obj = client.obixRead(new Uri(href));
        return result(obj);
    }

    /**
     * Recursively build tree of alarm discovery results.
     */
    private BObixAlarmDiscoveryResult result(Obj obj) throws Exception {
        BObixClient client = ext.getObixClient();
        boolean isFeed = false;

        BObixAlarmDiscoveryResult res = new BObixAlarmDiscoveryResult();

        // href is always relative to device
        res.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());

        // obixName
        if (obj.getName() != null) {
            res.setObixName(obj.getName());
        } else if (obj.is(lobby)) {
            // An unnamed object that implements obix:Lobby is named "lobby".
            res.setObixName("lobby");
        }

        // alarm
        if (obj.getIs() != null && obj.getIs().contains(alarmSubject)) {
            // Only objects whose contract list includes obix:AlarmSubject and that have a "feed"
            // child with an href are marked as feeds.
            Obj feed = obj.get("feed");
            if (feed != null && feed.getHref() != null) {
                res.setFeed(client.getRelativeUri(feed.getNormalizedHref()).get());
                isFeed = true;
            }
        }

        // recurse into children
        Obj[] kids = obj.list();
        BComponent children = res.getKids();

        int count = 0;
        for (int i = 0; i < kids.length; ++i) {
            // Operations and feeds are never added as children.
            if (kids[i].isOp() || kids[i].isFeed()) {
                continue;
            }

            // The name falls back from name to display name to element name when the earlier one
            // is null or empty.
            String name = kids[i].getName();
            if (name == null || name.equals("")) {
                name = kids[i].getDisplayName();
            }
            if (name == null || name.equals("")) {
                name = kids[i].getElement();
            }
            name = SlotPath.escape(name);
            // A trailing '?' asks the component to make the slot name unique, so siblings with the
            // same name still get separate slots.
            name += '?';

            // References are stored as href strings and are not read now; getChildren resolves
            // them through fetch.
            if (kids[i].isRef()) {
                Uri uri = kids[i].getNormalizedHref();
                if (uri != null) {
                    children.add(name, BString.make(uri.get()));
                    ++count;
                }
            }
            else if (kids[i].getHref() != null) {
                // Only non-reference children that carry their own href are read recursively.
                BObixAlarmDiscoveryResult ar = result(kids[i]);
                if (ar != null) {
                    children.add(name, ar);
                    ++count;
                }
            }
        }

        // if leaf and not an alarm feed to be discovered, ignore it
        if (count == 0 && !isFeed) {
            return null;
        }

        return res;
    }

    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    private static Uri lobby = new Uri("obix:Lobby");
    /**
     * Used to recognise alarm subjects in each object's contract list.
     */
    private static Uri alarmSubject = new Uri("obix:AlarmSubject");

    protected BValue uri;
    protected BObixAlarmDeviceExt ext;
}
