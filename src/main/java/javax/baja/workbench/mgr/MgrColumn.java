package javax.baja.workbench.mgr;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * MgrColumn is one column of a manager: how to read its value from a
 * row (a database component or a discovery object), how to show it,
 * and, for editable columns, how to edit it in an MgrEdit and save it
 * back to the row's target.
 */
public abstract class MgrColumn
{
  /** The column can be edited. */
  public static final int EDITABLE   = 1;
  /** The column is hidden until the user shows it. */
  public static final int UNSEEN     = 2;
  /** The column is edited one row at a time only. */
  public static final int CANT_BATCH = 4;

  public MgrColumn(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }

  public MgrColumn(String displayName) { this(displayName, 0); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getDisplayName() { return displayName; }
  public String getColumnName() { return getDisplayName(); }
  public int getFlags() { return flags; }
  public void setFlags(int flags) { this.flags = flags; }
  public boolean isEditable() { return (flags & EDITABLE) != 0; }
  public boolean isUnseen() { return (flags & UNSEEN) != 0; }
  public boolean isBatchable() { return (flags & CANT_BATCH) == 0; }

////////////////////////////////////////////////////////////////
// Table
////////////////////////////////////////////////////////////////

  /** The value of this column for a row. */
  public abstract Object get(Object row);

  /** The text shown for the value of a row. */
  public String toDisplayString(Object row, Object value, Context cx)
  {
    if (value == null) return "";
    if (value instanceof BObject) return ((BObject)value).toString(cx);
    return value.toString();
  }

  public boolean isSortable() { return true; }

////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////

  /** The value the edit row starts with. */
  public BValue load(MgrEditRow row)
  {
    Object v = get(row.getTarget());
    return v instanceof BValue ? (BValue)v : null;
  }

  /** Save the edited value into the row's target. */
  public void save(MgrEditRow row, BValue value, Context cx)
  {
  }

  /**
   * The editor for the cells of this column in the rows; the current
   * editor is reused when it edits the same type.
   */
  public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    throws Exception
  {
    return makeEditor(rows, colIndex, currentEditor);
  }

  /** The field editor of the first row's cell (the current editor when it edits the same type). */
  protected BWbEditor makeEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
  {
    BValue v = rows[0].getCell(colIndex);
    if (v == null) return null;
    if (currentEditor != null && currentEditor.getCurrentValue() != null
        && currentEditor.getCurrentValue().getType() == v.getType())
    {
      currentEditor.loadValue(v, getContext(rows[0]));
      return currentEditor;
    }
    return BWbFieldEditor.makeFor(v, getContext(rows[0]));
  }

  /** Put the editor's value into the cell of every row. */
  public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
    throws Exception
  {
    BValue v = (BValue)editor.saveValue();
    for (int i = 0; i < rows.length; ++i)
      rows[i].setCell(colIndex, v);
  }

  /**
   * The field editor for the cells of the rows, whose value is the
   * property at the end of the path from each row's target.
   */
  protected BWbEditor toFieldEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor, Property[] path)
  {
    BValue v = rows[0].getCell(colIndex);
    if (v == null) return null;
    BComplex c = rows[0].getTarget();
    for (int i = 0; c != null && i < path.length - 1; ++i)
      c = c.get(path[i]) instanceof BComplex ? (BComplex)c.get(path[i]) : null;
    Context cx = c == null ? null : c.getSlotFacets(path[path.length - 1]);
    if (currentEditor != null && currentEditor.getCurrentValue() != null
        && currentEditor.getCurrentValue().getType() == v.getType())
    {
      currentEditor.loadValue(v, cx);
      return currentEditor;
    }
    return BWbFieldEditor.makeFor(v, cx);
  }

