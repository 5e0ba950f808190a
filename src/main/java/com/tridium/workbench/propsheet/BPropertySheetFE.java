package com.tridium.workbench.propsheet;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPropertySheetFE edits a struct as a small property sheet: the
 * entries edit a copy, and save returns the edited copy.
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
    copy = (BComplex)((BComplex)value).newCopy();
    sheet.load(copy);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    sheet.save(cx);
    return copy.newCopy();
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
  BComplex copy;
}
