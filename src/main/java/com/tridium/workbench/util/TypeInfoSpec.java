/*
 * Wraps a registry type for display, using the type name as the label when there is no display
 * name and making an icon image only when the type has one.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BImage;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;

public class TypeInfoSpec
{
  public TypeInfoSpec(TypeInfo info)
  {
    this.info = info;
    this.label = info.getDisplayName(null);
    if (this.label == null) this.label = info.getTypeName();
    BIcon icon = info.getIcon(null);
    if (icon != null) this.icon = BImage.make(icon);
  }
  
  public String toString() { return label; }

  public TypeInfo info;
  public String label;
  public BImage icon;
}
