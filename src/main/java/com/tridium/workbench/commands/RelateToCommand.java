/*
 * Relates the selected components, as sources, to the marked components, as targets. Merging joins
 * the selections of several commands into one command, so one RelateCommand handles them together.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

/**
 * RelateToCommand supports bulk relating from multiple selected
 * components to the mark.
 *
 */
public class RelateToCommand
  extends RelateWithMarkCommand
{

  public RelateToCommand(BWidget owner, BComponent target)
  {

    super(owner, "commands.relateTo", target);
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    // A null target gives the new command an empty list, which mergeCommands then fills from both
    // commands.
    RelateToCommand newCmd = new RelateToCommand(getOwner(), null);
    newCmd.mergeCommands((RelateWithMarkCommand)c, this);
    return newCmd;
  }

  /**
   * False makes doInvoke use the selected components as sources and the marks as targets.
   */
  boolean isMarkToComponent() { return false; }

}
