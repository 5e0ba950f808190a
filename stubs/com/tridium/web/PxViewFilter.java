// Stand-in for the station's web framework (com.tridium.web.PxViewFilter): keeps the views a web page
// can show, leaving out px views whose px file is not readable through the op.
package com.tridium.web;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BPxView;
import javax.baja.web.WebOp;

public class PxViewFilter
  extends AgentFilter
{
  public PxViewFilter(WebOp op) { this.op = op; }
  /** A filter of the views of the target (not in a web request). */
  public PxViewFilter(javax.baja.naming.OrdTarget target) { this.op = target; }

  public boolean include(AgentInfo agent)
  {
    if (agent.getAgentType() == null || !agent.getAgentType().is(BPxView.TYPE)) return true;
    try
    {
      BPxView view = (BPxView)agent.getInstance();
      return !view.getPxFile().isNull() && view.getPxFile().get(op.get(), op) != null;
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  private final javax.baja.naming.OrdTarget op;
}
