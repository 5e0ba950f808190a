/*
 * Renders a component table view for a folder with two child folders, then checks the row count in
 * the header and the row order in the HTML. The view builds its model for each op from the op's
 * target, here the hxTable slot, so the folder must be in the station before write runs. Cleanup
 * removes it after each test.
 */
package javax.baja.hx.table.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A component table view writes a header with the row count, a row per child and its commands. */
class BTableViewTest
{
  @AfterEach
  void cleanUp()
  {
    // The check lets a failed setup end without a second error on removal.
    if (Sys.getStation().get("hxTable") != null) Sys.getStation().remove("hxTable");
  }

  static class BTestTableView extends BTableView
  {
    /**
     * A new model is built for each op from that op's target.
     */
    public TableViewModel makeModel(HxOp op) throws Exception { return new CompTableViewModel(op); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestTableView.class);
  }

  @Test
  void writesOneRowPerChild()
    throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("hxTable", folder);
    folder.add("first", new BFolder());
    folder.add("second", new BFolder());

    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/hxTable").resolve()));
    new BTestTableView().write(op);
    String html = op.getContent().toString();
    // The count in the header is 2, one for each child folder.
    assertTrue(html.contains("<span style='float:right;'>2 "), html);
    assertTrue(html.contains("first") && html.contains("second"), html);
    // Rows follow slot order, and first was added before second.
    assertEquals(html.indexOf("first") < html.indexOf("second"), true);
  }
}
