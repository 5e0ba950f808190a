// Stand-in for the framework's agent filter (javax.baja.agent.AgentFilter): picks agents by type.
package javax.baja.agent;

import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo agent);

  /** Agents whose type is the given type. */
  public static AgentFilter is(Type type)
  {
    return new AgentFilter() { public boolean include(AgentInfo a) { return a.getAgentType().is(type); } };
  }
}
