/*
 * Declares a client component whose alarm, point and schedule extensions default to the BR2
 * variants, and resolves relative hrefs against a parent object's href before they are used.
 */
package com.tridium.obix.driver;

import com.tridium.obix.driver.alarm.BR2AlarmDeviceExt;
import com.tridium.obix.driver.point.BR2PointDeviceExt;
import com.tridium.obix.driver.schedule.BR2ScheduleDeviceExt;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

/**
 * BR2ObixClient manages a client connection to an obix server.
 *
 */
@NiagaraType
@NiagaraProperties({
        // override properties
        @NiagaraProperty(name = "alarms", override = true, type = "BObixAlarmDeviceExt", defaultValue = "new BR2AlarmDeviceExt()"),
        @NiagaraProperty(name = "points", override = true, type = "BObixPointDeviceExt", defaultValue = "new BR2PointDeviceExt()"),
        @NiagaraProperty(name = "schedules", override = true, type = "BObixScheduleDeviceExt", defaultValue = "new BR2ScheduleDeviceExt()"),
})
public class BR2ObixClient extends BObixClient {

    public Type getType() {
        return TYPE;
    }

    // These slots replace the inherited extension properties, so each new client gets BR2
    // extensions in place of the base ones.
    public static final Property alarms = newProperty(0, new BR2AlarmDeviceExt(), null);
    public static final Property points = newProperty(0, new BR2PointDeviceExt(), null);
    public static final Property schedules = newProperty(0, new BR2ScheduleDeviceExt(), null);

    public static final Type TYPE = Sys.loadType(BR2ObixClient.class);

    // Display text is the fixed prefix followed by the component's slot name.
    public String toString(Context cx) {
        return "R2ObixClient:" + getName();
    }

    // The parent href is prepended only when a parent with an href exists, the relative uri is
    // present, and it is neither an "obix:" contract uri nor already starts with the parent href;
    // otherwise the input is returned as given. Example: parent "/a/" and relative "b/" give
    // "/a/b/", while relative "/a/b/" comes back unchanged.
    protected Uri getFullRelativeUri(Obj parentObj, Uri relativeUri) {

        if (parentObj == null) {
            return relativeUri;
        }

        Uri parentHref = parentObj.getHref();

        if (parentHref == null) {
            return relativeUri;
        }

        if (relativeUri == null) {
            return relativeUri;
        }

        String relUri = relativeUri.get();

        if (relUri.startsWith("obix:")) {
            return relativeUri;
        }

        if (relUri.startsWith(parentHref.get())) {
            return relativeUri;
        }

        return new Uri(parentHref.get() + relUri);
    }
}
