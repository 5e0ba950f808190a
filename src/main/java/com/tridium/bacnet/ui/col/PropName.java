package com.tridium.bacnet.ui.col;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * Manager column bound to a property looked up by name.
 */
public class PropName extends MgrColumn
{

  /**
   * Both names are kept as given: name is the column label, and propName is the slot looked up on
   * each row. The other constructors all funnel into this one.
   */
  public PropName(String name, String propName, int flags)
  {
    super(name, flags);
    this.propName=propName;
  }

  public PropName(String propName, int flags)
  {
    this(propName, propName, flags);
  }


  /**
   * This contructor creates
   * a MgrColumn with the specified propName.
   *
   */
  public PropName(String propName)
  {
    this(propName, propName, 0);
  }

  /**
   * This contructor creates
   * a MgrColumn with the specified propName.
   *
   */
  public PropName(String name, String propName)
  {
    this(name, propName, 0);
  }


  /** Gets this column's value, or "" if the row has no such property. */
  public Object get(Object row)
  {

    // Slots are loaded before the lookup so that the name can resolve. A row without the property
    // shows an empty string instead of throwing.
    if (((BComplex)row).loadSlots().getProperty(propName) == null)
      return "";
    return ((BComplex)row).propertyValueToString(((BComplex)row).getProperty(propName), null);
  }


  /** load this column's value from an edit row. **/
  public BValue load(MgrEditRow row)
  {
    try {
      // A copy is returned so that editing the cell leaves the target's own value untouched until
      // save. A missing property yields null.
      BValue v = row.getTarget().loadSlots().get(propName);
      if (v != null)
      {
        return v.newCopy();
      }
      System.out.println("Property not found: "+propName);
      return null;
    }
    catch (Exception e)
    {
      System.out.println("exception in PropName.load(): propName="+propName);
      System.out.println("row="+row);
      if (row != null)
      {
        BComponent tgt = row.getTarget();
        System.out.println("tgt="+tgt);
        if (tgt != null)
        {
          System.out.println("typ="+tgt.getType());
          BValue v = tgt.loadSlots().get(propName);
          System.out.println("get="+v);
        }
      }
      // Any failure prints diagnostics and returns a placeholder string value instead of
      // propagating the exception.
      return BString.make("???");
    }
  }

  /** save this column's value into the edit row's target. */
  public void save(MgrEditRow row, BValue value, Context c)
  {
    BComponent target = row.getTarget();
    Property prop = target.loadSlots().getProperty(propName);
    if (prop!=null)
    {
      // The property is written only when the value actually differs, so unchanged cells cause no
      // set. A missing property is silently ignored.
      BValue old = target.get(prop);
      if (!old.equivalent(value))
        target.set(prop, value.newCopy(), c);
    }
  }

   /**
   * Create a field editor for this row/col
   * given multiple rows and the current editor.
   * @return the editor, or null if cannot display
   */
  public BWbEditor toEditor(
    MgrEditRow[] rows, // rows
    int colIndex, //which column this is (0..N-1
    BWbEditor preferredEditor)
  {
    try {
      // Only the first row's target decides whether this column can be edited. A missing property
      // or any exception gives no editor.
      Property[] props = new Property[]{ (rows[0].getTarget().getProperty(propName)) };
      if (props[0] == null)
        return null;
      return toFieldEditor(rows, colIndex, preferredEditor, props);
    }
    catch (Exception e)
    {
      return null;
    }
  }


  public void fromEditor(MgrEditRow[] row, int mgrColIndex, BWbEditor ed)
    throws Exception
  {
    // The check uses the first row, as in toEditor. A missing property leaves every row unchanged.
    Property[] props = new Property[]{ row[0].getTarget().getProperty(propName) };
    if (props[0] == null) return;
    fromFieldEditor(row, mgrColIndex, ed, props);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  String propName;
}
