/*
 * Holds connector tuning values as a Niagara struct of four integer properties: acceptor threads,
 * selector threads, output buffer size and output aggregation size. Beyond the plain get/set
 * pairs, it routes property validation to its parent component. When the struct sits in a slot of
 * a component, both validator lookups ask that component for the validator of that slot, so edits
 * to any of the four fields are checked by the parent's rules rather than the struct's own.
 */
package com.tridium.jetty;

import java.util.Optional;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  // Defaults and minimums here mirror the Property constants below. Only acceptorThreads allows
  // -1; the others stop at 0, and what the bounds mean is decided by the code that reads them.
  @NiagaraProperty(
    name = "acceptorThreads",
    type = "int",
    defaultValue = "-1",
    facets = @Facet(name = "BFacets.MIN", value = "-1")
  ),
  @NiagaraProperty(
    name = "selectorThreads",
    type = "int",
    defaultValue = "0",
    facets = @Facet(name = "BFacets.MIN", value = "0")
  ),
  @NiagaraProperty(
    name = "outputBufferSize",
    type = "int",
    defaultValue = "0",
    facets = @Facet(name = "BFacets.MIN", value = "0")
  ),
  @NiagaraProperty(
    name = "outputAggregationSize",
    type = "int",
    defaultValue = "0",
    facets = @Facet(name = "BFacets.MIN", value = "0")
  )
})
public class BJettyServerConnector extends BStruct
{

////////////////////////////////////////////////////////////////
// acceptorThreads
////////////////////////////////////////////////////////////////

  public static final Property acceptorThreads = newProperty(0, -1, BFacets.make(BFacets.MIN, -1));

  public int getAcceptorThreads() { return getInt(acceptorThreads); }

  public void setAcceptorThreads(int v) { setInt(acceptorThreads, v, null); }

////////////////////////////////////////////////////////////////
// selectorThreads
////////////////////////////////////////////////////////////////

  public static final Property selectorThreads = newProperty(0, 0, BFacets.make(BFacets.MIN, 0));

  public int getSelectorThreads() { return getInt(selectorThreads); }

  public void setSelectorThreads(int v) { setInt(selectorThreads, v, null); }

////////////////////////////////////////////////////////////////
// outputBufferSize
////////////////////////////////////////////////////////////////

  public static final Property outputBufferSize = newProperty(0, 0, BFacets.make(BFacets.MIN, 0));

  public int getOutputBufferSize() { return getInt(outputBufferSize); }

  public void setOutputBufferSize(int v) { setInt(outputBufferSize, v, null); }

////////////////////////////////////////////////////////////////
// outputAggregationSize
////////////////////////////////////////////////////////////////

  public static final Property outputAggregationSize = newProperty(0, 0, BFacets.make(BFacets.MIN, 0));

  public int getOutputAggregationSize() { return getInt(outputAggregationSize); }

  public void setOutputAggregationSize(int v) { setInt(outputAggregationSize, v, null); }

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJettyServerConnector.class);

//endregion Type

  @Override
  public IPropertyValidator getPropertyValidator(final Property[] properties, final Context cx)
  {
    // Looks up the slot this struct occupies in its parent. When that slot is found, every
    // property in the array is validated through that one slot's validator. When it is null, as
    // for a struct not mounted in a component, the base validator for the given properties is
    // returned.
    return Optional.ofNullable(getPropertyInParentComponent())
            .map(prop -> getParentComponent().getPropertyValidator(prop, cx))
            .orElse(super.getPropertyValidator(properties, cx));
  }

  @Override
  public IPropertyValidator getPropertyValidator(final Property prop, final Context cx)
  {
    // Uses the same routing as the array form, for a single property: the parent's validator for
    // the enclosing slot wins, and the base lookup for prop is the fallback.
    return Optional.ofNullable(getPropertyInParentComponent())
            .map(property -> getParentComponent().getPropertyValidator(property, cx))
            .orElse(super.getPropertyValidator(prop, cx));
  }
}
