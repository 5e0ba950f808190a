/*
 * Holds the Edge IO driver's tunable settings as one Niagara struct: poll delay in milliseconds,
 * whether comm-loss defaults are enabled, comm-loss timeout in seconds, and a debug level. The
 * annotation block and the Property constants below declare the same defaults and facets, so a
 * change to one must be matched in the other.
 */
package com.tridium.edgeIo.datatypes;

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
 * Base driver parameters consisting of poll delay, enable communication loss
 * defaults, communications loss timeout and debug level.
 */
@NiagaraType
@NiagaraProperties
({
  // The poll delay carries only a millisecond units facet, so no minimum or maximum is enforced
  // here.
  @NiagaraProperty(
    name = "pollDelay",
    type = "int",
    defaultValue = "200",
    facets = @Facet(name="BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
  ),
  @NiagaraProperty(
    name = "enableCommLossDefaults",
    type = "boolean",
    defaultValue = "true",
    facets = @Facet("BFacets.makeBoolean(\"enabled\", \"disabled\")")    
  ),
  @NiagaraProperty(
    name = "commLossTimeout",
    type = "int",
    defaultValue = "8",
    facets = @Facet("BFacets.makeInt(BUnit.getUnit(\"second\"), 8, 3600)")
  ),
  @NiagaraProperty(
    name = "debugLevel",
    type = "int",
    defaultValue = "0"
  )
})

public class BEdgeIoDriverParams extends BStruct
{
  public static final Property pollDelay = newProperty(0, 200, BFacets.make("units", BUnit.getUnit("millisecond")));

  public int getPollDelay() { return getInt(pollDelay); }

  public void setPollDelay(int v) { setInt(pollDelay, v, null); }

  public static final Property enableCommLossDefaults = newProperty(0, true, BFacets.makeBoolean("enabled", "disabled"));

  public boolean getEnableCommLossDefaults() { return getBoolean(enableCommLossDefaults); }

  public void setEnableCommLossDefaults(boolean v) { setBoolean(enableCommLossDefaults, v, null); }

  // The makeInt facet bounds the timeout to 8 through 3600 seconds, and the default of 8 sits
  // exactly at the lower bound.
  public static final Property commLossTimeout = newProperty(0, 8, BFacets.makeInt(BUnit.getUnit("second"), 8, 3600));

  public int getCommLossTimeout() { return getInt(commLossTimeout); }

  public void setCommLossTimeout(int v) { setInt(commLossTimeout, v, null); }

  // Debug level has no facets, so any int can be stored; it starts at 0.
  public static final Property debugLevel = newProperty(0, 0, null);

  public int getDebugLevel() { return getInt(debugLevel); }

  public void setDebugLevel(int v) { setInt(debugLevel, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoDriverParams.class);

}
