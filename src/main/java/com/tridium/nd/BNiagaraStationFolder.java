package com.tridium.nd;

import com.tridium.nd.point.BForceUpdateNiagaraPointsJob;
import com.tridium.nd.point.BINiagaraPointContainer;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDeviceFolder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraStationFolder is a folder for organizing BNiagaraStations
 * within a BNiagaraNetwork.
 */
@NiagaraType
@NiagaraAction(name = "forceUpdateNiagaraProxyPoints",flags = 128,returnType="BOrd")
public class BNiagaraStationFolder
  extends BDeviceFolder
  implements BINiagaraPointContainer
{
/*+ ------------ BEGIN baja-auto-generated code ------------- +*/
////////////////////////////////////////////////////////////////
// Action "forceUpdateNiagaraProxyPoints"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <i>forceUpdateNiagaraProxyPoints</i> action.
   * Queue up and execute a series of ForceUpdate jobs involving all the BNiagaraProxyExts 
   * in this component and its descendants.
   * @see com.tridium.nd.BNiagaraStationFolder#forceUpdateNiagaraProxyPoints()
   * @see com.tridium.nd.point.BNiagaraProxyExt
   */
  public static final Action forceUpdateNiagaraProxyPoints = newAction(128,null);
  
  /**
   * Invoke the <i>forceUpdateNiagaraProxyPoints</i> action.
   * Queue up and execute a series of ForceUpdate jobs involving all the BNiagaraProxyExts 
   * in this component and its descendants.
   * @see com.tridium.nd.BNiagaraStationFolder#forceUpdateNiagaraProxyPoints
   * @see com.tridium.nd.point.BNiagaraProxyExt
   */
  public BOrd forceUpdateNiagaraProxyPoints() { return (BOrd)invoke(forceUpdateNiagaraProxyPoints,null,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStationFolder.class);
  
/*+ ------------ END baja-auto-generated code -------------- +*/

//////////////////////////////////////////////////////////////////
// Component Parenting Overrides
//////////////////////////////////////////////////////////////////

  public void renamed(Property property, String oldName, Context context)
  {
    super.renamed(property, oldName, context);
    rebuildStationMap();
  }

  public void childParented(Property property, BValue child, Context context)
  {
    super.childParented(property, child, context);
    if (child instanceof BNiagaraStation ||
        child instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  public void childUnparented(Property property, BValue child, Context context)
  {
    super.childUnparented(property, child, context);
    if (child instanceof BNiagaraStation ||
        child instanceof BNiagaraStationFolder)
      rebuildStationMap();
  }

  void rebuildStationMap()
  {
    try
    {
      // we want network to know about all the stations in a big
      // ord name map, so find the network parent, and rebuild the map
      BNiagaraNetwork network = (BNiagaraNetwork)getNetwork();
      network.rebuildStationMap();
    }
    catch(Exception e) {} // ignore
  }

//////////////////////////////////////////////////////////////////
// Agents
//////////////////////////////////////////////////////////////////

  /**
   * Filter provisioning agents.
   */
  public AgentList getAgents(Context c)
  {
    return BNiagaraNetwork.filterProvAgentList(this, super.getAgents(c));
  }

  public List<BNiagaraProxyExt> getDescendantNiagaraProxyExts()
  {
    ArrayList<BNiagaraProxyExt> result = new ArrayList<BNiagaraProxyExt>();
    findNiagaraProxyExts( this, result );
    return result;
  }

  private static void findNiagaraProxyExts( BComplex comp, List<BNiagaraProxyExt> list )
  {
    for (SlotCursor<Property> c = comp.loadSlots().getProperties(); c.nextComponent(); )
    {
      BComponent kid = c.get().asComponent();
      if ( kid.getType().is( BNiagaraStation.TYPE ) )
      {
        list.addAll(((BNiagaraStation)kid).getDescendantNiagaraProxyExts());
      }
      else if ( kid.getType().is( BNiagaraStationFolder.TYPE  ) )
      {
        findNiagaraProxyExts( kid, list );
      }
    }
  }

  public BOrd doForceUpdateNiagaraProxyPoints(Context cx)
  {
    return new BForceUpdateNiagaraPointsJob(this).submit(cx);
  }

}
