package com.tridium.wiresheet.pin;

import com.tridium.wiresheet.StdComponentGlyph;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;

/**
 * BPinPad is the dialog body of the pin slots command: a table of the
 * glyph's slots in which a click toggles whether the slot is pinned.
 */
public class BPinPad
  extends BScrollPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPinPad.class);

  public BPinPad() { this.glyph = null; this.model = null; }

  public BPinPad(StdComponentGlyph glyph)
  {
    this.glyph = glyph;
    this.model = new SlotModel(this);
    BTable table = new BTable(model, new SlotController(this, model));
    table.setCellRenderer(new SlotRenderer(this, model));
    setContent(table);
  }

  public final StdComponentGlyph glyph;
  public final SlotModel model;
}
