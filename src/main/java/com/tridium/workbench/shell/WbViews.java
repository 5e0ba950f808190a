/*
 * Chooses and builds the widget view for an ord's target. makeView looks at the ord's last query.
 * If that is a view query, its id is mapped through the views.properties registry, which is loaded
 * once. Otherwise lookup searches the target's class hierarchy for a "default.<type spec>" entry.
 * The class found is loaded by reflection and built with its no-argument constructor.
 */
package com.tridium.workbench.shell;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.workbench.view.BWbView;

/**
 * WbViews picks the view a tab shows for an ord: the view named by
 * the ord's view query (a class name or a type spec of views.properties),
 * else the default view of the nearest type of the target.
 */
final class WbViews
{
  private WbViews() {}

  static BWbView makeView(BOrd ord, BObject target)
    throws Exception
  {
    String cls = null;
    OrdQuery[] q = ord.parse();
    if (q.length > 0 && q[q.length - 1].getScheme().equals("view"))
    {
      String id = new ViewQuery(q[q.length - 1].getBody()).getViewId();
      // An id without a colon falls back to itself as a class name when the registry has no entry
      // for it; an id with a colon and no entry gives null, so the lookup by type decides.
      cls = registry().getProperty(id, id.indexOf(':') < 0 ? id : null);
    }
    if (cls == null) cls = lookup(target.getClass());
    if (cls == null) throw new IllegalStateException("No view for " + target.getType());
    return (BWbView)Class.forName(cls).getDeclaredConstructor().newInstance();
  }

  static String lookup(Class<?> cls)
  {
    Deque<Class<?>> todo = new ArrayDeque<>();
    // The search is breadth-first, so the class itself is checked before its superclass and
    // interfaces; the nearest ancestor with a default entry wins.
    todo.add(cls);
    while (!todo.isEmpty())
    {
      Class<?> c = todo.poll();
      if (BObject.class.isAssignableFrom(c))
      {
        String v = registry().getProperty("default." + Sys.loadType(c).getTypeSpec());
        if (v != null) return v;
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
      try (InputStream in = WbViews.class.getResourceAsStream("views.properties"))
      {
        if (in != null) registry.load(in);
      }
      catch (IOException e) { throw new IllegalStateException(e); }
    }
    return registry;
  }

  private static Properties registry;
}
