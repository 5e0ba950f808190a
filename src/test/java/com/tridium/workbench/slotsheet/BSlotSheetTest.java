/*
 * Adds a dynamic note slot to a Ramp and shows it in the slot sheet. It checks that delete and
 * rename are enabled only when the selection holds dynamic slots alone, then deletes the note. A
 * second test lists a type's slots through its nav node. indexOf finds a row by the name in column
 * 2.
 */
package com.tridium.workbench.slotsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BString;

import com.tridium.kitControl.util.BRamp;
import com.tridium.sys.module.BTypeNavNode;

import org.junit.jupiter.api.Test;

/** The slot sheets list a component's or a type's slots; delete needs dynamic slots only. */
class BSlotSheetTest
{
  @Test
  void deletesTheSelectedDynamicSlots()
    throws Exception
  {
    BRamp ramp = new BRamp();
    ramp.add("note", BString.make("boiler"));
    BSlotSheet sheet = new BSlotSheet();
    sheet.loadValue(ramp);
    // The row count before delete, to check that exactly one row goes.
    int rows = sheet.getTable().getModel().getRowCount();
    int frozen = indexOf(sheet, "out");
    int note = indexOf(sheet, "note");

    // A frozen slot in the selection disables delete and rename.
    sheet.getTable().getSelection().setSelected(new int[] { frozen, note });
    assertFalse(sheet.commands.delete.isEnabled());
    assertFalse(sheet.isCommandEnabled(5));

    sheet.getTable().getSelection().setSelected(new int[] { note });
    assertTrue(sheet.commands.delete.isEnabled());
    assertTrue(sheet.isCommandEnabled(4));
    sheet.commands.delete.invoke();

    assertNull(ramp.getSlot("note"));
    assertEquals(rows - 1, sheet.getTable().getModel().getRowCount());
  }

  @Test
  void listsTheSlotsOfAType()
    throws Exception
  {
    BTypeSlotSheet sheet = new BTypeSlotSheet();
    sheet.loadValue(new BTypeNavNode(BRamp.TYPE));
    // The type sheet has as many rows as a fresh instance has slots.
    assertEquals(new BRamp().getSlotsArray().length, sheet.model.getRowCount());
  }

  private static int indexOf(BSlotSheet sheet, String name)
  {
    for (int i = 0; i < sheet.getTable().getModel().getRowCount(); i++)
      if (sheet.getTable().getModel().getValueAt(i, 2).equals(name)) return i;
    // A name not found fails the test with that name as the message.
    throw new AssertionError(name);
  }
}
