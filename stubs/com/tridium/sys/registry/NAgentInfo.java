// Stand-in for the framework's registry agent entry (com.tridium.sys.registry.NAgentInfo).
package com.tridium.sys.registry;

import javax.baja.agent.AgentInfo;

public final class NAgentInfo
{
  private NAgentInfo() {}

  /** True if the agent needs admin rights; the stand-in registry declares none that do. */
  public static boolean isAdmin(AgentInfo agent) { return false; }
}
