/*
 * Fills the drop-down once, at construction, with the host JVM's time zone ids. Load selects the
 * value's id, save makes a time zone from the selected id, and list changes mark the editor
 * modified.
 */
package com.tridium.workbench.fieldeditors;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTimeZoneFE edits a time zone: a drop down of the time zones this host
 * knows, by id.
 */
public class BTimeZoneFE
  extends BWbFieldEditor
{
  public BTimeZoneFE()
  {
    add("list", list);
    String[] ids = java.util.TimeZone.getAvailableIDs();
    // Sorting puts the ids in alphabetical order in the list.
    Arrays.sort(ids);
    for (String id : ids) list.getList().addItem(id);
    linkTo("lk0", list, BListDropDown.valueModified, setModified);
    linkTo("lk1", list, BListDropDown.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    int i = list.getList().indexOfItem(((BTimeZone)value).getId());
    // An id not known to this host leaves the current selection as it was.
    if (i >= 0) list.setSelectedIndex(i);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int i = list.getSelectedIndex();
    // With nothing selected (index -1), the loaded value is returned unchanged.
    return i < 0 ? value : BTimeZone.make((String)list.getList().getItem(i));
  }

  @Override
  protected void doSetReadonly(boolean readonly) { list.setEnabled(!readonly); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZoneFE.class);

  private final BListDropDown list = new BListDropDown();
}
