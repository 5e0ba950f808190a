/*
 * Flips one slot's pinned flag in the shared SlotModel whenever a table cell is pressed, then
 * repaints the table so the new state is drawn.
 */
package com.tridium.wiresheet.pin;

import javax.baja.sys.Slot;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableController;

/**
 * SlotController
 *
 */
public class SlotController
  extends TableController
{
  
  public SlotController(BPinPad pad, SlotModel model)
  {
    this.pad   = pad;
    this.model = model;
  }

  /**
   * Click to toggle slot pinned state.
   */  
  protected void cellPressed(BMouseEvent event, int row, int column)
  {
    Slot slot = model.slots[row];
    // Only the model's pinned array changes here; SlotRenderer reads pinned[row] to decide whether
    // to draw the pin icon.
    model.pinned[row] = !model.pinned[row];
    getTable().repaint();
  }

  //
  // Attributes
  //

  BPinPad pad;
  SlotModel model;
}