  /** Put the field editor's value into the cell of every row. */
  protected void fromFieldEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor, Property[] path)
    throws Exception
  {
    fromEditor(rows, colIndex, editor);
  }

  /** Facets used to edit the cells. */
  public Context getContext(MgrEditRow row) { return null; }

  public String toString() { return displayName; }

  /** The manager whose model or learn has this column. */
  public BAbstractManager getManager() { return manager; }

  BAbstractManager manager;

  String displayName;
  int flags;

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /** The slot name of the component. */
  public static class Name extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public Name() { this(EDITABLE); }
    public Name(int flags) { super("Name", flags | EDITABLE); }

    public Object get(Object row)
    {
      if (row instanceof BComponent)
      {
        String n = ((BComponent)row).getName();
        return n == null ? "" : SlotPath.unescape(n);
      }
      return String.valueOf(row);
    }

    public BValue load(MgrEditRow row) { return BString.make(SlotPath.unescape(row.getName())); }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      row.setName(SlotPath.escape(value.toString()));
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The type of the component. */
  public static class Type extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public Type() { this(0); }
    public Type(int flags) { super("Type", flags); }

    public Object get(Object row)
    {
      if (row instanceof BObject) return ((BObject)row).getType().getDisplayName(null);
      return "";
    }

    public BValue load(MgrEditRow row) { return null; }
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /** The slot path of the component. */
  public static class Path extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public Path() { this(0); }
    public Path(int flags) { super("Path", flags & ~EDITABLE); }

    public Object get(Object row)
    {
      if (row instanceof BComponent && ((BComponent)row).getSlotPath() != null)
        return ((BComponent)row).getSlotPath().toString();
      return "";
    }

    public BValue load(MgrEditRow row) { return null; }
  }

////////////////////////////////////////////////////////////////
// ToString
////////////////////////////////////////////////////////////////

  /** The toString of the row. */
  public static class ToString extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public ToString(String displayName, int flags) { super(displayName, flags & ~EDITABLE); }

    public Object get(Object row) { return row instanceof BObject ? ((BObject)row).toString(null) : String.valueOf(row); }

    public BValue load(MgrEditRow row) { return null; }
  }

////////////////////////////////////////////////////////////////
// Prop
////////////////////////////////////////////////////////////////

  /**
   * MixIn is the column of a mix-in the rows carry: the row's child of the mix-in's type (a user's
   * web profile config, say), edited as a whole.
   */
  public static class MixIn extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public MixIn(javax.baja.sys.Type mixInType) { this(mixInType, EDITABLE); }
    public MixIn(javax.baja.sys.Type mixInType, int flags)
    {
      super(mixInType.getDisplayName(null), flags);
      this.mixInType = mixInType;
    }

    /** The row's mix-in of the type, or null. */
    public Object get(Object row)
    {
      if (!(row instanceof BComplex)) return null;
      for (Property p : ((BComplex)row).getPropertiesArray())
        if (((BComplex)row).get(p).getType().is(mixInType)) return ((BComplex)row).get(p);
      return null;
    }

    public BValue load(MgrEditRow row)
    {
      Object v = get(row.getTarget());
      return v == null ? null : ((BValue)v).newCopy();
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      if (value == null) return;
      BComponent t = row.getTarget();
      for (Property p : t.getPropertiesArray())
        if (t.get(p).getType().is(mixInType)) { t.set(p, value.newCopy(), cx); return; }
    }

    private final javax.baja.sys.Type mixInType;
  }

  /** One property of the component. */
  public static class Prop extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public Prop(Property prop, int flags) { this(prop.getDefaultDisplayName(null), prop, flags); }
    public Prop(Property prop) { this(prop, 0); }
    public Prop(String displayName, Property prop, int flags)
    {
      super(displayName, flags);
      this.prop = prop;
      this.props = new Property[] { prop };
    }

    public Property getProperty() { return prop; }

    public Object get(Object row)
    {
      if (row instanceof BComplex && ((BComplex)row).getType().is(prop.getDeclaringType()))
        return ((BComplex)row).get(prop);
      return null;
    }

    public BValue load(MgrEditRow row)
    {
      BComponent t = row.getTarget();
      return t.getType().is(prop.getDeclaringType()) ? t.get(prop).newCopy() : null;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      if (value != null) row.getTarget().set(prop, value.newCopy(), cx);
    }

    public Context getContext(MgrEditRow row) { return row.getTarget().getSlotFacets(prop); }

    public final Property prop;
    protected final Property[] props;
  }

