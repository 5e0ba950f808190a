/*
 * Workbench editor for one email address, shown as two text fields for the personal name and the
 * address. Loading fills the fields and links their text-modified and focus events to this editor.
 * Saving builds a new BEmailAddress from the current text, and validation runs the DEFAULT
 * address's validate on that result. Focus events from either field are fired again with this
 * editor as their source.
 */
package com.tridium.email.ui;

import javax.baja.email.BEmailAddress;
import javax.baja.gx.BColor;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.CannotValidateException;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BEmailAddressFE provides the workbench editor for a BEmailAddress.
 */
public class BEmailAddressFE extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action handleFocusChange = newAction(4, new BFocusEvent(), null);
  /**
   * Invoked through links made in doLoadValue whenever either text field sends a focus event; it
   * runs doHandleFocusChange.
   */
  public void handleFocusChange(javax.baja.ui.event.BFocusEvent arg) { invoke(handleFocusChange, arg, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BEmailAddressFE.class);

  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BEmailAddressFE() { this(true); }

  /**
   * The labels flag doesn't remove the labels, so the grid keeps its layout; when false, each
   * label gets the foreground made from BColor.make(0, 0, 0, 1).
   */
  BEmailAddressFE(boolean labels)
  {
    BLabel label;
    // Four columns place label, name field, label and address field on one row.
    BGridPane pane = new BGridPane(4);
    pane.add(null, label = new BLabel(lex.getText("emailAddress.personal")));
    if (!labels) label.setForeground(BColor.make(0, 0, 0, 1).toBrush());
    pane.add(null, personal = new BTextField("", 15, true));
    pane.add(null, label = new BLabel(lex.getText("emailAddress.address")));
    if (!labels) label.setForeground(BColor.make(0, 0, 0, 1).toBrush());
    pane.add(null, address = new BTextField("", 30, true));
    setContent(pane);  

  }

////////////////////////////////////////////////////////////////
// BEmailAddressFE
////////////////////////////////////////////////////////////////
    
  protected void doSetReadonly(boolean state)
  {
    personal.setEditable(!state);
    address.setEditable(!state);
  }

  /**
   * A null personal name or address is shown as empty text.
   */
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    BEmailAddress addr = (BEmailAddress)value;
    String personalValue = addr.getPersonal() != null ? addr.getPersonal() : "";
    String addressValue  = addr.getAddress()  != null ? addr.getAddress()  : "";
    personal.setText(personalValue);
    address.setText(addressValue);
    linkTo(null, personal, BTextEditor.textModified, setModified);
    linkTo(null, address,  BTextEditor.textModified, setModified);
    linkTo(null, personal, BTextEditor.focusEvent,   handleFocusChange);
    linkTo(null, address,  BTextEditor.focusEvent,   handleFocusChange);
    
    // The base class load runs last, after both fields hold the new text.
    super.doLoadValue(value, context);
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditorPlugin Methods
////////////////////////////////////////////////////////////////
  
  protected BObject doSaveValue(BObject value, Context cx) 
  {
    // address is passed before personal here, so the order of arguments matters.
    return BEmailAddress.make(address.getText(), personal.getText());
  }

  public void doValidate(Context cx)  
    throws CannotValidateException
  {
    // Validates an address built fresh from the fields; the value argument is not used by
    // doSaveValue, so null is passed.
    BEmailAddress.DEFAULT.validate(doSaveValue(null, cx), cx);
  }
  
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void doHandleFocusChange(BFocusEvent event)
  {
    // The event is fired again with this editor as its source, so listeners on the editor see
    // focus changes in its fields.
    fireFocusEvent(new BFocusEvent(event.getId(), this, false));
  }

  BTextField personal;
  BTextField address;
  Lexicon lex = Lexicon.make(getClass());

}
