package com.tridium.workbench.category;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.ToIntFunction;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.workbench.CannotSaveException;

import com.tridium.kitControl.util.BRamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/** The category sheet shows the station's categories for one object and saves its mask; the manager adds one. */
class BCategorySheetTest
{
  @AfterEach
  void cleanUp()
  {
    BComponent services = (BComponent)Sys.getStation().get("Services");
    if (services.get("catService") != null) services.remove("catService");
    if (Sys.getStation().get("catRamp") != null) Sys.getStation().remove("catRamp");
  }

  @Test
  void savesTheCategoriesPicked()
    throws Exception
  {
    BCategoryService service = new BCategoryService();
    ((BComponent)Sys.getStation().get("Services")).add("catService", service);
    for (int i = 1; i <= 3; i++)
    {
      BCategory c = new BCategory();
      c.setIndex(i);
      service.add("cat" + i, c);
    }
    BRamp ramp = new BRamp();
    Sys.getStation().add("catRamp", ramp);
    ramp.setCategoryMask(BCategoryMask.make(new int[] { 2 }), null);

    BCategorySheet sheet = new BCategorySheet();
    sheet.loadValue(ramp);
    assertTrue(sheet.toTreeString().contains("| cat3 |"), sheet.toTreeString());

    sheet.selectAll.invoke();
    sheet.saveValue();
    BCategoryMask mask = ramp.getCategoryMask();
    assertTrue(mask.get(1) && mask.get(2) && mask.get(3), mask.encodeToString());

    // an object must stay in one category at least
    sheet.deselectAll.invoke();
    assertThrows(CannotSaveException.class, sheet::saveValue);

    // inherit: the object takes its parent's categories
    sheet.inherit.setSelected(true);
    sheet.saveValue();
    assertEquals(BCategoryMask.NULL, ramp.getCategoryMask());
  }

  /** The category manager's New adds the category under the name typed in its dialog. */
  @Test
  void newKeepsTheNameTyped()
  {
    ((BComponent)Sys.getStation().get("Services")).add("catService", new BCategoryService());
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ToIntFunction<BDialog> old = BDialog.responder;
    // the edit dialog's last field is the name
    BDialog.responder = d -> { if (d.toTreeString().contains("MgrEditDialog")) last(d).setText("Air Handlers"); return BDialog.OK; };
    try { new Station(new PrintStream(buf, true)).run("wb /Services/catService com.tridium.workbench.category.BCategoryManager new"); }
    finally { BDialog.responder = old; }
    BComponent service = (BComponent)((BComponent)Sys.getStation().get("Services")).get("catService");
    assertTrue(service.get("Air$20Handlers") instanceof BCategory, buf.toString());
    assertTrue(buf.toString().contains("| Air Handlers |"), buf.toString());
  }

  private static BTextField last(BWidget w)
  {
    BTextField f = w instanceof BTextField ? (BTextField)w : null;
    for (BWidget kid : w.getChildWidgets()) { BTextField k = last(kid); if (k != null) f = k; }
    return f;
  }
}
