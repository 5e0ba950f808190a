// Stand-in for the UI toolkit's toggle group (javax.baja.ui.ToggleCommandGroup): radio behaviour
// for a set of toggle commands.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup<T extends ToggleCommand>
{
  public ToggleCommandGroup() {}
  public ToggleCommandGroup(ToggleCommand[] cmds) { for (ToggleCommand c : cmds) add(c); }

  public void add(ToggleCommand c) { list.add(c); c.setGroup(this); }
  public ToggleCommand[] getCommands() { return list.toArray(new ToggleCommand[0]); }
  public ToggleCommand getSelected() { for (ToggleCommand c : list) if (c.isSelected()) return c; return null; }

  /** Told when a command of the group is selected: the others are deselected. */
  protected void selected(T c) { for (ToggleCommand x : list) if (x != c) x.setSelectedFromSync(false); }

  private final List<ToggleCommand> list = new ArrayList<>();
}
