package javax.baja.workbench.fieldeditor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;

/**
 * BWbFieldEditor is an editor for one value, shown in a property
 * sheet, a dialog or a manager's edit dialog.  makeFor picks the field
 * editor of the value's type: the "fieldEditor" facet when the context
 * names one, else the editor registered for the nearest type of the
 * value (fieldEditors.properties beside this class).
 */
public abstract class BWbFieldEditor
  extends BWbEditor
{
  /** Fired when the editor gains or loses the focus. */
  public static final Topic focusEvent = newTopic(0, null);
  /** Fired with the key events of the editor's widgets. */
  public static final Topic keyEvent = newTopic(0, null);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BWbFieldEditor makeFor(BObject value) { return makeFor(value, null); }

  public static BWbFieldEditor makeFor(BObject value, Context cx, BWidget owner) { return makeFor(value, cx); }

  /**
   * Make the field editor for the value and load the value into it.
   */
  public static BWbFieldEditor makeFor(BObject value, Context cx)
  {
    BWbFieldEditor fe = make(value, cx);
    fe.loadValue(value, cx);
    return fe;
  }

  static BWbFieldEditor make(BObject value, Context cx)
  {
    BObject facet = cx == null ? null : cx.getFacet(BFacets.FIELD_EDITOR);
    String cls = null;
    if (facet != null)
      cls = registry().getProperty(facet.toString());
    if (cls == null && facet != null && facet.toString().indexOf(':') < 0)
      cls = facet.toString();
    if (cls == null)
      cls = lookup(value.getClass());
    if (cls == null)
      throw new IllegalStateException("No field editor for " + value.getType());
    try
    {
      return (BWbFieldEditor)Class.forName(cls).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make field editor " + cls, e);
    }
  }

  /** The editor registered for the class, its superclasses or interfaces. */
  static String lookup(Class<?> cls)
  {
    Deque<Class<?>> todo = new ArrayDeque<>();
    todo.add(cls);
    while (!todo.isEmpty())
    {
      Class<?> c = todo.poll();
      if (BObject.class.isAssignableFrom(c))
      {
        String fe = registry().getProperty(Sys.loadType(c).getTypeSpec().toString());
        if (fe != null) return fe;
      }
      if (c.getSuperclass() != null) todo.add(c.getSuperclass());
      for (Class<?> i : c.getInterfaces()) todo.add(i);
    }
    return null;
  }

  static synchronized Properties registry()
  {
    if (registry == null)
    {
      registry = new Properties();
      try (InputStream in = BWbFieldEditor.class.getResourceAsStream("fieldEditors.properties"))
      {
        if (in != null) registry.load(in);
      }
      catch (IOException e) { throw new IllegalStateException(e); }
    }
    return registry;
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  /**
   * Edit the value in a modal dialog; return the saved value, or null
   * if the dialog was cancelled.
   */
  public static BObject dialog(BWidget owner, String title, BObject value, Context cx)
    throws Exception
  {
    BWbFieldEditor fe = makeFor(value, cx);
    if (BDialog.open(owner, title, fe, BDialog.OK_CANCEL) != BDialog.OK) return null;
    return fe.saveValue();
  }

  public static BObject dialog(BWidget owner, String title, BObject value)
    throws Exception
  {
    return dialog(owner, title, value, null);
  }

  /** Show the value as text when the tree is printed. */
  @Override
  public String describe()
  {
    BObject v = getCurrentValue();
    return getType().getTypeName() + (v == null ? "" : " = " + v.toString(getCurrentContext()));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);

  private static Properties registry;
}
