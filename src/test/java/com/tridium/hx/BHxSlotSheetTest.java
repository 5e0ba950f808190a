/*
 * Builds a folder holding a ramp and a hidden string slot in the station, then writes hx views of
 * it into stub web ops through write(). It checks the slot sheet rows of the ramp and the folder,
 * and the links that the nav container view writes. cleanUp removes the folder after each test.
 */
package com.tridium.hx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import com.tridium.kitControl.util.BRamp;
import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The slot sheet writes a row per slot with its flags and type; the nav container links each child. */
class BHxSlotSheetTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("hxSheet") != null) Sys.getStation().remove("hxSheet");
  }

  /**
   * Resolves the station slot path and writes the view into a fresh op, returning the HTML it
   * produced.
   */
  private static String write(javax.baja.hx.BHxView view, String path)
    throws Exception
  {
    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:" + path).resolve()));
    view.write(op);
    return op.getContent().toString();
  }

  @Test
  void writesSlotsAndNavChildren()
    throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("hxSheet", folder);
    BRamp ramp = new BRamp();
    folder.add("ramp", ramp);
    // A dynamic slot added with the hidden flag, so its row is expected to show the "h" flag and
    // the baja:String type.
    folder.add("note", javax.baja.sys.BString.make("x"), Flags.HIDDEN);

    String slots = write(BHxSlotSheet.INSTANCE, "/hxSheet/ramp");
    assertTrue(slots.contains("<td>amplitude</td>"), slots);
    // The ramp's execute slot is frozen and hidden, with cells separated by single spaces.
    assertTrue(slots.contains("<td>execute</td> <td>execute</td> <td>slotsheet.frozen</td> <td>h</td>"), slots);

    String sheet = write(BHxSlotSheet.INSTANCE, "/hxSheet");
    assertTrue(sheet.contains("<td>note</td> <td>note</td> <td>slotsheet.dynamic</td> <td>h</td> <td>baja:String</td>"), sheet);

    String nav = write(BHxNavContainerView.INSTANCE, "/hxSheet");
    // Each child is linked by its full station slot ord.
    assertTrue(nav.contains("<a href='station:|slot:/hxSheet/ramp'>ramp</a>"), nav);
  }
}
