/*
 * Holds the settings for a request-limiting Quality of Service filter as a Niagara struct of six
 * properties: an on/off flag, a cap on requests handled at once, a priority ceiling, a wait time,
 * a suspend time and a managed-attribute flag. Each value is read and written through its get/set
 * pair over the struct's property store. The filter is configured by the code that reads these
 * values, and nothing here checks how the values relate to one another.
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
 * BJettyQoSFilter provides a means of configuring Jetty's Quality of Service filter.  This filter will limit the maximum number of
 * requests being handled at a time.
 */
@NiagaraType
@NiagaraProperties({
  // Each annotation here repeats the default and facets of the matching Property constant further
  // down, so both must be kept in step when either is edited.
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "maxRequests",
    type = "int",
    defaultValue = "10",
    facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
          name = "maxPriority",
          type = "int",
          defaultValue = "10",
          facets = @Facet(name = "BFacets.MIN", value = "1")
  ),
  @NiagaraProperty(
    name = "waitMs",
    type = "long",
    defaultValue = "50",
    facets = {
      @Facet(name = "BFacets.MIN", value = "50"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "suspendMs",
    type = "long",
    defaultValue = "-1",
    facets = {
      @Facet(name = "BFacets.MIN", value = "-1"),
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
  ),
  @NiagaraProperty(
    name = "managedAttr",
    type = "boolean",
    defaultValue = "false"
  ),
})
public class BJettyQoSFilter extends BStruct
{

////////////////////////////////////////////////////////////////
// enabled
////////////////////////////////////////////////////////////////
  public static final Property enabled = newProperty(0, false, null);

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// maxRequests
////////////////////////////////////////////////////////////////
  public static final Property maxRequests = newProperty(0, 10, BFacets.make(BFacets.MIN, 1));

  public int getMaxRequests() { return getInt(maxRequests); }

  public void setMaxRequests(int v) { setInt(maxRequests, v, null); }

////////////////////////////////////////////////////////////////
// maxPriority
////////////////////////////////////////////////////////////////

  public static final Property maxPriority = newProperty(0, 10, BFacets.make(BFacets.MIN, 1));

  // Priority has the same default and minimum as maxRequests, 10 and 1, but is stored as a
  // separate property and can be set on its own.
  public int getMaxPriority() { return getInt(maxPriority); }

  public void setMaxPriority(int v) { setInt(maxPriority, v, null); }

////////////////////////////////////////////////////////////////
// waitMs
////////////////////////////////////////////////////////////////
  public static final Property waitMs = newProperty(0, 50, BFacets.make(BFacets.make(BFacets.MIN, 50), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to 50 ms, which is also the declared minimum, so the default sits at the bottom of
  // the allowed range.
  public long getWaitMs() { return getLong(waitMs); }

  public void setWaitMs(long v) { setLong(waitMs, v, null); }

////////////////////////////////////////////////////////////////
// suspendMs
////////////////////////////////////////////////////////////////
  public static final Property suspendMs = newProperty(0, -1, BFacets.make(BFacets.make(BFacets.MIN, -1), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  // Defaults to -1, which is also the declared minimum. It is the only negative value the facets
  // admit, and its meaning is left to the code that reads it.
  public long getSuspendMs() { return getLong(suspendMs); }

  public void setSuspendMs(long v) { setLong(suspendMs, v, null); }

////////////////////////////////////////////////////////////////
// managedAttr
////////////////////////////////////////////////////////////////
  public static final Property managedAttr = newProperty(0, false, null);

  // A plain boolean returned as stored, false by default; no other property in this struct depends
  // on it.
  public boolean getManagedAttr() { return getBoolean(managedAttr); }

  public void setManagedAttr(boolean v) { setBoolean(managedAttr, v, null); }

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJettyQoSFilter.class);

//endregion Type

}
