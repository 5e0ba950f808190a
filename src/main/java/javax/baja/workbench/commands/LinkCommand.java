/*
 * Command that links a named slot on each source component to a named slot on each target
 * component. Slot names come from the given slots or from prompts. Every component is checked for
 * its slot before any link is added, and the artifact records the links it added so undo removes
 * exactly those.
 */
package javax.baja.workbench.commands;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * LinkCommand links a slot of each source to a slot of each target:
 * a link is added on every target for every source.  Slots not given
 * are prompted for by name.  The artifact removes the links on undo.
 */
public class LinkCommand
  extends Command
{
  public LinkCommand(BWidget owner, BComponent[] sources, Slot sourceSlot, BComponent[] targets, Slot targetSlot)
  {
    super(owner, UiLexicon.bajaui(), "commands.link");
    this.sources = sources;
    this.sourceSlot = sourceSlot;
    this.targets = targets;
    this.targetSlot = targetSlot;
  }

  @Override
  public CommandArtifact doInvoke()
    throws Exception
  {
    // The prompts start with out and in. Cancelling either one returns null with nothing done.
    String from = sourceSlot != null ? sourceSlot.getName() : BDialog.prompt(getOwner(), "Source Slot", "out", 20);
    if (from == null) return null;
    String to = targetSlot != null ? targetSlot.getName() : BDialog.prompt(getOwner(), "Target Slot", "in", 20);
    if (to == null) return null;

    // A missing slot on any source or target shows an error and aborts before any link exists.
    for (BComponent s : sources)
      if (s.getSlot(from) == null) { BDialog.error(getOwner(), "No slot " + from + " on " + s.getName()); return null; }
    for (BComponent t : targets)
      if (t.getSlot(to) == null) { BDialog.error(getOwner(), "No slot " + to + " on " + t.getName()); return null; }

    Artifact a = new Artifact(from, to);
    a.redo();
    return a;
  }

  class Artifact implements CommandArtifact
  {
    Artifact(String from, String to) { this.from = from; this.to = to; }

    public void redo()
    {
      // Clearing first means that redo after undo keeps a fresh record.
      added.clear();
      for (BComponent t : targets)
        for (BComponent s : sources)
        {
          // A component in both arrays is never linked to itself. For example, sources {A,B} and
          // targets {B,C} give three links: on B from A, and on C from A and from B.
          if (s == t) continue;
          // The link is added under the name link?, and the name the target actually gives the new
          // property is read back so that undo can remove it.
          String name = t.add("link?", new BLink(s.getAbsoluteOrd(), from, to, true)).getName();
          added.add(new Object[] { t, name });
        }
    }

    public void undo()
    {
      for (Object[] a : added) ((BComponent)a[0]).remove((String)a[1]);
      added.clear();
    }

    final String from, to;
    final List<Object[]> added = new ArrayList<>();
  }

  final BComponent[] sources;
  final Slot sourceSlot;
  final BComponent[] targets;
  final Slot targetSlot;
}
