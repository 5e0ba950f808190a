/*
 * A virtual component that rejects every virtual slot add: doCheckVirtualAdd returns false
 * whatever slot, value, facets or flags it is given.
 */
package com.tridium.nv.comps;

import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BSlotInfo;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraVirtualStubComponent
  extends BNiagaraVirtualComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStubComponent.class);

  @Override
  public final boolean doCheckVirtualAdd(BSlotInfo dstSlotInfo, BValue value, BFacets facets, int flags)
  {
    // The method is final, so no subclass can turn virtual adds back on.
    return false;
  }
}
