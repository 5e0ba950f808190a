/*
 * Base for commands that relate a group of selected components with the components saved by
 * RelationMarkCommand, reading its static markOrds and markDisplayNames. The command starts
 * disabled when no relation mark exists. getLabel lists the marked names, capped by
 * LinkWithMarkCommand.MAX_DISPLAY_BUFFER. doInvoke resolves the mark, demands one shared component
 * space for all components, then passes sources and targets to RelateCommand. Subclasses pick the
 * direction through isMarkToComponent and combine selections with mergeCommands.
 */
package com.tridium.workbench.commands;

import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.commands.RelateCommand;

/**
 * RelateWithMarkCommand is the abstract base class for RelateFrom
 * and RelateTo commands.
 *
 */
public abstract class RelateWithMarkCommand
  extends Command
{

  public RelateWithMarkCommand(BWidget owner, String key, BComponent component)
  {
    super(owner, UiLexicon.bajaui().module, key);
    // Only the relation mark counts here; a link mark set by LinkMarkCommand does not enable this
    // command.
    if (RelationMarkCommand.markOrds == null) setEnabled(false);
    if (component != null)
      compArray.add(component);
  }


  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /** Get the label, including a list of the mark display names. */
  public String getLabel()
  {
    String base = super.getLabel();
    String[] displayNames = RelationMarkCommand.markDisplayNames;
    if (displayNames == null) return base;

    StringBuffer buff = new StringBuffer();
    buff.append(base);
    for (int i=0; i<displayNames.length; i++)
    {
      if (i>0) buff.append(",");
      // With base "Relate To" and names A and B, the result is Relate To "A", "B".
      buff.append(" ").append("\"").append(displayNames[i]).append("\"");

      // Avoid creating a huge menu item
      if (buff.length() > LinkWithMarkCommand.MAX_DISPLAY_BUFFER)
      {
        buff.append("...");
        break;
      }
    }
    return buff.toString();
  }

  /** Do Invoke! Hand off a RelateCommand with the mark and this component. */
  public CommandArtifact doInvoke()
    throws Exception
  {
    BatchResolve resolve = new BatchResolve(RelationMarkCommand.markOrds);
    resolve.resolve(null);
    BComponent[] marks = resolve.getTargetComponents();
    BComponent[] comps = (BComponent[])compArray.trim();

    // The first resolved mark sets the required space; a mark or selected component elsewhere
    // produces the linking.interSpace.error message and no relations.
    BComponentSpace space = marks[0].getComponentSpace();
    boolean err = false;
    for (int i=1; i< marks.length; i++)
    {
      if (marks[i].getComponentSpace() != space)
      {
        err = true;
        break;
      }
    }
    if (!err)
    {
      for (int i=0; i< comps.length; i++)
      {
        if (comps[i].getComponentSpace() != space)
        {
          err = true;
          break;
        }
      }
    }
    if (err)
    {
      String msg = UiLexicon.bajaui().getText("linking.interSpace.error");
      BDialog.error(getShell(), null, msg);
      return null;
    }

    // Only the order of the arrays changes between subclasses; RelateCommand gets sources first,
    // then targets.
    BComponent[] sources = isMarkToComponent()?marks:comps;
    BComponent[] targets = isMarkToComponent()?comps:marks;

    return (new RelateCommand(getShell(), sources, targets)).doInvoke();
  }

  /** Merge helper, sets the compArray on the new command. */
  protected void mergeCommands(RelateWithMarkCommand cmd1, RelateWithMarkCommand cmd2)
  {
    // cmd2's components stay first in the merged list, followed by cmd1's.
    compArray = cmd2.compArray;
    compArray.addAll(cmd1.compArray);
  }

  /** Distiguish whether mark is source or target. */
  abstract boolean isMarkToComponent();

  Array<BComponent> compArray = new Array<BComponent>(BComponent.class);

}
