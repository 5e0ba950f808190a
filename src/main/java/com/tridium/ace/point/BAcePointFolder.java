/*
 * Folder for ACE proxy points beneath an ACE point device extension. It uses the extension's child
 * rules and hands every discovery request to it. When a control point is removed while the
 * component is running, it walks up to the enclosing BAcePointDeviceExt and calls proxyChanged on
 * it.
 */
package com.tridium.ace.point;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.ndriver.point.BNPointFolder;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAcePointFolder holds ACE Points added in the Nav tree
 *
 */
@NiagaraType
public class BAcePointFolder extends BNPointFolder implements BINDiscoveryHost {
    ///////////////////////////////////////////////////////////////////////
    // Object
    ///////////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }

    ///////////////////////////////////////////////////////////////////////
    // Convenience
    ///////////////////////////////////////////////////////////////////////

    /**
     * @return network for this point folder
     */
    public final BAceNetwork getAceNetwork(){ return (BAceNetwork)getNetwork(); }

    /**
     * @return device for this point folder
     */
    public final BAceDevice getAceDevice(){ return (BAceDevice)getDevice(); }

    ///////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void removed(Property property, BValue oldValue, Context context) {
        // The superclass handles the removal first. When the component is not running, the method
        // stops here and sends no notification.
        super.removed(property, oldValue, context);
        if (!isRunning()) return;

        // Only removed control points trigger the notification; other child values are ignored.
        if (oldValue instanceof BControlPoint)
        {
            // Looks up the nearest BAcePointDeviceExt ancestor. It is null when the folder is not
            // under one, and then nothing is called.
            BAcePointDeviceExt dext = (BAcePointDeviceExt)DrUtil.getParent(this, BAcePointDeviceExt.TYPE);
            if (dext != null)
                dext.proxyChanged();
        }
    }

    /**
     * Uses the same child rules as the point device extension.
     */
    public boolean isChildLegal(BComponent child) {
        // Delegating keeps the child rules for nested folders the same as at the extension's top
        // level.
        return BAcePointDeviceExt.isPointChildLegal(child);
    }

    ///////////////////////////////////////////////////////////////////////
    // BINDiscoveryHost interface
    ///////////////////////////////////////////////////////////////////////

    /* discovery is delegated to the point device extension */
    public BOrd submitDiscoveryJob(BNDiscoveryPreferences discoveryParams) {
        // The job runs on the device extension, and its ord is returned to the caller.
        return getAceDeviceExt().submitDiscoveryJob(discoveryParams);
    }

    public BNDiscoveryPreferences getDiscoveryPreferences() {
        // Preferences come from the device extension, so the folder and the extension share one
        // set.
        return getAceDeviceExt().getDiscoveryPreferences();
    }

    public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception {
        // Discovered objects are produced by the device extension; its exceptions propagate to the
        // caller.
        return getAceDeviceExt().getDiscoveryObjects(prefs);
    }

    /**
     * Casts the inherited device ext, so it expects a BAcePointDeviceExt.
     */
    private BAcePointDeviceExt getAceDeviceExt() { return (BAcePointDeviceExt)getDeviceExt(); }

    ///////////////////////////////////////////////////////////////////////
    // Class Initialization
    ///////////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BAcePointFolder.class);
}
