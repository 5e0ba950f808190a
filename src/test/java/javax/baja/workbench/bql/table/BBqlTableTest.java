/*
 * Runs BQL queries against a folder added to the station and wraps their results in tables. With a
 * nav column, a selection resolves to components. Without one, the selected rows themselves are
 * returned.
 */
package javax.baja.workbench.bql.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A BQL table shows a query's rows; its selection resolves, through the nav column, to the rows' components. */
class BBqlTableTest
{
  @AfterEach
  void cleanUp() { if (Sys.getStation().get("bqlT") != null) Sys.getStation().remove("bqlT"); }

  @SuppressWarnings("unchecked")
  @Test
  void selectionResolvesToTheRowsComponents()
  {
    BFolder top = new BFolder();
    Sys.getStation().add("bqlT", top);
    BFolder a = new BFolder(), b = new BFolder();
    top.add("a", a);
    top.add("b", b);

    // The ord resolves the bqlT folder, then a BQL query for every BFolder under it. The test
    // expects the rows at indices 1 and 2 to hold a and b.
    OrdTarget t = BOrd.make("station:|slot:/bqlT|bql:select from " + BFolder.TYPE.getTypeSpec()).resolve();
    BBqlTable table = new BBqlTable(new BqlTableModel(t.getComponent(), (BITable<BIObject>)t.get(), null));
    table.getSelection().select(new int[] { 1, 2 });
    // Column 1 is the nav column. It holds each row's ord, which is what the selection resolves to
    // a component.
    assertEquals("navOrd", table.getModel().getColumnName(1));
    // The table's tree string is the failure message, so a mismatch prints the table's layout.
    assertArrayEquals(new Object[] { a, b }, table.getSelectedObjects(), table.toTreeString());
    // Row 5 is past the query's rows, so resolving it gives null rather than throwing.
    assertNull(table.getSubject().resolve(5));

    // a projection of plain values has no nav column: the selection is the rows themselves
    OrdTarget names = BOrd.make("station:|slot:/bqlT|bql:select name from " + BFolder.TYPE.getTypeSpec()).resolve();
    BBqlTable plain = new BBqlTable(new BqlTableModel(names.getComponent(), (BITable<BIObject>)names.get(), null));
    assertNull(plain.getBqlModel().getNavColumn());
    plain.getSelection().select(0);
    // One selected row gives one object, because there is no nav ord to resolve it through.
    assertEquals(1, plain.getSelectedObjects().length);
  }
}
