/*
 * Defines table columns for a manager view. Each column pulls a cell value from a row object with
 * get and renders it with toDisplayString. It can also supply a field editor, slot facets and a
 * save routine that writes an edited value back to the selected rows. The editable, unseen and
 * readonly switches are packed into one int bit mask, fixed at construction. The owning model is
 * attached later through init, so getModel returns null until then.
 */
package javax.baja.hx.mgr;

import com.tridium.hx.fieldeditors.BHxStringFE;

import javax.baja.agent.NoSuchAgentException;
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

@Deprecated
public abstract class HxMgrColumn
{                  
  
////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////
  
  protected HxMgrColumn(String displayName)
  {
    // Delegates with flags 0, so a column built this way is neither editable, unseen nor readonly.
    this(displayName, 0);
  }
  
  protected HxMgrColumn(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }
  
////////////////////////////////////////////////
// API
////////////////////////////////////////////////
  
  void init(HxMgrModel model)
  {
    // Package-private, so only code in this package can bind the column; a second call replaces
    // the earlier model.
    this.model = model;
  }
  
  public HxMgrModel getModel() { return model; }
  
  public String getDisplayName() { return displayName; }
  
  public abstract Object get(Object row);

  /**
   * BObject values use their context-aware toString; anything else goes through String.valueOf,
   * which turns null into the text "null".
   */
  public String toDisplayString(Object row, Object value, Context cx) 
  { 
    if (value instanceof BObject)
      return ((BObject)value).toString(cx);
    return String.valueOf(value); 
  }
  
  public String getHyperlink(Object row, Object value, Context cx) { return null; }
  
  public int getFlags() { return flags; }
  
  /**
   * Each test masks one bit, so flags combine with OR; for example flags 0x05 sets both EDITABLE
   * and READONLY, while isUnseen returns false.
   */
  public boolean isEditable() { return (flags & EDITABLE) != 0; }
  
  public boolean isUnseen() { return (flags & UNSEEN) != 0; }

  public boolean isReadonly() { return (flags & READONLY) != 0; }
  
  public String toString() { return displayName + "[" + getClass().getName() + "]"; }
  
////////////////////////////////////////////////
// Editor
////////////////////////////////////////////////
   
  public BFacets getFacets(BComplex parent, BComplex row)
  {
    return BFacets.NULL;
  }
  
  /**
   * The base class offers no facets, no editor and a save that does nothing; a subclass must
   * override these before its column can actually be edited.
   */
  public BHxFieldEditor getEditor(BComponent[] rows) throws Exception
  {
    return null;
  }
  
  public void save(BComponent[] rows, BValue value, Context cx) throws Exception 
  {
    
  }
  
////////////////////////////////////////////////
// InnerClass
////////////////////////////////////////////////
  
  /**                                           
   * Name column uses name and escaped name.
   */
  public static class Name
    extends HxMgrColumn
  {
    public Name() { super(lexName, EDITABLE); }    
    public Name(int flags) { super(lexName, flags); }    
    
    public Object get(Object row)
    {
      String name = ((BComponent)row).getName();
      // Component names are stored slot-escaped, so they are unescaped for display; a component
      // with no name yields the default BString rather than null.
      if (name != null) return BString.make(SlotPath.unescape(name));
      return BString.DEFAULT;
    }
    
    public String toDisplayString(Object row, Object value, Context cx) 
    { 
      return value.toString();
    }
    
    public BHxFieldEditor getEditor(BComponent[] rows) 
    {                                             
      // Renaming applies to one component at a time, so a multi-row selection gets no editor.
      if (rows.length != 1) return null;
      return BHxStringFE.INSTANCE;
    }
    
    public void save(BComponent[] rows, BValue value, Context cx) 
    {                            
      // Reverses the unescape done in get, so the user's text becomes a legal slot name before the
      // slot is renamed in its parent; only rows[0] is renamed.
      String name = SlotPath.escape(((BString)value).getString());
      BComponent parent = rows[0].getParent().asComponent();
      Property prop = rows[0].getPropertyInParent();
      parent.rename(prop, name, cx);
    }
  }  
  /**
   * Header text is looked up once from the bajaui lexicon when the class initialises and is shared
   * by every instance.
   */
  static String lexName = UiLexicon.bajaui().getText("name");

  /**
   * Type uses component's type, or the pickle of facets.
   */
  public static class Type
    extends HxMgrColumn
  {
    public Type() { super(lexType, EDITABLE); }    
    public Type(int flags) { super(lexType, flags); }    
    
    public Object get(Object row)
    {                      
      // Returns the Type object itself, which toDisplayString renders through String.valueOf; a
      // BFacets value is shown as its pickle string instead.
      return ((BComponent)row).getType();
    }
    
    public String toDisplayString(Object row, Object value, Context cx) 
    { 
      if (value instanceof BFacets)
      {
        BFacets dummy = (BFacets)value;
        return dummy.getPickle().toString(); 
      }
      return String.valueOf(value); 
    }
  } 
  static String lexType = UiLexicon.bajaui().getText("type");  

  /**                                           
   * SlotPath column for component's slot path string.
   */
  public static class Path
    extends HxMgrColumn
  {                      
    public Path(int flags) { super(lexPath, flags); }    
    
    public Object get(Object row)
    {
      return ((BComponent)row).getSlotPath().toDisplayString();
    }
  }  
  static String lexPath = UiLexicon.bajaui().getText("path");

