// Stand-in for the framework's theme module registry (com.tridium.util.CustomThemeModuleManager): no
// theme modules are installed, so a tag maps to an enum of that tag alone.
package com.tridium.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;

public final class CustomThemeModuleManager
{
  private CustomThemeModuleManager() {}

  public static BDynamicEnum getModuleEnumForTag(String tag)
  {
    if (tag == null || tag.isEmpty()) return BDynamicEnum.DEFAULT;
    return BDynamicEnum.make(0, BEnumRange.make(new int[] { 0 }, new String[] { tag }));
  }
}
