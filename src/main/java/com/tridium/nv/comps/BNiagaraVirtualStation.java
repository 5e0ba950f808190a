package com.tridium.nv.comps;

import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BSlotInfo;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A niagara virtual component subclass for stations that keeps a virtual gateway
 * of a station from being added under itself or under another virtual of the same station.
 */
public abstract class BNiagaraVirtualStation extends BNiagaraVirtualComponent
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualStation.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Virtual Component
////////////////////////////////////////////////////////////////
  
  @Override
  public final boolean doCheckVirtualAdd(BSlotInfo info, BValue val, BFacets facets, int flags)
  {
    try
    {
      // only properties are checked
      if (!info.getSlotType().isProperty())
        return true;

      // The virtualsEnabled slot is never added through a virtual station.
      if (info.getSlotName().equals("virtualsEnabled"))
      {
        return false;
      }

      // if the slot is not a vNVG, we pass it directly to the station
      if (!Sys.getType(info.getTypeSpec()).is(BNiagaraVirtualGateway.TYPE))
      {
        return true;
      }

      // this is a vNVG so we fail if the station name matches the local station
      if (getStationName().equals(Sys.getStation().getStationName()))
      {
        return false;
      }
      // this is a vNVG so we fail if the station name matches the remote gateway
      if (getName().equals(getNiagaraVirtualGateway().getStationAdapter().getStationName()))
      {
        return false;
      }
      // Refuses the add if any ancestor virtual station has the same station name, which would
      // nest a station inside itself.
      return findParentVirtualStation((BNiagaraVirtualComponent) getParent());
    }
    catch (Exception err)
    {
      // Any failure, such as an unknown type spec or no local station, lets the add through.
      return true;
    }
  }

  public abstract String getStationName();


  private boolean findParentVirtualStation(BNiagaraVirtualComponent vComp) throws Exception
  {
    // Reaching the top of the virtual tree without a match means the add is allowed.
    if (vComp == null)
    {
      return true;
    }
    if (vComp instanceof BNiagaraVirtualStation)
    {
      String remoteName = ((BNiagaraVirtualStation) vComp).getStationName();
      if (remoteName.equals(getStationName()))
      {
        return false;
      }
    }
    // The cast throws once the parent is no longer a virtual component; the caller's catch then
    // allows the add.
    return findParentVirtualStation((BNiagaraVirtualComponent) vComp.getParent());
  }

}
