// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): a
// PCI card of a board and the images it is drawn with.
package com.tridium.platHwScan.pciCards;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPciCard
  extends BComponent
{
  public static final Property topViewImage = newProperty(1, "", null);
  public static final Property sideViewImage = newProperty(1, "", null);

  public String getTopViewImage() { return getString(topViewImage); }
  public String getSideViewImage() { return getString(sideViewImage); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPciCard.class);
}
