/*
 * Links the marked components, as sources, to the selected components, as targets. Merging folds
 * the selections of several commands into one command, so a single LinkCommand covers them all.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

/**
 * LinkFromCommand supports bulk linking of mark to multiple
 * selected components.
 *
 */
public class LinkFromCommand
  extends LinkWithMarkCommand
{

  public LinkFromCommand(BWidget owner, BComponent target)
  {

    super(owner, "commands.linkFrom", target);
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    // A null target leaves the new command's list empty, so mergeCommands supplies every
    // component.
    LinkFromCommand newCmd = new LinkFromCommand(getOwner(), null);
    newCmd.mergeCommands((LinkWithMarkCommand)c, this);
    return newCmd;
  }

  /**
   * True makes doInvoke pass the marks as sources and the selected components as targets.
   */
  boolean isMarkToComponent() { return true; }

}
