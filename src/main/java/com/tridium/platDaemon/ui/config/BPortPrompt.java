package com.tridium.platDaemon.ui.config;

import com.tridium.platform.ui.util.PortConfigController;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.util.LabelUtil;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * Lets user enter an alternate port number in a text field.
 *
 */
public class BPortPrompt
  extends BGridPane
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.config.BPortPrompt(1732895075)1.0$ @*/

////////////////////////////////////////////////////////////////
// Action "handleTextModified"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code handleTextModified} action.
   * @see #handleTextModified()
   */
  public static final Action handleTextModified = newAction(0, null);
  
  /**
   * Invoke the {@code handleTextModified} action.
   * @see #handleTextModified
   */
  public void handleTextModified() { invoke(handleTextModified, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type for this class */
  public static final Type TYPE = Sys.loadType(BPortPrompt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /////////////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////////////

  private BPortPrompt(int currentPort, String message)
  {
    // One column, so header and port row stack vertically.
    super(1);

    // Kept so OK stays disabled until the port differs from the current one.
    this.originalPort = currentPort;

    // Text
    BLabel header = new BLabel(message, BHalign.left);
    add(null, header);

    // Port field
    String initialText = (currentPort < 0) ? "" : String.valueOf(currentPort);
    BGridPane pane = new BGridPane(2);
    LabelUtil.addLabelWidgetPair(pane,
      LexiconText.make(TYPE, "PlatformAdministration.dialog.updatePort.label"),
      portTextField = new BTextField(initialText, 5));
    // The controller filters keystrokes; the range check below still applies.
    portTextField.setController(new PortConfigController());
    add(null, pane);

    // Link the port field's textModified topic to handleTextModified
    linkTo(null, portTextField, BTextField.textModified, handleTextModified);
  }

  /////////////////////////////////////////////////////////////////////////
  // BTextField.textModified Action
  /////////////////////////////////////////////////////////////////////////

  private BOptionDialog getDialog()
  {
    return dialog;
  }

  private void setDialog(BOptionDialog x)
  {
    dialog = x;
    // OK starts disabled since the field still holds the original port.
    dialog.getOkButton().setEnabled(false);
  }

  /**
   * Back end for the handleTextModified action.
   */
  public void doHandleTextModified()
  {
    // getPort throws on non-numeric text, so the check sits inside try and leaves OK disabled.
    boolean enabled = false;

    // Check if ok button should be enabled
    try
    {
      if  (portTextField.getText().trim().length() != 0 && // not empty
           getPort() >= MIN_PORT &&                        // valid
           getPort() <= MAX_PORT &&
           getPort() != originalPort)                      // changed
        enabled = true;
    }
    catch (NumberFormatException e)
    {
      // not a number, leave the ok button disabled
    }

    if (enabled)
      getDialog().getOkButton().setEnabled(true);
    else
      getDialog().getOkButton().setEnabled(false);
  }

  /////////////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * Get configured port in text field.
   */
  int getPort()
    throws NumberFormatException
  {
    // Untrimmed text is parsed, so surrounding spaces throw NumberFormatException.
    return Integer.parseInt(portTextField.getText());
  }

  /////////////////////////////////////////////////////////////////////////
  // Static Methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * Use this method to get an updated port from the user.
   */
  public static int getPort(BWidget parent, int currentPort)
  {
    Lexicon lex = Lexicon.make("platDaemon");
    // Uses the platDaemon lexicon for the default message and title.
    return getPort(parent, currentPort,
      lex.getText("PlatformAdministration.dialog.updatePort.message"),
      lex.getText("PlatformAdministration.dialog.updatePort.title"));
  }

  /**
   * Use this method to get an updated port from the user.
   * @param parent Parent window
   * @param currentPort Current port
   * @param text Message to display in prompt indicating what the port will be used for
   * @param title Dialog title
   */
  public static int getPort(BWidget parent, int currentPort,
    String text, String title)
  {
    // Build def prompt
    BPortPrompt prompt = new BPortPrompt(currentPort, text);

    // Build dialog with ok and cancel buttons
    BOptionDialog dialog =
      new BOptionDialog(parent, title,
        prompt, 3, BDialog.QUESTION_ICON, null);
    // Must follow dialog creation and precede open, as setDialog disables OK on that dialog.
    prompt.setDialog(dialog);
    dialog.setBoundsCenteredOnOwner();
    // Blocks until the dialog closes, so the result is read afterwards.
    dialog.open();

    // Returns -1 on cancel or unparsable text; otherwise a port in 1..65535 differing from the
    // current one.
    try
    {
      // Only return the port if user pressed OK
      if (dialog.getResult() == 1)
        return prompt.getPort();
      return -1;
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////

  private static final int MIN_PORT = 1;
  /**
   * Ports fit in 16 bits; 0 is excluded as not a usable port.
   */
  private static final int MAX_PORT = 65535;

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private BTextField portTextField;
  private BOptionDialog dialog;
  private int originalPort;
}
