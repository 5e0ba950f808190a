/*
 * Shows an error dialog for a failed command, choosing the message text by the kind of Throwable,
 * and always prints the stack trace afterwards.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Localizable;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * A utility class that holds common Command utility routines.
 */
public class CommandUtil
{
  public static void error(Command command, Throwable details)
  {
    // Uses the command's own owner widget as the dialog parent.
    error(command, command.getOwner(), details);
  }
  
  public static  void error(Command command, BWidget owner, Throwable details)
  {
    try
    {
      String msg;
      // Localizable and generic throwables get only the command label in the message;
      // CannotSaveException also supplies its getMessage text.
      if ( (Object) details instanceof Localizable)
      {
        msg = lex.getText("CommandUtil.error.dlgMessage.localized", new Object[] { command.getLabel() });
      }
      else if (details instanceof CannotSaveException)
      {
        msg = lex.getText("CommandUtil.error.dlgMessage.detailed", new Object[] { command.getLabel(), details.getMessage()} );
      }
      else
      {
        msg = lex.getText("CommandUtil.error.dlgMessage.generic", new Object[] { command.getLabel() });
      }
    
      BDialog.error(owner,
                    lex.getText("CommandUtil.error.dlgTitle"),
                    msg,
                    details);
    } finally
    {
      // Runs in finally, so the trace is printed even when building or showing the dialog throws.
      details.printStackTrace();
    }
  }

  private static final Lexicon lex = Lexicon.make("platform");
}
