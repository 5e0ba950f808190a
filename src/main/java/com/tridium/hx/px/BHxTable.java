/*
 * Renders a BTable's model as an HTML table with a header row and one row per model row. On update
 * it sends client script that swaps that table for a fresh rendering. write reads the model
 * directly, so each call reflects the current rows and columns. Both update overloads reuse write
 * through HxUtil.marshal and find the old table by the id scoped from "data". The size-aware
 * update also writes overflow and size styles so the table scrolls within its area.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/*
 * BHxTable
 *
 * Renders a BTable as an html table and sends the whole model back on change.
 */
public class BHxTable extends BHxPxWidget
{
  public static final BHxTable INSTANCE = new BHxTable();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; } 
  
  /**
   @return the <code>Type</code> for this BHxTable instance. */
  public static final Type TYPE = Sys.loadType(BHxTable.class);

  protected BHxTable()
  {
  }

  @Override
  public void write(final HxOp op) throws Exception
  {
    HxUtil.addTouchScroll(op.getPath(), op);

    final BTable table = (BTable) op.get();
    final TableModel model = table.getModel();

    final HtmlWriter out = op.getHtmlWriter();

    // Both update methods use this same scoped id to find the element in the page.
    out.w("<table id='" + op.scope("data") + "' width='100%' cellspacing='0' cellpadding='0' class='table'>");

    out.w("<tr>");
    for (int i = 0; i < model.getColumnCount(); i++)
    {
      // Column names and cell values go through safe() rather than plain w(), so their text is
      // escaped instead of being written raw into the markup.
      out.w("<th>").safe(model.getColumnName(i)).w("</th>");
    }
    out.w("</tr>");

    for (int row = 0; row < model.getRowCount(); row++)
    {
      out.w("<tr>");
      for (int col = 0; col < model.getColumnCount(); col++)
      {
        // String.valueOf turns a null cell into the text "null" rather than failing.
        final Object val = model.getValueAt(row, col);

        // Make the last column unbounded
        if (col == (model.getColumnCount() - 1))
        {
          // With 3 columns, col 2 gets width 100%, so it takes the leftover width and the earlier
          // columns shrink to their content.
          out.w("<td width='100%'>").safe(String.valueOf(val)).w("</td>");
        }
        else
        {
          out.w("<td>").safe(String.valueOf(val)).w("</td>");
        }
      }
      out.w("</tr>");
    }

    out.w("</table>");
  }

  /**
   * @deprecated update(width, height) should be called
   */
  @Override
  @Deprecated
  public void update(final HxOp op) throws Exception
  {
    final HtmlWriter out = op.getHtmlWriter();

    out.w("var elem = document.getElementById('").w(op.scope("data")).w("');");
    // Replacing the parent's innerHTML swaps out the whole old table. The new markup comes from
    // running write into a string, which is escaped so it fits inside the double-quoted JS
    // literal.
    out.w("elem.parentNode.innerHTML = \"");
    out.w(HxUtil.escapeJsStringLiteral(
            HxUtil.marshal(marshalOp -> write((HxOp) marshalOp),op)
    )).w("\";");
  }

  /**
   * Sends the same script as the deprecated update, followed by the size styles.
   */
  public void update(int width, int height, boolean forceUpdate, final HxOp op) throws Exception
  {
    final HtmlWriter out = op.getHtmlWriter();

    out.w("var elem = document.getElementById('").w(op.scope("data")).w("');");
    out.w("elem.parentNode.innerHTML = \"");
    out.w(HxUtil.escapeJsStringLiteral(
            HxUtil.marshal(marshalOp -> write((HxOp) marshalOp),op)
    )).w("\";");

    // Make the table region scrollable within the given size
    PropertiesCollection style = new PropertiesCollection.Styles();
    style.add("overflow", "auto");
    // Negative sizes are clamped to zero; for example, height -5 gives "0".
    style.add("height", ""+Math.max(0, height)); // i.e. "100"
    style.add("width", "" + Math.max(0, width)); // i.e. "457"
    style.write(op);
  }
}
