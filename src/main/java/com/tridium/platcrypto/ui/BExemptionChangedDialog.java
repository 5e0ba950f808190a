/*
 * Asks the user to accept or reject a certificate that differs from a previously stored one,
 * showing the old and new certificates together. Each static show method builds the dialog from
 * either a validation result or a host exemption, then centers it, makes it fixed-size, opens it
 * and returns closeResult. Each constructor fills oldCert, cert and the two flags before
 * buildDialog, because the builders read them. The accept button sets the result to true and the
 * reject button sets it to false. Closing the window leaves the result unchanged, and it starts as
 * false.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * Dialog to display exemption change information, comparing the
 * original certificate with the changed one.
 */
public class BExemptionChangedDialog
  extends BCertViewDialog
{
/*- class BExemptionChangedDialog -*/
/*@ $com-tridium-platcrypto-ui-BExemptionChangedDialog$ @*/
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
    invoke(cancelButtonPressed,event,null);
  } 

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionChangedDialog.class);

////////////////////////////////////////////////////////////////
// Static factory
////////////////////////////////////////////////////////////////  
  
  /**
   * Static factory.
   */
  public static boolean show(BWidget owner, CertValidationResult result) throws Exception
  {
    BExemptionChangedDialog dialog = new BExemptionChangedDialog(owner, result);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // Reads the result after open() returns. It is true only when the accept button was pressed.
    return dialog.getResult();
  }

  /**
   * Static factory.
   */
  public static boolean show(BWidget owner, NHostExemption exemption) throws Exception
  {
    BExemptionChangedDialog dialog = new BExemptionChangedDialog(owner, exemption);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }

  /**
   * Private Constructor.
   */
  private BExemptionChangedDialog(BWidget parent, CertValidationResult result) throws Exception
  {
    super(parent, lex.getText("exempt.changed.dialog.title"));

    oldCert = result.getOrigCert();
    cert = result.getNewCert();
    // Both flags invert the verification outcomes. For example, an unverified hostname gives
    // hostNameMismatch = true.
    hostNameMismatch = !result.isHostnameVerified();
    unknownIdentity = !result.isValidCertChain();
    // Must come after the certificate fields are set, because buildHeader calls getSubject on
    // oldCert and cert.
    setContent(buildDialog());
    // okButton is created inside buildButtons during buildDialog, so it can only become the
    // default button after that call.
    setDefaultButton(okButton);
  }

  /**
   * Private Constructor.
   */
  private BExemptionChangedDialog(BWidget parent, NHostExemption exemption) throws Exception
  {
    super(parent, lex.getText("exempt.changed.dialog.title"));
    oldCert = exemption.getCertificate();
    cert = exemption.getChanged();
    // An exemption carries no validation outcome, so this path sets both flags to false.
    hostNameMismatch = false;
    unknownIdentity = false;
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  protected BWidget buildHeader()
  {
    // The title joins both subjects with " / ", for example "CN=a / CN=b". The info text gets only
    // the new certificate's subject.
    return new BWizardHeader( 
        logo
      , oldCert.getSubject() + " / " + cert.getSubject()
      , lex.getText("exempt.changed.dialog.info", new Object[] {cert.getSubject()})
    );
  }
  
  
  /**
   * Build content pane.
   */
  protected BWidget buildContent() throws Exception
  {
    BEdgePane edgePane = new BEdgePane();
    // Places the inherited content in the center of an edge pane, leaving the other edges empty.
    edgePane.setCenter( super.buildContent() );
    return edgePane;
  }

  protected BWidget buildProperties()
  {
    // Shows the old and new certificate properties in a single pane for comparison.
    return new BX509CertificateChangedPane(oldCert, cert);
  }

  protected BWidget buildExtensions() throws Exception
  {
    // Compares the extension sets of the two certificates, passed as old first and new second.
    return new BX509ExtensionChangedPane(oldCert.getExtensions(), cert.getExtensions());
  }

  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);

    buttonPane.setColumnAlign( BHalign.fill );
    // Two equal-width columns keep the accept and reject buttons the same size.
    buttonPane.setUniformColumnWidth(true);

    // OK button
    buttonPane.add( null,okButton = new BButton( lex.getText("exempt.prompt.dialog.accept") ) );
    // The named link turns a button click into the okButtonPressed action, which reaches
    // doOkButtonPressed. The reject button needs its own link name, linkB.
    linkTo( "linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled( true );
    
    // Cancel button
    buttonPane.add( null,cancelButton = new BButton( lex.getText("exempt.prompt.dialog.reject") ) );
    linkTo( "linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled( true );

    // Adds 7 units of padding only above the buttons, to separate them from the body.
    return new BBorderPane(buttonPane, 7,0,0,0);
  }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////
  
  public void windowClosing(BWindowEvent event)
  {
	  // Closes without touching closeResult, so closing the window before a button is pressed
	  // reports false.
	  close();
  }

  /**
   * Ok button was pressed.
   */
  public void doOkButtonPressed(BWidgetEvent event) 
  {
    // Set before close() so that show() reads true once open() returns.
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
   * Hides the base class's lock logo, so buildHeader uses the warning icon, with warning.png as
   * the fallback path.
   */
  protected static BImage logo = BImage.make( lex.get("cert.warning.x32.icon","module://icons/x32/warning.png") );

  protected boolean hostNameMismatch = false;
  protected boolean unknownIdentity = false;
  protected NX509Certificate oldCert;

  protected BButton cancelButton;
  /**
   * Defaults to false, which is the value reported unless the accept button is pressed.
   */
  protected boolean closeResult = false;
  
}
