// Stand-in for the UI toolkit's px property targets (com.tridium.ui.px.PxPropertyComponentArray,
// host code): for each px property of a page, the widget properties it sets.
package com.tridium.ui.px;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.ui.px.PxProperty;

public class PxPropertyComponentArray
{
  /** Add a target of the px property at index. */
  public void add(int index, BComplex owner, Property slot) { targets.add(new Target(index, owner, slot)); }

  /** The number of targets recorded. */
  public int size() { return targets.size(); }

  /** Set each target that lies under root (root included) to its px property's value. */
  public void updateTargets(BComplex root, PxProperty[] props)
  {
    for (Target t : targets)
    {
      if (t.index < props.length && isUnder(t.owner, root)) t.owner.set(t.slot, props[t.index].getValue().newCopy());
    }
  }

  private static boolean isUnder(BComplex c, BComplex root)
  {
    for (; c != null; c = c.getParent()) if (c == root) return true;
    return false;
  }

  private static final class Target
  {
    Target(int index, BComplex owner, Property slot) { this.index = index; this.owner = owner; this.slot = slot; }
    final int index;
    final BComplex owner;
    final Property slot;
  }

  private final List<Target> targets = new ArrayList<>();
}
