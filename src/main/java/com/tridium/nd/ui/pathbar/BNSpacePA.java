package com.tridium.nd.ui.pathbar;

import com.tridium.sys.station.BStationScheme;
import com.tridium.workbench.pathbar.BPathBarAgent;
import com.tridium.workbench.pathbar.BStationPA;

import java.util.ArrayList;
import java.util.Collections;

import javax.baja.agent.AgentFilter;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNSpacePA is the path bar agent for ord scheme 'n'. Instead of making
 * BNSpace queries, it generates multiple agents based on this agent's ord
 * and the queries of the resolved space's nav ord.
 */
public class BNSpacePA
  extends BPathBarAgent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.nd.ui.pathbar.BNSpacePA(94018613)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNSpacePA.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Explode this agent into the path bar agents of each query of the
   * space's nav ord relative to its session.
   */
  @Override
  public BPathBarAgent[] explode()
  {
    // get the agent's query body
    String q = query().getBody();
    // if the query body is empty, return a station path bar agent
    if (q.isEmpty())
    {
      // An empty body names no space to resolve, so a single station agent at the base is
      // returned.
      BStationPA localAgent = new BStationPA();
      localAgent.setAgentOrd(base(), BStationScheme.INSTANCE.parse(""));
      return new BPathBarAgent[] { localAgent };
    }
    
    // resolve the target space that this agent was created to explode
    BComponentSpace space = (BComponentSpace)BOrd.make(base(), query()).get();
    BOrd spaceOrdInSession = space.getOrdInSession();
    // get the queries in the space's ordInSession. if the component space
    // is the local station space, there is a single empty "station:" query
    OrdQuery[] spaceQueries = spaceOrdInSession.parse();
    // A local station space reports a single "station:" query with an empty body; it is treated
    // like an empty query body and yields one station agent.
    if ((spaceQueries.length == 1)
      && spaceQueries[0].getScheme().equals(BStationScheme.INSTANCE.getId())
      && spaceQueries[0].getBody().isEmpty())
    {
      // here we know that the space is local, and it's just the host
      BStationPA localAgent = new BStationPA();
      localAgent.setAgentOrd(base(), BStationScheme.INSTANCE.parse(""));
      return new BPathBarAgent[] { localAgent };
    }
    
    // get the navOrd relative to the session NavOrd, to create a series of queries
    // that can be combined together with the progressive source ord to create
    // destination ords.
    spaceOrdInSession = space.getNavOrd().relativizeToSession();
    spaceQueries = spaceOrdInSession.parse();

    // the source ords are built from the session's nav ord
    BOrd sessionNavOrd = space.getSession().getNavOrd();
    
    // compose the agents
    ArrayList<BPathBarAgent> agents = new ArrayList<BPathBarAgent>();
    // Each nav query gets an agent whose source ord is the session nav ord plus every earlier
    // query; for queries [a, b, c], index 2 uses session + a + b and targets c.
    for (int i = 0; i < spaceQueries.length; i++)
    {
      // Index 0 has no preceding queries, so the bare session nav ord is the source rather than an
      // empty sub-ord.
      BOrd sourceOrd = (i == 0 ? sessionNavOrd : BOrd.make(sessionNavOrd, spaceOrdInSession.getSubOrd(0, i)));
      BOrdScheme scheme = BOrdScheme.lookup(spaceQueries[i].getScheme());
      // The scheme must register a path bar agent as its default; otherwise the lookup or cast
      // fails and the explode aborts.
      BPathBarAgent agent = (BPathBarAgent)scheme.getAgents().filter(pathBarAgentFilter).getDefault().getInstance();
      agent.setAgentOrd(sourceOrd, spaceQueries[i]);
      // Each agent is exploded in turn and its results are flattened in query order, so the path
      // bar reads from the session outward.
      Collections.addAll(agents, agent.explode());
    }
    return agents.toArray(new BPathBarAgent[agents.size()]);
  }

  /**
   * Selects agents of the path bar type out of each scheme's registered agents.
   */
  static final AgentFilter pathBarAgentFilter = AgentFilter.is(BPathBarAgent.TYPE);

}
