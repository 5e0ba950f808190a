package com.tridium.platform;

import java.util.Comparator;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BIAgent;
import javax.baja.naming.BISession;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSessionNavNodeFactory creates and holds the
 * {@link com.tridium.platform.BSessionNavNode} instances for a session.
 *
 */

public abstract class BSessionNavNodeFactory
    extends BObject
    implements BIAgent
{
////////////////////////////////////////////////////////////////
// Niagara Type Information
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionNavNodeFactory.class);


////////////////////////////////////////////////////////////////
// Factory Creation
////////////////////////////////////////////////////////////////

  /**
   * For every concrete BSessionNavNodeFactory agent on the session, construct
   * an instance and return it.  The returned node factories are already
   * connected if the session is connected.
   */
  public static BSessionNavNodeFactory[] makeFor(BISession session)
  {
    // Only agents registered on the session as this type are considered.
    AgentInfo[] agents = ((BObject)session).getAgents().filter(AgentFilter.is(TYPE)).list();
    Array<BSessionNavNodeFactory> resultArray = new Array<BSessionNavNodeFactory>(BSessionNavNodeFactory.class);

    for (AgentInfo agent : agents)
    {
      // Abstract and interface agent types cannot be instantiated, so they are skipped.
      if (agent.getAgentType().isAbstract() || agent.getAgentType().isInterface())
      {
        continue;
      }
      BSessionNavNodeFactory factory = (BSessionNavNodeFactory)agent.getAgentType().getInstance();
      // The session must be set before connect, since connect runs right after for connected
      // sessions.
      factory.setNavSession(session);
      resultArray.add(factory);
      // Factories for a session that is not yet connected are returned unconnected and must be
      // connected by the caller later.
      if (session.isConnected())
      {
        factory.connect();
      }
    }
    return (BSessionNavNodeFactory[]) resultArray.trim();
  }

////////////////////////////////////////////////////////////////
// Connection Lifecycle Methods
////////////////////////////////////////////////////////////////

  public abstract void connect();

  /**
   * No-op by default. Subclasses that hold resources from connect override it.
   */
  public void disconnect()
  {
  }

////////////////////////////////////////////////////////////////
// Nav Node Lookup
////////////////////////////////////////////////////////////////

  /**
   * See if there is a nav node under this factory with this
   * nav name
   *
   * @param navName the Java unicode name of the desired nav node
   * @return the nav node, or null
   */
  public final BSessionNavNode getNavNode(String navName)
  {
    // Returns null until setNavNodes has run. If several nodes share a nav name, the first match
    // wins.
    if (navNodes != null)
    {
      for (int i = 0; i < navNodes.size(); i++)
      {
        if (((BINavNode)navNodes.get(i)).getNavName().equals(navName))
        {
          return (BSessionNavNode)navNodes.get(i);
        }
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Object Callback Parameter Setters/Getters
////////////////////////////////////////////////////////////////

  /**
   * Sets the parent session value.
   */
  public void setNavSession(BISession value) { session = value; }

  /**
   * Accessor for the parent session associated with this factory.
   */
  public final BISession getNavSession() { return session; }

  /**
   * Gets the navigation nodes contained by this factory.
   */
  public final Array<BINavNode> getNavNodes() { return navNodes; }

  /**
   * Sets the Array of BSessionNavNode callback objects associated with this Factory.
   */
  protected final void setNavNodes(Array<BINavNode> value) { navNodes = value; }

  /**
   * Sets the Array of BSessionNavNode callback objects associated with this Factory.
   */
  protected final void setNavNodes(BSessionNavNode[] value) { setNavNodes(new Array<BINavNode>(value)); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Array<BINavNode> navNodes;
  private BISession session;

  /**
   * Sorts by display name looked up with no context, in case-sensitive String order, so "Zeta"
   * sorts before "alpha".
   */
  public static Comparator<BINavNode> NAV_NODE_COMPARATOR =
          (o1, o2) ->
          {
            String name1 = o1.getNavDisplayName(null);
            String name2 = o2.getNavDisplayName(null);
            return name1.compareTo(name2);
          };
}
