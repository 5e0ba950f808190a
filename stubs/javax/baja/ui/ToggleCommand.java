// Stand-in for the UI toolkit's toggle command (javax.baja.ui.ToggleCommand): a command with a
// selected state that flips on invoke; a group keeps one member selected.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.util.Lexicon;

public class ToggleCommand extends Command
{
  public ToggleCommand(BWidget owner, String label) { super(owner, label); }
  public ToggleCommand(BWidget owner, String label, BImage icon, BAccelerator a, String description) { super(owner, label, icon, a, description); }
  public ToggleCommand(BWidget owner, Lexicon lex, String keyBase) { super(owner, lex, keyBase); }
  public ToggleCommand(BWidget owner, javax.baja.sys.BModule module, String keyBase) { super(owner, module.getLexicon(), keyBase); }
  public ToggleCommand(BWidget owner, String module, String keyBase) { super(owner, Lexicon.make(module), keyBase); }
  public ToggleCommand(BWidget owner, Lexicon lex, String keyBase, boolean selected) { super(owner, lex, keyBase); this.selected = selected; }

  public boolean isSelected() { return selected; }
  public void setSelected(boolean v)
  {
    if (v == selected) return;
    selected = v;
    if (v && group != null) group.selected(this);
  }
  void setSelectedFromSync(boolean v) { selected = v; }
  public ToggleCommandGroup getGroup() { return group; }
  void setGroup(ToggleCommandGroup g) { group = g; }

  @Override
  public CommandArtifact invoke()
  {
    if (!isEnabled()) return null;
    if (group == null) setSelected(!selected); else setSelected(true);
    return super.invoke();
  }

  private boolean selected;
  private ToggleCommandGroup group;
}
