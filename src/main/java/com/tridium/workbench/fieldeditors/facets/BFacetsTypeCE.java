/*
 * Cell editor that offers every type from DataTypes as a drop-down of type names and selects the
 * name of the loaded BTypeSpec. The type list and its names are built once in the static
 * initializer, sorted alphabetically, and shared by all instances. Each load refills the list and
 * re-creates the modification link.
 */
package com.tridium.workbench.fieldeditors.facets;

import com.tridium.workbench.cellmini.BMiniListDropDown;

import java.util.Comparator;

import javax.baja.data.DataTypes;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.celleditor.BListDropDownCE;

/**
 * Editor for DataTypes
 */
public class BFacetsTypeCE
  extends BListDropDownCE
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFacetsTypeCE.class);

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    super.doLoadValue(value, cx);
    // The link is dropped first so the linkTo at the end of this method can re-create it under the
    // same name.
    remove("linkMod");

    // set drop down selections
    getListDropDown().getList().removeAllItems();
    for(int i=0; i<TYPE_NAMES.length; i++)
      getListDropDown().getList().addItem(TYPE_NAMES[i]);

    // select current type
    getListDropDown().getList().setSelectedItem(((BTypeSpec)value).getTypeName());

    //linking
    doSetReadonly(isReadonly());
    linkTo("linkMod", getListDropDown(), BMiniListDropDown.valueModified, dropDownModified);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Type[] TYPES = DataTypes.getTypes();
  /**
   * Parallel to TYPES, so index i names TYPES[i] both before and after sorting.
   */
  static final String[] TYPE_NAMES = new String[TYPES.length];

  static {
    // Names are filled before the sort because the comparator orders by name.
    for (int i = 0; i < TYPE_NAMES.length; ++i)
      TYPE_NAMES[i] = TYPES[i].getTypeName();

    // sort by name, keeping TYPES in the same order as TYPE_NAMES
    SortUtil.sort(TYPE_NAMES, TYPES, new Comparator<String>() { public int compare(String a, String b) { return a.compareTo(b); } });
  }
}
