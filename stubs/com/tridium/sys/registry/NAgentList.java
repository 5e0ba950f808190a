// Stand-in for the framework's registry (com.tridium.sys.registry.NAgentList): an agent list the
// registry builds up.
package com.tridium.sys.registry;

import javax.baja.agent.AgentList;

public class NAgentList extends AgentList
{
  public NAgentList() {}
}
