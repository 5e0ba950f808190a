// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): an
// option card in a board's option slot, known by its two function codes ("12 A0"); its ports are
// its child slots. The module's catalog of the maker's cards is not in this tree: no code is found
// in it, so a board shows each card it finds as an unknown card.
package com.tridium.platHwScan.optionCards;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.ports.BPort;

public class BOptionCard
  extends BComponent
{
  public static final Property cardName = newProperty(1, "", null);
  public static final Property functionCodes = newProperty(1, "", null);
  public static final Property usesCom = newProperty(1, false, null);
  public static final Property topViewImage = newProperty(1, "", null);
  public static final Property sideViewImage = newProperty(1, "", null);

  public BOptionCard() {}
  public BOptionCard(String name, String codes)
  {
    setString(cardName, name, null);
    setString(functionCodes, codes, null);
  }

  /** The catalog's card of the function codes, or null when the catalog has none. */
  public static BOptionCard lookup(String codes) { return null; }

  public BPort[] getPorts() { return getChildren(BPort.class); }
  public boolean getUsesCom() { return getBoolean(usesCom); }
  public String getTopViewImage() { return getString(topViewImage); }
  public String getSideViewImage() { return getString(sideViewImage); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionCard.class);
}
