// Stand-in for the host's component-to-component transfer (com.tridium.sys.transfer.CompToComp):
// the naming of pasted components.
package com.tridium.sys.transfer;

import java.util.HashMap;

import javax.baja.sys.BComponent;

public final class CompToComp
{
  private CompToComp() {}

  /** The name, or the name with the lowest number appended, that the parent does not use yet. */
  public static String getUniqueName(BComponent parent, String name)
  {
    if (parent.getSlot(name) == null) return name;
    for (int i = 1; ; ++i)
      if (parent.getSlot(name + i) == null) return name + i;
  }

  /** The wire sheet position of the first value that has one, else the origin. */
  public static javax.baja.util.BWsAnnotation computeOrigin(javax.baja.sys.BObject[] values, int n)
  {
    for (int i = 0; i < n; ++i)
      if (values[i] instanceof BComponent && ((BComponent)values[i]).get("wsAnnotation") instanceof javax.baja.util.BWsAnnotation)
        return (javax.baja.util.BWsAnnotation)((BComponent)values[i]).get("wsAnnotation");
    return javax.baja.util.BWsAnnotation.DEFAULT;
  }

  /** The target parent of a paste with the names given so far. */
  public static class TargetNameContainer
  {
    public TargetNameContainer(BComponent target, HashMap<String, String> names) { this.target = target; this.names = names; }
    public final BComponent target;
    public final HashMap<String, String> names;
  }
}
