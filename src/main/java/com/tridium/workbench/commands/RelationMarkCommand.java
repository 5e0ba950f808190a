/*
 * Records the components chosen for relating. Each instance holds their nav ords and display
 * names, and merging joins instances for a multi-selection. doInvoke publishes the arrays into the
 * static markOrds and markDisplayNames that RelateWithMarkCommand reads.
 */
package com.tridium.workbench.commands;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class RelationMarkCommand
  extends Command
{

  public RelationMarkCommand(BWidget owner, BComponent target)
  {
    super(owner, UiLexicon.bajaui().module, "commands.relationMark");
    ordArray.add(target.getNavOrd());
    displayNameArray.add(target.getDisplayName(null));
  }

  private RelationMarkCommand(BWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.relationMark");
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    // Each invoke replaces the previous mark for all relate commands built afterward.
    markOrds = (BOrd[])ordArray.trim();
    markDisplayNames = (String[])displayNameArray.trim();
    return null;
  }

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    RelationMarkCommand cmd = (RelationMarkCommand)c;
    RelationMarkCommand newCmd = new RelationMarkCommand(getOwner());
    newCmd.ordArray = ordArray;
    newCmd.ordArray.addAll(cmd.ordArray);
    newCmd.displayNameArray = displayNameArray;
    // Names stop being added once MAX_DISPLAY_BUFFER entries are held, while ords are always
    // added, so the two arrays can differ in length.
    if (newCmd.displayNameArray.size() < LinkWithMarkCommand.MAX_DISPLAY_BUFFER)
      newCmd.displayNameArray.addAll(cmd.displayNameArray);
    return newCmd;
  }

  private Array<BOrd> ordArray = new Array<BOrd>(BOrd.class);
  private Array<String> displayNameArray = new Array<String>(String.class);

  /**
   * Null until the first invoke; RelateWithMarkCommand disables itself while markOrds is null.
   */
  static BOrd[] markOrds;
  static String[] markDisplayNames;

}
