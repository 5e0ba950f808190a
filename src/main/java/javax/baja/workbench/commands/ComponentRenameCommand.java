/*
 * Command that renames properties, each on the container at the same index. Names come from
 * newNames or from one prompt per property, are escaped to slot names, and are applied only after
 * all are known; the returned artifact renames back on undo.
 */
package javax.baja.workbench.commands;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * ComponentRenameCommand renames properties of containers: each
 * new name is prompted for unless given.  The artifact renames them
 * back on undo.
 */
public class ComponentRenameCommand
  extends Command
{
  public ComponentRenameCommand(BWidget owner, BIPropertyContainer[] containers, Property[] props, String[] newNames)
  {
    super(owner, UiLexicon.bajaui(), "commands.rename");
    this.containers = containers;
    this.props = props;
    this.newNames = newNames;
  }

  @Override
  public CommandArtifact doInvoke()
    throws Exception
  {
    String[] from = new String[props.length];
    String[] to = new String[props.length];
    for (int i = 0; i < props.length; ++i)
    {
      from[i] = props[i].getName();
      // A cancelled prompt returns null before any rename is done, so nothing changes and no
      // artifact is made. The prompt starts with the current name unescaped.
      String name = newNames != null ? newNames[i]
        : BDialog.prompt(getOwner(), getLabel(), SlotPath.unescape(from[i]), 30);
      if (name == null) return null;
      // Given names are escaped as well, so newNames holds display names, not slot names.
      to[i] = SlotPath.escape(name);
    }
    Artifact a = new Artifact(from, to);
    a.redo();
    return a;
  }

  class Artifact implements CommandArtifact
  {
    Artifact(String[] from, String[] to) { this.from = from; this.to = to; }
    public void redo() throws Exception { rename(from, to); }
    public void undo() throws Exception { rename(to, from); }

    void rename(String[] a, String[] b)
    {
      for (int i = 0; i < a.length; ++i)
      {
        // Unchanged names are skipped. Undo passes the arrays swapped, so each property is found
        // by its current name.
        if (a[i].equals(b[i])) continue;
        // containers[i] must be a BComponent, since the cast happens here.
        BComponent c = (BComponent)containers[i];
        c.rename(c.getProperty(a[i]), b[i], null);
      }
    }

    final String[] from, to;
  }

  final BIPropertyContainer[] containers;
  final Property[] props;
  final String[] newNames;
}
