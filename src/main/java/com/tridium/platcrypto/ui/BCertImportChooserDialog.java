/*
 * Shows a modal chooser that lists X509 certificates as check-list items, each wrapped as an
 * NX509Certificate, and returns the ones the user checked. The static prompt method builds the
 * dialog, opens it and then reads the checked items from the list. The constructor copies the
 * certificates before calling buildDialog, so buildBody has them when it fills the check list.
 * buildButtons creates okButton before setDefaultButton uses it. Each change to the checks fires
 * the selectionModified action, which keeps OK enabled only while at least one item is checked.
 * Cancel unchecks everything first, so the caller gets an empty list.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * Dialog that lists a set of parsed certificates and lets the
 * user choose which of them to import.
 */
@NiagaraType
@NiagaraActions({
   @NiagaraAction(
      name="selectionModified"
   ),
   @NiagaraAction(
     name="cancelButtonPressed"
 )
})
public class BCertImportChooserDialog extends BCryptoDialog
{  

  ////////////////////////////////////////////////////////////////
  // Action "selectionModified"
  ////////////////////////////////////////////////////////////////
    
  /** Slot for the {@code selectionModified} action. */
  public static final Action selectionModified = newAction(0, null);
  
  /** Invoke the {@code selectionModified} action. */
  public void selectionModified() { invoke(selectionModified, null, null); }

  ////////////////////////////////////////////////////////////////
  // Action "cancelButtonPressed"
  ////////////////////////////////////////////////////////////////
    
  /** Slot for the {@code cancelButtonPressed} action. */
  public static final Action cancelButtonPressed = newAction(0, null);
  
  /** Invoke the {@code cancelButtonPressed} action. */
  public void cancelButtonPressed() { invoke(cancelButtonPressed, null, null); }
  
  /* Type */
  public Type getType() { return TYPE; }

  /** Instances of BCertImportChooserDialog can be loaded by Baja */
  public static final Type TYPE = Sys.loadType(BCertImportChooserDialog.class);

  /**
   * Shows the dialog for the given certificates and returns the ones
   * the user selected. Cancelling returns an empty list.
   * 
   * @param owner owner widget of the dialog
   * @param certs certificates to choose from
   * 
   * @return List of certificates
   */
  static List<NX509Certificate> prompt( BWidget owner, Array<X509Certificate> certs )
    throws Exception
  {
    BCertImportChooserDialog dialog = new BCertImportChooserDialog( owner, certs );
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable( false );
    // The selection is read only after open returns, so the returned list reflects the final state
    // of the checks.
    dialog.open();
    // A cancelled dialog returns an empty list, because doCancelButtonPressed deselected every
    // item before closing.
    return dialog.getSelectedCerts();
  }

  protected BWidget buildHeader()
  {
    // The header text is looked up from the lexicon by its key.
    return new BWizardHeader( logo, getTitle(), lex.getText( "cert.import.chooser.dialog.header" ) );
  }

