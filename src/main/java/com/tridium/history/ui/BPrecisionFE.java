/*
 * Edits a precision stored as a BInteger through a two-item drop-down, where index 0 means 32-bit
 * and index 1 means 64-bit.
 */
package com.tridium.history.ui;

import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPrecisionFE supports a drop down list for picking the precision
 * of a trend log.
 */
public class BPrecisionFE
  extends BWbFieldEditor
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPrecisionFE.class);

  public BPrecisionFE()
  {
    combo.getList().addItem(lex.getText("precision.32bit"));
    combo.getList().addItem(lex.getText("precision.64bit"));
    setContent(combo);
    // Drop-down edits mark this editor modified and forward its action, so the enclosing view sees
    // each change.
    linkTo("lk0", combo, BTextDropDown.valueModified, setModified);
    linkTo("lk1", combo, BTextDropDown.actionPerformed, actionPerformed);
  }

  protected void doSetReadonly(boolean readonly)
  {
    combo.setDropDownEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BInteger v = (BInteger)value;
    
    // Only exactly 64 selects the second item. Any other value, such as 0 or 16, shows as 32-bit,
    // so saving it back writes 32.
    if (v.getInt() == 64)
      combo.setSelectedIndex(1);
    else
      combo.setSelectedIndex(0);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    if (combo.getSelectedIndex() == 1) 
      return BInteger.make(64);
    else
      return BInteger.make(32);
  }

  private static final Lexicon lex = Lexicon.make("history");

  private BListDropDown combo = new BListDropDown();

}
