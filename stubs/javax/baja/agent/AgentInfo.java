// Stand-in for the framework's agent registry entry (javax.baja.agent.AgentInfo): an agent type, or a
// component that is an agent itself (a px view). make() gives the entry of a type or of an id.
package javax.baja.agent;

import javax.baja.sys.Type;

public interface AgentInfo
{
  javax.baja.registry.TypeInfo getAgentType();
  javax.baja.sys.BIcon getIcon(javax.baja.sys.Context cx);
  /** The permissions a user needs on the target to use the agent: the stand-in's agents need none. */
  default javax.baja.security.BPermissions getRequiredPermissions() { return javax.baja.security.BPermissions.none; }
  String getAgentId();
  String getDisplayName(javax.baja.sys.Context cx);
  javax.baja.sys.BObject getInstance();
  /** The types the agent is registered on. */
  default javax.baja.registry.TypeInfo[] getAgentOn()
  {
    return getAgentType() == null ? new javax.baja.registry.TypeInfo[0] : javax.baja.sys.Sys.getRegistry().getAgentOn(getAgentType());
  }

  /** The entry of an agent type. */
  static AgentInfo make(Type agentType) { return new TypeAgent(agentType, null); }
  /** An agent known by its id ("module:Type") only, as a list adds it by name. */
  static AgentInfo make(String agentId) { return new TypeAgent(null, agentId); }

  /** The entry of a type (or an id). */
  final class TypeAgent implements AgentInfo
  {
    TypeAgent(Type agentType, String agentId) { this.agentType = agentType; this.agentId = agentId; }
    public javax.baja.registry.TypeInfo getAgentType() { return agentType == null ? null : agentType.getTypeInfo(); }
    public javax.baja.sys.BIcon getIcon(javax.baja.sys.Context cx) { return agentType.getTypeInfo().getIcon(cx); }
    public String getAgentId() { return agentId != null ? agentId : agentType.getTypeSpec().toString(); }
    public String getDisplayName(javax.baja.sys.Context cx) { return agentType.getDisplayName(cx); }
    public javax.baja.sys.BObject getInstance() { return agentType.getInstance(); }
    public String toString() { return getAgentId(); }
    private final Type agentType;
    private final String agentId;
  }
}
