/*
 * Edits a BCapacity through a drop-down of capacity kinds, an integer field for the limit and a
 * unit label, all laid out in one row. Changing the drop-down fires setModified and the
 * updateState action. Its doUpdateState stores the field's current number for the kind being left,
 * then shows or hides the field and reloads it with the remembered number for the new kind.
 * doLoadValue selects the kind from the value and runs the same update, and doSaveValue builds a
 * new BCapacity from the selection and the field.
 */
package com.tridium.history.ui;

import javax.baja.history.BCapacity;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BCapacityFE displays the various types of capacity specification
 * allowed.
 */
public class BCapacityFE
  extends BWbFieldEditor
{
  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////
  
  public static final Action updateState = newAction(4, null);
  /**
   * Invokes the updateState action, which the framework dispatches to doUpdateState.
   */
  public void updateState() { invoke(updateState, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacityFE.class);
  
  /**
   * Default constructor.
   */
  public BCapacityFE()
  {
    // Item order fixes the indexes: unlimited is item 0 and record count is item 1, matching the
    // constants below.
    typeChoice = new BListDropDown();
    typeChoice.getList().addItem(lex.getText("unlimited"));
    typeChoice.getList().addItem(lex.getText("recordCount"));
    
    maxField = BWbFieldEditor.makeFor(BInteger.DEFAULT);
    // Starts the field at the remembered default of 500 records.
    maxField.loadValue(BInteger.make(lastRecords), BCapacity.recordCountFacets);
    
    unitLabel = new BLabel(lex.getText("records"));
    
    BGridPane outer = new BGridPane(3);
    outer.add("typeChoice", typeChoice);
    outer.add("maxField", maxField);
    outer.add("unitLabel", unitLabel);
    setContent(outer);
    
    // Two links on the same drop-down event: one marks the editor modified, the other recomputes
    // which controls are shown.
    add("typeModified", new BLink(typeChoice, BDropDown.valueModified, setModified));
    add("typeUpdate", new BLink(typeChoice, BDropDown.valueModified, updateState));
    
    // Edits in the number field mark this editor modified, and the field's actionPerformed is
    // passed on as this editor's own.
    add("maxModified", new BLink(maxField, BWbFieldEditor.pluginModified, setModified));
    add("maxAction", new BLink(maxField, BWbFieldEditor.actionPerformed, actionPerformed));
  }

  /**
   * Load a BCapacity into the editor controls.
   */
  protected void doLoadValue(final BObject value, final Context cx)
  {
    final BCapacity c = (BCapacity)value;
    
    if ((c.isUnlimited()) || (c.isByStorageSize()))
    {
      typeChoice.setSelectedIndex(UNLIMITED);
      typeIndex = UNLIMITED;
    }
    else if (c.isByRecordCount())
    {
      typeChoice.setSelectedIndex(BY_RECORD_COUNT);
      // typeIndex is set together with the selection so the next doUpdateState stores the field
      // under the record count kind; lastRecords keeps the loaded limit for when the user switches
      // away and back.
      typeIndex = BY_RECORD_COUNT;
      maxField.loadValue(BInteger.make(c.getMaxRecords()), BCapacity.recordCountFacets);
      lastRecords = c.getMaxRecords();
    }
    // by storage size
    else if (c.isByStorageSize())
    {
      typeChoice.setSelectedIndex(BY_STORAGE_SIZE);
      typeIndex = BY_STORAGE_SIZE;
      maxField.loadValue(BInteger.make( (int)c.getMaxStorage()), BCapacity.recordCountFacets);
      lastKb = (int)c.getMaxStorage();
    }
    // Refreshes visibility and field contents for the loaded kind.
    updateState();
  }
  
  /**
   * Build a BCapacity from the editor controls.
   */
  protected BObject doSaveValue(final BObject value, final Context cx) throws Exception
  {
    // This local shadows the typeIndex field; the save uses the drop-down's current selection.
    int typeIndex = typeChoice.getSelectedIndex();
    if (typeIndex == UNLIMITED)
    {
      return BCapacity.UNLIMITED;
    }
    
    // Any selection other than 0 or 1 is saved as a storage size limit, read from the same field.
    if(typeIndex == BY_RECORD_COUNT)
      return BCapacity.makeByRecordCount(((BInteger)maxField.saveValue()).getInt());
    else
      return BCapacity.makeByStorageSize(((BInteger)maxField.saveValue()).getInt());
  }
  
  /**
   * Adjust available components to match capacity type.
   */
  public void doUpdateState()
  {
    int newTypeIndex = typeChoice.getList().getSelectedIndex();

    // save current record
    try
    {
      // Before switching, the number now in the field is remembered under the kind being left; if
      // saveValue throws, the old remembered number stays. Example: with record count showing 800,
      // switching to unlimited stores lastRecords = 800, and a later switch back reloads 800.
      if (typeIndex == BY_RECORD_COUNT)
        lastRecords = ((BInteger)maxField.saveValue()).getInt();
      else if (typeIndex == BY_STORAGE_SIZE)
        lastKb = ((BInteger)maxField.saveValue()).getInt();
    }
    catch (Exception e)
    {
    }
    
    // Unlimited needs no number, so the field and the unit label are hidden.
    if (newTypeIndex == UNLIMITED)
    {
      maxField.setVisible(false);
      unitLabel.setVisible(false);
    }
    else if (newTypeIndex == BY_RECORD_COUNT)
    {
      maxField.loadValue(BInteger.make(lastRecords), BCapacity.recordCountFacets);
      maxField.setVisible(true);
      unitLabel.setText(lex.getText("records"));
      unitLabel.setVisible(true);
    }
      
    else if (newTypeIndex == BY_STORAGE_SIZE)
    {
      maxField.loadValue(BInteger.make(lastKb), BCapacity.recordCountFacets);
      maxField.setVisible(true);
      unitLabel.setText("KB");
      unitLabel.setVisible(true);
    }
      
    // Records the new kind so the next call knows which remembered value to update.
    typeIndex = newTypeIndex;
    
    // user could click choice to make it change display sizes
    getContent().relayout();
  }
  
  /**
   * Update the readonly status of the child components to match
   * the readonly status of this widget.
   */
  public void doSetReadonly(boolean readOnly)
  {
    // The drop-down is disabled rather than made readonly; the unit label needs no change.
    typeChoice.setEnabled(!readOnly);
    maxField.setReadonly(readOnly);
  }

  private static final Lexicon lex = Lexicon.make("history");
  private static final int UNLIMITED = 0;
  private static final int BY_RECORD_COUNT = 1;
  private static final int BY_STORAGE_SIZE = 2;
  
  private BListDropDown typeChoice;
  private BWbFieldEditor maxField;
  private BLabel unitLabel;
  
  private String recordsText;

  private int typeIndex = UNLIMITED;
  private int lastRecords = 500;
  private int lastKb = 5;
}
