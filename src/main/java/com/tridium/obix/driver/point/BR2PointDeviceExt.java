/*
 * Point device extension for R2 servers that starts discovery from the client's lobby, finds the
 * object whose ops become actions by walking up to an R2 node, and resolves op hrefs relative to
 * their object.
 */
package com.tridium.obix.driver.point;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Op;
import obix.Uri;

/**
 * R2 Point Device Extension.
 */
public class BR2PointDeviceExt extends BObixPointDeviceExt {
    public boolean getIncludeUiNodes() { return getBoolean(includeUiNodes); }
    public void setIncludeUiNodes(boolean v) { setBoolean(includeUiNodes, v, null); }
    public static final Property includeUiNodes = newProperty(0, false, null);

    public boolean getIncludeInternalProps() { return getBoolean(includeInternalProps); }
    public void setIncludeInternalProps(boolean v) { setBoolean(includeInternalProps, v, null); }
    public static final Property includeInternalProps = newProperty(0, false, null);

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BR2PointDeviceExt.class);

// BObixPointDeviceExt

    @Override
    public BOrd doSubmitPointDiscoveryJob(Context cx) {
        return new BR2PointDiscoveryJob(this, getObixClient().get("lobby")).submit(cx);
    }

    @Override
    protected Obj getForceObj(Obj obj) {
        Obj o = obj;
        Uri href = o.getHref();
        String path = null;
        // Walks up the href's parents and reads each from the server until the object carries the
        // R2 node contract; it returns the original object when the root is reached, and the
        // current one when the path has no more segments.
        while (o != null && !o.is(R2_NODE_CONTRACT)) {
            href = href.parent();
            if (href == null) {
                return obj;
            }
            path = href.getPath();
            // The search starts at length - 2 to skip a trailing slash; for /obix/config/a/ it
            // finds index 12, so the segment checked starts with a.
            int lastSlash = path.lastIndexOf('/', path.length() - 2);
            if (lastSlash < 0) {
                return o;
            }

            // A segment that starts with a dot is skipped by moving up one more level.
            if (path.charAt(lastSlash + 1) == '.') {
                href = href.parent();
            }
            o = getObixClient().obixRead(href);
        }
        return o;
    }

    @Override
    protected Uri getFullNormalizedHref(Op op, Obj obj) {
        if (op == null || op.getHref() == null) {
            return null;
        }
        else if (obj == null || obj.getHref() == null) {
            return super.getFullNormalizedHref(op, obj);
        }

        if (op.getHref().get().startsWith(obj.getHref().get())) {
            // op href already contains the object href, use the normal way
            return super.getFullNormalizedHref(op, obj);
        }
        else {
            // A relative op href is appended to the object's href; for example, object
            // /obix/config/pt/ and op set/ give /obix/config/pt/set/, which is then normalized
            // against the root.
            Uri href = new Uri(obj.getHref().get() + op.getHref().get());
            href.normalize(op.getRoot().getHref());
            return href;
        }
    }

    private static final Uri R2_NODE_CONTRACT = new Uri("/obix/def/tridium.foundation.node.Node");
}
