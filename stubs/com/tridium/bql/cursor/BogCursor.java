// Stand-in for the framework's component-tree cursor (com.tridium.bql.cursor.BogCursor): walks the
// components below a base, depth first to a maximum depth, and stops on those of the given types.
package com.tridium.bql.cursor;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public class BogCursor
{
  /**
   * @param base the component to start from
   * @param depth how many levels below base are walked
   * @param types the types to stop on (null for any)
   * @param includeBase whether base itself may be returned
   * @param filter not used here (null)
   */
  public BogCursor(BComponent base, int depth, Type[] types, boolean includeBase, Object filter)
  {
    this.types = types;
    if (base != null) walk(base, depth, includeBase);
  }

  private void walk(BComponent c, int depth, boolean include)
  {
    if (include && matches(c)) found.add(c);
    if (depth <= 0) return;
    for (BComponent kid : c.getChildComponents()) walk(kid, depth - 1, true);
  }

  private boolean matches(BComponent c)
  {
    if (types == null) return true;
    for (Type t : types) if (c.getType().is(t)) return true;
    return false;
  }

  public boolean next() { return ++index < found.size(); }
  public BObject get() { return found.get(index); }

  private final Type[] types;
  private final List<BComponent> found = new ArrayList<>();
  private int index = -1;
}
