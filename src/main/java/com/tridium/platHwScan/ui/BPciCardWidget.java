/*
 * On start inside a Workbench shell, fetches the hardware scan service, reads the base board's
 * "pciSlot", and if a card is present loads its top-view or side-view image (per topView) through
 * the inherited makeImage fallbacks for the inherited paint to centre.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.pciCards.BPciCard;
import com.tridium.platHwScan.pciCards.BPciSlot;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;

/**
 * BPciCardWidget is a <code>BCardWidget</code> which paints a PCI card to
 * the PX.
 */
public class BPciCardWidget
  extends BCardWidget
{

//////////////////////////////////////////////////////////////////////////
// Constructor/Initialization
//////////////////////////////////////////////////////////////////////////

/*- BPciCardWidget(s) -*/
/**
 * Type for BPciCardWidget.
 */
public Type getType() { return TYPE; }

public final static Type TYPE = Sys.loadType(BPciCardWidget.class);
/*-End BPciCardWidget(s) -*/

/**
 * Start callout.
 */
public void started()
{
  BWbShell shell = (BWbShell) BWbShell.getWbShell(this);
  if (shell == null) return;
  // Any failure here hides the widget, including a null slot when the base board has no "pciSlot"
  // child.
  try
  {
    BHardwareScanService scanService = (BHardwareScanService)
                                       BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();
    scanService.lease(4);
    BBaseBoard baseBoard = scanService.getBaseBoardType();
    BPciSlot slot = (BPciSlot) baseBoard.get("pciSlot");
    // An empty slot leaves visibility and image unchanged, so with the default BImage.NULL nothing
    // is drawn.
    if (!slot.isEmpty())
    {
      BPciCard card = (BPciCard) slot.getContents();
      setVisible(true);
      if (getTopView())
      {
        image = makeImage(card.getTopViewImage(), baseBoard);
      }
      else
      {
        image = makeImage(card.getSideViewImage(), baseBoard);
      }
    }
  }
  catch (Exception e)
  {
    setVisible(false);
  }
}
}
