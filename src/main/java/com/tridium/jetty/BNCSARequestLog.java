/*
 * Holds the settings for an NCSA-style client request log as a Niagara struct: an on/off flag, how
 * many days of log files to keep, whether to use the extended format, whether to log cookies, and
 * the time zone for timestamps. Each value has a get/set pair over the struct's property store.
 * The class is final, so no subclass can add properties, and applying the values to a log is left
 * to whatever reads them.
 */
package com.tridium.jetty;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BNCSARequestLog provides a way to configure an NCSARequestLog to log client
 * requests. It provides various simple properties.
 */
@NiagaraType
@NiagaraProperties({
  // These annotations duplicate the defaults and facets of the Property constants below and must
  // be changed together with them.
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "retainDays",
    type = "int",
    defaultValue = "7",
    facets = {
      @Facet(name = "BFacets.MIN", value = "1")
    }
  ),
  @NiagaraProperty(
    name = "extendedFormat",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "logCookies",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "logTimeZone",
    type = "BTimeZone",
    defaultValue = "BTimeZone.DEFAULT"
  )
})
public final class BNCSARequestLog extends BStruct
{

////////////////////////////////////////////////////////////////
// enabled
////////////////////////////////////////////////////////////////

  public static final Property enabled = newProperty(0, false, null);

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// retainDays
////////////////////////////////////////////////////////////////

  public static final Property retainDays = newProperty(0, 7, BFacets.make(BFacets.MIN, 1));

  // Defaults to 7 days; the MIN facet of 1 keeps zero or negative retention out of the declared
  // range.
  public int getRetainDays() { return getInt(retainDays); }

  public void setRetainDays(int v) { setInt(retainDays, v, null); }

////////////////////////////////////////////////////////////////
// extendedFormat
////////////////////////////////////////////////////////////////

  public static final Property extendedFormat = newProperty(0, true, null);

  public boolean getExtendedFormat() { return getBoolean(extendedFormat); }

  public void setExtendedFormat(boolean v) { setBoolean(extendedFormat, v, null); }

////////////////////////////////////////////////////////////////
// logCookies
////////////////////////////////////////////////////////////////

  public static final Property logCookies = newProperty(0, false, null);

  public boolean getLogCookies() { return getBoolean(logCookies); }

  public void setLogCookies(boolean v) { setBoolean(logCookies, v, null); }

////////////////////////////////////////////////////////////////
// logTimeZone
////////////////////////////////////////////////////////////////

  public static final Property logTimeZone = newProperty(0, BTimeZone.DEFAULT, null);

  // The stored value is cast back to BTimeZone, so the logTimeZone slot must only hold a
  // BTimeZone; the parameter type of setLogTimeZone keeps callers that go through it to that rule.
  public BTimeZone getLogTimeZone() { return (BTimeZone)get(logTimeZone); }

  public void setLogTimeZone(BTimeZone v) { set(logTimeZone, v, null); }

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNCSARequestLog.class);

//endregion Type

}
