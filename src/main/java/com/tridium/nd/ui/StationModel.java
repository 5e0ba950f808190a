/*
 * Decides which parts of a Niagara station the station manager keeps subscribed, and creates new
 * station components with preset client connection settings. Only station components answer true
 * for having children to subscribe. Beneath them, the fox connection is always subscribed. A mixin
 * child is subscribed only when the registry accepts it as an agent on the parent's type and it
 * carries at least one concrete mixin manager agent; those agents also contribute extra
 * descendants to the subscription. The same two-step agent filter appears in both subscribeToChild
 * and getDescendantsToSubscribe, so the two methods agree only while those filters stay identical.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Device model for the station manager; subscribes to the fox connection and to
 * mixins that have a concrete mixin manager agent.
 */
public class StationModel extends DeviceModel
{ 
/////////////////////////////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////////////////////////////  

  public StationModel(BDeviceManager mgr) { super(mgr); }
  
/////////////////////////////////////////////////////////////////////////////////////////
// DeviceModel overrides
///////////////////////////////////////////////////////////////////////////////////////// 

  @Override
  protected boolean hasChildNeedingSubscribe(BComponent c)
  {
    // Only station components answer true; every other component type reports no child needing a
    // subscription.
    return c instanceof BNiagaraStation;
  }
  
  @Override
  protected boolean subscribeToChild(BComponent parent, BComponent child)
  {
    // A fox connection child is subscribed unconditionally, before any mixin check is made.
    if (child instanceof BFoxConnection) return true;
    
    // add any mixins that have a mgr agent
    if (child instanceof BIMixIn &&
      Sys.getRegistry().isAgent(child.getType().getTypeInfo(), parent.getType().getTypeInfo()))
    {
      AgentList agents = child.getAgents();
      
      // do check for manager agents
      agents = agents.filter(AgentFilter.is(BMixinMgrAgent.TYPE));
      
      // do filter check on agents
      agents = agents.filter(new AgentFilter()
      {
        public boolean include(AgentInfo agent)
        {
          // Drops interface and abstract agent types, leaving only agents that can be
          // instantiated; a mixin whose manager agents are all abstract is therefore not
          // subscribed.
          return !agent.getAgentType().isInterface() && !agent.getAgentType().isAbstract();
        }
      });
      
      // At least one concrete manager agent must remain for the mixin to be subscribed.
      return agents.size() > 0;
    }
    // Children that are neither fox connections nor qualifying mixins are not subscribed.
    return false;
  }

  @Override
  protected List<BComponent> getDescendantsToSubscribe(BComponent parent,
                                                     BComponent child)
  {
    // add any mixins that have a mgr agent
    if (child instanceof BIMixIn &&
      Sys.getRegistry().isAgent(child.getType().getTypeInfo(), parent.getType().getTypeInfo()))
    {
      AgentList agents = child.getAgents();
      
      // do check for manager agents
      agents = agents.filter(AgentFilter.is(BMixinMgrAgent.TYPE));
      
      // do filter check on agents
      agents = agents.filter(new AgentFilter()
      {
        public boolean include(AgentInfo agent)
        {
          return !agent.getAgentType().isInterface() && !agent.getAgentType().isAbstract();
        }
      });
      
      // get descendants from those agents
      if (agents.size() > 0)
      {
        List<BComponent> list = new ArrayList<BComponent>();
        // The cast to BMixinMgrAgent holds because the first filter kept only that agent type;
        // each agent instance appends the descendants it wants into the same list.
        agents.forEach(agent -> ((BMixinMgrAgent)agent.getInstance())
              .addDescendentsToManagerSubscription((BIMixIn)child, list));
        return list;
      }
    }
    // Non-mixins, mixins not registered as agents on the parent, and mixins without a concrete
    // manager agent contribute no descendants.
    return Collections.emptyList();
  }

  @Override
  public BComponent newInstance(MgrTypeInfo type) throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)type.newInstance();
    // New stations start with their client connection on port 4911 with Foxs enabled.
    station.getClientConnection().setPort(4911);
    station.getClientConnection().setUseFoxs(true);
    return station;
  }
  
  /**
   * Rows are shown in a BStationMgrTable bound to this model.
   */
  @Override
  protected BMgrTable makeTable() { return new BStationMgrTable(this); }
  
}
