// Stand-in for the framework's agent registry (javax.baja.agent): the agents (views, handlers) that
// apply to an object; the stand-in registry registers none, so a list is empty.
package javax.baja.agent;

public class AgentList
  implements Iterable<AgentInfo>
{
  public java.util.Iterator<AgentInfo> iterator() { return java.util.Arrays.asList(list()).iterator(); }

  public AgentList() {}
  public AgentList(AgentInfo[] agents) { this.agents = agents.clone(); }

  public int size() { return agents.length; }
  public AgentInfo get(int i) { return agents[i]; }
  /** The agent of the id ("module:Type"); null when it is not in the list. */
  public AgentInfo get(String agentId) { int i = indexOf(agentId); return i < 0 ? null : agents[i]; }
  /** Insert the agent at the index. */
  public void add(int index, AgentInfo agent)
  {
    AgentInfo[] a = new AgentInfo[agents.length + 1];
    System.arraycopy(agents, 0, a, 0, index);
    a[index] = agent;
    System.arraycopy(agents, index, a, index + 1, agents.length - index);
    agents = a;
  }
  /** The first agent; NoSuchAgentException when there is none. */
  /** The agents in order. */
  public AgentInfo[] list() { return agents.clone(); }

  /** The index of the agent of the id; -1 when it is not in the list. */
  public int indexOf(String agentId)
  {
    for (int i = 0; i < agents.length; i++) if (agents[i].getAgentId().equals(agentId)) return i;
    return -1;
  }

  /** The index of the agent (by its id); -1 when it is not in the list. */
  public int indexOf(AgentInfo agent) { return indexOf(agent.getAgentId()); }

  public void remove(int index)
  {
    AgentInfo[] a = new AgentInfo[agents.length - 1];
    System.arraycopy(agents, 0, a, 0, index);
    System.arraycopy(agents, index + 1, a, index, agents.length - index - 1);
    agents = a;
  }

  /** Removes the agent, if listed. */
  public void remove(AgentInfo agent) { if (agent != null) remove(agent.getAgentId()); }

  /** Removes the agent of the id, if listed. */
  public void remove(String agentId) { int i = indexOf(agentId); if (i >= 0) remove(i); }

  /** Adds the agent of the id at the bottom, unless it is listed already. */
  public void add(String agentId)
  {
    if (indexOf(agentId) >= 0) return;
    agents = java.util.Arrays.copyOf(agents, agents.length + 1);
    agents[agents.length - 1] = AgentInfo.make(agentId);
  }

  /** Moves the agent of the id to the bottom, if listed. */
  public void toBottom(String agentId)
  {
    int i = indexOf(agentId);
    if (i < 0) return;
    AgentInfo a = agents[i];
    System.arraycopy(agents, i + 1, agents, i, agents.length - i - 1);
    agents[agents.length - 1] = a;
  }

  public void swap(int a, int b) { AgentInfo t = agents[a]; agents[a] = agents[b]; agents[b] = t; }

  public AgentInfo getDefault() { if (agents.length == 0) throw new NoSuchAgentException(); return agents[0]; }
  /** The agents the predicate accepts. */
  public AgentList filter(java.util.function.Predicate<AgentInfo> p)
  {
    return new AgentList(java.util.Arrays.stream(agents).filter(p).toArray(AgentInfo[]::new));
  }

  /** The agents the filter accepts. */
  public AgentList filter(AgentFilter f)
  {
    return new AgentList(java.util.Arrays.stream(agents).filter(f::include).toArray(AgentInfo[]::new));
  }

  /** Moves the agent of the given type spec ("module:Type") to the top, if listed. */
  public void toTop(String agentId)
  {
    for (int i = 0; i < agents.length; i++)
    {
      if (!agents[i].getAgentId().equals(agentId)) continue;
      AgentInfo a = agents[i];
      System.arraycopy(agents, 0, agents, 1, i);
      agents[0] = a;
      return;
    }
  }

  private AgentInfo[] agents = new AgentInfo[0];

  /** The agents' ids in order (the first is the default). */
  public String toString() { return java.util.Arrays.toString(agents); }

  /** Adds the agent at the bottom, unless it is listed already. */
  public void add(AgentInfo agent)
  {
    if (indexOf(agent.getAgentId()) >= 0) return;
    agents = java.util.Arrays.copyOf(agents, agents.length + 1);
    agents[agents.length - 1] = agent;
  }

  /** Moves the agent to the top, if listed. */
  public void toTop(AgentInfo agent) { toTop(agent.getAgentId()); }
}
