/*
 * Installs a category service holding three categories under the station's Services. It gives a
 * ramp a mask that holds category 2 only and loads the ramp into a category sheet. Before each
 * save the sheet's selectAll, deselectAll or inherit control is used, and the resulting mask on
 * the ramp is checked. Cleanup removes the service and the ramp by name when present.
 */
package com.tridium.workbench.category;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.Command;
import javax.baja.workbench.CannotSaveException;

import com.tridium.kitControl.util.BRamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The category sheet shows the station's categories for one object and saves its mask. */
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
    // Indexes run from 1 to 3, and each is the position later read back with mask.get(i).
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
    // cat3 appearing in the tree dump shows the sheet lists categories beyond the one the mask
    // held.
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
    // Inheriting is saved as the NULL mask, not as any set of bits.
    assertEquals(BCategoryMask.NULL, ramp.getCategoryMask());
  }
}
