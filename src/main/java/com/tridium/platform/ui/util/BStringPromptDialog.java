package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.TextController;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BStringPromptDialog is a dialog that will prompt for the input of a simple
 * String value.
 *
 */
public class BStringPromptDialog extends BEdgePane
{
  /*-
  class BStringPromptDialog
  {
    properties
    {
    }
    actions
    {
      handleActionPerformed()
      {
       flags = { hidden };
      }
      handleTextModified()
      {
       flags = { hidden };
      }
    }
  }
  +-*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "handleTextModified"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code handleTextModified} action.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#handleTextModified()
   */
  public static final Action handleTextModified = newAction(4,null);

  /**
   * Invoke the {@code handleTextModified} action.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#handleTextModified
   */
  public void handleTextModified() { invoke(handleTextModified,null,null); }
  

////////////////////////////////////////////////////////////////
// Action "handleActionPerformed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code handleActionPerformed} action.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#handleActionPerformed()
   */
  public static final Action handleActionPerformed = newAction(4,null);

  /**
   * Invoke the {@code handleActionPerformed} action.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#handleActionPerformed
   */
  public void handleActionPerformed() { invoke(handleActionPerformed,null,null); }
  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * The {@code Type} for this object's class.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#getType()
   */
  public Type getType() { return TYPE; }
/**
   * The {@code Type} for this object's class.
   * @see com.tridium.platform.ui.util.BStringPromptDialog#getType()
   */
  public static final Type TYPE = Sys.loadType(BStringPromptDialog.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Don't use this constructor, use one of the static methods instead.
   */
  private BStringPromptDialog(BImage icon, String title, String message, String initialValue,
                             TextController controller, boolean useSimpleHeader)
  {
    // The simple header shows only the message, left-aligned, with no icon or title; the title
    // still goes to the dialog window in getString.
    if (useSimpleHeader)
    {
      BLabel label = new BLabel(message);
      label.setHalign(BHalign.left);
      
      setTop(new BBorderPane(label, 5, 5, 5, 5));
    }
    else
    {
      // Creates the header and initializes it with the supplied label and icon
      setTop(new BWizardHeader(icon,title,(message != null) ? message : ""));
    }

    // Setup the center field area of the prompt
    textField = new BTextField(initialValue,30,true);
    
    // Set up a controller if one is supplied
    setCenter(new BBorderPane(textField,10,10,10,10));
    // With no controller supplied, the text field keeps its own default controller.
    if (controller != null)
    {
      textField.setController(controller);
    }

    // Setup the action links
    linkTo(textField, BTextEditor.textModified, handleTextModified);
    // Enter in the field goes through doHandleActionPerformed, which presses OK only while it is
    // enabled, so Enter follows the same empty-text rule as the button.
    linkTo(textField, BTextField.actionPerformed, handleActionPerformed);
  }

  /**
   * This method will display a dialog to prompt the user for a string value.
   * 
   * @param owner BWidget which owns the view that spawned this dialog
   * @param dlgIcon Image to be included on the dialog
   * @param dlgTitle Title that should be rendered for the dialog
   * @param dlgMessage Message text to display in the dialog
   * 
   * @return null if the user canceled otherwise the string value supplied will be returned
   */
  public static String getString(BWidget owner, BImage dlgIcon, String dlgTitle, String dlgMessage)
  {
    // With an empty initial value, OK starts disabled until something other than whitespace is
    // typed.
    return getString(owner,dlgIcon,dlgTitle,dlgMessage,"",null,false);
  }
  
  /**
   * This method will display a dialog to prompt the user for a string value.
   * 
   * @param owner BWidget which owns the view that spawned this dialog
   * @param dlgIcon Image to be included on the dialog
   * @param dlgTitle Title that should be rendered for the dialog
   * @param dlgMessage Message text to display in the dialog
   * @param initialValue The initial value for the prompted value
   * 
   * @return null if the user canceled otherwise the string value supplied will be returned
   */
  public static String getString(BWidget owner, BImage dlgIcon, String dlgTitle, String dlgMessage, String initialValue)
  {
    return getString(owner,dlgIcon,dlgTitle,dlgMessage,initialValue,null,false);
  }
  
  /**
   * This method will display a dialog to prompt the user for a string value and allow
   * for validation of the text being typed in.
   * 
   * @param owner BWidget which owns the view that spawned this dialog
   * @param dlgIcon Image to be included on the dialog
   * @param dlgTitle Title that should be rendered for the dialog
   * @param dlgMessage Message text to display in the dialog
   * @param controller TextController to validate the new value when it is changed
   * 
   * @return null if the user canceled otherwise the string value supplied will be returned
   */
  public static String getString(BWidget owner, BImage dlgIcon, String dlgTitle, String dlgMessage, TextController controller)
  {
    return getString(owner,dlgIcon,dlgTitle,dlgMessage,"",controller,false);
  }
  
  /**
   * This method will display a dialog to prompt the user for a string value and allow
   * for validation of the text being typed in.
   * 
   * @param owner BWidget which owns the view that spawned this dialog
   * @param dlgIcon Image to be included on the dialog
   * @param dlgTitle Title that should be rendered for the dialog
   * @param dlgMessage Message text to display in the dialog
   * @param initialValue The initial value for the prompted value
   * @param controller TextController to validate the new value when it is changed
   * 
   * @return null if the user canceled otherwise the string value supplied will be returned
   */
  public static String getString(BWidget owner, BImage dlgIcon, String dlgTitle, String dlgMessage, String initialValue, TextController controller)
  {
    return getString(owner,dlgIcon,dlgTitle,dlgMessage,initialValue,controller,false);
  }
  
  /**
   * This method will display a dialog to prompt the user for a string value and allow
   * for validation of the text being typed in.
   * 
   * @param owner BWidget which owns the view that spawned this dialog
   * @param dlgIcon Image to be included on the dialog
   * @param dlgTitle Title that should be rendered for the dialog
   * @param dlgMessage Message text to display in the dialog
   * @param initialValue The initial value for the prompted value
   * @param controller TextController to validate the new value when it is changed
   * @param useSimpleHeader When set to true use a simple header to display the message
   * 
   * @return null if the user canceled otherwise the string value supplied will be returned
   */
  public static String getString(BWidget owner, BImage dlgIcon, String dlgTitle, String dlgMessage, String initialValue, TextController controller, boolean useSimpleHeader)
  {
    // Create the prompt widget
    BStringPromptDialog content = new BStringPromptDialog(dlgIcon,dlgTitle,dlgMessage,initialValue,controller,useSimpleHeader);

    // Create the actual dialog with the prompt widget as the content
    BInitialFocusDialog dlg = new BInitialFocusDialog(owner,dlgTitle,content,
                                                      new DialogCommand[] {DialogCommand.makeOk(owner),DialogCommand.makeCancel(owner)},null);

    // This must come after the dialog exists, because setDialog immediately sets the OK button's
    // state from the initial value. For example, an initial value of "" leaves OK disabled.
    content.setDialog(dlg);
    
    // Open the dialog
    dlg.setBoundsCenteredOnOwner();
    // Focus goes to the text field so the user can type without clicking first.
    dlg.setInitialFocusWidget(content.getInitialFocusWidget());
    dlg.open();
    
    // Result 1 is the ok command
    if (1 == dlg.getResult())
    {
      // The text is returned untrimmed, so " abc " comes back with its spaces. OK can only be
      // enabled when the trimmed text is non-empty.
      return content.getText();
    }
    else
    {
      // Any result other than 1, such as cancelling or closing the window, yields null.
      return null;
    }
  }
  
  /**
   * This method will return the value contained in the prompt. It is not necessary
   * to call this method if the {@link #getString} method is used.
   */
  String getText()
  {
    return textField.getText();
  }
  
  /**
   * This method will set the dialog associated with this prompt. This will actually make
   * sure that the dialog's ok command is enabled/disabled based on the state of the text field's
   * value
   */
  void setDialog(BCommandDialog value)
  {
    dialog = value;
    // Before this call dialog is null and the handlers do nothing, so the OK state is first
    // applied here.
    doHandleTextModified();
  }
  
  /**
   * This method will return the widget which should receive the initial focus
   */
  BWidget getInitialFocusWidget()
  {
    return textField;
  }

  /**
   * OK is enabled only when the text has a non-whitespace character. For example, "  " disables it
   * and " a" enables it.
   */
  public void doHandleTextModified()
  {
    // For now we should make sure the ok command is enabled/disabled depending on
    // the presence of a value in the text field
    if (dialog != null)
    {
      // Button 1 is the same number getString checks as the OK result; if the button order
      // changes, both places must change together.
      Command c = dialog.getButtonCommand(1);
      if (c != null)
      {
        c.setEnabled(textField.getText().trim().length() > 0);
      }
    }
  }

  /**
   * Enter presses OK only when OK is enabled, so whitespace-only text can never be submitted this
   * way.
   */
  public void doHandleActionPerformed()
  {
    // For now we will check the enabled state of the ok button and based on that
    // will invoke it or not
    if (dialog != null)
    {
      Command c = dialog.getButtonCommand(1);
      if ((c != null) && c.isEnabled())
      {
        c.invoke();
      }
    }
  }

  /**
   * This stays null until setDialog is called, and both handlers are no-ops until then.
   */
  private BCommandDialog dialog = null;
  private BTextField textField;
} // BStringPromptDialog
