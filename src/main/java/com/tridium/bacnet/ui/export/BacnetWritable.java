/*
 * Supplies a manager-table column that shows and edits the writable-slots string of BACnet point
 * descriptors. get shows the descriptor's current string. load returns that string for editing
 * only when the target is also a BacnetWritableDescriptor. toEditor gives such values a
 * BWritableSlotsEditor, and fromEditor copies the one edited value into every selected row. save
 * hands the chosen value to makeWritable on the target.
 */
package com.tridium.bacnet.ui.export;

import javax.baja.bacnet.export.BBacnetPointDescriptor;
import javax.baja.bacnet.export.BacnetWritableDescriptor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

class BacnetWritable
  extends MgrColumn
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BacnetWritable()
  {
    super(colHdr, 1);
  }

////////////////////////////////////////////////////////////////
// MgrColumn
////////////////////////////////////////////////////////////////

  public Object get(Object row)
  {
    if (row instanceof BBacnetPointDescriptor)
      return ((BBacnetPointDescriptor)row).getBacnetWritable();
    // Rows that are not point descriptors show an empty cell.
    return "";
  }

////////////////////////////////////////////////////////////////
// Editing
////////////////////////////////////////////////////////////////

  public BValue load(MgrEditRow row)
  {
    BComponent tgt = row.getTarget();
    if (tgt instanceof BBacnetPointDescriptor)
    {
      BBacnetPointDescriptor ptDesc = (BBacnetPointDescriptor)tgt;
      if (tgt instanceof BacnetWritableDescriptor)
        return BString.make(ptDesc.getBacnetWritable());
    }
    // BString.DEFAULT marks a cell that cannot be edited; makeFE returns null for it, so such rows
    // get no editor.
    return BString.DEFAULT;
  }

  /**
   * Apply the edited value to the row's target point descriptor.
   */
  public void save(MgrEditRow row, BValue value, Context cx)
  {
    BComponent target = row.getTarget();
    if (target instanceof BBacnetPointDescriptor)
      ((BBacnetPointDescriptor)target).makeWritable(value);
  }

  /**
   * Get an editor for the cells of the given rows, or null if
   * the cells differ in type or cannot be edited.
   */
  public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
  {
    BValue val = rows[0].getCell(colIndex);
    for(int i=1; i<rows.length; ++i)
    {
      // A selection whose cells differ in class gets no editor at all.
      if (rows[i].getCell(colIndex).getClass() != val.getClass())
        return null;
    }

    BWbFieldEditor editor = makeFE(val);
    if (editor == null) return null;

    // An existing editor of the same class is reused, keeping its widgets; in either case the
    // first row's value is loaded into it.
    if (currentEditor != null && currentEditor != null && currentEditor.getClass() == editor.getClass())
      editor = (BWbFieldEditor)currentEditor;

    editor.loadValue(val, null);
    return editor;
  }

  public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
    throws Exception
  {
    BValue val = (BValue)editor.saveValue();
    // The same saved value is written to every selected row, so one edit applies to the whole
    // selection.
    for(int i=0; i<rows.length; ++i)
      rows[i].setCell(colIndex, val);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private BWbFieldEditor makeFE(BValue val)
  {
    // The check uses equals, so any cell equal to the default string gets no editor, matching the
    // value load returns for targets that cannot be edited.
    if (val.equals(BString.DEFAULT))
      return null;

    if (val instanceof BString)
      return new BWritableSlotsEditor();

    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Lexicon lex = UiLexicon.makeUiLexicon(BacnetWritable.class);
  static String colHdr = lex.getText("exportManager.writable");


  static String notWritable = lex.getText("server.notWritable");
}
