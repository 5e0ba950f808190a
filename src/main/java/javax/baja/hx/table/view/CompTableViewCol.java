/*
 * Defines the columns of a component table. Each column pulls a cell value from a row with get and
 * turns it into text with toDisplayString. An editable column also supplies a field editor and
 * writes an edited value back through save. EDITABLE, UNSEEN and READONLY are single bits packed
 * into the int given at construction and tested by the is-methods. Nested subclasses read the
 * component name, type, toString text, slot path, a single property or a chain of properties.
 * Their get methods cast rows to BComponent or BComplex, so rows must be of those types.
 */
package javax.baja.hx.table.view;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.hx.fieldeditors.BHxStringFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;

/**
 * CompTableViewCol models a column within a {@link CompTableViewModel}.
 */
public abstract class CompTableViewCol
{

////////////////////////////////////////////////////////////////
// Constructor/API
////////////////////////////////////////////////////////////////

  protected CompTableViewCol(String displayName)
  {
    // A flags value of zero leaves isEditable, isUnseen and isReadonly all false.
    this(displayName, 0); // no flags by default
  }
  
  protected CompTableViewCol(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }

  public String getDisplayName(Context cx)
  {
    return displayName;
  }

  public abstract Object get(Object row);

  /**
   * Values that are BObjects are formatted with the context; anything else, including null, goes
   * through String.valueOf, so a null value shows as the text "null".
   */
  public String toDisplayString(Object row, Object value, Context cx)
  {
    if (value instanceof BObject) {
      return ((BObject) value).toString(cx);
    } else {
      return String.valueOf(value);
    }
  }

  public String getHyperlink(Object row, Object value, Context cx)
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Flags
////////////////////////////////////////////////////////////////

  /**
   * Editable flag.
   */
  public final static int EDITABLE = 1 << 0;

  /**
   * Unseen flag.
   */
  public final static int UNSEEN   = 1 << 1;

  /**
   * Read-only flag.
   */
  public final static int READONLY = 1 << 2;
  

  public int getFlags()
  {
    return flags;
  }

  public boolean isEditable()
  {
    // Flags are combined with bitwise or; for example EDITABLE|READONLY is 5, and both isEditable
    // and isReadonly then return true.
    return (flags & EDITABLE) != 0;
  }

  public boolean isUnseen()
  {
    return (flags & UNSEEN) != 0;
  }

  public boolean isReadonly()
  {
    return (flags & READONLY) != 0;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return displayName + "[" + getClass().getName() + "]";
  }
  
////////////////////////////////////////////////////////////////
// Editing
////////////////////////////////////////////////////////////////

  public BHxFieldEditor getEditor(BComponent[] rows)
    throws Exception
  {
    // A null editor is how the commands recognise a column they cannot edit, so the base column is
    // read-only in the dialogs.
    return null;
  }

  /**
   * Does nothing by default, so saving to a column that does not override this has no effect.
   */
  public void save(BComponent[] rows, BValue value, Context cx)
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected String displayName;
  protected int flags;

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  public static class Name
    extends CompTableViewCol
  {
    public Name()
    {
      // Name columns are editable unless other flags are passed.
      super(lexName, EDITABLE);
    }
    
    public Name(int flags)
    {
      super(lexName, flags);
    }

    public Object get(Object row)
    {
      // use name
      String name = ((BComponent)row).getName();
      // Slot names are stored escaped, so they are unescaped for display; a component without a
      // name shows its type's display name instead.
      if (name != null) return BString.make(SlotPath.unescape(name));

      // no name so use type
      return BString.make(((BComponent)row).getType().getDisplayName(null));
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      // The value from get is always a BString here, so it is printed directly without context
      // formatting.
      return value.toString();
    }

    /**
     * Zero or several rows get no editor, so the name can only be changed one component at a time.
     */
    public BHxFieldEditor getEditor(BComponent[] rows)
    {
      // only edit name for single row
      if (rows.length != 1) return null;

      // use string field editor
      return BHxStringFE.INSTANCE;
    }

    public void save(BComponent[] rows, BValue value, Context cx)
    {
      // Escaping reverses the unescape in get, so the typed text becomes a valid slot name; only
      // the first row is renamed.
      String name = SlotPath.escape(((BString)value).getString());
      // A row without a parent has no slot to rename, so the save is skipped silently.
      if (rows[0].getParent() != null)
      {
        BComponent parent = rows[0].getParent().asComponent();
        Property prop = rows[0].getPropertyInParent();
        parent.rename(prop, name, cx);
      }
    }

        
  }
    /**
     * Looked up once when the class loads and shared by every Name column.
     */
    static String lexName = UiLexicon.bajaui().getText("name");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static class Type
    extends CompTableViewCol
  {
    public Type()
    {
      super(lexType, EDITABLE);
    }
    
    public Type(int flags)
    {
      super(lexType, flags);
    }

    /**
     * Returns the Type object itself, which the base String.valueOf path formats.
     */
    public Object get(Object row)
    {
      return ((BComponent)row).getType();
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      // A BFacets value is shown as its pickle text; every other value, including null, goes
      // through String.valueOf.
      if (value instanceof BFacets)
      {
        BFacets dummy = (BFacets) value;
        return dummy.getPickle().toString();
      }
      return String.valueOf(value);
    }
  }
  static String lexType = UiLexicon.bajaui().getText("type");
  
