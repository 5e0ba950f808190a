package com.tridium.workbench.nav;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BComponentMenuAgent builds the popup menu of a component: its views and its
 * actions, then whatever the menu decorators (BIComponentMenuDecorator agents on the
 * component's type) add. Subclasses add the commands of their kind of component.
 */
public class BComponentMenuAgent
  extends BNavMenuAgent
{
  public static final BComponentMenuAgent INSTANCE = new BComponentMenuAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentMenuAgent.class);

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    BMenu menu = new BMenu();
    menu.add("views", NavMenuUtil.makeViewsMenu(owner, target));
    if (target instanceof BComponent)
    {
      menu.add("actions", NavMenuUtil.makeActionsMenu(owner, target));
      decorate(menu, owner, (BComponent)target, cx);
    }
    menu.add(null, new BSeparator());
    return menu;
  }

  /** Let each menu decorator registered on the component's type add to the menu. */
  protected void decorate(BMenu menu, BWidget owner, BComponent component, Context cx)
  {
    for (AgentInfo agent : Sys.getRegistry().getAgents(component.getType().getTypeInfo()).list())
      if (agent.getAgentType().is(BIComponentMenuDecorator.TYPE))
        ((BIComponentMenuDecorator)agent.getInstance()).decorateMenu(this, menu, owner, component, cx);
  }
}
