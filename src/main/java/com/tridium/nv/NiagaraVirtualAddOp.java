/*
 * Turns one BSlotInfo into a slot added on a virtual component under a chosen local name. run
 * builds facets first, then the value, then may swap in a property substitute whose read can
 * filter the facets, then derives flags from the final value and facets, and adds only if the name
 * is free and the parent's add check passes. A component that was actually added is kept for
 * getAddedComponent.
 */
package com.tridium.nv;

import com.tridium.nv.point.BVirtualAction;

import java.util.Optional;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.status.BStatusString;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

final class NiagaraVirtualAddOp {

  private NiagaraVirtualAddOp(BSlotInfo info, String virtualSlotName) {
    this.info = info;
    this.virtualSlotName = virtualSlotName;
  }

  static NiagaraVirtualAddOp make(BSlotInfo info, String virtualSlotName) {
    return new NiagaraVirtualAddOp(info, virtualSlotName);
  }

  /**
   * A component becomes a new virtual component and an action becomes a BVirtualAction with the
   * merged facets. Anything else takes the info's default value, or a fresh instance of its
   * typeSpec, or a BStatusString when that lookup or instantiation throws.
   */
  private BValue makeValue(final BNiagaraVirtualComponent vParent, final BFacets newFacets) {

    BValue val = null;

    //check to see if the slot is a component if it is, we need to make a virtual component
    if (info.getIsComponent()) {
      BNiagaraVirtualComponent vComp;
      val = vComp = BNiagaraVirtualComponent.make(BTypeSpec.make(info.getTypeSpec()));
      vComp.getNiagaraVirtualCompInfo().setTypeSpec(info.getTypeSpec());

      // With no ord supplied, the child's ord is built from the parent's ord plus the remote slot
      // name.
      if (info.getSlotOrd().isNull()) {
        vComp.getNiagaraVirtualCompInfo().setSlotOrd(NiagaraVirtualUtil.addSlotNameToOrd(vParent.getNiagaraVirtualCompInfo().getSlotOrd(), info.getSlotName()));
      }
      else {
        vComp.getNiagaraVirtualCompInfo().setSlotOrd(info.getSlotOrd());
      }

      vComp.makeIcon(info.getSlotIcon());
      vComp.setMappedToNiagaraVirtual(info.getIsNiagaraVirtual());
    }
    else if (info.getSlotType().isAction()) {
      Type paramType = null;
      // An empty spec skips the lookup, and a failed lookup leaves the type null, so the action is
      // still built.
      if (info.getTypeSpec().length() > 0) {
        try {
          paramType = Sys.getType(info.getTypeSpec());
        }
        catch (Exception e) {}
      }

      Type returnType = null;
      if (info.getReturnTypeSpec().length() > 0) {
        try {
          returnType = Sys.getType(info.getReturnTypeSpec());
        }
        catch (Exception e) {}
      }
      val = new BVirtualAction(info.getSlotName(), "", returnType, paramType, info.getSlotFlags(), BFacets.make(info.getFacets(), newFacets));
    }
    else {
      //Set the default value.
      val = info.getDefaultValue();

      //if We do not have a default value set then set to a new BValue
      if (val == null) {
        try {
          val = (BValue) Sys.getType(info.getTypeSpec()).getInstance();
        }
        catch (Exception ex) {
          val = new BStatusString();
        }
      }
    }
    return val;
  }

  /**
   * nVirtualFroz is always set. nVirtualSN is added only on a name mismatch: virtual name x1 with
   * remote name x adds nVirtualSN x. Components also record their typeSpec.
   */
  private BFacets makeFacets() {
    BFacets facets = info.getFacets();

    //add 'nVirtualFroz' facet, set to true if this slot is frozen
    facets = BFacets.make(facets, "nVirtualFroz", BBoolean.make(info.getIsFrozen()));

    //add 'nVirtualSN' facet if the local slot name is different from remote actual name
    if (!virtualSlotName.equals(info.getSlotName()))
      facets = BFacets.make(facets, "nVirtualSN", BString.make(info.getSlotName()));

    if (info.getIsComponent())
      facets = BFacets.make(facets, "nVirtualTS", BString.make(info.getTypeSpec()));

    return facets;
  }

