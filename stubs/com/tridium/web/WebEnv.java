// Stand-in for the station's web environment (com.tridium.web.WebEnv): the views a web page may
// show of a target: its hx views and its workbench views (shown through their hx agents).  The
// first one is the default.
package com.tridium.web;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

public class WebEnv
  implements IWebEnv
{
  /** The types the web pages tell views apart by. */
  public static final Type hxView = Sys.getType("javax.baja.hx.BHxView");
  public static final Type wbView = Sys.getType("javax.baja.workbench.view.BWbView");
  public static final Type formFactorMax = Sys.getType("javax.baja.web.BIFormFactorMax");

  public static final WebEnv INSTANCE = new WebEnv();

  public AgentList getViews(WebOp op)
  {
    return op.get().getAgents(op).filter(new AgentFilter()
    {
      public boolean include(AgentInfo a)
      {
        return a.getAgentType() != null && (a.getAgentType().is(hxView) || a.getAgentType().is(wbView));
      }
    });
  }

  public AgentInfo getDefaultView(WebOp op, AgentList views) { return views.size() == 0 ? null : views.get(0); }

  public AgentInfo translate(WebOp op, AgentInfo agent) { return agent; }
}
