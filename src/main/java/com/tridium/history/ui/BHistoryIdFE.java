/*
 * Edits a history id, either as a read-only label showing its full text or as an editable row of
 * slash-separated device and history name fields. Both widgets are built once in the constructor
 * and swapped in and out of the outer flow pane's single "history" slot, depending on read-only
 * state. Loading unescapes slot-path text for display. Saving trims and escapes the field text and
 * builds a new id. Links on both fields flag the editor as modified on any text change.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/** 
 * Editor for history ids
 *
 */
public class BHistoryIdFE
  extends BWbFieldEditor
{

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

   @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryIdFE.class);

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BHistoryIdFE()
  {
    // The label and the grid are both created up front, but only one of them occupies the outer
    // pane at a time, under the slot name "history".
    label      = new BLabel("");
    // Four columns form one row (slash, device field, slash, history name field), so the editable
    // id reads like "/dev/name".
    editor     = new BGridPane(4);
    devField   = new BTextField("", 20);
    nameField  = new BTextField("", 20);
    BLabel slash = new BLabel("/");
    editor.add(null, slash);
    editor.add(null, devField);
    // The first slash label is already placed in the grid, so the second slash needs its own copy.
    editor.add(null, slash.newCopy(true));
    editor.add(null, nameField);
    outer = new BFlowPane();
    // Starts in display form; doLoadValue and doSetReadonly swap in the editor grid when the
    // editor is editable.
    outer.add("history", label); 
    setContent(outer);

    // A textModified event in either field is routed through these links to setModified, so the
    // editor is flagged as changed.
    add("devModified",  new BLink(devField,  BTextField.textModified, setModified));
    add("nameModified", new BLink(nameField, BTextField.textModified, setModified));
  }

  private BFlowPane outer;
  private BLabel label;
  private BGridPane editor;
  private BTextField devField;
  private BTextField nameField;

//////////////////////////////////////////////////////////////////////////
// Field Editor
//////////////////////////////////////////////////////////////////////////

   @Override
  protected void doLoadValue(BObject value, Context cx)
  {         
    // A value that is not a BHistoryId fails here with a ClassCastException.
    BHistoryId id    = (BHistoryId)value;              
    // All display text is unescaped. doSaveValue escapes the field text before passing it to
    // BHistoryId.make.
    String text = SlotPath.unescape(id.toString());
    label.setText(text);
    devField.setText(SlotPath.unescape(id.getDeviceName()));
    nameField.setText(SlotPath.unescape(id.getHistoryName()));
    // The current occupant of the slot is checked so that a widget is replaced only when the wrong
    // kind is present.
    BWidget w = (BWidget)outer.get("history");
    if (isReadonly())
    {                
      if (w == null)
        outer.add("history", label);
      else
      {
        if (!(w instanceof BLabel))
        {
          outer.remove("history");
          outer.add("history", label);
        }
      }
    }
    else
    {
      if (w == null)
        outer.add("history", editor);
      else
      {
        if (!(w instanceof BGridPane))
        {
          outer.remove("history");
          outer.add("history", editor);
        }
      }        
    }                                   
    relayout();
  }

   @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Falls back to BHistoryId.NULL when nothing is loaded; in read-only mode that id is returned
    // as is.
    BHistoryId current = (BHistoryId)getCurrentValue();
    if( current==null )
      current = BHistoryId.NULL;

    String text   = null;

    if( isReadonly() )  return current;

    // The device shorthands "^" and "@" are kept as typed.
    String devName = devField.getText().trim();
    if (!devName.equals("^") && !devName.equals("@")) devName = SlotPath.escape(devName);
    // Trimming means " dev " saves as "dev", and escaping turns names containing characters not
    // allowed in slot names into their escaped form, which doLoadValue reverses.
    String histName = SlotPath.escape(nameField.getText().trim());
    
    return BHistoryId.make(devName, histName);
  }

   @Override
  public void doSetReadonly(boolean readOnly)
  {
    // The slot is emptied first so that the widget matching the new mode can be added below.
    BWidget w = (BWidget)outer.get("history");
    if (w!=null)
      outer.remove("history");
    BHistoryId current = BHistoryId.NULL;
    // The id is taken from saveValue, so the newly shown widget reflects the current fields. If
    // saving throws, the id stays BHistoryId.NULL.
    try { current = (BHistoryId)saveValue(); } catch(Exception e) { /* ignored */ }         
    if (readOnly){
      if (current != null)
        label.setText(SlotPath.unescape(current.toString()));   
      outer.add("history",label);        
    }
    else{
      if (current != null){
        devField.setText(SlotPath.unescape(current.getDeviceName()));   
        nameField.setText(SlotPath.unescape(current.getHistoryName()));
      }
      outer.add("history",editor);
    }                    
    // Needed because the slot's widget has just changed.
    relayout();
  }
}
