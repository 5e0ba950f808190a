/*
 * Renders an HTML table with an extra leftmost selection column. Column 0 first gets a select-all
 * checkbox header or a per-row checkbox, then the superclass writes the regular cell. Group rows
 * widen their span to cover that column. Cell values become links when the model gives a non-null
 * ord, and empty text is written as a non-breaking space.
 */
package javax.baja.hx.table.view;

import com.tridium.web.WebUtil;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.table.TableRenderer;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

public class TableViewRenderer extends TableRenderer
{

  @Override
  public void writeHeader(int col, HxOp op)
    throws Exception
  {
    if (col == 0)
    {
      HtmlWriter out = op.getHtmlWriter();

      out.w("<td class='tableHeader' style='padding:2px;'>");
      out.w("<input type='checkbox' onclick='tableView.selectAll(event);'/>");
      out.w("</td>");
    }

    super.writeHeader(col, op);
  }

  @Override
  public void writeGroup(int group, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<td");
    // The extra 1 covers the checkbox column, so a model with 3 columns gets colspan 4.
    out.attr(" colspan", getModel().getColumnCount() + 1);
    out
      .attr(" class", "tableGroup")
      .w(">");
    out.safe(getModel().getGroupName(group, op));
    out.w("</td>");
  }

  @Override
  public void writeCell(int group, int row, int col, HxOp op)
    throws Exception
  {
    TableViewModel model = (TableViewModel)getModel();
    if (col == 0)
    {
      model.getValueAt(group, row, col, op);

      HtmlWriter out = op.getHtmlWriter();
      out.w("<td class='tableCell tableVgrid tableHgrid'");
      out.w(" style='margin:0; padding:2px;'>");
      // The input name is scoped from the row index, and its value is the model's row id, so a
      // submitted form carries the ids of the checked rows.
      out.w("<input type='checkbox' name='").w(op.scope("_r" + row));
      out.w("' value='").w(model.toRowId(group, row, op)).w("'/>");
      out.w("</td>");
    }

    super.writeCell(group, row, col, op);
  }

  @Override
  public void writeCellValue(Object value, int group, int row, int col, HxOp op)
    throws Exception
  {
    TableViewModel model = (TableViewModel)getModel();
    String text = String.valueOf(value);
    BOrd ord = model.getOrd(group, row, col, op);

    HtmlWriter out = op.getHtmlWriter();

    if (!ord.isNull())
    {
      // The ord is resolved to a URI for this request and encoded for the href attribute; the
      // anchor is closed below under the same test.
      out.w("<a href='").w(HxUtil.encodeURLForHref(WebUtil.toUri(op, op.getRequest(), ord))).w("'>");
    }

    // String.valueOf turns a null value into the text "null", so only an empty string reaches the
    // nbsp branch.
    if (text != null && text.length() == 0)
    {
      out.w("&nbsp;");
    }
    else
    {
      out.safe(text);
    }

    if (!ord.isNull())
    {
      out.w("</a>");
    }
  }


}
