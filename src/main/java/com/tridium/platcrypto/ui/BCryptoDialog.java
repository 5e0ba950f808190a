/*
 * Provides the shared skeleton for the certificate dialogs in this package. A subclass constructor
 * calls buildDialog() and passes its result to setContent. buildDialog() places the subclass
 * header on top and a padded, single-column content area below, with the body first and the
 * buttons second. Subclasses must supply the header, body, buttons and the OK handler. The
 * okButtonPressed action leads to doOkButtonPressed.
 */
package com.tridium.platcrypto.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Base class for system certificate dialogs.
 *
 */
public abstract class BCryptoDialog
  extends BDialog
{
/*- class BCryptoDialog -*/
/*@ $com-tridium-platcrypto-ui-BCryptoDialog$ @*/
/* Generated Manifest <cd>; Do not modify. */

  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
   * Ok button action.
   */
  public void okButtonPressed(BWidgetEvent event) 
  {
    // Fires the okButtonPressed action instead of calling the handler directly, so the framework
    // dispatches it to doOkButtonPressed.
    invoke(okButtonPressed,event,null);
  } 

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCryptoDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor.
   */
  public BCryptoDialog()
    throws UnsupportedOperationException
  {
    // Always throws, so a usable dialog can only come from the protected constructor, which takes
    // an owner and a title.
    throw new UnsupportedOperationException();
  }
  
  /**
   * Internal constructor.
   */
  protected BCryptoDialog(BWidget owner, String title)
    throws Exception
  {
    // Passing true asks for a modal dialog.
    super(owner, title, true);
  }

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////

  protected static BWidget createPaddedLabel(String text)
  {
    BLabel label = new BLabel(text, BHalign.left);
    // Uses the same 0,5,0,15 insets as the other overload, so labels from either overload line up.
    return new BBorderPane(label, 0, 5, 0, 15);
  }
  

  protected static BWidget createPaddedLabel(BLabel label)
  {
    // Changes the alignment of the caller's label itself; no copy is made.
    label.setHalign( BHalign.left );
    return new BBorderPane(label, 0, 5, 0, 15);
  }
  
  protected BWidget createHeaderLabel(String text)
  {
    BLabel label = new BLabel(text, BHalign.left);
    // Takes the font from the current theme, so the header follows the theme instead of a fixed
    // size.
    label.setFont( Theme.label().getLargeBoldFont( label ) );
    return label;
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  /**
   * Build dialog contents.
   */
  protected BWidget buildDialog() throws Exception
  {
    BEdgePane dialogPane = new BEdgePane();
    // buildHeader runs before buildContent, and both are overridable. Any subclass fields they
    // read must be set before buildDialog is called.
    dialogPane.setTop( buildHeader() );
    dialogPane.setCenter( buildContent() );

    return dialogPane;
  }
  
  protected abstract BWidget buildHeader();

  /**
   * Build content pane.
   */
  protected BWidget buildContent() throws Exception
  {
    // Body pane
    BGridPane contentPane = new BGridPane(1);
    contentPane.setHalign(BHalign.left);
    contentPane.setColumnAlign( BHalign.fill );
    // Because the column is set to fill, the body and the buttons share one width, and the body
    // takes the first row.
    contentPane.add(null, buildBody());

    // buttons
    contentPane.add(null, buildButtons());

    // Adds 7 units of padding on every side of the body and button column.
    return new BBorderPane(contentPane, 7,7,7,7);
  }

  protected abstract BWidget buildBody() throws Exception;
  protected abstract BWidget buildButtons();

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////

  public abstract void doOkButtonPressed(BWidgetEvent event);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("platCrypto");
  /**
   * If the lexicon has no cert.x32.icon entry, the lock icon path is used. A subclass can hide
   * this field with its own logo.
   */
  static final BImage logo = BImage.make( lex.get("cert.x32.icon","module://icons/x32/lock.png") );
  
}
