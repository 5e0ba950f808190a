/*
 * Relates the marked components, as sources, to the selected components, as targets. Merging joins
 * the selections of several commands into one command, so a single RelateCommand handles them
 * together.
 */
package com.tridium.workbench.commands;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

/**
 * RelateFromCommand supports bulk relating from the mark to
 * multiple selected components.
 *
 */
public class RelateFromCommand
  extends RelateWithMarkCommand
{

  public RelateFromCommand(BWidget owner, BComponent target)
  {

    super(owner, "commands.relateFrom", target);
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    // A null target gives the new command an empty list, which mergeCommands then fills from both
    // commands.
    RelateFromCommand newCmd = new RelateFromCommand(getOwner(), null);
    newCmd.mergeCommands((RelateWithMarkCommand)c, this);
    return newCmd;
  }

  /**
   * True makes doInvoke pass the marks as sources and the selected components as targets.
   */
  boolean isMarkToComponent() { return true; }

}