  /**
   * Example: a read-only property with slotFlags 0x4 gives 0x4|1=0x5, and clearing 0x2 keeps 0x5.
   * A component with slotFlags 0x6 gives 0x2006, then 0x2004.
   */
  private int makeSlotFlags(BValue val, BFacets facets) {

    int flags = 0;
    if (!info.getIsComponent()) {
      if (info.getSlotType() == BSlotType.property) {
        if (!info.getIsWritable())
          flags = info.getSlotFlags() | 1; // readonly
        else {
          flags = NiagaraVirtualUtil.getVirtualFlags(val, info.getSlotFlags(), facets);
        }
      }
      else {
        // Actions and topics keep the flags from the info unchanged.
        flags = info.getSlotFlags();
      }
    }
    else {
      flags = info.getSlotFlags() | 0x2000;
    }
    flags = flags & ~2; // always clear flag bit 0x2
    return flags;
  }

  Property run(BNiagaraVirtualComponent vParent) {
    BFacets facets = makeFacets();
    BValue val = makeValue(vParent, facets);

    //need immediate nvRead since we potentially need facets
    if (val instanceof BINiagaraVirtualPropertySubstitute) {
      BINiagaraVirtualPropertySubstitute sub = (BINiagaraVirtualPropertySubstitute) val;
      sub.nvRead(vParent, val, NiagaraVirtualPropertyHandler.readUpdateContext);
      facets = sub.nvFilterFacets(facets);
    }
    else {
      // Looks for a substitute agent registered on the typeSpec's type. The default agent is read
      // and then replaces val. Any failure, such as an unknown typeSpec, leaves val and facets as
      // they were.
      try {
        Type t = Sys.getType(info.getTypeSpec());
        AgentList list = Sys.getRegistry().getAgents(t.getTypeInfo()).filter(AgentFilter.is(BINiagaraVirtualPropertySubstitute.TYPE));
        if (list.size() > 0) {
          BINiagaraVirtualPropertySubstitute sub = (BINiagaraVirtualPropertySubstitute) list.getDefault().getInstance();
          sub.nvRead(vParent, val, NiagaraVirtualPropertyHandler.readUpdateContext);
          facets = sub.nvFilterFacets(facets);
          val = (BValue) sub;
        }
      }
      catch (Exception e) {
      }
    }

    // Flags come after substitution so they reflect the final value and the filtered facets.
    int flags = makeSlotFlags(val, facets);
    BFormat displayName = info.getSlotDisplayName();

    // Stays null when the name is taken, the add check fails, or add throws.
    Property prop = null;

    //check proxy.add security before adding the slot
    if (vParent.getProperty(virtualSlotName) == null && vParent.checkVirtualAdd(info, val, facets, flags)) {
      //update the display names before adding to the station
      NiagaraVirtualUtil.updateDisplayNames(vParent, virtualSlotName, displayName);

      //Now Add slot
      try {
        // Both exceptions are swallowed and leave prop null; vCompAdded is set only after a
        // successful add.
        prop = vParent.add(virtualSlotName, val, flags, facets, null);
        if (val instanceof BNiagaraVirtualComponent)
          vCompAdded = Optional.of((BNiagaraVirtualComponent) val);
      }
      catch (AlreadyParentedException ape) {
      }
      catch (DuplicateSlotException dse) {
      }
    }

    return prop;
  }

  /**
   * Stays empty unless run added a virtual component.
   */
  Optional<BNiagaraVirtualComponent> getAddedComponent() {
    return vCompAdded;
  }

  // fields
  private BSlotInfo info;
  private String virtualSlotName;
  private Optional<BNiagaraVirtualComponent> vCompAdded = Optional.empty();
}
