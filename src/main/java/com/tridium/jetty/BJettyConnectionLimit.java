/*
 * Stores connection limit settings as a struct: an on/off switch, a connection cap, an idle
 * timeout in milliseconds and a tracking switch, plus current and peak connection counts. The four
 * settings are created with flags 0 and the two counts with flags 3. Each getter and setter only
 * reads or writes its own property slot, and the setters pass a null context.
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
 * BJettyConnectionLimit - Limits the number of connections the web server keeps open at once;
 * with trackConnections on, the current and peak connection counts are kept up to date.
 */
@NiagaraType
@NiagaraProperties({
  // Each annotation entry here is mirrored by a Property field below with the same default, facets
  // and flags, so a change to one must be made to the other.
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "maxConnections",
    type = "int",
    defaultValue = "1000",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "idleTimeout",
    type = "long",
    defaultValue = "0",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "trackConnections",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "currentConnections",
    type = "int",
    defaultValue = "0",
    flags = 3
  ),
  @NiagaraProperty(
    name = "peakConnections",
    type = "int",
    defaultValue = "0",
    flags = 3
  ),
})
public class BJettyConnectionLimit extends BStruct
{

////////////////////////////////////////////////////////////////
// enabled
////////////////////////////////////////////////////////////////
  public static final Property enabled = newProperty(0, false, null);

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// maxConnections
////////////////////////////////////////////////////////////////
  public static final Property maxConnections = newProperty(0, 1000, BFacets.make(BFacets.MIN, 1));

  // Defaults to 1000; the MIN facet marks 1 as the lowest value, so 0 is out of range.
  public int getMaxConnections() { return getInt(maxConnections); }

  public void setMaxConnections(int v) { setInt(maxConnections, v, null); }

////////////////////////////////////////////////////////////////
// idleTimeout
////////////////////////////////////////////////////////////////
  public static final Property idleTimeout = newProperty(0, 0L, BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to 0 milliseconds; its facets give a minimum of 0 and millisecond units.
  public long getIdleTimeout() { return getLong(idleTimeout); }

  public void setIdleTimeout(long v) { setLong(idleTimeout, v, null); }

////////////////////////////////////////////////////////////////
// trackConnections
////////////////////////////////////////////////////////////////
  public static final Property trackConnections = newProperty(0, false, null);

  // Defaults to false; the two counts below are plain properties, and this class does not update
  // them.
  public boolean getTrackConnections() { return getBoolean(trackConnections); }

  public void setTrackConnections(boolean v) { setBoolean(trackConnections, v, null); }

////////////////////////////////////////////////////////////////
// currentConnections
////////////////////////////////////////////////////////////////
  public static final Property currentConnections = newProperty(3, 0, null);

  // Starts at 0 and carries flags 3, while the settings above carry flags 0.
  public int getCurrentConnections() { return getInt(currentConnections); }

  public void setCurrentConnections(int v) { setInt(currentConnections, v, null); }

////////////////////////////////////////////////////////////////
// peakConnections
////////////////////////////////////////////////////////////////
  public static final Property peakConnections = newProperty(3, 0, null);

  // Starts at 0 with flags 3, like currentConnections; nothing in this class compares it with the
  // current count.
  public int getPeakConnections() { return getInt(peakConnections); }

  public void setPeakConnections(int v) { setInt(peakConnections, v, null); }

//region Type

  public Type getType() { return TYPE; }
  // getType returns this TYPE, so the struct reports its own type rather than BStruct's.
  public static final Type TYPE = Sys.loadType(BJettyConnectionLimit.class);

//endregion Type

}