  public static class ToString
    extends CompTableViewCol
  {
    public ToString(String displayName, int flags)
    {
      super(displayName, flags);
    }

    public Object get(Object row)
    {
      // Produces the text with a null context, and the base toDisplayString then passes that
      // String through String.valueOf unchanged.
      return ((BComponent)row).toString(null);
    }

  }


////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  public static class Path
    extends CompTableViewCol
  {
    public Path(int flags)
    {
      super(lexPath, flags);
    }

    public Object get(Object row)
    {
      // The component's slot path in display form; Path columns have no editor.
      return ((BComponent)row).getSlotPath().toDisplayString();
    }
  }
  static String lexPath = UiLexicon.bajaui().getText("path");
  
////////////////////////////////////////////////////////////////
// Prop
////////////////////////////////////////////////////////////////

  public static class Prop
    extends CompTableViewCol
  {
    public Prop(String name, Property prop, int flags)
    {
      super(name, flags);
      this.prop = prop;
      // The single property is also kept as a one-element array.
      this.props = new Property[] { prop };
    }

    public Prop(Property prop, int flags)
    {
      // The column title is the property's default display name, looked up without a context.
      this(prop.getDefaultDisplayName(null), prop, flags);
    }

    public Prop(Property prop)
    {
      this(prop, 0);
    }

    public Object get(Object row)
    {
      BComplex complex = (BComplex)row;
      return complex.get(prop);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BComplex complex = (BComplex)row;
      BFacets facets = complex.getSlotFacets(prop);
      // The property's slot facets are layered onto the context so they drive the formatting;
      // empty facets leave the context as it was.
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)value).toString(cx);
    }

    public BHxFieldEditor getEditor(BComponent[] rows)
      throws Exception
    {
      // fall back to the default editor if none can be made
      BHxFieldEditor editor = BHxDefaultFE.INSTANCE;
      // With no rows, the default editor is returned unchanged.
      if (rows.length>0)
      {
        // if the editor fails with the slot facets, then try
        // again with no facets passed in
        try
        {
          editor = BHxFieldEditor.makeFor(rows[0].get(prop), rows[0].getSlotFacets(prop));
        }
        catch(RuntimeException e)
        {
          try
          {
            // A second failure is swallowed, leaving the default editor in place.
            editor = BHxFieldEditor.makeFor(rows[0].get(prop), null);
          }
          catch(RuntimeException e2)
          {
          }
        }
      }
      return editor;
    }

    public void save(BComponent[] rows, BValue value, Context cx)
      throws Exception
    {
      for (int i=0; i<rows.length; ++i)
      {
        BComponent row = rows[i];
        BValue old = row.get(prop);
        // Rows already holding an equivalent value are left untouched. Every other row gets its
        // own newCopy, so no two rows share one value instance.
        if (!old.equivalent(value))
        {
          row.set(prop, value.newCopy(), cx);
        }
      }
    }

    Property prop;
    Property[] props;
  }


////////////////////////////////////////////////////////////////
// PropPath
////////////////////////////////////////////////////////////////

  public static class PropPath
    extends CompTableViewCol
  {
    public PropPath(String name, Property[] props, int flags)
    {
      super(name, flags);
      this.props = props;
    }

    public PropPath(Property[] props, int flags)
    {
      // The title comes from the last property; an empty array throws here.
      this(props[props.length-1].getDefaultDisplayName(null), props, flags);
    }

    public PropPath(Property[] props)
    {
      this(props, 0);
    }

    /**
     * Walks every property except the last. For example, with props {a, b, c} the result is
     * row.get(a).get(b).get(c), and each step before the last must yield a BComplex.
     */
    public Object get(Object row)
    {
      BComplex val = (BComplex)row;

      //follow the prop path except last
      for (int i=0; i<props.length-1; ++i)
      {
        val = (BComplex)val.get(props[i]);
      }
      //in the last BComplex grab the prop
      Property prop = props[props.length-1];
      return val.get(prop);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BComplex val = (BComplex)row;
      //follow the prop path except last
      for (int i=0; i<props.length-1; ++i)
      {
        val = (BComplex)val.get(props[i]);
      }
      //in the last BComplex grab the facets
      Property prop = props[props.length-1];
      // The facets come from the container that holds the last property, not from the row.
      BFacets facets = val.getSlotFacets(prop);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)value).toString(cx);
    }
    Property[] props;
  }
}
