/*
 * Modal dialog asking the user whether to accept a certificate that failed validation, returning
 * true only when the accept button is pressed. The single show method builds it from a validation
 * result, centres it, opens it and reads the result after it closes. The constructor copies the
 * failed checks into flags before buildDialog, because buildInfo reads them to list the reasons
 * for distrust above the inherited certificate view. It sets the default button afterwards, once
 * buildButtons has created okButton. Accept and reject are linked to actions whose handlers record
 * the result and close the window.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * Dialog prompting the user to accept or reject an untrusted certificate,
 * listing the reasons it is not trusted.
 */
public class BExemptionPromptDialog
  extends BCertViewDialog
{
/*- class BExemptionPromptDialog -*/
/*@ $com-tridium-platcrypto-ui-BExemptionPromptDialog$ @*/
/* Generated Manifest <cd>; Do not modify. */

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Cancel button action.
   */
  public void cancelButtonPressed(BWidgetEvent event) 
  {
    // Invoked through the framework, so the cancel button link reaches doCancelButtonPressed.
    invoke(cancelButtonPressed,event,null);
  } 

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionPromptDialog.class);

////////////////////////////////////////////////////////////////
// Static factory
////////////////////////////////////////////////////////////////  
  
  /**
   * Static factory.
   */
  public static boolean show(BWidget owner, CertValidationResult result) throws Exception
  {
    BExemptionPromptDialog dialog = new BExemptionPromptDialog(owner, result);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // The modal open returns after close, so the value is true for accept and false for reject or
    // for closing the window.
    return dialog.getResult();
  }

  /**
   * Private Constructor.
   */
  private BExemptionPromptDialog(BWidget parent, CertValidationResult result) throws Exception
  {
    super(parent, lex.getText("exempt.prompt.dialog.title"));
    cert = result.getNewCert();
    // Each flag turns on one reason line in buildInfo: a failed hostname check, an invalid chain,
    // or expiry, which is taken as is rather than negated.
    hostNameMismatch = !result.isHostnameVerified();
    unknownIdentity = !result.isValidCertChain();
    certExpired = result.isCertExpired();
    setContent(buildDialog());
    // okButton exists only after buildDialog has run buildButtons.
    setDefaultButton(okButton);
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  protected BWidget buildHeader()
  {
    // The header uses the subject as its title and formats the info text with it.
    return new BWizardHeader( 
        logo
      , cert.getSubject()
      , lex.getText("exempt.prompt.dialog.info", new Object[] {cert.getSubject()})
    );
  }
  
  
  /**
   * Build content pane.
   */
  protected BWidget buildContent() throws Exception
  {
    BEdgePane edgePane = new BEdgePane();
    // The list of reasons goes above the inherited content.
    edgePane.setTop( buildInfo() );
    edgePane.setCenter( super.buildContent() );
    return edgePane;
  }

  private BWidget buildInfo()
  {
    StringBuffer info = new StringBuffer();
    // The heading ends with a colon and a newline, and each reason adds another newline, so a
    // blank line separates the heading from the first reason.
    info.append( lex.getText("exempt.prompt.dialog.msg.untrusted")).append(":").append("\n");

    // With a hostname mismatch and an expired certificate but a valid chain, the text is the
    // heading, a blank line, then indented dash lines for mismatch and expiry in that order; with
    // no flag set, only the heading remains.
    if(hostNameMismatch)
      info.append("\n    - ").append(lex.getText("exempt.prompt.dialog.msg.mismatch"));
    
    if(unknownIdentity)
      info.append("\n    - ").append(lex.getText("exempt.prompt.dialog.msg.identity"));

    if(certExpired)
      info.append("\n    - ").append(lex.getText("exempt.prompt.dialog.msg.expired"));

    BLabel label = new BLabel(info.toString(), BHalign.left);
    // The strong style class renders the reasons in the theme's emphasised style.
    StyleUtils.addStyleClass(label, "strong");
    return new BBorderPane(label, 10, 10, 5, 10);
  }
  
  protected BWidget buildButtons()
  {
    // Two uniform columns give accept and reject equal width in one row.
    BGridPane buttonPane = new BGridPane(2);

    buttonPane.setColumnAlign( BHalign.fill );
    buttonPane.setUniformColumnWidth(true);

    // OK button
    buttonPane.add( null,okButton = new BButton( lex.getText("exempt.prompt.dialog.accept") ) );
    // A click on the button fires its actionPerformed topic, which this link routes to
    // okButtonPressed and so to doOkButtonPressed.
    linkTo( "linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled( true );
    
    // Cancel button
    buttonPane.add( null,cancelButton = new BButton( lex.getText("exempt.prompt.dialog.reject") ) );
    linkTo( "linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled( true );

    return new BBorderPane(buttonPane, 7,0,0,0);
  }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////
  
  public void windowClosing(BWindowEvent event)
  {
	  // Closing the window leaves closeResult false, which counts as rejecting the certificate.
	  close();
  }

  /**
   * Ok button was pressed.
   */
  public void doOkButtonPressed(BWidgetEvent event) 
  {
    // The result is set before close so that show reads true after open returns.
    closeResult = true;
    close();
  }
  
  /**
   * Cancel button was pressed.
   */
  public void doCancelButtonPressed(BWidgetEvent event) 
  {
    closeResult = false;
    close();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public boolean getResult() { return closeResult; }

  /**
   * Hides the base class lock logo, so the header shows the warning icon.
   */
  protected static BImage logo = BImage.make( lex.get("cert.warning.x32.icon","module://icons/x32/warning.png") );

  protected boolean hostNameMismatch = false;
  protected boolean unknownIdentity = false;
  /**
   * All three flags default to false and are set once in the constructor before the dialog is
   * built.
   */
  protected boolean certExpired = false;
  
  protected BButton cancelButton;
  /**
   * Stays false unless the accept handler runs.
   */
  protected boolean closeResult = false;
  
}
