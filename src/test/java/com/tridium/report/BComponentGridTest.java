package com.tridium.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.file.ExportOp;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.Test;

import com.tridium.report.exporters.BGridToCsv;
import com.tridium.report.grid.BCompGridColumn;
import com.tridium.report.grid.BComponentGrid;
import com.tridium.report.grid.BSingleRow;

class BComponentGridTest
{
  @Test
  void gridOfRowsAndColumnsExportsToCsv() throws Exception
  {
    BComponent src = new BComponent();
    src.add("text", BString.make("cell value"));
    BComponentGrid grid = new BComponentGrid();
    BSingleRow row = new BSingleRow();
    row.setOrd(BOrd.make("station:|slot:/ComponentGridTestSrc"));
    grid.add("row", row);
    BCompGridColumn col = new BCompGridColumn();
    col.setOrd(BOrd.make("slot:text"));
    col.setDisplayName("Text");
    grid.add("col", col);
    Sys.getStation().add("ComponentGridTestSrc", src);
    Sys.getStation().add("ComponentGridTestGrid", grid);
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new BGridToCsv().export(new ExportOp(grid, out, null));
      String csv = new String(out.toByteArray(), StandardCharsets.UTF_8);
      assertTrue(csv.contains("Text"), csv);
      assertTrue(csv.contains("cell value"), csv);
    }
    finally
    {
      Sys.getStation().remove("ComponentGridTestGrid");
      Sys.getStation().remove("ComponentGridTestSrc");
    }
  }

  /** A row added to the running grid is an operator slot (0x100), as the rows there when it started are. */
  @Test
  void aRowAddedToTheRunningGridIsAnOperatorSlot()
  {
    BComponentGrid grid = new BComponentGrid();
    Property first = grid.add("first", new BSingleRow());
    Sys.getStation().add("ComponentGridTestFlags", grid);
    try
    {
      Property added = grid.add("added", new BSingleRow());
      assertEquals(0x100, grid.getFlags(first) & 0x100);
      assertEquals(0x100, grid.getFlags(added) & 0x100);
    }
    finally
    {
      Sys.getStation().remove("ComponentGridTestFlags");
    }
  }

  /** A row's property changes only for a user with admin write on the grid: for another the value stays. */
  @Test
  void aRowChangesOnlyForAUserWithAdminWriteOnTheGrid()
  {
    BComponentGrid grid = new BComponentGrid();
    BSingleRow row = new BSingleRow();
    grid.add("row", row);
    BUser operator = new BUser() { public BPermissions getPermissionsFor(BComponent c) { return BPermissions.operatorWrite; } };
    BOrd ord = BOrd.make("station:|slot:/ComponentGridTestSrc");
    assertThrows(LocalizableRuntimeException.class, () -> row.set(BSingleRow.ord, ord, new BasicContext(operator, BFacets.NULL)));
    assertEquals(BSingleRow.ord.getDefaultValue(), row.getOrd());
    row.set(BSingleRow.ord, ord, new BasicContext(new BUser(), BFacets.NULL));
    assertEquals(ord, row.getOrd());
  }
}
