// Stand-in for the framework's component tree cursor (com.tridium.util): walks the components
// below a root, depth first.
package com.tridium.util;

import java.util.ArrayDeque;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class ComponentTreeCursor
{
  /** A cursor whose next() steps only to components of the type (the walk still goes below the others). */
  public ComponentTreeCursor(BComponent root, javax.baja.sys.Type type, Context cx)
  {
    this(root, cx);
    this.type = type;
  }

  public ComponentTreeCursor(BComponent root, Context cx)
  {
    for (BComponent kid : root.getChildComponents()) stack.addLast(kid);
  }

  /** Move to the next component below the root. */
  public boolean next()
  {
    do { if (!step()) return false; } while (type != null && !cur.getType().is(type));
    return true;
  }

  private boolean step()
  {
    if (stack.isEmpty()) return false;
    cur = stack.removeFirst();
    BComponent[] kids = cur.getChildComponents();
    for (int i = kids.length - 1; i >= 0; i--) stack.addFirst(kids[i]);
    return true;
  }

  /** Move to the next component below the root that is of the class. */
  public boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(cur)) return true;
    return false;
  }

  /** The same as next(). */
  public boolean nextComponent() { return next(); }

  public BComponent get() { return cur; }

  private final ArrayDeque<BComponent> stack = new ArrayDeque<>();
  private BComponent cur;
  private javax.baja.sys.Type type;
}
