// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): an
// option slot of a board (numbered from 1); its "Contents" slot holds the card found in it, or the
// status empty.
package com.tridium.platHwScan.optionCards;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOptionSlot
  extends BComponent
{
  public static final Property slotNumber = newProperty(1, 0, null);

  public BOptionSlot() {}
  public BOptionSlot(int slotNumber) { setInt(BOptionSlot.slotNumber, slotNumber, null); }

  public int getSlotNumber() { return getInt(slotNumber); }

  /** Puts the card in the slot. */
  public void addCard(BOptionCard card) { add(CONTENTS, card, 3); }

  public BValue getContents() { return get(CONTENTS); }
  public boolean isEmpty() { return !(get(CONTENTS) instanceof BOptionCard); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionSlot.class);

  private static final String CONTENTS = "Contents";
}
