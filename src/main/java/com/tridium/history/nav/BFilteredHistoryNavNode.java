package com.tridium.history.nav;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryNavNode provides a filtered view of a history space, device,
 * folder, or list of histories.
 *
 */
public abstract class BFilteredHistoryNavNode 
  extends BObject 
  implements BINavNode, BIAgent
{
  /**
   * Create a filtered history nav node for the given object.  If the object
   * is a nav node with a filtered history nav node agent, that agent wraps
   * the node with the given filters.  Otherwise the history space resolved
   * from the object is wrapped, or null is returned if it cannot be resolved.
   */
  public static final BFilteredHistoryNavNode make(BObject node, IFilter deviceFilter, IFilter historyFilter, IFilter folderFilter)
  {
    AgentList agents = node.getAgents().filter(AgentFilter.is(TYPE));
    // Non-nav objects, and nav nodes with no agent, fall back to the history space, which is
    // given the same filters.
    if (node instanceof BINavNode && agents.size() != 0)
    {
      BFilteredHistoryNavNode fhnn = (BFilteredHistoryNavNode) agents.getDefault().getInstance();
      fhnn.setHistoryNavNode((BINavNode) node);
      fhnn.setDeviceFilter(deviceFilter);
      fhnn.setHistoryFilter(historyFilter);
      fhnn.setFolderFilter(folderFilter);
      return fhnn;
    }
    else
    {
      try
      {
        // Throws if the ord cannot resolve or resolves to something other than a history space;
        // the error is printed and null is returned.
        BHistorySpace space = (BHistorySpace)BOrd.make("history:").get(node);
        return new BFilteredHistorySpace(space, deviceFilter, historyFilter, folderFilter);
      }
      catch (Exception e)
      {
        System.out.println("Cannot resolve history space.");
        e.printStackTrace();
      }
    }
    return null;
  }
  
  public Type getType() { return TYPE; }
  
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////
  
  public BINavNode getHistoryNavNode()
  {
    return this.historyNavNode;
  }

  public void setHistoryNavNode(BINavNode historyNavNode)
  {
    this.historyNavNode = historyNavNode;
  }
  
  public IFilter getDeviceFilter()
  {
    return this.deviceFilter;
  }

  public void setDeviceFilter(IFilter deviceFilter)
  {
    this.deviceFilter = deviceFilter;
  }
  
  public IFilter getHistoryFilter()
  {
    return this.historyFilter;
  }

  public void setHistoryFilter(IFilter historyFilter)
  {
    this.historyFilter = historyFilter;
  }

  public IFilter getFolderFilter()
  {
    return folderFilter;
  }

  public void setFolderFilter(IFilter folderFilter)
  {
    this.folderFilter = folderFilter;
  }

  ////////////////////////////////////////////////////////////////
  // BINavNode
  ////////////////////////////////////////////////////////////////

  public String getNavName()
  {
    return historyNavNode.getNavName();
  }

  public String getNavDisplayName(Context cx)
  {
    return historyNavNode.getNavDisplayName(cx);
  }
  
  public String getNavDescription(Context cx)
  {
    return historyNavNode.getNavDescription(cx);
  }

  public BINavNode getNavParent()
  {
    return historyNavNode.getNavParent();
  }
  
  /**
   * Subclasses override this to return true regardless of the wrapped node.
   */
  public boolean hasNavChildren()
  {
    return historyNavNode.hasNavChildren();
  }

  public BOrd getNavOrd()
  {
    return historyNavNode.getNavOrd();
  }
  
  public BIcon getNavIcon()
  {
    return historyNavNode.getNavIcon();
  }
  
  ////////////////////////////////////////////////////////////////
  // Children
  ////////////////////////////////////////////////////////////////

  public BINavNode getNavChild(String navName)
  {
    return historyNavNode.getNavChild(navName);
  }
  
  public BINavNode resolveNavChild(String name)
  {
    return historyNavNode.resolveNavChild(name);
  }

  public BINavNode[] getNavChildren()
  {
    return historyNavNode.getNavChildren();
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFilteredHistoryNavNode.class);
  
  /**
   * Every delegate call dereferences this without a check, so it must be set before the node is
   * used; the no-argument constructors leave it null.
   */
  BINavNode historyNavNode;
  IFilter deviceFilter;
  IFilter historyFilter;
  IFilter folderFilter;

}
