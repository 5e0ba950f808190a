// Stand-in for the framework's agent registry entry (javax.baja.agent.AgentInfo): an agent type.
package javax.baja.agent;

import javax.baja.sys.Type;

public class AgentInfo
{
  public AgentInfo(Type agentType) { this.agentType = agentType; }

  public Type getAgentType() { return agentType; }
  public String getAgentId() { return agentType.getTypeSpec().toString(); }
  public String getDisplayName(javax.baja.sys.Context cx) { return agentType.getDisplayName(cx); }
  public Object getInstance() { return agentType.getInstance(); }

  private final Type agentType;
}
