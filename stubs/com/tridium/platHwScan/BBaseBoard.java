// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): the
// base board of a controller, as the hardware scan service finds it: each board model (a subclass,
// known by its board code) configures its ports and option slots from the option cards' function
// codes, lists its hardware references and names its px view. The helpers here number the ports
// that option cards add and make the reference rows.
package com.tridium.platHwScan;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;

public abstract class BBaseBoard
  extends BComponent
{
  public static final Property productModel = newProperty(1, "", null);
  public String getProductModel() { return getString(productModel); }
  public void setProductModel(String v) { setString(productModel, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBaseBoard.class);

  /** Creates the board's ports and option cards from the cards' function codes (two a slot). */
  public abstract void autoConfig(Array<String> optCardCodes, boolean sim);
  /** The code the board reports for its model. */
  public abstract String getBoardCode();
  public abstract Vector<BHardwareRef> getHardwareRefs();
  /** Where the board's images are. */
  public abstract String getImagesDirectory();
  /** The ord of the board's px view. */
  public abstract String getView(BObject v);

  /** Whether the board was configured from simulated codes rather than scanned. */
  public void setSimulation(boolean sim) { simulation = sim; }

  /** Whether a port of the board is held by the serial shell (its jumper is set). */
  public boolean isSerialShellJumperPresent()
  {
    for (BPort p : getChildren(BPort.class)) if (p.getStatus() == BHwScanStatusEnum.serialShell) return true;
    return false;
  }

  /** The location text of the parts on the base unit. */
  public String getBaseUnitText() { return BHardwareScanService.lex.getText("HardwareRef.baseUnit"); }

  /** The reference row of a port of the base board (its description is the port's name). */
  protected BHardwareRef makeBaseboardCommRef(int index, BPort port)
  {
    return new BHardwareRef(String.valueOf(index), getBaseUnitText(), getDisplayName(port.getPropertyInParent(), null),
      port.getPortType(), port.getStatus());
  }

  /** The reference row of an option slot: the card in it, or empty. */
  protected BHardwareRef makeSlotRef(int index, BOptionSlot slot)
  {
    String what = slot.isEmpty() ? BHardwareScanService.lex.getText("HardwareRef.emptySlot")
      : ((BOptionCard)slot.getContents()).getString(BOptionCard.cardName);
    return new BHardwareRef(String.valueOf(index), BHardwareScanService.lex.getText("HardwareRef.optionSlot", slot.getSlotNumber()),
      what, BPortTypeEnum.noPort, slot.isEmpty() ? BHwScanStatusEnum.empty : BHwScanStatusEnum.none);
  }

  /** The reference row of the n-th port of the card in a slot ("14-1"). */
  protected BHardwareRef makePortRef(int index, int n, BPort port)
  {
    BComponent card = (BComponent)port.getParent();
    return new BHardwareRef(index + "-" + n, card.getString(BOptionCard.cardName), port.getName(), port.getPortType(), port.getStatus());
  }

  /** The reference row of the serial shell jumper. */
  protected BHardwareRef makeJumperRef(int index)
  {
    return new BHardwareRef(String.valueOf(index), getBaseUnitText(), BHardwareScanService.lex.getText("HardwareRef.serialShellJumper"),
      BPortTypeEnum.noPort, isSerialShellJumperPresent() ? BHwScanStatusEnum.serialShell : BHwScanStatusEnum.none);
  }

  /** The name of a card's port: the prefix and the next free number of its kind (COM3, LAN3, LON2...). */
  protected String makePortName(int index, String prefix)
  {
    switch (prefix)
    {
      case "COM": return prefix + nextSerialPort++;
      case "LAN": return prefix + nextLanPort++;
      case "LON": return prefix + nextLonPort++;
      default: return prefix + index;
    }
  }

  protected boolean simulation;
  protected int nextSerialPort = 1;
  protected int nextLonPort = 1;
  protected int nextLanPort = 1;
}
