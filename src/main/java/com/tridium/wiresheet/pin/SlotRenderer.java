package com.tridium.wiresheet.pin;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.util.SlotBarUtil;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Slot;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;

/**
 * SlotRenderer is a cell renderer for the
 * slot cells of a SlotModel.
 *
 */
public class SlotRenderer 
  extends TableCellRenderer
{
  public SlotRenderer(BPinPad pad, SlotModel model)
  {
    this.pad   = pad;
    this.model = model;
  }

  public void paintCell(Graphics g, Cell cell)
  {
    Slot slot = (Slot)cell.value;
    
    // Cell width in pixels is converted to wixels for the slot bar, with one extra wixel so the
    // bar reaches the cell edge.
    double wixelWidth = (cell.width / model.glyph.ws.grid.wixel) + 1.0D;
    
    BTable table = getTable();

    // paint the slot bar using SlotBarUtil
    g.drawImage(SlotBarUtil.getSlotBar(table, slot, (int)wixelWidth), 0.0D, 0.0D);
    
    double cellH = cell.height;
    
    // paint the pin icon
    if (model.pinned[cell.row])
    {
      // The icon is vertically centred in the cell, nudged up one pixel.
      g.drawImage(pinIcon, 3.0D, (cellH - pinIcon.getHeight() - 1.0D) / 2.0D);
    }

    g.setBrush(BColor.black);

    // The font is rebuilt on every cell paint at 12.5 from the glyph's themed font.
    BFont font = BFont.make(Theme.wiresheet().glyph().getFont(model.glyph), 12.5D);
    
    g.setFont(font);
    
    // paint the display name for the slot
    g.drawString(model.displayNames[cell.row], 
                 30.0D,
                 cellH - ((cellH - font.getAscent()) / 2.0D) - font.getDescent() + 1.0D);
  }

  //
  // Attributes
  //

  static BImage pinIcon = (BImage)BImage.make("module://icons/x16/pushPin.png");

  BPinPad pad;
  SlotModel model;
}
