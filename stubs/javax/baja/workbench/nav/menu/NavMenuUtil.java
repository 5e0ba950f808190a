// Stand-in for the workbench's nav menu helpers (javax.baja.workbench.nav.menu.NavMenuUtil): the
// "Views" menu of an object (one item a view agent, which hyperlinks the shell to the view) and the
// "Actions" menu of a component (one item an action, which invokes it; with no one to ask, an argument
// is its default).
package javax.baja.workbench.nav.menu;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

public final class NavMenuUtil
{
  public static BMenu makeViewsMenu(BWidget owner, BObject target)
  {
    BMenu menu = new BMenu("Views");
    AgentList agents = target.getAgents();
    for (int i = 0; i < agents.size(); i++)
    {
      AgentInfo a = agents.get(i);
      if (a.getAgentType() == null || !a.getAgentType().is(BWbView.TYPE)) continue;
      menu.add(null, new Command(owner, a.getDisplayName(null))
      {
        public CommandArtifact doInvoke()
        {
          BWbShell shell = BWbShell.getWbShell(owner);
          if (shell != null && target instanceof BComponent)
            shell.hyperlink(BOrd.make(((BComponent)target).getNavOrd(), "view:" + a.getAgentId()));
          return null;
        }
      });
    }
    return menu;
  }

  public static BMenu makeActionsMenu(BWidget owner, BObject target)
  {
    BMenu menu = new BMenu("Actions");
    if (!(target instanceof BComponent)) return menu;
    BComponent c = (BComponent)target;
    for (Action act : c.getActionsArray())
    {
      menu.add(null, new Command(owner, act.getName())
      {
        public CommandArtifact doInvoke() { c.invoke(act, act.getParameterDefault(), null); return null; }
      });
    }
    return menu;
  }

  private NavMenuUtil() {}
}
