package com.tridium.workbench.commands;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * LinkMarkCommand is the link from source component command.
 * <p>
 * This command stores the mark. Then, when the user selects LinkToCommand
 * or LinkFromCommand, this mark is used with a new instance of LinkCommand.
 *
 */
public class LinkMarkCommand
  extends Command
{

  public LinkMarkCommand(BWidget owner, BComponent target)
  {
    super(owner, UiLexicon.bajaui().module, "commands.linkMark");
    // Every mark command starts with exactly one component, so a null target fails here with an
    // exception.
    ordArray.add(target.getNavOrd());
    displayNameArray.add(target.getDisplayName(null));
  }

  private LinkMarkCommand(BWidget owner)
  {
    super(owner, UiLexicon.bajaui().module, "commands.linkMark");
  }

  /**
   * Trim off the ordArray and set the mark, so that it can
   * be used by the other two link commands.
   */
  public CommandArtifact doInvoke()
    throws Exception
  {
    // Invoking sets the shared static mark that all LinkTo and LinkFrom commands read, replacing
    // any earlier mark.
    markOrds = (BOrd[])ordArray.trim();
    markDisplayNames = (String[])displayNameArray.trim();
    return null;
  }

  /** Merge logic. */
  protected Command doMerge(Command c)
  {
    LinkMarkCommand cmd = (LinkMarkCommand)c;
    LinkMarkCommand newCmd = new LinkMarkCommand(getOwner());
    // This reuses and grows this command's own list instead of copying it, so this command sees
    // the added entries as well.
    newCmd.ordArray = ordArray;
    newCmd.ordArray.addAll(cmd.ordArray);
    newCmd.displayNameArray = displayNameArray;
    // The name list stops growing once it holds MAX_DISPLAY_BUFFER (75) entries, so it can end up
    // shorter than ordArray; only ordArray decides what gets linked.
    if (newCmd.displayNameArray.size() < LinkWithMarkCommand.MAX_DISPLAY_BUFFER)
      newCmd.displayNameArray.addAll(cmd.displayNameArray);
    return newCmd;
  }

  private Array<BOrd> ordArray = new Array<BOrd>(BOrd.class);
  private Array<String> displayNameArray = new Array<String>(String.class);

  // The current mark, read by the link with mark commands.
  static BOrd[] markOrds;
  static String[] markDisplayNames;

}
