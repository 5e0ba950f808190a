// Stand-in for the framework's agent registry entry (javax.baja.agent.AgentInfo): an agent type.
package javax.baja.agent;

import javax.baja.sys.Type;

public class AgentInfo
{
  public AgentInfo(Type agentType) { this.agentType = agentType; this.agentId = null; }
  /** An agent known by its id ("module:Type") only, as a list adds it by name. */
  public AgentInfo(String agentId) { this.agentType = null; this.agentId = agentId; }

  public javax.baja.registry.TypeInfo getAgentType() { return agentType == null ? null : agentType.getTypeInfo(); }
  public javax.baja.sys.BIcon getIcon(javax.baja.sys.Context cx) { return agentType.getInstance().getIcon(); }
  /** The permissions a user needs on the target to use the agent: the stand-in's agents need none. */
  public javax.baja.security.BPermissions getRequiredPermissions() { return javax.baja.security.BPermissions.none; }
  public String getAgentId() { return agentId != null ? agentId : agentType.getTypeSpec().toString(); }
  public String getDisplayName(javax.baja.sys.Context cx) { return agentType.getDisplayName(cx); }
  public Object getInstance() { return agentType.getInstance(); }

  private final Type agentType;
  private final String agentId;
}
