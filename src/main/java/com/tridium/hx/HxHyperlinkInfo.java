/*
 * Works out which view agent an Hx request should render, and which web profile limits the
 * available views. getView asks getAgent for an agent and returns its instance if that is an Hx
 * view, or the fallback otherwise. getAgent starts from getViews, a list narrowed by
 * getViewsFilter. That filter combines the profile from getProfile with the op's target. getAgent
 * then picks the view named by the ord or a default view, maps Px and workbench views to Hx
 * agents, records its choice on the op, and swaps some JavaScript views for the web widget agent.
 */
package com.tridium.hx;

import com.tridium.web.PxViewFilter;
import com.tridium.web.WebEnv;
import com.tridium.web.WebUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.hx.BHxProfile;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.mobile.BMobileWebProfileConfig;

/**
 *  HxHyperlinkInfo manages hyper links.
 *
 */
public class HxHyperlinkInfo
{
  public static BHxView getView(BHxView fallback, HxOp op)
    throws Exception
  {
    // getAgent throws instead of returning null, so the agent is non-null here.
    AgentInfo agent = getAgent(op);
    BObject instance = agent.getInstance();
    if (instance instanceof BHxView) return (BHxView) instance;
    return fallback;
  }

  private static AgentInfo getAgent(HxOp op)
    throws Exception
  {
    // if ord identifies a view, then try to get it
    AgentList agents = getViews(op);
    BPermissions permissions = op.getPermissionsForTarget();
    OrdQuery[] queries = op.getOrd().parse();
    // viewId stays null unless the ord's last query is a ViewQuery, in which case it takes that
    // query's view id.
    String viewId = null;
    if (queries.length > 0)
    {
      OrdQuery last = queries[queries.length - 1];
      if (last instanceof ViewQuery)
        viewId = ((ViewQuery)last).getViewId();
    }

    AgentInfo agent;
    // With no view named and a non-empty list, the default is chosen only among views the
    // permissions allow that also pass PxViewFilter; otherwise the named view is looked up by id.
    if (viewId == null && agents.size() > 0)
    {
      agents = agents.filter(AgentFilter.and(AgentFilter.has(permissions), new PxViewFilter(op)));
      agent = op.getWebEnv().getDefaultView(op, agents);
    }
    else
    {
      agent = agents.get(viewId);
      // A named view the user lacks permissions for fails outright rather than falling back to
      // another view.
      if (agent != null && !permissions.has(agent.getRequiredPermissions()))
        throw new PermissionException(permissions + " < " + agent.getRequiredPermissions());
    }

    // px views are mapped to their hx counterpart
    if (agent != null && agent.getAgentType().is(BAbstractPxView.TYPE))
      agent = op.get().getAgents(op).filter(AgentFilter.has(permissions)).get(agent.getAgentId() + "/hx");

    // The agent is null when the named id is absent, no default exists, or a Px view has no agent
    // with its id plus "/hx"; the error reported depends on whether a view was named.
    if (agent == null)
    {
      System.out.println("No views accessible:");
      System.out.println("  ord:         " + op.getOrd());
      System.out.println("  target.type: " + op.get().getType());
      System.out.println("  target:      " + op.get());
      if (viewId != null) 
        throw new LocalizableRuntimeException("bajaui", "errorPanel.invalidView", new Object[] { viewId });
      else
        throw new LocalizableRuntimeException("bajaui", "errorPanel.noViews");
    }

    // Workbench view types are replaced by the registry's default agent on that type that is an Hx
    // view and passes both the permission and profile filters.
    if (agent.getAgentType().is(WebEnv.wbView))
    {
      AgentList hxViews = Sys.getRegistry().getAgents(agent.getAgentType());
      hxViews = hxViews.filter(AgentFilter.has(permissions));
      agent = hxViews.filter(AgentFilter.and(AgentFilter.is(WebEnv.hxView), getViewsFilter(op))).getDefault();
      if (agent == null) throw new LocalizableRuntimeException("bajaui", "errorPanel.noViews");
    }

    // The attribute holds the resolved view before the widget substitution below, so later readers
    // see the actual view.
    op.setAttribute("hxAgentInfo", agent);

    // An agent that is both form-factor max and JavaScript is rendered through BHxWebWidget's
    // agent instead.
    if (agent.getAgentType().is(BIFormFactorMax.TYPE) && agent.getAgentType().is(BIJavaScript.TYPE))
      agent = BHxWebWidget.TYPE.getTypeInfo().getAgentInfo();

    return agent;
  }

  public static AgentList getViews(HxOp op)
  {
    try
    {
      // Checked exceptions are wrapped so callers need not declare them.
      return op.getWebEnv().getViews(op).filter(getViewsFilter(op));
    }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  public static class DeprecatedFilter extends AgentFilter
  {
    public DeprecatedFilter(Context context)
    {
      this.context = context;
    }

    public boolean include(AgentInfo agent)
    {
      IWebEnv env = BHxProfile.webEnv();
      // Only WebOp contexts get the agent translated before the annotation check.
      if (context instanceof WebOp) agent = env.translate((WebOp)context, agent);
      return agent.getAgentType().getTypeSpec().getResolvedType().getTypeClass().isAnnotationPresent(Deprecated.class);
    }
    
    private final Context context;
  }

  /**
   * Order of preference: the op's profile, then its profile config; other contexts use the user's
   * web profile mix-in, then the mobile one; null when none yields a BIWebProfile.
   */
  public static BIWebProfile getProfile(Context cx)
  {
    if (cx instanceof HxOp)
    {
      // preference is op.getProfile
      HxOp op = (HxOp) cx;
      BIWebProfile profile = op.getProfile();
      if (profile != null) return profile;

      // next try to create op.getProfileConfig().make()
      return (BIWebProfile)op.getProfileConfig().make();
    }

    // context must be a user            
    BUser user = cx.getUser();
    if (user == null) return null;

    // try to make a profile from the BWebProfileConfig
    BWebProfileConfig config = (BWebProfileConfig)user.getMixIn(BWebProfileConfig.TYPE);
    if (config != null)
    {
      BObject object = config.make();
      if (object instanceof BIWebProfile)
        return (BIWebProfile) object;
    }

    // try to make a profile from the BMobileWebProfileConfig
    config = (BWebProfileConfig)user.getMixIn(BMobileWebProfileConfig.TYPE);
    if (config != null)
    {
      BObject object = config.make();
      if (object instanceof BIWebProfile)
        return (BIWebProfile) object;
    }

    // no profile mix-in specified
    return null;
  }


  public static AgentFilter getViewsFilter(WebOp op)
  {
    // The profile may be null and is passed to ProfileFilter unchanged.
    BIWebProfile profile = getProfile(op);
    BObject target = op.get();
    return new WebUtil.ProfileFilter(profile, target);
  }
}
