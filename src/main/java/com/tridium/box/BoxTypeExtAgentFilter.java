/*
 * Agent filter that keeps agents whose type is BIBoxTypeExt and, for concrete types, whose
 * instance reports the same client environment as the filter. make hands out one shared instance
 * for the BajaScript environment and a new filter for any other.
 */
package com.tridium.box;

import com.tridium.box.env.BBajaScriptClientEnv;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.box.BBoxClientEnv;
import javax.baja.box.BIBoxTypeExt;
import javax.baja.registry.TypeInfo;

/**
 * {@link AgentFilter} that filters agents that implement {@link BIBoxTypeExt}
 * for a specific {@link javax.baja.box.BBoxClientEnv}
 *
 */
public final class BoxTypeExtAgentFilter
  extends AgentFilter
{

  public static BoxTypeExtAgentFilter make(BBoxClientEnv clientEnv) {
    return (clientEnv.equals(BBajaScriptClientEnv.INSTANCE)) ? DEFAULT : new BoxTypeExtAgentFilter(clientEnv);
  }

  private BoxTypeExtAgentFilter(BBoxClientEnv clientEnv)
  {
    this.clientEnv = clientEnv;
  }

  public boolean include(AgentInfo agent)
  {
    TypeInfo typeInfo = agent.getAgentType();
    boolean include = typeInfo.is(BIBoxTypeExt.TYPE);
    // Abstract types that implement BIBoxTypeExt are kept without an environment check, since no
    // instance of them can be asked.
    if (include && (!typeInfo.isAbstract()))
    {
      BIBoxTypeExt ext = (BIBoxTypeExt)agent.getInstance();
      include = ext.getClientEnv().equals(clientEnv);
    }
    return include;
  }

  private BBoxClientEnv clientEnv;
  private static final BoxTypeExtAgentFilter DEFAULT = new BoxTypeExtAgentFilter(BBajaScriptClientEnv.INSTANCE);
}
