/*
 * Base for commands that link a group of selected components with the components saved by
 * LinkMarkCommand, reading its static markOrds and markDisplayNames. The constructor disables the
 * command while no mark exists, and getLabel appends the marked names. doInvoke resolves the mark,
 * requires every component to be in one component space, then hands sources and targets to
 * LinkCommand. Subclasses choose the direction through isMarkToComponent and build merged commands
 * with mergeCommands.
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
import javax.baja.workbench.commands.LinkCommand;

/**
 * LinkWithMarkCommand is the abstract base class for LinkFrom
 * and LinkTo commands.
 *
 */
public abstract class LinkWithMarkCommand
  extends Command
{

  public LinkWithMarkCommand(BWidget owner, String key, BComponent component)
  {
    super(owner, UiLexicon.bajaui().module, key);
    // The mark is checked only here, so the enabled state reflects the mark as it stood when the
    // command was built.
    if (LinkMarkCommand.markOrds == null) setEnabled(false);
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
    String[] displayNames = LinkMarkCommand.markDisplayNames;
    if (displayNames == null) return base;

    StringBuffer buff = new StringBuffer();
    buff.append(base);
    for (int i=0; i<displayNames.length; i++)
    {
      if (i>0) buff.append(",");
      // With base "Link From" and names A and B, the label becomes Link From "A", "B".
      buff.append(" ").append("\"").append(displayNames[i]).append("\"");

      // Avoid creating a huge menu item
      if (buff.length() > MAX_DISPLAY_BUFFER)
      {
        buff.append("...");
        break;
      }
    }
    return buff.toString();
  }

  /** Do Invoke! Hand off a LinkCommand with the mark and this component. */
  public CommandArtifact doInvoke()
    throws Exception
  {
    BatchResolve resolve = new BatchResolve(LinkMarkCommand.markOrds);
    resolve.resolve(null);
    BComponent[] marks = resolve.getTargetComponents();
    BComponent[] comps = (BComponent[])compArray.trim();

    // Every mark and every selected component must share the first mark's space; the first
    // mismatch stops the scans and shows an error instead of linking.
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
      for ( int i=0; i< comps.length; i++)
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

    // The subclass flag only swaps the two arrays; LinkCommand receives null for both slot
    // arguments.
    BComponent[] sources = isMarkToComponent()?marks:comps;
    BComponent[] targets = isMarkToComponent()?comps:marks;

    return (new LinkCommand(getShell(), sources, null, targets, null)).doInvoke();
  }

  /** Merge helper, sets the compArray on the new command. */
  protected void mergeCommands(LinkWithMarkCommand cmd1, LinkWithMarkCommand cmd2)
  {
    // The merged command takes cmd2's array and appends cmd1's components, so cmd2's components
    // come first.
    compArray = cmd2.compArray;
    compArray.addAll(cmd1.compArray);
  }

  /** Distiguish whether mark is source or target. */
  abstract boolean isMarkToComponent();

  Array<BComponent> compArray = new Array<BComponent>(BComponent.class);

  /**
   * Character limit for the label built by getLabel; RelateWithMarkCommand and the mark commands'
   * doMerge also read it.
   */
  public static int MAX_DISPLAY_BUFFER = 75;

}
