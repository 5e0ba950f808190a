/*
 * Lays out a bulk-edit form for trend records as a two-column grid. One include check box sits
 * beside a hidden yes/no drop-down, and another sits beside a field editor for the value. Changing
 * either editor invokes an action that ticks its include box. getHidden and getValue return null
 * for any part whose box is clear, so a caller applies only the parts that were chosen.
 */
package com.tridium.history.ui;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTrendRecordEditor extends BWidget
{
  /**
   * Leaves every widget field null, so the other methods need the three-argument constructor.
   */
  public BTrendRecordEditor() {}
  
  public BTrendRecordEditor(boolean hidden, BSimple value, BFacets valueFacets)
  {           
    Lexicon lex = Lexicon.make("history");
    
    content = new BGridPane(2);
    content.setHalign(BHalign.left);
    
    // hidden field
    hiddenCheck = new BCheckBox(lex.getText("historyEditor.hidden"));
    // The items are added in the order no, yes so that their indices match NO = 0 and YES = 1.
    hiddenChoice = new BListDropDown();     
    BList list = hiddenChoice.getList();
    list.addItem(lex.getText("historyEditor.no"));                
    list.addItem(lex.getText("historyEditor.yes"));                
    if (hidden)
      hiddenChoice.setSelectedIndex(YES);                                   
    else
      hiddenChoice.setSelectedIndex(NO);
    content.add(null, hiddenCheck);                                           
    content.add(null, hiddenChoice);                                           
    
    // value field
    valueCheck = new BCheckBox(lex.getText("historyEditor.value"));
    // makeFor chooses an editor for the value's type, and valueFacets shapes how the loaded value
    // is shown.
    valueEd = BWbFieldEditor.makeFor(value);
    valueEd.loadValue(value, valueFacets);
    content.add(null, valueCheck);                                           
    content.add(null, valueEd);
    
    add("content", content);    
    // These links turn a drop-down selection or a value-editor change into the hiddenModified or
    // valueModified action, which ticks the matching include box.
    add("hiddenLink", new BLink(hiddenChoice, BListDropDown.listActionPerformed, hiddenModified));
    add("valueLink", new BLink(valueEd, BWbFieldEditor.setModified, valueModified));
  }
  
  /**
   * Returns null while the box is clear. Otherwise it returns true only when the yes item, index
   * 1, is selected.
   */
  public BBoolean getHidden()
  {
    if (hiddenCheck.isSelected())
      return BBoolean.make(hiddenChoice.getSelectedIndex()==YES);
    else
      return null;
  }
  
  /**
   * Returns null while the box is clear; any exception from the field editor's saveValue passes to
   * the caller.
   */
  public BSimple getValue()
    throws Exception
  {
    if (valueCheck.isSelected())
      return (BSimple)valueEd.saveValue();
    else
      return null;
  }
  
  public void computePreferredSize()
  {
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth(), content.getPreferredHeight());
  }

  public void doLayout(BWidget[] widgets)
  {
    // The grid fills the whole widget, so the grid's preferred size drives this widget's size.
    content.setBounds(0, 0, getWidth(), getHeight());
  }

  public void doHiddenModified()
  {
    hiddenCheck.setSelected(true);
  }

  public void doValueModified()
  {
    valueCheck.setSelected(true);
  }

  /**
   * Gives the value editor the input focus when the widget starts.
   */
  public void started()
  {
    valueEd.requestFocus();
  }
  
  /**
   * Invoking this action runs doHiddenModified; valueModified works the same way with
   * doValueModified.
   */
  public static final Action hiddenModified = newAction(0, null);
  public void hiddenModified()
  {
    invoke(hiddenModified, null, null);
  }

  public static final Action valueModified = newAction(0, null);
  public void valueModified()
  {
    invoke(valueModified, null, null);
  }
  
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BTrendRecordEditor.class);
    
  private static final int NO = 0;
  private static final int YES = 1;
  
  private BGridPane content;
  private BCheckBox hiddenCheck;
  private BListDropDown hiddenChoice;
  private BCheckBox valueCheck;
  private BWbFieldEditor valueEd;  
}
