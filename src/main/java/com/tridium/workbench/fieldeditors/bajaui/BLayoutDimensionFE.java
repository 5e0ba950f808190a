/*
 * Field editor for a BLayoutDimension, shown as one table row with a numeric value editor and a
 * units enum editor. Loading fills both editors and then applies setDimension, which hides the
 * value editor for unit ordinal 2. A units change fires unitChanged, which reapplies that rule
 * with the editor's current number. Saving rebuilds the dimension from the two editors, so a
 * hidden value still goes back out unchanged.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import com.tridium.workbench.celleditors.BDoubleCE;
import com.tridium.workbench.celleditors.BEnumCE;
import com.tridium.workbench.celltable.BLabeledCellTable;

import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLayoutDimension;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BLayoutDimensionFE is a field editor for the BLayoutDimension
 * type.
 */
public class BLayoutDimensionFE extends BWbFieldEditor
{

/////////////////////////////////////////////////////////////////
// Actions
/////////////////////////////////////////////////////////////////

  public static final Action unitChanged = newAction(0, new BWidgetEvent(), null);
  /**
   * The constructor links this action to the units editor's pluginModified.
   */
  public void unitChanged(BWidgetEvent parameter) { invoke(unitChanged, parameter, null); }

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayoutDimensionFE.class);

/////////////////////////////////////////////////////////////////
//  Constructor
/////////////////////////////////////////////////////////////////

  public BLayoutDimensionFE()
  {
    // One row whose two cells line up with the value and units columns.
    BLabeledCellTable table = new BLabeledCellTable(new String[] {text("value"), text("units")});
    table.addRow(text("dimension"), new BWbCellEditor[] {value, units});
    setContent(table);
    // Any cell edit marks the field editor modified; only units changes also trigger the
    // visibility update.
    linkTo(table, BLabeledCellTable.modified, super.setModified);
    linkTo(units, BEnumCE.pluginModified, unitChanged);
  }

/////////////////////////////////////////////////////////////////
// Event Handling
/////////////////////////////////////////////////////////////////

  public void doUnitChanged(BWidgetEvent event)
  {
    try
    {
      // Reloads the current number so that it survives the switch. For example, changing from an
      // ordinal-2 unit back to another unit shows the number that was hidden.
      setDimension(value, dbl(value), sizeUnits(units));
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

/////////////////////////////////////////////////////////////////
// BWbFieldEditor
/////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // The value must be a BLayoutDimension; any other type fails this cast.
    BLayoutDimension ly = (BLayoutDimension)value;
    set(ly);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // this.value is needed here because the parameter named value hides the field.
    return BLayoutDimension.make(dbl(this.value), sizeUnits(units));
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////

  private static double dbl(BDoubleCE ce) throws Exception
  {
    // Current number in the value editor; saveValue may throw, and callers either propagate it or
    // wrap it.
    return ((BDouble)ce.saveValue()).getDouble();
  }

  private static int sizeUnits(BEnumCE ce) throws Exception
  {
    // The selected unit as an ordinal, the form BLayoutDimension.make takes.
    return ((BLayoutSizeUnits)ce.saveValue()).getOrdinal();
  }

  private void set(BLayoutDimension ly)
  {
    // Both editors are loaded with the current context before visibility is set from the loaded
    // unit.
    value.loadValue(BDouble.make(ly.getValue()), getCurrentContext());
    units.loadValue(BLayoutSizeUnits.make(ly.getUnit()), getCurrentContext());
    setDimension(value, ly.getValue(), ly.getUnit());
  }

  /**
   * Loads the number in both branches, so switching units never loses it; only visibility and
   * read-only state depend on the unit.
   */
  private void setDimension(BDoubleCE ce, double val, int unit)
  {
    // unit ordinal 2 takes no numeric value, so the value editor is hidden
    if (unit == 2)
    {
      ce.setVisible(false);
      ce.setReadonly(true);
      ce.loadValue(BDouble.make(val), getCurrentContext());
    }
    else
    {
      ce.setVisible(true);
      ce.setReadonly(false);
      ce.loadValue(BDouble.make(val), getCurrentContext());
    }
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("wbutil");
  /**
   * Lexicon keys are prefixed with layoutFE. in the wbutil lexicon; for example, "units" looks up
   * layoutFE.units.
   */
  private static String text(String s) { return lex.getText("layoutFE." + s); }

  /**
   * Holds the number even while it is hidden for unit ordinal 2.
   */
  private BDoubleCE value = new BDoubleCE();
  private BEnumCE units = new BEnumCE();

}