  protected BWidget buildBody()
    throws Exception
  {
    // One item is added per certificate in the order of the certs list, and none is checked when
    // the list is built.
    certCheckList = new BCheckList();
    for( X509Certificate cert : certs )
    certCheckList.getModel()
      .addItem( new CertificateListItem( cert ) );
    
    // The preferred size is computed before the labels are built, so getPreferredWidth gives the
    // list width that both labels use as their wrap width.
    certCheckList.computePreferredSize();

    BGridPane mainPane = new BGridPane( 1 );
    BLabel introLabel = new BLabel( lex.getText( "cert.import.chooser.dialog.intro" ), BHalign.left );
    // The width is pinned to the list and the height is left at 0, so the intro text wraps to the
    // list's width.
    introLabel.setSize( certCheckList.getPreferredWidth(), 0 );
    introLabel.setWordWrapEnabled( true );
    BLabel detailsLabel = new BLabel( lex.getText( "cert.import.chooser.dialog.details" ), BHalign.left );
    detailsLabel.setSize( certCheckList.getPreferredWidth(), 0 );
    detailsLabel.setWordWrapEnabled( true );
    mainPane.add( null, introLabel );
    mainPane.add( null, certCheckList );
    mainPane.add( null, detailsLabel );

    // Routes every selection change in the check list to this dialog's selectionModified action,
    // which runs doSelectionModified.
    this.linkTo( null, certCheckList, BCheckList.selectionModified, selectionModified );

    return mainPane;
  }

  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane( 2 );
    buttonPane.setColumnAlign( BHalign.fill );
    buttonPane.setUniformColumnWidth( true );
    buttonPane.add( null, okButton = new BButton( UiLexicon.bajaui().getText( "dialog.ok" ) ) );
    this.linkTo( "linkA", okButton, BButton.actionPerformed, okButtonPressed );
    // OK starts disabled because no certificate is checked yet; doSelectionModified enables it
    // once one is.
    okButton.setEnabled( false );
    buttonPane.add( null, cancelButton = new BButton( UiLexicon.bajaui().getText( "dialog.cancel" ) ) );
    this.linkTo( "linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed );
    cancelButton.setEnabled( true );

    return new BBorderPane( buttonPane, 7, 0, 0, 0 );
  }
  
/////////////////////////////////////////////////////////////////
// Event Handlers
/////////////////////////////////////////////////////////////////
  
  @Override public void doOkButtonPressed( BWidgetEvent event )
  {
    close();
  }

  public void doCancelButtonPressed()
  {
    // Clearing the checks before close is what makes getSelectedCerts, and so prompt, return an
    // empty list on cancel.
    certCheckList.getSelection()
      .deselectAll();
    close();
  }

  public void doSelectionModified()
  {
    // With zero checked items OK is disabled; with one or more, for example two of three
    // certificates, it is enabled.
    if( certCheckList.getSelectedItems().length == 0 )
      okButton.setEnabled( false );
    else
      okButton.setEnabled( true );
  }

/////////////////////////////////////////////////////////////////
// Utilities
/////////////////////////////////////////////////////////////////

  private BCertImportChooserDialog( BWidget owner, Array<X509Certificate> certs )
    throws Exception
  {
    super( owner, lex.getText( "cert.import.chooser.title" ) );
    // The certificates are copied into this dialog's own list before buildDialog runs, because
    // buildBody iterates this list.
    this.certs.addAll( certs.list() );
    
    setContent( buildDialog() );
    // okButton is assigned inside buildButtons during buildDialog, so the default button can only
    // be set after the content is built.
    setDefaultButton( okButton );
  }
  
  private List<NX509Certificate> getSelectedCerts()
  {
    List<NX509Certificate> selectedCerts = new ArrayList<NX509Certificate>();
    // Every item in the model was added in buildBody as a CertificateListItem, so the cast holds
    // for each selected item.
    for( Object certificateListItem : certCheckList.getSelectedItems() )
      selectedCerts.add( ( (CertificateListItem)certificateListItem ).getCertificate() );
    
    return selectedCerts;
  }
   
/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  private static class CertificateListItem
  {
    CertificateListItem( X509Certificate certificate )
    {
      // Each certificate is converted to an NX509Certificate once, when the item is created, and
      // the same object is returned to the caller.
      this.certificate = NX509Certificate.make( certificate );
    }

    public @Override String toString()
    {
      // Builds the item's label from the subject followed by its key usages in parentheses.
      return certificate.getSubject() + " (Key Usages: " + certificate.getKeyUsage() + ")";
    }
    
    public NX509Certificate getCertificate()
    {
      return certificate;
    }
    
    private NX509Certificate certificate;
  }
  
  private BButton okButton, cancelButton;

  private BCheckList certCheckList;
  
  // Holds the certificates passed to prompt, filled in the constructor before buildBody reads it.
  private final List<X509Certificate> certs = new ArrayList<X509Certificate>();
}
