/*
 * Edits one BTrendRecord in a single row: a timestamp editor, a check box for flag bit 4, and a
 * field editor for the record's value, placed left to right. doLoadValue compares the record's
 * value type with the type of the current value editor. When they differ it replaces that editor
 * and re-adds its links. doSaveValue writes all three parts back into the record it is given and
 * returns that same record.
 */
package com.tridium.history.ui;

import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFloat;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTrendRecordFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BTrendRecordFE.class);
  public Type getType() { return TYPE; }

  public BTrendRecordFE()
  {
    // tsEd becomes the content and the other two widgets are added as children; doLayout positions
    // all three.
    tsEd = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    hiddenCheck = new BCheckBox(lex.getText("Hidden"));
    
    valueEd = BWbFieldEditor.makeFor(BFloat.DEFAULT);
    // Starting with a float editor gives doLoadValue a current type to compare the first record's
    // value type against.
    valueEd.loadValue(BFloat.make(0), null);  // Replaced when actual record loaded
    
    setContent(tsEd);
    add(null, hiddenCheck);
    add("value", valueEd);
    
    // Hook event listeners
    add("hiddenLink", new BLink(hiddenCheck, BCheckBox.actionPerformed, setModified));
    // Edits in the value editor mark this editor modified, and the value editor's actionPerformed
    // is relayed as this editor's actionPerformed.
    add("valueMod", new BLink(valueEd, BWbPlugin.pluginModified, setModified));
    add("valueAction", new BLink(valueEd, BWbPlugin.actionPerformed, actionPerformed));
  }

  public void setTimestampReadonly(boolean b)
  {
    // tsReadonly is kept so that a later doSetReadonly(false) does not make the timestamp editable
    // again.
    tsReadonly = b;
    tsEd.setReadonly(tsReadonly);
  }
  
  public void computePreferredSize()
  {
    double w = 0, h = 0;
    tsEd.computePreferredSize();
    hiddenCheck.computePreferredSize();
    valueEd.computePreferredSize();
    
    // The width is the sum of the three preferred widths plus two 4-pixel gaps, and the height is
    // the tallest child. For widths 120, 60 and 80 this gives 268.
    w = tsEd.getPreferredWidth() + 4 +
        hiddenCheck.getPreferredWidth() + 4 +
        valueEd.getPreferredWidth();
    h = tsEd.getPreferredHeight();
    h = Math.max(h, hiddenCheck.getPreferredHeight());
    h = Math.max(h, valueEd.getPreferredHeight());
    
    setPreferredSize(w, h);
  }
  
  public void doLayout(BWidget[] widgets)
  {
    tsEd.computePreferredSize();
    hiddenCheck.computePreferredSize();
    valueEd.computePreferredSize();
    
    double x = 0, h = getHeight();
    // Each child gets its preferred size and is centred vertically. For example, a child 20 high
    // in a row 30 high is placed at y = 5.
    tsEd.setBounds(x, (h - tsEd.getPreferredHeight())/2, 
      tsEd.getPreferredWidth(), tsEd.getPreferredHeight());
    x += tsEd.getPreferredWidth() + 4;
    hiddenCheck.setBounds(x, (h - hiddenCheck.getPreferredHeight())/2, 
      hiddenCheck.getPreferredWidth(), hiddenCheck.getPreferredHeight());
    x += hiddenCheck.getPreferredWidth() + 4;
    valueEd.setBounds(x, (h - valueEd.getPreferredHeight())/2, 
      valueEd.getPreferredWidth(), valueEd.getPreferredHeight());
    x += valueEd.getPreferredWidth() + 4;                                            
  }

  public void doLoadValue(BObject data, Context cx)
  {
    BTrendRecord rec = (BTrendRecord)data;
    tsEd.loadValue(rec.getTimestamp());
    hiddenCheck.setSelected(rec.getTrendFlags().getBit(4));
    
    // Check to see if we're displaying the correct type of value
    BValue recValue = rec.get(rec.getValueProperty());
    Type valueType = rec.get(rec.getValueProperty()).getType();
    Type currentType = null;
    // saveValue(null) is called only to learn the type the current editor holds; a failure is
    // rethrown unchecked as a BajaRuntimeException.
    try { currentType = valueEd.saveValue(null).getType(); }
    catch(Exception e) { throw new BajaRuntimeException(e); }
    
    if (currentType==valueType)  // Yes - just display
      valueEd.loadValue(recValue, cx);
    else
    {                                          
      // No - replace value field editor widget
      boolean readonly = ( (valueEd != null) ? valueEd.isReadonly() : false);
      // Removing the editor and both of its links under the names they were added with frees those
      // names for the re-add below. relayout then gives the new editor its bounds.
      remove("value");
      remove("valueMod");
      remove("valueAction");
      
      valueEd = BWbFieldEditor.makeFor(recValue);
      valueEd.setReadonly(readonly);
      valueEd.loadValue(recValue, cx);       
      
      add("value", valueEd);
      add("valueMod", new BLink(valueEd, BWbPlugin.pluginModified, setModified));
      add("valueAction", new BLink(valueEd, BWbPlugin.actionPerformed, actionPerformed));      
      relayout();      
    }
  }
  
  public BObject doSaveValue(BObject data, Context cx)
    throws Exception
  {
    BTrendRecord rec = (BTrendRecord)data;
    rec.setTimestamp((BAbsTime)tsEd.saveValue(cx));    
    // set(4, …) changes only bit 4 and keeps the record's other flag bits.
    BTrendFlags newFlags = rec.getTrendFlags().set(4, hiddenCheck.isSelected());
    rec.setTrendFlags(newFlags);
    // After doLoadValue the value editor matches the record's value type, so the saved value fits
    // the value property.
    rec.set(rec.getValueProperty(), (BValue)valueEd.saveValue(cx));    
    return rec;
  }
  
  public void doSetReadonly(boolean b)    
  {                             
    // The timestamp editor stays readonly while tsReadonly is true, even when b is false.
    tsEd.setReadonly(tsReadonly || b);
    hiddenCheck.setEnabled(!b);      
    valueEd.setReadonly(b);
  }
  
  private static Lexicon lex = Lexicon.make("history");
  private BWbFieldEditor tsEd;
  private BCheckBox hiddenCheck;
  private BWbFieldEditor valueEd;
  private boolean tsReadonly = false;
}
