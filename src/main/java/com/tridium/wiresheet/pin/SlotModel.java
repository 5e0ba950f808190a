package com.tridium.wiresheet.pin;

import com.tridium.wiresheet.StdComponentGlyph;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.ui.table.TableModel;

/**
 * SlotModel
 *
 */
public class SlotModel
  extends TableModel
{

  public SlotModel(BPinPad pad)
  {
    this.pad   = pad;
    this.glyph = pad.glyph;

    this.component = glyph.component;
    this.title     = component.getName();

    // All per-row arrays share the slots length, so a row index is valid for each.
    this.slots = glyph.getPotentialSlots(false);
    this.displayNames = new String[slots.length];
    this.pinned       = new boolean[slots.length];

    for(int i = 0; i < slots.length; i++)
    {
      displayNames[i] = component.getDisplayName(slots[i], null);
      // Rows start pinned when the slot is flagged summary on the component.
      pinned[i] = Flags.isSummary(component, slots[i]);
    }
  }

  public int getRowCount()
  {
    return slots.length;
  }

  /**
   * Return the model's column count. This method
   * always returns 1.
   */
  public int getColumnCount()
  {
    return 1;
  }

  /**
   * Return the column name which is the name of the
   * owner component.
   */
  public String getColumnName(int col)
  {
    // The single column is titled with the component's name.
    return title;
  }

  /**
   * The row is the slot, so return the slot as the
   * subject.
   */
  public Object getSubject(int row)
  {
    return slots[row];
  }

  /**
   * Return the value at row. The value is simply
   * the row's slot.
   */
  public Object getValueAt(int row, int col)
  {
    // Cells hold the Slot itself; SlotRenderer casts the value back to Slot.
    return slots[row];
  }

  //
  // Attributes
  //

  public BPinPad pad;
  public String title;
  public StdComponentGlyph glyph;
  public BComponent component;
  public Slot[] slots;
  public String[] displayNames;
  public boolean[] pinned;
}