////////////////////////////////////////////////////////////////
// PropPath
////////////////////////////////////////////////////////////////

  /** A property reached through a path of properties. */
  public static class PropPath extends MgrColumn
  {
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return makeEditor(rows, colIndex, currentEditor);
    }

    public PropPath(Property[] path) { this(path, 0); }
    public PropPath(Property[] path, int flags) { this(path[path.length - 1].getDefaultDisplayName(null), path, flags); }
    public PropPath(String displayName, Property[] path, int flags)
    {
      super(displayName, flags);
      this.props = path;
    }

    public Property[] getPropertyPath() { return props.clone(); }

    /** Where the property path starts for the row: the row itself. */
    protected BComplex getRowBase(Object row) { return row instanceof BComplex ? (BComplex)row : null; }

    BComplex parentOf(Object row)
    {
      BComplex c = getRowBase(row);
      if (c == null) return null;
      for (int i = 0; i < props.length - 1; ++i)
      {
        if (!c.getType().is(props[i].getDeclaringType())) return null;
        BValue v = c.get(props[i]);
        if (!(v instanceof BComplex)) return null;
        c = (BComplex)v;
      }
      return c.getType().is(props[props.length - 1].getDeclaringType()) ? c : null;
    }

    public Object get(Object row)
    {
      BComplex c = parentOf(row);
      return c == null ? null : c.get(props[props.length - 1]);
    }

    public BValue load(MgrEditRow row)
    {
      Object v = get(row.getTarget());
      return v instanceof BValue ? ((BValue)v).newCopy() : null;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComplex c = parentOf(row.getTarget());
      if (c != null && value != null) c.set(props[props.length - 1], value.newCopy(), cx);
    }

    /** The object the property path starts from: the row's target. */
    protected BComplex getTargetBase(MgrEditRow row) { return row.getTarget(); }

    public Context getContext(MgrEditRow row)
    {
      BComplex c = parentOf(row.getTarget());
      return c == null ? null : c.getSlotFacets(props[props.length - 1]);
    }

    protected final Property[] props;
  }

////////////////////////////////////////////////////////////////
// MixinProp
////////////////////////////////////////////////////////////////

  /** A property reached through a path of properties from the row's mix-in of a type. */
  public static class MixinProp extends PropPath
  {
    public MixinProp(javax.baja.sys.Type mixIn, Property[] path, int flags) { super(path, flags); this.mixIn = mixIn; }
    public MixinProp(javax.baja.sys.Type mixIn, String displayName, Property[] path, int flags)
    {
      super(displayName, path, flags);
      this.mixIn = mixIn;
    }

    public javax.baja.sys.Type getMixInType() { return mixIn; }

    /** The row's mix-in of the type, or null. */
    BComplex mixInOf(Object row) { return row instanceof BComponent ? (BComponent)((BComponent)row).getMixIn(mixIn) : null; }

    public Object get(Object row) { return super.get(mixInOf(row)); }

    public BValue load(MgrEditRow row)
    {
      Object v = get(row.getTarget());
      return v instanceof BValue ? ((BValue)v).newCopy() : null;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComplex c = parentOf(mixInOf(row.getTarget()));
      if (c != null && value != null) c.set(props[props.length - 1], value.newCopy(), cx);
    }

    public Context getContext(MgrEditRow row)
    {
      BComplex c = parentOf(mixInOf(row.getTarget()));
      return c == null ? null : c.getSlotFacets(props[props.length - 1]);
    }

    private final javax.baja.sys.Type mixIn;

    /**
     * Hides the Type column from this column's subclasses, so that in them "Type" names the
     * framework's type (the mix-in type they are made with).
     */
    @SuppressWarnings("unused")
    private static final class Type {}
  }
}
