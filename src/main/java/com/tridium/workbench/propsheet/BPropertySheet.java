package com.tridium.workbench.propsheet;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPropertySheet is the view of the properties of a component as a
 * tree of entries with their field editors.  Changes of the component
 * refresh the entries which the user has not edited; save writes the
 * edited values back to the component.
 */
public class BPropertySheet
  extends javax.baja.workbench.view.BWbComponentView
{
  public BPropertySheet()
  {
    setContent(sheet);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    unregisterForAllComponentEvents();
    sheet.setReadonly(isReadonly());
    sheet.load(value);
    if (value instanceof BComponent) registerForComponentEvents((BComponent)value, 1);
    PropSheetState.restore(this);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    sheet.save(cx);
    return value;
  }

  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
    sheet.update();
  }

  @Override
  public void deactivated()
  {
    PropSheetState.save(this);
    super.deactivated();
  }

  /** The entries of the sheet. */
  public BFieldEditorSheet getSheet() { return sheet; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySheet.class);

  final BFieldEditorSheet sheet = new BFieldEditorSheet();
}
