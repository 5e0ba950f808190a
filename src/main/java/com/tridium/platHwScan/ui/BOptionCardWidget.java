package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BPort;

import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.workbench.BWbShell;

/**
 * A BOptionCardWidget is a widget that paints the option card in a slot
 * of the base board.
 */
public class BOptionCardWidget
  extends BCardWidget
{

/*- BOptionCardWidget Properties -*/

/**
 * Slot for the slot property.
 * @see com.tridium.platHwScan.ui.BOptionCardWidget#getSlot()
 * @see com.tridium.platHwScan.ui.BOptionCardWidget#setSlot(int)
 */
public static final Property slot = newProperty(0, 0, null);

/**
 * Get the slot property.
 * @see com.tridium.platHwScan.ui.BOptionCardWidget#slot
 */
public int getSlot() { return getInt(slot); }
 
/**
 * Set the slot property.
 * @see com.tridium.platHwScan.ui.BOptionCardWidget#slot
 */
public void setSlot(int v) { setInt(slot, v, null); }
 
/**
 * Slot for the formatPalette property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette
 */
public static final Property formatPalette = newProperty(0, new BHardwareScanFormatPalette(), null);

/**
 * Get the formatPalette property. Contains the format information used
 * to render this widget.
 */
public BHardwareScanFormatPalette getFormatPalette() { return (BHardwareScanFormatPalette)get(formatPalette); }
 
/**
 * Set the formatPalette property. Contains the format information used
 * to render this widget.
 */
public void setFormatPalette(BHardwareScanFormatPalette v) { set(formatPalette, v, null); }
 
/*- End BOptionCardWidget Properties -*/

//////////////////////////////////////////////////////////////////////////
// Constructor/Initialization
//////////////////////////////////////////////////////////////////////////

/*- BOptionCardWidget(s) -*/
/**
 * Type for BOptionCardWidget.
 */
public Type getType() { return TYPE; }

public final static Type TYPE = Sys.loadType(BOptionCardWidget.class);
/*-End BOptionCardWidget(s) -*/

/**
 * Start callout.
 */
public void started()
{
  BWbShell shell = (BWbShell) BWbShell.getWbShell(this);
  if (shell == null) return;

  int slotNo = getSlot();
  // A slot number of 0 or less means no slot has been chosen, and nothing is loaded.
  if (slotNo > 0)
  {
    // get the hardware scan service
    BHardwareScanService scanService = (BHardwareScanService) BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();
    scanService.lease(3); // make sure the properties are fresh from the server

    BHardwareScanFormatPalette palette = getFormatPalette();

    // the base board contains the option slot with the option card in it
    BBaseBoard baseBoard = scanService.getBaseBoardType();
    // Slots are found by name, as "optionSlot" followed by the number, for example optionSlot2. A
    // missing or empty slot leaves the image as NULL.
    BOptionSlot slot = (BOptionSlot) baseBoard.get("optionSlot" + slotNo);
    if (slot == null || slot.isEmpty()) return;
    BOptionCard optionCard = (BOptionCard) slot.getContents();

    String imageString = optionCard.getTopViewImage();
    if (!getTopView()) // side view
    {
      // label each port that has a connector
      imageString = optionCard.getSideViewImage();
      BPort[] ports = (BPort[]) optionCard.getChildren(BPort.class);
      for (int i = 0; i < ports.length; i++)
      {
        if (!ports[i].getHasConnector()) continue;
        // Tags read as slot-port, counting ports from 1. Port 3 in slot 2 is "2-3". A port without
        // a connector still uses up its number.
        BCalloutLabel label = new BCalloutLabel(slotNo + "-" + (i + 1));
        label.setFont(palette.getBoldFont());
        label.setForeground(palette.getReferenceColor());
        label.setBorder(BBorder.make(palette.getBorderWidth(), 1, palette.getBorderColor()));
        label.setPadding(palette.getCalloutPadding());
        // The size is computed now because paintRefTags relies on the preferred sizes and never
        // lays these labels out.
        label.computePreferredSize();
        refTags.add(label);
      }
    }
    // "{0}" in the image name is replaced with the friendly form of the pins position tag, so the
    // image matches the side the pins are on.
    image = makeImage(TextUtil.replace(imageString, "{0}", TextUtil.toFriendly(getPinsPosition().getTag())), baseBoard);
  }
}

/**
 * Paint method for the contents of this widget.
 */
public void paint(Graphics g)
{
  super.paint(g);
  paintRefTags(g);
}

/**
 * This method handles the refTags part of the paint method.
 */
protected void paintRefTags(Graphics g)
{
  double w = getWidth();
  double h = getHeight();
  if (refTags.isEmpty()) return;
  BHardwareScanFormatPalette palette = getFormatPalette();
  int refCount = refTags.size();
  // The whole row of tags is centred. With a width of 200, three tags 30 wide and a gap of 5,
  // labelX is (200 - 10 - 90) / 2, which is 50.
  double labelX = w - (refCount - 1) * palette.getCalloutGap();
  for (int i = 0; i < refCount; i++)
  {
    labelX -= ((BCalloutLabel) (refTags.get(i))).getPreferredWidth();
  }
  labelX = (int) labelX / 2;
  if (labelX < 0) labelX = 0;
  for (int j = 0; j < refCount; j++)
  {
    BCalloutLabel label = (BCalloutLabel) refTags.get(j);
    // Tags sit at the bottom of the widget, one pixel above the edge.
    double labelY = h - (int) label.getPreferredHeight() - 1;
    paintTag(g, label, labelX, labelY);
    labelX += label.getPreferredWidth() + palette.getCalloutGap();
  }
}

/**
 * This method will paint the actual ref tags with the position set by
 * the paintRefTags method.
 */
protected void paintTag(Graphics g, BCalloutLabel label, double x, double y)
{
  double pw = label.getPreferredWidth();
  double ph = label.getPreferredHeight();
  BHardwareScanFormatPalette palette = getFormatPalette();
  g.setFont(label.getFont());
  g.setBrush(label.getForeground());
  g.setPen(BPen.make(10.0));
  label.getBorder().paint(g, x, y, pw, ph);
  g.drawString(label.getText(),
               x + label.getPadding().left,
               y + ph - label.getPadding().bottom - label.getBorder().bottomWidth);

  // The leader line uses the border's top width as its stroke width.
  g.setPen(BPen.make(label.getBorder().topWidth));
  double lineX = x + pw / 2.0;
  // The leader line runs from the top of the tag up to calloutProximity pixels below the bottom of
  // the image.
  g.strokeLine(lineX, y, lineX, image.getHeight() + palette.getCalloutProximity());
}

//////////////////////////////////////////////////////////////////////////
// Attributes.
//////////////////////////////////////////////////////////////////////////

protected Array<BCalloutLabel> refTags = new Array(BCalloutLabel.class);
}
