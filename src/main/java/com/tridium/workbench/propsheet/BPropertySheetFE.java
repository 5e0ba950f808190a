package com.tridium.workbench.propsheet;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPropertySheetFE edits a struct as a small property sheet: the
 * entries hold the edits until save writes them into the value loaded,
 * and save returns a copy of it.
 */
public class BPropertySheetFE
  extends BWbFieldEditor
{
  public BPropertySheetFE()
  {
    add("sheet", sheet);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    loaded = (BComplex)value;
    sheet.load(loaded);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    sheet.save(cx);
    return loaded.newCopy();
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    sheet.setReadonly(readonly);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySheetFE.class);

  final BFieldEditorSheet sheet = new BFieldEditorSheet();
  BComplex loaded;
}
