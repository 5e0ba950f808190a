package com.tridium.platform.ui;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.view.BWbView;

/**
 * This is a generic command class used to effect the same user experience as
 * ConfirmationCommand, but is used for Actions that take no arguments.
 */
public class ConfirmedActionCommand
  extends Command
{
  /**
   * Create the command
   *
   * @param owner the view that owns this command and its action
   * @param action the action to invoke
   * @param lexiconPrefix the prefix for the lexicon key names
   */
  public ConfirmedActionCommand(BWbView owner, Action action, String lexiconPrefix)
  {
    this(owner, action, lexiconPrefix, BDialog.YES | BDialog.NO);
  }


  /**
   * Create the command
   *
   * @param owner the view that owns this command and its action
   * @param action the action to invoke
   * @param lexiconPrefix the prefix for the lexicon key names
   * @param dlgButtons a bitmapped set of 2 of the following three values.
   * <table>
   *   <tr><td>BDialog.YES</td><td>Show Yes button</td></tr>
   *   <tr><td>BDialog.NO</td><td>Show No button</td></tr>
   *   <tr><td>BDialog.CANCEL</td><td>Show Cancel button</td></tr>
   * </table>
   */
  public ConfirmedActionCommand(BWbView owner, Action action, String lexiconPrefix, int dlgButtons)
  {
    // Command and dialog text share the key prefix prefix.actionName, e.g. prefix "p" and action
    // "reset" give "p.reset.confirmTitle".
    super(owner, owner.getType().getModule(), lexiconPrefix + "." + action.getName());
    this.title   = owner.getLexicon().getText(lexiconPrefix + "." + action.getName() + ".confirmTitle");
    this.message = owner.getLexicon().getText(lexiconPrefix + "." + action.getName() + ".confirmMessage");
    this.buttons = dlgButtons;
    this.action = action;
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      // The current value of the owning view is cast to BComponent, so the command fails for views
      // whose value is not a component.
      doConfirmedAction(getOwner(),
                        (BComponent)((BWbView)getOwner()).getCurrentValue(),
                        title, message, action, buttons);
    }
    catch (Throwable t)
    {
      // Any failure, including the cast or the action itself, is reported through CommandUtil
      // instead of propagating.
      CommandUtil.error(this, t);
    }
    return null;
  }

  public static void doConfirmedAction(BWbView view,
                                       Action action,
                                       String lexiconPrefix)
  {
    doConfirmedAction(view, action, lexiconPrefix, BDialog.YES | BDialog.NO);
  }

  public static void doConfirmedAction(BWbView view,
                                       Action action,
                                       String lexiconPrefix,
                                       int dlgButtons)
  {
    doConfirmedAction(view,
                      (BComponent)view.getCurrentValue(),
                      action, lexiconPrefix, dlgButtons);
  }

  public static void doConfirmedAction(BWidget widget,
                                       BComponent value,
                                       Action action,
                                       String lexiconPrefix)
  {
    doConfirmedAction(widget, value, action, lexiconPrefix, BDialog.YES | BDialog.NO);
  }

  public static void doConfirmedAction(BWidget widget,
                                       BComponent value,
                                       Action action,
                                       String lexiconPrefix,
                                       int dlgButtons)
  {
    // Here text comes from the component's lexicon, while the constructor uses the owning view's
    // lexicon.
    String title   = value.getLexicon().getText(lexiconPrefix + "." + action.getName() + ".confirmTitle");
    String message = value.getLexicon().getText(lexiconPrefix + "." + action.getName() + ".confirmMessage");

    doConfirmedAction(widget, value, title, message, action, dlgButtons);
  }

  private static void doConfirmedAction(BWidget widgetOwner,
                                        BComponent   value,
                                        String       titleText,
                                        String       messageText,
                                        Action       actionToInvoke,
                                        int          dlgButtons)
  {
    // Invoke only when the affirmative (OK or Yes) button was chosen
    if (BDialog.open(widgetOwner,
                     titleText, messageText,
                     dlgButtons,
                     BDialog.WARNING_ICON, (String)null) == (dlgButtons & (BDialog.OK | BDialog.YES)))
    {
      value.invoke(actionToInvoke, null, null);
    }
  }

  private String title;
  private String message;
  private Action action;
  private int buttons;
}
