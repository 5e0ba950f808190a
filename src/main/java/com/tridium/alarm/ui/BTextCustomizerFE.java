/*
 * Edits a text customizer in a workbench property sheet through two child editors placed side by
 * side, one for the text operation and one for the format pattern. Loading copies the customizer's
 * op and format string into the children and applies each slot's readonly flag. Saving reads the
 * children back and writes them onto the same object. Child action and modification events are
 * relayed so the enclosing sheet reacts as if this editor had fired them.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BFormat;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTextCustomizerFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextCustomizerFE.class);

  public BTextCustomizerFE()
  {
    BGridPane grid = new BGridPane(2);
    grid.add("c0", opFE);
    grid.add("c1", formatFE);
    
    setContent(grid);
    
    // Relay each child's action and modification events as this editor's own, so the host sees
    // edits made in either field.
    linkTo(opFE,     BFrozenEnumFE.actionPerformed,  actionPerformed);
    linkTo(formatFE, BStringFE.actionPerformed,      actionPerformed);
    
    linkTo(opFE,     BFrozenEnumFE.pluginModified,   setModified);
    linkTo(formatFE, BStringFE.pluginModified,       setModified);
  }

  protected void doSetReadonly(boolean b)
  {
    opFE.setReadonly(b);
    formatFE.setReadonly(b);
  }
  
  protected void doLoadValue(BObject object, Context cx)
  {
    BTextCustomizer tc = (BTextCustomizer)object;
    opFE.loadValue(tc.getOp(), cx);
    formatFE.loadValue(BString.make(tc.getText().getFormat()), cx);
    
    // Applied after loading so that a readonly flag on either slot locks only that field,
    // separately from the other.
    opFE.setReadonly(Flags.isReadonly(tc, BTextCustomizer.op));
    formatFE.setReadonly(Flags.isReadonly(tc, BTextCustomizer.text));
  }

  protected BObject doSaveValue(BObject object, Context cx) 
    throws Exception
  {
    BTextCustomizer tc = (BTextCustomizer)object;
    BTextOp op = (BTextOp)opFE.saveValue();
    BString format = (BString)formatFE.saveValue();
    
    // The passed object is changed in place and then returned.
    tc.setOp(op);
    tc.setText(BFormat.make(format.toString()));
    return tc;
  }

  BFrozenEnumFE opFE = new BFrozenEnumFE();
  BStringFE formatFE = new BStringFE();
  
}
