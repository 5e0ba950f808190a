// Stand-in for the UI toolkit's directory chooser (javax.baja.ui.file.BDirectoryChooser): a dialog
// to pick a folder; the stand-in toolkit shows no dialogs, so the choice is the one preset with
// setChosen (none: cancelled).
package javax.baja.ui.file;

import javax.baja.naming.BOrd;
import javax.baja.ui.BWidget;

public class BDirectoryChooser
{
  public static BDirectoryChooser make(BWidget owner) { return new BDirectoryChooser(); }

  /** Open the chooser: the folder picked, or null when cancelled. */
  public BOrd show() { return chosen; }

  /** Open a chooser for the owner (a widget or a view): the folder picked, or null when cancelled. */
  public static BOrd show(Object owner) { return chosen; }

  /** The folder the next chooser answers with (null: cancel), as a user's pick. */
  public static void setChosen(BOrd ord) { chosen = ord; }

  /** The title of the chooser's dialog. */
  public void setTitle(String title) { this.title = title; }
  public String getTitle() { return title; }
  private String title = "";

  private static volatile BOrd chosen;
}
