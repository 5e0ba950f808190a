/*
 * Holds the settings for limiting how many new connections are accepted over a time window: an
 * on/off flag, a connection count and a window length in milliseconds. It is a Niagara struct of
 * three typed properties, each read and written through its get/set pair. It does no limiting
 * itself; whatever reads it decides how the values are applied.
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
 * BJettyAcceptRateLimit - Limits the number of new connections that will be accepted over a period of time.
 */
@NiagaraType
@NiagaraProperties({
  // The annotation block and the Property constants below state the same defaults and facets, so
  // any change to a name, default or minimum must be made in both places.
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "acceptRateLimit",
    type = "int",
    defaultValue = "100",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "period",
    type = "long",
    defaultValue = "5000",
    facets = {
      @Facet(name = "BFacets.MIN", value = "1000"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
})
public class BJettyAcceptRateLimit extends BStruct
{

////////////////////////////////////////////////////////////////
// enabled
////////////////////////////////////////////////////////////////
  public static final Property enabled = newProperty(0, false, null);

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// acceptRateLimit
////////////////////////////////////////////////////////////////
  public static final Property acceptRateLimit = newProperty(0, 100, BFacets.make(BFacets.MIN, 1));

  public int getAcceptRateLimit() { return getInt(acceptRateLimit); }

  public void setAcceptRateLimit(int v) { setInt(acceptRateLimit, v, null); }

////////////////////////////////////////////////////////////////
// period
////////////////////////////////////////////////////////////////
  public static final Property period = newProperty(0, 5000, BFacets.make(BFacets.make(BFacets.MIN, 1000), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Period defaults to 5000, with a minimum facet of 1000 and millisecond units, so with the
  // defaults the limit reads as 100 connections per 5000 ms.
  public long getPeriod() { return getLong(period); }

  public void setPeriod(long v) { setLong(period, v, null); }

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJettyAcceptRateLimit.class);

//endregion Type

}
