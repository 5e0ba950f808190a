/*
 * Builds the nav menu for a session nav node by asking the registry which agent of this type is
 * registered for the node's view type. The default such agent then builds the menu from the node's
 * session through makeSessionMenu.
 */
package com.tridium.platform.ui;

import com.tridium.platform.BSessionNavNode;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

public class BSessionNavNodeMenuAgent
   extends BNavMenuAgent
{
   public static final BSessionNavNodeMenuAgent INSTANCE = new BSessionNavNodeMenuAgent();

/**
 * @return the Type for this instance.
 */
   public Type getType() { return TYPE; }

/**
 * Static initializer for the type.
 */
   public static final Type TYPE = Sys.loadType(BSessionNavNodeMenuAgent.class);

   /**
    * Returns null when no matching agent is registered; the default agent is cast to this class,
    * which the filter on its type allows.
    */
   protected final BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
   {
      BSessionNavNode node = (BSessionNavNode)target;
                  
      AgentList agentTypeList = Sys.getRegistry().getAgents(
         node.getViewType().getTypeInfo()).filter(agentFilter);
      if (agentTypeList.size() == 0)
      {
         return null;
      }
      
      AgentInfo agentType = agentTypeList.getDefault();
      BSessionNavNodeMenuAgent agent =
         (BSessionNavNodeMenuAgent)agentType.getInstance();
      return agent.makeSessionMenu(owner, node.getNavSession());
   }
   
   /**
    * This base version returns no menu, so an agent that does not override it gives null from
    * doMakeMenu.
    */
   protected BMenu makeSessionMenu(BWidget owner, BISession session)
   {
      return null;
   }

   /**
    * Keeps only agents whose type is this class or a subtype.
    */
   private static AgentFilter agentFilter = AgentFilter.is(BSessionNavNodeMenuAgent.TYPE);
}
