package com.tridium.history.ui;

import javax.baja.history.BRolloverValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BRolloverValueFE provides editor support for BRolloverValue.
 */
public class BRolloverValueFE
  extends BWbFieldEditor
{
  public BRolloverValueFE()
  {
    // Routes the check box through the toggle command so toggling it also updates whether the
    // value editor is editable.
    isNull.setCommand(nullToggle, false, false);
    editPane = new BGridPane(3);
    editPane.setHalign(BHalign.left);
    
    // The field editor for the value itself can either be a simple
    // BDouble field editor or some sort of chooser, so just make
    // a generic BWbFieldEditor here.
    valueEditor = BWbFieldEditor.makeFor(BDouble.DEFAULT);
    linkTo("lk0", valueEditor, pluginModified, setModified);    
    linkTo("lk1", valueEditor, actionPerformed, actionPerformed);    
    linkTo("lk2", isNull, BCheckBox.selected, setModified);    
    
    editPane.add("null", isNull);
    editPane.add("editor", valueEditor);
    setContent(editPane);
  }
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BRolloverValueFE.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  @Override
  protected void doSetReadonly(boolean readonly)
  {
    isNull.setEnabled(!readonly);
    valueEditor.setReadonly(readonly || isNull.isSelected());
  }

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    BRolloverValue rolloverValue = (BRolloverValue)value;
    
    // The number is loaded even when unspecified, so it is kept if the user clears the unspecified
    // box.
    BDouble v = BDouble.make(rolloverValue.getValue());
    valueEditor.loadValue(v, context);
    isNull.setSelected(rolloverValue.getUnspecified());    
  }

  @Override
  protected BObject doSaveValue(BObject value, Context context)
    throws Exception
  {       
    BRolloverValue rolloverValue = (BRolloverValue)value;
    BDouble v = (BDouble)valueEditor.saveValue(context);    
    BBoolean unspec = BBoolean.make(isNull.isSelected());
    
    // Both slots are set on the passed object, which is returned rather than a copy.
    rolloverValue.set(BRolloverValue.value, v, context);
    rolloverValue.set(BRolloverValue.unspecified, unspec, context);
    
    return rolloverValue;
  }  
  
  /**
   * ToggleCommand to toggle editability of the leaf editor when the "null" checkbox
   * is toggled.
   */
  class NullToggle
    extends ToggleCommand
  {
    NullToggle(BWidget owner)
    {
      super(owner, "null");
    }
    
    /**
     * The value stays read-only while unspecified is ticked or while the whole editor is
     * read-only.
     */
    public void setSelected(boolean value)
    {
      super.setSelected(value);      
      // The null check covers a call that arrives before the constructor has created valueEditor.
      if (valueEditor != null) valueEditor.setReadonly(value || isReadonly());
    }
  }
  
  private static final Lexicon lex = Lexicon.make("history");
  
  protected BGridPane editPane;  
  protected BCheckBox isNull = new BCheckBox(lex.getText("rollover.unspecified"));
  protected NullToggle nullToggle = new NullToggle(this);
  
  protected BWbFieldEditor valueEditor;
}
