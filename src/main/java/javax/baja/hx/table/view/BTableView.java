/*
 * Renders a view as one HTML table of three rows: a header with the row count, row type and title,
 * a body drawn by a Table built on the model, and a toolbar with one button per command.
 * Subclasses supply the model through makeModel, and makeRenderer may be overridden. write builds
 * a new model and renderer on every call, so the header, body and toolbar of one request all read
 * the same model instance.
 */
package javax.baja.hx.table.view;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.table.Table;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTableView is a view which displays a collection of objects
 * in a table with a header and a command toolbar.
 */
public abstract class BTableView
  extends BHxView
{

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTableView.class);

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public abstract TableViewModel makeModel(HxOp op)
    throws Exception;

  /**
   * The default returns a plain TableViewRenderer; override it to change how the body cells are
   * drawn.
   */
  public TableViewRenderer makeRenderer(HxOp op)
    throws Exception
  {
     return new TableViewRenderer();
  }

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    // model & renderer
    TableViewModel      model    = makeModel(op);
    TableViewRenderer   renderer = makeRenderer(op);

    // The edit dialog's checkboxes call tableView.selectEditor, which comes from this script.
    op.addJavaScript(BOrd.make("module://hx/javax/baja/hx/table/view/tableView.js"));

    // write table
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table cellspacing='0' cellpadding='0' height='100%' width='100%' class='tableView'><tr><td>");

    // dynamic table header
    out.w("<div id='tableView_header' class='tableViewHeader'>") ;
    out.w("<span style='float:right;'>");
      // With the default getRowType the header reads, for example, "12 objects"; the row type and
      // title go through safe, while the numeric count needs no escaping.
      out.w(model.getRowCount())
         .w(" ")
         .safe(model.getRowType(op));
    out.w("</span>");
    out.safe(model.getTableTitle(op));
    out.w("</div>");
    out.w("</td></tr>");

    // table data
    out.w("<tr height='100%' valign='top' bgcolor='white'><td>");
    // The body uses the same model as the header, and the renderer is set before write so that
    // write uses it.
    Table table = new Table(model);
    table.setRenderer(renderer);
    table.write(op);
    out.w("</td></tr>");

    // toolbar
    out.w("<tr><td>");
    Command[] commands = model.makeCommands(op);
    // With no commands, as the default makeCommands gives, the toolbar div is left out and the
    // cell stays empty.
    if (commands.length > 0)
    {
      out.w("<div class='tableViewToolbar'>");
      for (int i=0; i<commands.length; i++)
      {
        // Each command is registered with the view before its button is written; only its display
        // name goes through safe.
        registerEvent(commands[i]);
        out.w(" <input type='button' class='button' value='");
        out.safe(commands[i].getDisplayName(op));
        out.w("' onclick='").w(commands[i].getInvokeCode(op)).w("'/>");
      }
      out.w("</div>");
    }
    out.w("</td></tr>");
    
    out.w("</table>");
  }
  
}
