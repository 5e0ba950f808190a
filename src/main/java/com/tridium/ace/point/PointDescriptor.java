package com.tridium.ace.point;

import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BValue;

/**
 * PointDescriptor describes a single point for a client app.  It combines
 * the point definition and point instance information.
 */
public abstract class PointDescriptor
    implements PointDefinition
{
    /**
     * Get the app component name containing this point.
     */
    public String getAppComponentName()
    {
        // Returns the part after the last "." unescaped; a name with no "." is returned whole,
        // also unescaped.
        char delim = '.';
        String appComponentFullName = getAppComponentFullName();
        int pos = appComponentFullName.lastIndexOf(delim);
        if (pos < 0)
        {
            return SlotPath.unescape(appComponentFullName);
        }
        return SlotPath.unescape(appComponentFullName.substring(pos+1));
    }

    /**
     * Get the full app component name containing this point.
     */
    public abstract String getAppComponentFullName();

    /**
     * Get the app component identifier containing this point.
     */
    public abstract int getAppComponentId();

    /**
     * Get the current value of the point.
     */
    public BStatusValue getValue()
    {
        // No value by default; subclasses holding live data override this.
        return null;
    }

    /**
     * Get the enum range of the point.
     */
    public BValue getEnumRange()
    {
        // No enum range by default.
        return null;
    }

    public boolean isLinkTarget()
    {
        // Never a link target unless overridden.
        return false;
    }
}
