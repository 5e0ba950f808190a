/*
 * Links the selected components, as sources, to the marked components, as targets. Merging gathers
 * the selections of several commands into one command, which then makes a single LinkCommand.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

/**
 * LinkToCommand supports bulk linking of multiple selected
 * components to the mark.
 *
 */
public class LinkToCommand
  extends LinkWithMarkCommand
{

  public LinkToCommand(BWidget owner, BComponent target)
  {

    super(owner, "commands.linkTo", target);
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    // A null target starts the new command with no components, so mergeCommands fills in the list.
    LinkToCommand newCmd = new LinkToCommand(getOwner(), null);
    newCmd.mergeCommands((LinkWithMarkCommand)c, this);
    return newCmd;
  }

  /**
   * False makes doInvoke use the selected components as sources and the marks as targets.
   */
  boolean isMarkToComponent() { return false; }

}
