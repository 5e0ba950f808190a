package com.tridium.hx.px;

import com.tridium.hx.BHxWebWidget;
import com.tridium.hx.HxHyperlinkInfo;
import com.tridium.sys.registry.NAgentList;
import com.tridium.web.WebEnv;
import com.tridium.web.WebUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxProfile;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.naming.OrdTarget;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.web.BIWebProfile;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.web.js.BIJavaScript;
import javax.baja.workbench.view.BWbView;
import javax.baja.workbench.view.BWbViewBinding;

/*
 * BHxPxWbView.java
 */
public class BHxPxWbView extends BHxPxWidget
{
  public static final BHxPxWbView INSTANCE = new BHxPxWbView();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   @return the <code>Type</code> for this instance. */
  public static final Type TYPE = Sys.loadType(BHxPxWbView.class);

  protected BHxPxWbView()
  {
  }

  /**
   Renders a BWbView through its HxView agent.
   */
  @Override
  public void write(final HxOp op) throws Exception
  {
    try
    {
      // Anything other than a BWbView is skipped and nothing is written.
      if (op.get() instanceof BWbView)
      {
        final BWbView wbView = (BWbView) op.get();
        final BHxView hxView = getAgent(wbView, op.getProfile(), op);
        if (log.isLoggable(Level.FINE))
        {
          op.getHtmlWriter().w("\n<!-- BHxPxWbView.view: ")
                                 .w(hxView.getType()).w(" -->\n");
        }
        // makeOp can return null when the view has no BWbViewBinding; the resulting exception is
        // caught below and logged only at FINE.
        hxView.write(makeOp(wbView, hxView, op));
        // Touch scrolling is added only after the agent has rendered successfully.
        HxUtil.addTouchScroll(op.getPath(), op);
      }
    }
    catch (NoSuchAgentException nsae)
    {
      // No HxView agent for this view; only reported at FINE.
      if (BHxPxView.log.isLoggable(Level.FINE))
      {
        BHxPxView.log.log(Level.FINE, "No BHxView for " + op.get().getType());
      }
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isLoggable(Level.FINE))
      {
        BHxPxView.log.log(Level.FINE, "BHxPxWbView.write ", e);
      }
    }
  }

  /**
   Delegates to the HxView for the wrapped BWbView.
   */
  public void update(int width, int height, boolean forceUpdate, final HxOp op) throws Exception
  {
    try
    {
      if (op.get() instanceof BWbView)
      {
        final BWbView wbView = (BWbView) op.get();
        final BHxView hxView = getAgent(wbView, op.getProfile(), op);

        hxView.update(makeOp(wbView, hxView, op));
      }
    }
    catch (NoSuchAgentException nsae)
    {
      //ignore - already logged at write time.
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isLoggable(Level.FINE))
      {
        BHxPxView.log.log(Level.FINE, "BHxPxWbView.update ", e);
      }
    }
  }

  /**
   * Delegates to the HxView for the wrapped BWbView.
   */
  public boolean process(final HxOp op) throws Exception
  {
    // A true result from the base widget means the request is already handled, so the HxView is
    // never consulted.
    if (super.process(op)) { return true; }

    try
    {
      if (op.get() instanceof BWbView)
      {
        final BWbView wbView = (BWbView) op.get();
        final BHxView hxView = getAgent(wbView, op.getProfile(), op);

        return hxView.process(makeOp(wbView, hxView, op));
      }
    }
    catch (NoSuchAgentException nsae)
    {
      //ignore - already logged at write time.
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isLoggable(Level.FINE))
      {
        BHxPxView.log.log(Level.FINE, "BHxPxWbView.process ", e);
      }
    }

    return false;
  }

  /**
   * Delegate to the HxView for the wrapped BWbView.
   */
  public BObject save(final HxOp op) throws Exception
  {
    try
    {
      if (op.get() instanceof BWbView)
      {
        final BWbView wbView = (BWbView) op.get();
        final BHxView hxView = getAgent(wbView, op.getProfile(), op);
        final HxOp viewOp = makeOp(wbView, hxView, op);

        if (viewOp != null) { return hxView.save(viewOp); }
      }
    }
    catch (NoSuchAgentException nsae)
    {
      //ignore - already logged at write time.
    }
    catch (Exception e)
    {
      if (BHxPxView.log.isLoggable(Level.FINE))
      {
        BHxPxView.log.log(Level.FINE, "BHxPxWbView.save ", e);
      }
      throw e;
    }

    // A non-BWbView target, or a view with no HxView agent or no view binding (so nothing was
    // written for it to edit), returns the unchanged target object as the saved value; a failing
    // save is thrown to the caller.
    return op.get();
  }

  /**
   When we are working with HX views, the HX View will handle the layout/rendering of the child widgets.
   So we don't process them directly.
   */
  public BWidget[] getChildWidgets(BWidget widget, Context cx)
  {
    try
    {
      // A widget that is not a BWbView throws ClassCastException here, and the same cast throws
      // again in the fallback return below.
      final BWbView wbView = (BWbView) widget;

      if (wbView instanceof BWbView)
      {
        final BIWebProfile profile = HxHyperlinkInfo.getProfile(cx);

        final BHxView hxView  = getAgent(wbView, profile, cx);

        // An HxView other than this widget draws its own children, so an empty array keeps them
        // from being rendered twice.
        if (hxView != null && !(hxView instanceof BHxPxWbView)) { return new BWidget[0]; }
      }

      return wbView.getChildWidgets();
    }
    catch (Exception e)
    {
    }

    // Reached when the agent lookup fails; the view's own children are returned as if no HxView
    // existed.
    return ((BWbView) widget).getChildWidgets();
  }

  @Override
  public boolean needsUpdate(final BAbsTime lastUpdate, final BAbsTime lastModified)
  {
    // Always true, so the wrapped view is refreshed on every update cycle regardless of
    // timestamps.
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // MouseEventProcessor
  ////////////////////////////////////////////////////////////////

  @Override
  public MouseEventCommand getMouseEventHandler()
  {
    return null;
  }

  private HxOp makeOp(final BWbView view, final BHxView hxView, final HxOp base)
  {
    // Web widgets render against the original op, so no binding is resolved for them.
    if (hxView instanceof BHxWebWidget) { return base; } // web widgets use the base op directly

    // Only the first BWbViewBinding is used; the op is rebound to that binding's resolved target,
    // with the view as config.
    for (final BBinding binding : view.getBindings())
    {
      if (binding instanceof BWbViewBinding)
      {
        final WebOp c = base.getWebOp();
        final OrdTarget target = binding.getOrd().resolve(c.get(), c);
        final HxOp op = base.make(target);

        op.setConfig(view);
        return op;
      }
    }

    return null;
  }

  public static AgentList getNonWbViewAgents(BWbView view)
  {
    NAgentList list = new NAgentList();
    TypeInfo typeInfo = view.getType().getTypeInfo();

    // Collects agents registered directly on each type from the view's own type up to, but not
    // including, BWbView. The loop assumes BWbView is an ancestor of the view's type.
    while (!typeInfo.equals(BWbView.TYPE.getTypeInfo()))
    {
      // Appending at list.size() keeps the most specific type's agents first.
      Arrays.stream(
              Sys.getRegistry().getSpecificAgents(typeInfo).list()
              ).forEach(e -> list.add(list.size(), e));

      typeInfo = typeInfo.getSuperType();
    }

    return list;
  }

  /**
   Gets an HxView for a given BWbView and profile.
   Unless disabled, first checks for a bajaux web widget agent that translates to an HxView.
   If none can be found, falls back to the HxView agents of the view.

   @param view    The WbView to get a BHxView implementation for.
   @param profile The current active profile.
   @return A BHxView for the BWbView/BIWebProfile combination. The HxView is looked up on the object itself.
   If multiple are defined, then the most specific for the given profile is used.

   @see WebUtil.ProfileFilter
   @see BIWebProfile
   */
  public static BHxView getAgent(final BWbView view, final BIWebProfile profile, Context cx)
  {
    if (!DISABLED_BAJAUX_WB_VIEWS)
    {
      // BajauxWbView implementations that are not found, will default to standard behaviour.
      try
      {
        // The search excludes agents inherited from BWbView and matches web widgets for the
        // current profile. A missing match throws NoSuchAgentException, which falls through to the
        // standard lookup.
        AgentInfo agentInfo = getNonWbViewAgents(view)
                .filter(
                      AgentFilter.and(webWidgetFilter,  new WebUtil.ProfileFilter(profile, view))
                )
                .getDefault();

        IWebEnv env = BHxProfile.webEnv();
        WebOp webOp = cx instanceof WebOp ? (WebOp) cx : null;
        // The web environment may translate the agent; only a result that is an HxView is used
        // here, and anything else falls back to the standard lookup.
        agentInfo = env.translate(webOp, agentInfo);

        if (agentInfo.getAgentType().is(WebEnv.hxView))
        {
          return (BHxView) agentInfo.getInstance();
        }
      }
      catch (NoSuchAgentException nsae)
      {
      }
    }

    // If no HxView agent matches, NoSuchAgentException propagates to the caller.
    return (BHxView) view
            .getAgents()
            .filter(
                    AgentFilter.and(isHxFilter, new WebUtil.ProfileFilter(profile, view))
            )
            .getDefault()
            .getInstance();

  }

  static AgentFilter isHxFilter = AgentFilter.is(BHxView.TYPE);

  public static final Logger log = Logger.getLogger("hx.px");

  public static AgentFilter webWidgetFilter = new WebWidgetFilter();

  /**
   WebWidgetFilter includes agents of type BIJavaScript that are also of the max form factor.
   This is used by getAgent to look up Bajaux views for WbViews.
   */
  public static class WebWidgetFilter extends AgentFilter
  {
    public boolean include(AgentInfo agent)
    {
      // The agent's type must be both a JavaScript widget and of the max form factor.
      return agent.getAgentType().is(WebEnv.formFactorMax) && agent.getAgentType().is(BIJavaScript.TYPE);
    }
  }

  /**
   * Read once at class load through a privileged action, so a security manager does not block
   * reading the system property.
   */
  private static boolean DISABLED_BAJAUX_WB_VIEWS =
          AccessController.doPrivileged(
                  (PrivilegedAction<Boolean>) () -> Boolean.getBoolean("hx.disableBajauxWbViews")
          );
}
