// Stand-in for the workbench's nav menu agent (javax.baja.workbench.nav.menu.BNavMenuAgent): builds the
// popup menu of a nav node. makeFor gives the menu agent the registry holds on the node's type, else
// the default agent, whose menu is empty; subclasses fill doMakeMenu.
package javax.baja.workbench.nav.menu;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;

public class BNavMenuAgent extends BObject
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavMenuAgent.class);

  public static BNavMenuAgent makeFor(BObject target)
  {
    for (javax.baja.agent.AgentInfo a : target.getAgents())
      if (a.getAgentType() != null && a.getAgentType().is(TYPE)) return (BNavMenuAgent)a.getInstance();
    return new BNavMenuAgent();
  }

  public final BMenu makeMenu(BWidget owner, BObject target) { return makeMenu(owner, target, null); }
  public final BMenu makeMenu(BWidget owner, BObject target, Context cx) { return doMakeMenu(owner, target, cx); }

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx) { return new BMenu(); }
}
