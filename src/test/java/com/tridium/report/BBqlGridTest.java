/*
 * A BQL grid whose query selects "*" instead of named columns is refused with
 * IllegalArgumentException when resolved.
 */
package com.tridium.report;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.naming.BOrd;

import org.junit.jupiter.api.Test;

import com.tridium.report.grid.BBqlGrid;

class BBqlGridTest
{
  @Test
  void bqlGridNeedsExplicitColumns()
  {
    BBqlGrid grid = new BBqlGrid();
    grid.setQuery(BOrd.make("station:|slot:/|bql:select * from baja:Component"));
    assertThrows(IllegalArgumentException.class, () -> grid.resolve(grid, null));
  }
}
