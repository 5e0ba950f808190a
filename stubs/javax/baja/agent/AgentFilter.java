// Stand-in for the framework's agent filter (javax.baja.agent.AgentFilter): picks agents by type.
package javax.baja.agent;

import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo agent);

  /** Every agent. */
  public static final AgentFilter all = new AgentFilter() { public boolean include(AgentInfo a) { return true; } };

  public static AgentFilter and(AgentFilter a, AgentFilter b)
  {
    return new AgentFilter() { public boolean include(AgentInfo x) { return a.include(x) && b.include(x); } };
  }

  public static AgentFilter or(AgentFilter a, AgentFilter b)
  {
    return new AgentFilter() { public boolean include(AgentInfo x) { return a.include(x) || b.include(x); } };
  }

  public static AgentFilter not(AgentFilter f)
  {
    return new AgentFilter() { public boolean include(AgentInfo x) { return !f.include(x); } };
  }

  /** Agents whose type is the type of the spec. */
  public static AgentFilter is(String typeSpec) { return is(javax.baja.sys.Sys.getType(typeSpec)); }

  /** Agents whose required permissions the given permissions hold. */
  public static AgentFilter has(javax.baja.security.BPermissions p)
  {
    return new AgentFilter() { public boolean include(AgentInfo a) { return p.has(a.getRequiredPermissions()); } };
  }

  /** Agents whose type is the given type. */
  public static AgentFilter is(javax.baja.registry.TypeInfo type) { return is(type.getType()); }

  /** Agents whose type is the given type. */
  public static AgentFilter is(Type type)
  {
    return new AgentFilter() { public boolean include(AgentInfo a) { return a.getAgentType().is(type); } };
  }
}
