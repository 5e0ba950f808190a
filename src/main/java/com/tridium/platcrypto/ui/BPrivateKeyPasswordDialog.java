/*
 * A modal dialog asks for a private key password twice and returns it as a BPassword. Links send
 * each text change in either field to the setModified action, and doSetModified enables OK only
 * while both fields hold the same text. The OK and Cancel buttons are linked to the
 * okButtonPressed and cancelButtonPressed actions. OK runs the strength check, stores the confirm
 * field's text and closes the dialog. Cancel and window closing close it without storing, so the
 * password stays null.
 */
package com.tridium.platcrypto.ui;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

public class BPrivateKeyPasswordDialog
  extends BDialog
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for okButtonPressed
   *
   * @see com.tridium.platcrypto.ui.BPrivateKeyPasswordDialog#okButtonPressed(BWidgetEvent)
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  
  /** Invoke the "okButtonPressed" action. */
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

  /**
   * Slot for cancelButtonPressed
   *
   * @see com.tridium.platcrypto.ui.BPrivateKeyPasswordDialog#cancelButtonPressed(BWidgetEvent)
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  
  /** Invoke the "cancelButtonPressed" action. */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  /**
   * Slot for setModified
   *
   * @see com.tridium.platcrypto.ui.BPrivateKeyPasswordDialog#setModified(BWidgetEvent)
   */
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);
  
  /** Invoke the "setModified" action. */
  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrivateKeyPasswordDialog.class);

  /**
   * open returns null unless OK succeeded before the dialog closed, so callers must handle a
   * cancelled prompt.
   */
  public static BPassword open(BWidget owner)
  {
    BPrivateKeyPasswordDialog dialog = new BPrivateKeyPasswordDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getPassword();
  }
  
  private BPrivateKeyPasswordDialog(BWidget owner)
  {
    super(owner, "Private Key Password", true);
    
    setContent(buildDialog());
    // buildDialog must run first because it is what assigns okButton through buildButtons.
    setDefaultButton(okButton);
    // buildButtons disables the button, but this line leaves it enabled at start. Both fields
    // start empty and therefore equal, which matches doSetModified's rule.
    okButton.setEnabled(true);
  }

  private BWidget buildDialog()
  {
    BEdgePane dialogPane = new BEdgePane();
    dialogPane.setTop(buildHeader());
    dialogPane.setCenter(buildContent());
    return dialogPane;
  }
    
  private BWidget buildHeader()
  {
    return new BWizardHeader(logo, getTitle(), lex.get("cert.export.privatekey.title"));
  }
  
  private BWidget buildContent()
  {
    BGridPane contentPane = new BGridPane(1);
    contentPane.setHalign(BHalign.center);
    contentPane.setColumnAlign(BHalign.center);
    contentPane.add(null, new BLabel(lex.get("cert.export.password.prompt"), BHalign.left));
    contentPane.add(null, buildBody());
    contentPane.add(null, buildButtons());

    return new BBorderPane(contentPane, 7, 7, 7, 7);
  }
  
  private BWidget buildBody()
  {
    BGridPane grid = new BGridPane(2);

    grid.setRowGap(5);
    grid.setColumnGap(5);
    grid.setColumnAlign(BHalign.left);
    // Column 1 holds the two password fields, so extra width goes to them and not to the labels.
    grid.setStretchColumn(1);
    grid.add(null, new BLabel(lex.get("password.field.password")));
    grid.add(null, passwordField = new BPasswordField());
    grid.add(null, new BLabel(lex.get("password.field.confirm")));
    grid.add(null, confirmField = new BPasswordField());
    // Every text change in either field invokes setModified, which keeps the OK button's state
    // current.
    this.linkTo(null, passwordField, BPasswordField.textModified, setModified);
    this.linkTo(null, confirmField, BPasswordField.textModified, setModified);
    
    return grid;
  }

  private BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(3);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    
    buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    // Pressing the button fires actionPerformed, which the link turns into the okButtonPressed
    // action handled by doOkButtonPressed.
    this.linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(false);

    buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    this.linkTo("linkC", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    
    return new BBorderPane(buttonPane, 7, 0, 0, 0);
  }
  
  /**
   * Closing the window closes the dialog without setting password, so open returns null.
   */
  public void windowClosing(BWindowEvent event)
  {
    this.close();
  }
  
  public BPassword getPassword()
  {
    return password;
  }
  
  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Anything thrown by the strength check or by BPassword.make skips the store and the close,
    // and the error dialog is shown instead.
    try
    {
      // validate that strong password rules have been met.
      BPasswordStrength.DEFAULT.isPasswordValid(confirmField.getText());
  
      // The confirm field's text is stored. It matches the password field only because OK is
      // enabled while both texts are equal.
      password = BPassword.make(confirmField.getText());
      this.close();
    }
    catch (Exception e)
    {
      Lexicon bajaLex = Lexicon.make("baja");
      // The dialog stays open after the error, so the user can correct the password and press OK
      // again.
      BDialog.error(this, BDialog.TITLE_ERROR, bajaLex.get("user.strongPassword.invalid"), e);
    }
  }
  
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    this.close();
  }
  
  public void doSetModified(BWidgetEvent event)
  {
    try
    {
      // For example, "abc" against "ab" disables OK, while "abc" against "abc", or two empty
      // fields, enables it.
      if (passwordField.getText().equals(confirmField.getText()))
        okButton.setEnabled(true);
      else
        okButton.setEnabled(false);
    }
    catch (Exception e)
    {
      // If the comparison fails, the stack trace is printed and the button keeps its previous
      // state.
      e.printStackTrace();
    }
  }

  private static Lexicon lex = Lexicon.make("platCrypto");
  private static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));
  
  protected BButton okButton;
  protected BButton cancelButton;

  /**
   * This stays null until doOkButtonPressed succeeds, and getPassword returns it unchanged.
   */
  private BPassword password = null;
  private BPasswordField passwordField = null;
  private BPasswordField confirmField = null;
}
