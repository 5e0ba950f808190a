// Stand-in for the UI toolkit's px helpers (com.tridium.ui.px.PxUtil, host code): finds which
// widget properties of a decoded px page carry the page's px property values.
package com.tridium.ui.px;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.ui.px.PxProperty;

public final class PxUtil
{
  private PxUtil() {}

  /**
   * Record in comps, for each px property, every property of the widget tree under root (the
   * root included) that holds that px property's value.
   */
  public static void loadProperties(BComplex root, PxProperty[] props, PxPropertyComponentArray comps)
  {
    for (Property p : root.getPropertiesArray())
    {
      BValue v = root.get(p);
      for (int i = 0; i < props.length; i++)
        if (props[i].getValue() != null && props[i].getValue().equals(v)) comps.add(i, root, p);
      if (v instanceof BComplex) loadProperties((BComplex)v, props, comps);
    }
  }
}
