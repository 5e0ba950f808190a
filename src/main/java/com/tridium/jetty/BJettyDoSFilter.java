/*
 * Stores the settings of a request rate filter as a struct of fourteen properties: an on/off
 * switch, rate and throttle counts, five millisecond timings, three boolean options
 * (insertHeaders, trackSessions, remotePort), an IP allow-list string, a managed-attribute switch
 * and a status code. Every property is created with flags 0. Each getter and setter only reads or
 * writes its own slot, and the setters pass a null context.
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
import javax.baja.units.BUnit;

/**
 * BJettyDoSFilter provides a means of configuring Jetty's Denial of Service filter.  This filter
 * limits the rate of requests from one client; each property is passed on as the filter's init
 * parameter of the same name.
 */
@NiagaraType
@NiagaraProperties({
  // Each annotation entry here is mirrored by a Property field below with the same default and
  // facets, including the MIN facets, so the two places must be changed together.
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "maxRequestsPerSec",
    type = "int",
    defaultValue = "25",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "delayMs",
    type = "long",
    defaultValue = "100",
    facets = {
      @Facet(name = "BFacets.MIN", value = "-1"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "maxWaitMs",
    type = "long",
    defaultValue = "50",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "throttledRequests",
    type = "int",
    defaultValue = "5",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "throttleMs",
    type = "long",
    defaultValue = "30000",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "maxRequestMs",
    type = "long",
    defaultValue = "30000",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "maxIdleTrackerMs",
    type = "long",
    defaultValue = "30000",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "insertHeaders",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "trackSessions",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "remotePort",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "ipWhitelist",
    type = "String",
    defaultValue = "\"\""
  ),
  @NiagaraProperty(
    name = "managedAttr",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "tooManyCode",
    type = "int",
    defaultValue = "429"
  ),
})
public class BJettyDoSFilter extends BStruct
{

////////////////////////////////////////////////////////////////
// enabled
////////////////////////////////////////////////////////////////
  public static final Property enabled = newProperty(0, false, null);

  // Defaults to false; of the other switches, only insertHeaders and trackSessions default to
  // true.
  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// maxRequestsPerSec
////////////////////////////////////////////////////////////////
  public static final Property maxRequestsPerSec = newProperty(0, 25, BFacets.make(BFacets.MIN, 1));

  // Defaults to 25; the MIN facet of 1 marks 0 and negatives as out of range.
  public int getMaxRequestsPerSec() { return getInt(maxRequestsPerSec); }

  // The value is an int, while every timing property here is a long.
  public void setMaxRequestsPerSec(int v) { setInt(maxRequestsPerSec, v, null); }

////////////////////////////////////////////////////////////////
// delayMs
////////////////////////////////////////////////////////////////
  public static final Property delayMs = newProperty(0, 100L, BFacets.make(BFacets.make(BFacets.MIN, -1), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to 100 ms. Its MIN facet is -1, the only negative minimum in this struct, so -1 is in
  // range here while the other millisecond properties stop at 0.
  public long getDelayMs() { return getLong(delayMs); }

  // Writes through setLong with a null context, as every setter here does; the value is a long in
  // milliseconds.
  public void setDelayMs(long v) { setLong(delayMs, v, null); }

////////////////////////////////////////////////////////////////
// maxWaitMs
////////////////////////////////////////////////////////////////
  public static final Property maxWaitMs = newProperty(0, 50L, BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to 50 ms, half the default delayMs, with a minimum of 0.
  public long getMaxWaitMs() { return getLong(maxWaitMs); }

  public void setMaxWaitMs(long v) { setLong(maxWaitMs, v, null); }

////////////////////////////////////////////////////////////////
// throttledRequests
////////////////////////////////////////////////////////////////
  public static final Property throttledRequests = newProperty(0, 5, BFacets.make(BFacets.MIN, 1));

  // Defaults to 5; like maxRequestsPerSec, it is an int with a MIN facet of 1.
  public int getThrottledRequests() { return getInt(throttledRequests); }

  public void setThrottledRequests(int v) { setInt(throttledRequests, v, null); }

////////////////////////////////////////////////////////////////
// throttleMs
////////////////////////////////////////////////////////////////
  public static final Property throttleMs = newProperty(0, 30000L, BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to 30000 ms, that is 30 seconds; maxRequestMs and maxIdleTrackerMs share this default
  // and the 0 minimum.
  public long getThrottleMs() { return getLong(throttleMs); }

  public void setThrottleMs(long v) { setLong(throttleMs, v, null); }

////////////////////////////////////////////////////////////////
// maxRequestMs
////////////////////////////////////////////////////////////////
  public static final Property maxRequestMs = newProperty(0, 30000L, BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Has the same 30000 ms default and 0 minimum as throttleMs, and is held as a long like every
  // timing here.
  public long getMaxRequestMs() { return getLong(maxRequestMs); }

  public void setMaxRequestMs(long v) { setLong(maxRequestMs, v, null); }

////////////////////////////////////////////////////////////////
// maxIdleTrackerMs
////////////////////////////////////////////////////////////////
  public static final Property maxIdleTrackerMs = newProperty(0, 30000L, BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Also defaults to 30000 ms; of the five timings, only delayMs and maxWaitMs have other
  // defaults.
  public long getMaxIdleTrackerMs() { return getLong(maxIdleTrackerMs); }

  public void setMaxIdleTrackerMs(long v) { setLong(maxIdleTrackerMs, v, null); }

////////////////////////////////////////////////////////////////
// insertHeaders
////////////////////////////////////////////////////////////////
  public static final Property insertHeaders = newProperty(0, true, null);

  // Defaults to true, one of the two switches here that start on.
  public boolean getInsertHeaders() { return getBoolean(insertHeaders); }

  public void setInsertHeaders(boolean v) { setBoolean(insertHeaders, v, null); }

////////////////////////////////////////////////////////////////
// trackSessions
////////////////////////////////////////////////////////////////
  public static final Property trackSessions = newProperty(0, true, null);

  // Defaults to true, the other switch that starts on.
  public boolean getTrackSessions() { return getBoolean(trackSessions); }

  public void setTrackSessions(boolean v) { setBoolean(trackSessions, v, null); }

////////////////////////////////////////////////////////////////
// remotePort
////////////////////////////////////////////////////////////////
  public static final Property remotePort = newProperty(0, false, null);

  // A boolean, not a number, defaulting to false.
  public boolean getRemotePort() { return getBoolean(remotePort); }

  public void setRemotePort(boolean v) { setBoolean(remotePort, v, null); }

////////////////////////////////////////////////////////////////
// ipWhitelist
////////////////////////////////////////////////////////////////
  public static final Property ipWhitelist = newProperty(0, "", null);

  // Defaults to the empty string and is held as one String; this class neither splits nor checks
  // the addresses in it.
  public String getIpWhitelist() { return getString(ipWhitelist); }

  public void setIpWhitelist(String v) { setString(ipWhitelist, v, null); }

////////////////////////////////////////////////////////////////
// managedAttr
////////////////////////////////////////////////////////////////
  public static final Property managedAttr = newProperty(0, false, null);

  // A boolean defaulting to false, with no facets.
  public boolean getManagedAttr() { return getBoolean(managedAttr); }

  public void setManagedAttr(boolean v) { setBoolean(managedAttr, v, null); }

////////////////////////////////////////////////////////////////
// tooManyCode
////////////////////////////////////////////////////////////////
  public static final Property tooManyCode = newProperty(0, 429, null);

  // Defaults to 429, the HTTP status code Too Many Requests. Unlike the counts above, it has no
  // MIN facet, so no facet limits its range.
  public int getTooManyCode() { return getInt(tooManyCode); }

  // Writes the code as an int; the struct ties it to no other property.
  public void setTooManyCode(int v) { setInt(tooManyCode, v, null); }

//region Type

  public Type getType() { return TYPE; }
  // getType returns this TYPE, so the struct reports its own type rather than BStruct's.
  public static final Type TYPE = Sys.loadType(BJettyDoSFilter.class);

//endregion Type

}
