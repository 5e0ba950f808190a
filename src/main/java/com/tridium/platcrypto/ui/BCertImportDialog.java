/*
 * Shows a certificate's details under an alias prompt and returns the alias the user confirms, or
 * null if they cancel or close the window. The static prompt method builds the dialog, opens it
 * and then reads the alias. The constructor stores the certificate, initial alias, target store
 * and readonly flag before buildDialog, because buildHeader and buildAliasPrompt read them. Edits
 * to the alias field fire setModified, which enables OK only for non-empty text. On OK the typed
 * alias is looked up in the store. If an entry already exists and the dialog is not read-only, the
 * user must confirm the replacement before the dialog closes.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.security.cert.Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * Dialog for importing an NX509Certificate into the Crypto Manager
 * A feature of this dialog is that the user can choose what alias 
 * to import an existing alias under if the alias already exists
 * 
 */
public class BCertImportDialog extends BCertViewDialog 
{

  ////////////////////////////////////////////////////////////////
  // Action "cancelButtonPressed"
  ////////////////////////////////////////////////////////////////
    
  /** Slot for the {@code cancelButtonPressed} action. */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent() , null);
  
  /** Invoke the {@code cancelButtonPressed} action. */
  public void cancelButtonPressed( BWidgetEvent event ) { invoke(cancelButtonPressed, event, null); }

  ////////////////////////////////////////////////////////////////
  // Action "setModified"
  ////////////////////////////////////////////////////////////////
    
  /** Slot for the {@code setModified} action. */
  public static final Action setModified = newAction(0, new BWidgetEvent() , null);
  
  /** Invoke the {@code setModified} action. */
  public void setModified( BWidgetEvent event ) { invoke( setModified, event, null ); }

  //region Type

  @Override public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCertImportDialog.class);

  //endregion Type

  /////////////////////////////////////////////////////////////////
  // Constructor and factory
  /////////////////////////////////////////////////////////////////

  public static String prompt( BWidget owner, NX509Certificate cert, String alias, ICoreTrustStore store, boolean readonly ) throws Exception
  {
    BCertImportDialog dialog = new BCertImportDialog( owner, cert, alias, store, readonly );
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable( false );
    dialog.open();
    // Returns the typed alias after an accepted OK, or null after Cancel or a window close.
    return dialog.getAlias();
  }

  private BCertImportDialog( BWidget parent, NX509Certificate cert, String alias, ICoreTrustStore store, boolean readonly ) throws Exception
  {
    super( parent, lex.getText( "cert.import.dialog.title" ) );
    this.cert   = cert;
    this.alias  = alias;
    this.store  = store;
    this.readonly = readonly;

    setContent( buildDialog() );
    setDefaultButton( okButton );

    // This runs after buildDialog, so aliasTextField exists and this check overrides the enabled
    // state set in buildButtons; a null initial alias becomes empty text, which leaves OK
    // disabled.
    if ( aliasTextField.getText().length() > 0 )
      okButton.setEnabled( true );
    else okButton.setEnabled( false );
  }

  protected BWidget buildHeader()
  {
    // The certificate subject is substituted into the lexicon's info text, so cert must be set
    // before this header is built.
    return new BWizardHeader( logo, getTitle(),
      lex.getText( "cert.import.dialog.info", new Object[]{ cert.getSubject() } ) );
  }

  protected BWidget buildContent() throws Exception
  {
    BEdgePane edgePane = new BEdgePane();
    edgePane.setTop( buildAliasPrompt() );
    // The alias prompt sits above the certificate details built by the parent view dialog.
    edgePane.setCenter( super.buildContent() );

    return edgePane;
  }

  private BWidget buildAliasPrompt()
  {
    BEdgePane pane = new BEdgePane();
    pane.setLeft( createPaddedLabel( lex.getText( "cert.field.aliasPrompt" ) ) );
    // A null alias is shown as empty text, so the field never holds null.
    pane.setCenter( aliasTextField = new BTextField( alias == null ? "" :alias, 30, true ) );
    // In read-only mode the field cannot be edited, so OK returns the alias exactly as it was
    // passed in.
    aliasTextField.setEditable( !readonly );
    // Each text change in the field runs doSetModified, which re-checks whether OK may be enabled.
    this.linkTo( null, aliasTextField, BTextField.textModified, setModified );

    return new BBorderPane( pane, 20, 20, 20, 0 );
  }

  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane( 2 );
    buttonPane.setColumnAlign( BHalign.fill );
    buttonPane.setUniformColumnWidth( true );
    buttonPane.add( null, okButton = new BButton( UiLexicon.bajaui().getText( "dialog.ok" ) ) );
    this.linkTo( "linkA", okButton, BButton.actionPerformed, okButtonPressed );
    // Enabled here only provisionally; the constructor resets it from the alias text once the
    // content is built.
    okButton.setEnabled( true );
    buttonPane.add( null, cancelButton = new BButton( UiLexicon.bajaui().getText( "dialog.cancel" ) ) );
    this.linkTo( "linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed );
    cancelButton.setEnabled( true );

    return new BBorderPane( buttonPane, 7, 0, 0, 0 );
  }

  /////////////////////////////////////////////////////////////////
// Event Handlers
/////////////////////////////////////////////////////////////////

  @Override public void windowClosing(BWindowEvent event)
  {
    // Closing the window is treated like Cancel and sets alias to null.
    doCancelButtonPressed(null);
  }

  public String getAlias()
  {
     return alias;
  }
  
  @Override public void doOkButtonPressed( BWidgetEvent event )
  {
    Certificate match = null;
    // Any failure while looking up the alias is treated as no match, so OK then closes the dialog
    // without a warning.
    try { match = store.getCertificate( aliasTextField.getText() ); }
    catch( Exception ignore ) { }

    // The replace warning is shown only when the alias already exists and the dialog is editable;
    // read-only dialogs never ask.
    if( match != null && !readonly )
    {
      int replace =
      BDialog.open( this,
        lex.getText( "cert.generate.warning.matchingAlias" ),
        lex.getText( "cert.generate.warning.matchingAlias.description", new Object[]{ aliasTextField.getText() } ),
          BDialog.YES | BDialog.NO, BDialog.WARNING_ICON );
      // Answering No returns without closing, so the user can type a different alias; Yes falls
      // through to close and accept the alias.
      if ( replace == BDialog.NO )
        return;
    }

    close();
    // The alias becomes the typed text only on an accepted OK; until then it still holds the
    // initial value.
    alias = aliasTextField.getText();
  }

  public void doCancelButtonPressed( BWidgetEvent event )
  {
    close();
    // A null alias is how prompt tells its caller that nothing should be imported.
    alias = null;
  }

  public void doSetModified(BWidgetEvent event)
  {
    try {
      // Applies the same rule as the constructor: OK is enabled when the field holds at least one
      // character, for example "a", and disabled when it is empty.
      if ( aliasTextField.getText().length() > 0 )
        okButton.setEnabled( true );
      else okButton.setEnabled( false );
    } catch( Exception e ) { e.printStackTrace(); }
  }

  /////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  static final BImage logo = BImage.make( lex.get( "cert.x32.icon", "module://icons/x32/lock.png" ) );

  private BButton cancelButton;
  private BTextField aliasTextField;
  /**
   * Holds the initial alias first and the result afterwards: the typed text on OK, or null on
   * cancel or close.
   */
  private String alias = null;
  private boolean readonly;
  private ICoreTrustStore store;
}
