package com.tridium.obix.driver.alarm;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixAlarmDiscoveryResult models an alarm discovery result.  If this
 * result represents an obix:AlarmSubject object with a feed, then feed
 * is set.  The kids are either nested discovery results or BStrings whose
 * value is the lazy href to resolve into a discovery result through the
 * discovery job's fetch action.
 *
 */
public class BObixAlarmDiscoveryResult extends BComponent {

    ////////////////////////////////////////////////////////////////
// Property "obixName"
////////////////////////////////////////////////////////////////


    /**
     * Slot for the <code>obixName</code> property.
     *
     */
    public static final Property obixName = newProperty(0, "", null);

    public String getObixName() {
        return getString(obixName);
    }

    public void setObixName(String v) {
        setString(obixName, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "href"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>href</code> property.
     *
     */
    public static final Property href = newProperty(0, "", null);

    public String getHref() {
        return getString(href);
    }

    public void setHref(String v) {
        setString(href, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "feed"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>feed</code> property.
     *
     */
    public static final Property feed = newProperty(0, "", null);

    public String getFeed() {
        return getString(feed);
    }

    public void setFeed(String v) {
        setString(feed, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "kids"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the <code>kids</code> property.
     *
     */
    public static final Property kids = newProperty(0, new BComponent(), null);

    public BComponent getKids() {
        return (BComponent) get(kids);
    }

    public void setKids(BComponent v) {
        set(kids, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixAlarmDiscoveryResult.class);

    /**
     * Get children.
     */
    public BObixAlarmDiscoveryResult[] getChildren(BObixAlarmDiscoveryJob job) {
        // check if lazy load needed
        if (children != null) {
            // The children are cached after the first call, so fetches run only once and later
            // changes to kids are not seen.
            return children;
        }

        // read set of children, performing lazy lookups as needed
        BComponent kids = getKids();
        int len = kids.getSlotCount();
        Vector<BObixAlarmDiscoveryResult> v = new Vector<>(len);
        SlotCursor<Property> c = kids.getProperties();
        for (int i = 0; i < len; ++i) {
            c.next();
            BObixAlarmDiscoveryResult res;
            // BString kids are lazy refs, and each one triggers a synchronous fetch through the
            // job.
            if (c.get() instanceof BString) {
                res = job.fetch((BString) c.get());
            } else {
                res = (BObixAlarmDiscoveryResult) c.get();
            }

            // skip unreachables
            if (res != null) {
                v.addElement(res);
                // Results without an obix name take their slot name, which includes the appended
                // '?'.
                if (res.getObixName().equals("")) {
                    res.setObixName(c.slot().getName());
                }
            }
        }

        // now we know exactly how many children have
        children = new BObixAlarmDiscoveryResult[v.size()];
        v.copyInto(children);
        return children;
    }

    /**
     * Is this result an alarm feed?
     */
    public boolean isAlarmFeed() {
        // A result is a feed only when its feed href is non-empty; the default is "".
        return !getFeed().equals("");
    }

    /** Lazily resolved children of this result. */
    private BObixAlarmDiscoveryResult[] children = null;
}
