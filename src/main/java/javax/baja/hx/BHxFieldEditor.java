package javax.baja.hx;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Properties;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFieldEditor is the hx field editor base, one of the project's own classes of the hx package,
 * written from its callers: the hx view that edits one value.  makeFor picks the editor registered
 * for the nearest type of the value in the modules' hx field editor lists (classpath resources
 * javax/baja/hx/fieldEditors.properties, "module:Type=editor class").
 */
public abstract class BHxFieldEditor
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldEditor.class);

  /** Facets asking for the browser-side (bajaux) editor where there is one. */
  public static final BFacets PREFER_BAJAUX = BFacets.make("preferBajaux", BBoolean.TRUE);

  /** The editor of the value; throws an IllegalStateException when no editor is registered. */
  public static BHxFieldEditor makeFor(BObject value, Context cx)
  {
    String cls = lookup(value.getClass());
    if (cls == null) throw new IllegalStateException("No hx field editor for " + value.getType());
    try
    {
      Class<?> c = Class.forName(cls);
      try { return (BHxFieldEditor)c.getField("INSTANCE").get(null); }
      catch (NoSuchFieldException e)
      {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return (BHxFieldEditor)k.newInstance();
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make hx field editor " + cls, e);
    }
  }

  /** The editor of the value for a browser-side (bajaux) host; the same pick here. */
  public static BHxFieldEditor makeForUx(BObject value, Context cx) { return makeFor(value, cx); }

  /** Write the value as read-only text; editors write their own fields. */
  public void write(HxOp op)
    throws Exception
  {
    op.getHtmlWriter().safe(op.get() == null ? "" : op.get().toString(op));
  }

    /** Save the op's posted value: a target that cannot be written keeps its value. */
  public BObject fwSave(HxOp op)
    throws Exception
  {
    if (!op.canWrite()) return op.get();
    return save(op);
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
      try
      {
        Enumeration<URL> e = BHxFieldEditor.class.getClassLoader().getResources("javax/baja/hx/fieldEditors.properties");
        while (e.hasMoreElements())
          try (InputStream in = e.nextElement().openStream()) { registry.load(in); }
      }
      catch (java.io.IOException e)
      {
        throw new IllegalStateException("Cannot read the hx field editor list", e);
      }
    }
    return registry;
  }

  private static Properties registry;
}