  /**                                           
   * ToString displays using component toString.
   */
  public static class ToString
    extends HxMgrColumn
  {              
    public ToString(String displayName, int flags) { super(displayName, flags); }    
    
    public Object get(Object row)
    {
      // Passing a null context gives the component's context-free string form.
      return ((BComponent)row).toString(null);
    }
  }  

  /**                                           
   * Prop column for a property slot.
   */
  public static class Prop
    extends HxMgrColumn
  {
    public Prop(Property prop) 
    { 
      this(prop, 0); 
    }
    
    public Prop(Property prop, int flags) 
    { 
      // The header comes from the property's default display name, resolved with no context.
      this(prop.getDefaultDisplayName(null), prop, flags); 
    }
    
    public Prop(String name, Property prop, int flags)
    {
      super(name, flags);
      this.prop = prop;
      this.props = new Property[] { prop };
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
      // When the slot has facets, they are layered onto the caller's context, so the value is
      // formatted with that slot's settings.
      if (!facets.isNull()) cx = new BasicContext(cx, facets);      
      return ((BObject)value).toString(cx);
    }                  

    public BHxFieldEditor getEditor(BComponent[] rows) throws Exception
    {
      // The editor is chosen from the first row's current value alone.
      return BHxFieldEditor.makeFor(rows[0].get(prop), null);
    }
    
    public void save(BComponent[] rows, BValue value, Context cx) throws Exception 
    {
      for(int i=0; i<rows.length; ++i)
      {
        BComponent row = rows[i];
        BValue old = row.get(prop);
        // Rows that already hold an equivalent value are skipped, so no set happens for them; each
        // changed row gets its own newCopy, so one BValue instance is never shared between rows.
        if (!old.equivalent(value))
          row.set(prop, value.newCopy(), cx);
      }
    }

    public BFacets getFacets(BComplex parent, BComplex row)
    {
      // Facets are read from the parent's slot; the row argument is ignored.
      return parent.getSlotFacets(prop);
    }

    Property prop;
    Property[] props;
  } 
  
  /**                                           
   * PropPath column for a property slot path.
   */
  public static class PropPath
    extends HxMgrColumn
  {
    public PropPath(Property[] props) 
    { 
      this(props, 0); 
    }
    
    public PropPath(Property[] props, int flags) 
    { 
      // The last property in the chain names the column, so an empty array fails here with an
      // index error.
      this(props[props.length-1].getDefaultDisplayName(null), props, flags); 
    }
    
    public PropPath(String name, Property[] props, int flags)
    {
      super(name, flags);
      this.props = props;
    }
    
    public Object get(Object row)
    {
      BComplex val = (BComplex)row;
      // Walks every property except the last, and each step must yield a BComplex; for example,
      // props {a, b, c} reads row.a, then a.b, and returns the c value of that.
      for(int i=0; i<props.length-1; ++i)
        val = (BComplex)val.get(props[i]);
      Property prop = props[props.length-1];
      return val.get(prop);
    }

    public String toDisplayString(Object row, Object value, Context cx) 
    {
      BComplex val = (BComplex)row;
      for(int i=0; i<props.length-1; ++i)
        val = (BComplex)val.get(props[i]);
      Property prop = props[props.length-1];
      BFacets facets = val.getSlotFacets(prop);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);      
      return ((BObject)value).toString(cx);
    }                  

    public BHxFieldEditor getEditor(BComponent[] rows) throws Exception
    {
      // Editing is refused unless every selected row has the first row's type or a subtype, so the
      // same path can resolve on each.
      javax.baja.sys.Type t = rows[0].getType();
      for(int i=0; i<rows.length; ++i)
        if (!rows[i].getType().is(t))
          return null;
      
      try
      {
        return BHxFieldEditor.makeFor((BObject)get(rows[0]), null);
      }
      catch(NoSuchAgentException e)
      {
        return null;
      }                                                               
    }
    
    public void save(BComponent[] rows, BValue value, Context cx) throws Exception 
    {
      // Each row resolves the path on its own, then applies the same equivalence check and per-row
      // copy as Prop.save.
      for(int i=0; i<rows.length; ++i)
      {
        BComplex complex = rows[i];
        for(int j=0; j<props.length-1; ++j)
          complex = (BComplex)complex.get(props[j]);
        Property prop = props[props.length-1];
        BValue old = complex.get(prop);
        if (!old.equivalent(value))
          complex.set(prop, value.newCopy(), cx);
      }
    }

    public BFacets getFacets(BComplex parent, BComplex row)
    {
      BComplex complex = row;
      // Unlike Prop, facets come from the slot at the end of the path starting at row, and parent
      // is ignored.
      for(int i=0; i<props.length-1; ++i)
        complex = (BComplex)complex.get(props[i]);
      Property prop = props[props.length-1];
      return complex.getSlotFacets(prop);
    }
    
    Property[] props;
  }                    

  /**
   * Each flag holds a distinct bit, so the flags can be OR-combined into the mask that getFlags
   * returns.
   */
  public static final int EDITABLE = 0x01;
  public static final int UNSEEN = 0x02;
  public static final int READONLY = 0x04;
  
////////////////////////////////////////////////
// Fields 
////////////////////////////////////////////////
  
   HxMgrModel model;
   /**
    * Header text returned by getDisplayName and included in toString.
    */
   String displayName;
   int flags;


}
