/*
 * Supplies the navigation menu for alarm:IAlarmSpace objects through one shared agent instance.
 * The menu it builds holds a single entry: a submenu of the views available for the nav target.
 */
package com.tridium.alarm.ui;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BAlarmSpaceMenuAgent provides navigation menu for alarm space.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = "alarm:IAlarmSpace")
)
@NiagaraSingleton
public class BAlarmSpaceMenuAgent
  extends BNavMenuAgent
{

/////////////////////////////////////////////////////////////////
// Instance
/////////////////////////////////////////////////////////////////

  public static final BAlarmSpaceMenuAgent INSTANCE = new BAlarmSpaceMenuAgent();

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmSpaceMenuAgent.class);

/////////////////////////////////////////////////////////////////
// Agent
/////////////////////////////////////////////////////////////////

  protected BMenu doMakeMenu(BWidget owner, BObject navTarget, Context cx)
  {
    // NavMenuUtil builds the views list for the target, and this list becomes the menu's only
    // submenu item, added with no name.
    BMenu menu = new BMenu();
    BMenu views = NavMenuUtil.makeViewsMenu(owner, navTarget);
    menu.add(null, new BSubMenuItem(views));
    return menu;
  }
}
