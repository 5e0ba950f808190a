package com.tridium.platDataRecovery.ui;

import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;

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
 * Field editor for BDataRecoveryPersistenceCapacity, uses a drop down list to select between 'unlimited' and 'by storage size'
 * and optionally a text control to data entry for the storage size. 
 *
 */
public class BDataRecoveryPersistenceCapacityFE
  extends BWbFieldEditor
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Action "updateState"
////////////////////////////////////////////////////////////////
  
/**
   * Slot for the "updateState" action.
   * @see com.tridium.platDataRecovery.ui.BDataRecoveryPersistenceCapacityFE#updateState()
   */
  public static final Action updateState = newAction(0x00000004, null);
  
/**
   * Invoke the "updateState" action.
   * @see com.tridium.platDataRecovery.ui.BDataRecoveryPersistenceCapacityFE#updateState
   */
  public void updateState() { invoke(updateState, null, null); }
  
  
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
/**
   * Get the <code>Type</code> instance for this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryPersistenceCapacityFE.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDataRecoveryPersistenceCapacityFE()
  {
    typeChoice = new BListDropDown();
    typeChoice.getList().addItem(lex.getText("unlimited"));
    typeChoice.getList().addItem(lex.getText("storageSize"));
    
    // The field is filled with lastKb, 500 KB, so a size is ready if the user picks the storage
    // size option.
    maxField = BWbFieldEditor.makeFor(BInteger.DEFAULT);
    maxField.loadValue(BInteger.make(lastKb));
    
    unitLabel = new BLabel("KB");
    
    BGridPane outer = new BGridPane(3);
    outer.add("typeChoice", typeChoice);
    outer.add("maxField", maxField);
    outer.add("unitLabel", unitLabel);
    
    setContent(outer);
    
    // A selection change both marks the editor modified and reruns updateState so the visible
    // controls follow the choice.
    add("typeModified", new BLink(typeChoice, BDropDown.valueModified, setModified));
    add("typeUpdate", new BLink(typeChoice, BDropDown.valueModified, updateState));
    add("maxModified", new BLink(maxField, BWbFieldEditor.pluginModified, setModified));
    add("maxAction", new BLink(maxField, BWbFieldEditor.actionPerformed, actionPerformed));
  }
  
  protected void doLoadValue(BObject value, Context cx)
  {
    BDataRecoveryPersistenceCapacity c = (BDataRecoveryPersistenceCapacity)value;
    // A capacity that is neither unlimited nor by storage size leaves the drop-down and lastKb
    // unchanged.
    if(c.isUnlimited())
    {
      typeChoice.setSelectedIndex(UNLIMITED);
      typeIndex = UNLIMITED;
    }
    else if(c.isByStorageSize())
    {
      typeChoice.setSelectedIndex(BY_STORAGE_SIZE);
      typeIndex = BY_STORAGE_SIZE;
      // The stored bytes are divided before the cast to int, so any remainder below 1 KB is dropped;
      // 1536000 bytes loads as 1500 KB.
      maxField.loadValue(BInteger.make((int)(c.getMaxStorage()/1024))); // Convert value to KB and save in local variable.
      lastKb = (int)(c.getMaxStorage()/1024);
    }
    // Hides or shows the size field and label to match the selection that was just set.
    updateState();
  }
  
  /**
   * Only the drop-down index decides the result, so any index other than UNLIMITED is saved as a
   * storage size taken from the KB field. The KB value is multiplied by 1024 in long arithmetic, so
   * 500 KB becomes 512000 bytes.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    int typeIndex = typeChoice.getSelectedIndex();
    if (typeIndex == UNLIMITED)
    {
      return BDataRecoveryPersistenceCapacity.UNLIMITED;
    }
    else
    {
      //Convert from KB to bytes on save
      return BDataRecoveryPersistenceCapacity.makeByStorageSize(((BInteger)maxField.saveValue()).getInt()*1024L);
    }
  }
  
  /**
   * The updateState action event was fired. Update the controls and
   * layout the view to match the state of the drop down.
   *
   * @see #updateState
   */
  public void doUpdateState()
  {
    // typeIndex still holds the previous selection at this point, so the field's KB value is
    // captured into lastKb before it is hidden or reloaded. This keeps a size the user typed when
    // switching to unlimited and back.
    int newTypeIndex = typeChoice.getList().getSelectedIndex();
    
    try
    {
      if ((typeIndex == BY_STORAGE_SIZE))
      {
        lastKb = ((BInteger)maxField.saveValue()).getInt();  //Value is in KB
      }
    }
    catch(Exception e)
    {
    }
    
    if (newTypeIndex == UNLIMITED)
    {
      maxField.setVisible(false);
      unitLabel.setVisible(false);
    }
    else if (newTypeIndex == BY_STORAGE_SIZE)
    {
      maxField.loadValue(BInteger.make(lastKb));
      maxField.setVisible(true);
      unitLabel.setText("KB");
      unitLabel.setVisible(true);
    }
    
    typeIndex = newTypeIndex;
    getContent().relayout();
  }

  /**
   * Set the read-only state of the field editor.
   */
  public void doSetReadonly(boolean readOnly)
  {
    // Only the selection and the size field are locked; the unit label has no editable state.
    typeChoice.setEnabled(!readOnly);
    maxField.setReadonly(readOnly);
  }
  
////////////////////////////////////////////////////////////////
// attribute
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("platDataRecovery");
  
  /**
   * These values must match the order in which the items are added to the drop-down in the
   * constructor.
   */
  private static final int UNLIMITED = 0;        // 0 for unlimited (first item in drop down list)
  private static final int BY_STORAGE_SIZE = 1;  // 1 for by storage size (second item in drop down list)
  
  private BListDropDown typeChoice;
  private BWbFieldEditor maxField;
  private BLabel unitLabel;
  private int typeIndex = UNLIMITED; // UNLIMITED is default
  private int lastKb = 500; // Default
}
