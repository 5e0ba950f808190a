/*
 * Edits a BAlarmPriorities value as four integer text fields, one per alarm transition, or as one
 * read-only text field showing the value's string form. doSetReadonly picks the mode and clears
 * init. doLoadValue builds the editable grid on first use through initUi and fills it from the
 * value. doSaveValue parses the four fields back into a new BAlarmPriorities. Edits in any field
 * mark the editor modified, and an action in any field fires the editor's actionPerformed.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAlarmPrioritiesFE is the BWbFieldEditor for BAlarmPriorities,
 * with one field per alarm transition.
 */
public class BAlarmPrioritiesFE extends BWbFieldEditor
{

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmPrioritiesFE.class);


/////////////////////////////////////////////////////////////////
// WbFieldEditor
/////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    // Clearing init makes the next editable load rebuild the grid, because a switch to read-only
    // replaces the content with a plain text field.
    init = false;
    if (readonly)
      setContent(new BTextField("", 40, false));
  }
                
  protected void doLoadValue(BObject value, Context cx)
  {
    BAlarmPriorities p = (BAlarmPriorities)value;
    // In read-only mode the content is the text field installed by doSetReadonly, so the cast
    // below depends on that call having run first.
    if (isReadonly())
    {
      ((BTextField)getContent()).setText(value.toString());
    }
    else
    {
      if (!init) initUi();
      
      offnormal.setText(Integer.toString(p.getToOffnormal()));
      fault.setText(Integer.toString(p.getToFault()));
      normal.setText(Integer.toString(p.getToNormal()));
      alert.setText(Integer.toString(p.getToAlert()));
      
      // Forwards an action in each field, such as pressing Enter, to the editor's own
      // actionPerformed topic.
      linkTo(offnormal, BTextField.actionPerformed, actionPerformed);
      linkTo(fault, BTextField.actionPerformed, actionPerformed);
      linkTo(normal, BTextField.actionPerformed, actionPerformed);
      linkTo(alert, BTextField.actionPerformed, actionPerformed);
    }
  }
  
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    // Integer.parseInt throws NumberFormatException for empty or non-numeric text; only an
    // IllegalStateException from make is turned into CannotSaveException below.
    int o = Integer.parseInt(offnormal.getText());
    int f = Integer.parseInt(fault.getText());
    int n = Integer.parseInt(normal.getText());
    int a = Integer.parseInt(alert.getText());

    try
    {
      return BAlarmPriorities.make(o, f, n, a);
    }
    catch(IllegalStateException e)
    {
      throw new CannotSaveException(e.getMessage());
    }
  }
  
  private void initUi()
  {
    init = true;
    
    // Eight columns place the four label and field pairs side by side in a single row.
    BGridPane pane = new BGridPane(8);
    
    pane.add(null, new BLabel(offnormalText), null);
    pane.add("offNormal", offnormal = new BTextField("", 5), null);
    pane.add(null, new BLabel(faultText), null);
    pane.add("fault", fault = new BTextField("", 5), null);
    pane.add(null, new BLabel(normalText), null);
    pane.add("normal", normal= new BTextField("", 5), null);
    pane.add(null, new BLabel(alertText), null);
    pane.add("alert", alert = new BTextField("", 5), null);
    
    setContent(pane);
    
    // The named links send every text change to setModified, so the editor is flagged as changed.
    linkTo("lk0", offnormal, BTextField.textModified, setModified);
    linkTo("lk1", fault, BTextField.textModified, setModified);
    linkTo("lk2", normal, BTextField.textModified, setModified);
    linkTo("lk3", alert, BTextField.textModified, setModified);
  }
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  static final String offnormalText = BAlarmTransitionBits.DEFAULT.getTag(1);
  /**
   * The labels come from the transition-bits tags for bits 1, 2, 4 and 8, in the same order as the
   * offnormal, fault, normal and alert fields.
   */
  static final String faultText = BAlarmTransitionBits.DEFAULT.getTag(2);
  static final String normalText = BAlarmTransitionBits.DEFAULT.getTag(4);
  static final String alertText = BAlarmTransitionBits.DEFAULT.getTag(8);
  
  private boolean init = false;
  private BTextField offnormal;
  private BTextField fault;
  private BTextField normal; 
  private BTextField alert;   
  private BAlarmPriorities priorities;
}
