// Stand-in for the video network driver framework's upgrade helpers (com.tridium.nvideo.upgrade):
// carries values of old video driver objects over to the new ones.
package com.tridium.nvideo.upgrade;

import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public final class NVideoUpgrade
{
  private NVideoUpgrade() {}

  /** The camera info whose supports* flags are those of the same name in the old object. */
  public static BVideoCameraInfo upgradeCameraInfo(BComplex old, Context cx)
  {
    BVideoCameraInfo info = new BVideoCameraInfo();
    if (old == null) return info;
    for (Property p : info.getPropertiesArray())
    {
      BValue v = old.get(p.getName());
      if (v != null && v.getType() == p.getDefaultValue().getType()) info.set(p, v.newCopy(), cx);
    }
    return info;
  }
}
