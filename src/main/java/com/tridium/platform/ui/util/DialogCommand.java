/*
 * A command for dialog buttons that carries an integer result code and, when invoked, closes its
 * attached BCommandDialog by passing itself. Static factories make OK, Cancel, Yes, No and Close
 * commands with codes 1, 2, 4, 8 and 16, using labels that are loaded once from the lexicons. make
 * turns a bit mask of those codes into an array of commands. setDialog must be called before
 * invocation for the close to take place.
 */
package com.tridium.platform.ui.util;

import java.util.Properties;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.sys.BModule;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * A DialogCommand is specialized command for use in dialogs.  It has a result
 * code which is used to represent the type of action bound to the button.
 *
 */
public class DialogCommand
  extends Command
{

  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////

  public DialogCommand(BWidget owner, int result, BModule module, String keyBase)
  {
    super(owner, module, keyBase);
    this.result = result;
  }

  public DialogCommand(BWidget owner, int result, Lexicon lexicon, String keyBase)
  {
    super(owner, lexicon, keyBase);
    this.result = result;
  }
  
  public DialogCommand(BWidget owner, int result, Properties props, String keyBase)
  {
    super(owner, props, keyBase);
    this.result = result;
  }
  
  public DialogCommand(BWidget owner, int result, String label, BImage icon, BAccelerator acc, String description)
  {
    super(owner, label, icon, acc, description);
    this.result = result;
  }
  
  public DialogCommand(BWidget owner, int result, String label)
  {
    super(owner, label);
    this.result = result;
  }

//////////////////////////////////////////////////////////////////
// Helpers
//////////////////////////////////////////////////////////////////
  
  /**
   * Create an OK button command.
   */
  public static DialogCommand makeOk(BWidget owner)
  {
    initButtonText();
    // Each factory calls initButtonText first, because the label fields stay null until it has
    // run.
    return new DialogCommand(owner, 1, okText);
  }

  /**
   * Create a Close button command.
   */
  public static DialogCommand makeClose(BWidget owner)
  {
    initButtonText();
    return new DialogCommand(owner, 16, closeText);
  }  
  
  /**
   * Create a Cancel button command.
   */
  public static DialogCommand makeCancel(BWidget owner)
  {
    initButtonText();
    return new DialogCommand(owner, 2, cancelText);
  }

  /**
   * Create a Yes button command.
   */
  public static DialogCommand makeYes(BWidget owner)
  {
    initButtonText();
    return new DialogCommand(owner, 4, yesText);
  }
  
  /**
   * Create a No button command.
   */
  public static DialogCommand makeNo(BWidget owner)
  {
    initButtonText();
    return new DialogCommand(owner, 8, noText);
  }
  
  /**
   * Tests the bits in a fixed order, so the output is always ordered OK, Cancel, Yes, No, Close.
   * For example, buttons 0x14 yields Yes then Close. Bits above 0x10 are ignored, and a mask of 0
   * gives an empty array.
   */
  public static DialogCommand[] make(BWidget owner, int buttons)
  {
    Array<DialogCommand> result = new Array<DialogCommand>(DialogCommand.class);

    if (( buttons & 1 ) > 0) result.add(makeOk(owner));

    if (( buttons & 2 ) > 0) result.add(makeCancel(owner));

    if (( buttons & 4 ) > 0) result.add(makeYes(owner));

    if (( buttons & 8 ) > 0) result.add(makeNo(owner));

    if (( buttons & 0x10 ) > 0) result.add(makeClose(owner));

    return result.trim();
  }

///////////////////////////////////////////////////////////////////////
// Dialog
///////////////////////////////////////////////////////////////////////

  public void setDialog(BCommandDialog dialog) { this.dialog = dialog; }
  
  public BCommandDialog getDialog() { return dialog; }
  
  ///////////////////////////////////////////////////////////////////////
  // Command
  ///////////////////////////////////////////////////////////////////////

  public CommandArtifact doInvoke()
    throws Exception
  {
    // Without an attached dialog, invoking does nothing; returning null means no artifact is
    // produced.
    if (dialog != null)
      dialog.close(this);
    return null;
  }  
 
  ///////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////
  
  public int getResult()
  {
    return result;
  }
  
  private BCommandDialog dialog = null;
  /**
   * Returned by getResult; the factories use single-bit values that match the masks tested in
   * make.
   */
  private int result;

  private static String okText;
  private static String cancelText;
  private static String yesText;
  private static String noText;
  private static String closeText;
  
  /**
   * Loads the localized button text.
   */
  private static void initButtonText()
  {
    // okText acts as the loaded marker for all five labels, so the lexicon lookups run only until
    // the first call has set it.
    if ( okText != null )
    {
      return;
    }

    okText = UiLexicon.bajaui().getText("dialog.ok");
    cancelText = UiLexicon.bajaui().getText("dialog.cancel");
    yesText = UiLexicon.bajaui().getText("dialog.yes");
    noText = UiLexicon.bajaui().getText("dialog.no");
    // Close text comes from the platform lexicon, while the other four labels come from the bajaui
    // lexicon.
    closeText = Lexicon.make("platform").getText("dialog.close");
  }  
}
