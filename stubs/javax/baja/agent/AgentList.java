// Stand-in for the framework's agent registry (javax.baja.agent): the agents (views, handlers) that
// apply to an object; the stand-in registry registers none, so a list is empty.
package javax.baja.agent;

public class AgentList
{
  public AgentList() {}
  public AgentList(AgentInfo[] agents) { this.agents = agents.clone(); }

  public int size() { return agents.length; }
  public AgentInfo get(int i) { return agents[i]; }
  /** The first agent, or null. */
  public AgentInfo getDefault() { return agents.length == 0 ? null : agents[0]; }
  /** The agents the filter accepts. */
  public AgentList filter(AgentFilter f)
  {
    return new AgentList(java.util.Arrays.stream(agents).filter(f::include).toArray(AgentInfo[]::new));
  }

  private AgentInfo[] agents = new AgentInfo[0];
}
