// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): the
// PCI slot of a board; its "Contents" slot holds the card found in it.
package com.tridium.platHwScan.pciCards;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPciSlot
  extends BComponent
{
  public BValue getContents() { return get("Contents"); }
  public boolean isEmpty() { return !(get("Contents") instanceof BPciCard); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPciSlot.class);
}
