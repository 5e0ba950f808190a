/*
 * Renders a model's rows as an HTML table with selection checkboxes and a command toolbar, and
 * routes the requests those commands send back. Each entry point (write, process, save) builds its
 * own MgrOp through makeMgrOp, so the model is built and initialized per request. write emits the
 * header, the visible columns, one row per model row, and buttons that call mgr.invokeCommand in
 * AbstractManager.js. process lets each command claim the request first, then decodes a
 * comma-separated post body whose first item names the command to run. save dispatches a submitted
 * form to the command named by its command field.
 */
package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxConst;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The base class for an HX manager table.
 */
@Deprecated
public abstract class BHxAbstractManager
  extends BHxView
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxAbstractManager.class);

////////////////////////////////////////////////
// API
////////////////////////////////////////////////

  protected HxMgrModel makeModel() { return new HxMgrModel(); }

////////////////////////////////////////////////
// API
////////////////////////////////////////////////

  public void write(HxOp hxop)
    throws Exception
  {
    MgrOp op = makeMgrOp(hxop);

    op.addJavaScript("module://hx/javax/baja/hx/mgr/AbstractManager.js");

    BComponent c = (BComponent)op.get();
    BComponent[] rows = op.getModel().getRows();
    HxMgrCommand[] cmds = op.getModel().getCommands();

    // Checkboxes and the toolbar appear only when the model has at least one command; with none,
    // the table is display-only.
    boolean editable = cmds.length > 0;
    HxMgrColumn[] cols = op.getModel().getColumns();
    ArrayList<HxMgrColumn> list = new ArrayList<HxMgrColumn>();
    // UNSEEN columns are dropped before any header or cell is written, so header and cell indices
    // line up.
    for (int i=0; i<cols.length; i++)
      if (!cols[i].isUnseen())
        list.add(cols[i]);
    cols = new HxMgrColumn[list.size()];
    cols = list.toArray(cols);

    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='tableViewHeader'>");
    // The row count is floated right next to the model's row type, e.g. 12 rows of type Point
    // shows "12 Point".
    out.w("<span style='float:right'>").w(rows.length);
    out.w(" ").safe(op.getModel().getRowType()).w("</span>");
    out.safe(op.getModel().getTableTitle());
    out.w("</div>");

    out.w("<div ").attr("id", op.scope("content"));
    // Internet Explorer user agents get an extra class on the content div.
    if (op.getUserAgent().isIE())
      out.w(" class='hollyHack'");
    out.w(">");
    out.w("<table width='100%' cellspacing='0'>");

    out.w("<tr>");
    if (editable)
      out.w("<th class='tableHeader'>&nbsp;</th>");
    for (int i=0; i<cols.length; i++)
    {
      out.w("<th class='tableHeader' style='text-align:left; white-space:nowrap;'");
      // The last column takes width 100% so it absorbs spare space while the others keep their
      // natural width.
      if (i == cols.length-1)
        out.w(" width='100%'");
      out.w(">").safe(cols[i].getDisplayName()).w("</th>");
    }
    out.w("</tr>");

    for (int r=0; r<rows.length; ++r)
    {
      BComponent row = rows[r];
      out.w("<tr>");
      String cls = "tableCell tableHgrid tableVgrid";
      if (editable)
      {
        out.w("<td class='").w(cls).w("' align='center' valign='top' style='padding:0;'>");
        out.w("<input type='checkbox' name='' ");
        // The checkbox value encodes the row through the model's toRowValue(row, index);
        // mgr.select in the page script handles clicks.
        out.attr("value", op.getModel().toRowValue(rows[r], r)).w(' ');
        out.attr("onclick", "mgr.select(event)").w("/>");
        out.w("</td>");
      }
      for (int i=0; i < cols.length; ++i)
      {
        out.w("<td class='").w(cls).w("' valign='top' style='white-space:nowrap;'");
        if (i == cols.length-1)
          out.w(" width='100%'");
        out.w(">");
        // Only the first column shows the row's icon, and only when the icon holds at least one
        // ord.
        if (i == 0 && row.getIcon() != null && row.getIcon().getOrdList().size() > 0)
          HxUtil.makeImageJS(BImage.make(row.getIcon()), "style='vertical-align:middle;'", op);

        // Both the link and the text are derived from the column's get value for this row; the
        // anchor is written only when a link is returned.
        String href = cols[i].getHyperlink(row, cols[i].get(row), op);
        String value = cols[i].toDisplayString(row, cols[i].get(row), op);

        if (href != null)
        {
          out.w("<a href='").w(HxUtil.encodeURLForHref(href)).w("'>");
        }
        // An empty string becomes a non-breaking space so the cell still renders its grid borders.
        if (value.length() == 0)
        {
          out.w("&nbsp;");
        }
        else
        {
          // Multi-line values are split on newlines and joined with <br/>, e.g. "a" newline "b"
          // renders as a, a line break, then b; each piece goes through out.safe.
          String[] lines = TextUtil.split(value, '\n');
          for (int j=0; j < lines.length; ++j)
          {
            if (j > 0)
              out.w("<br/>");
            out.safe(lines[j]);
          }
        }
        if (href != null)
        {
          out.w("</a>");
        }
        out.w("</td>");
      }
      out.w("</tr>");
    }

    out.w("</table>");

    if (cmds.length > 0)
    {
      out.w("<div class='tableViewToolbar'>");
      for(int i=0; i < cmds.length; ++i)
      {
        String name = cmds[i].getDisplayName(op);
        String func = cmds[i].getFunctionName();
        boolean sel = cmds[i].getRequireSelection();
        StringBuffer cmd = new StringBuffer();
        // For function name edit with selection required this builds mgr.invokeCommand("edit",
        // true, event);
        cmd.append("mgr.invokeCommand(\"").append(func).append("\", ");
        cmd.append(sel ? "true" : "false").append(", event);");
        out.w(" <input type='button' class='button'");
        out.attr(" value", name);
        out.attr(" onclick", cmd.toString());
        out.w(" />");
      }
      out.w("</div>");
    }

    out.w("</div>");
  }
  
////////////////////////////////////////////////
//  Events
////////////////////////////////////////////////

  public boolean process(HxOp hxop)
    throws Exception
  {                      
    // Base view processing gets the first chance; if it handles the request nothing else runs.
    if (super.process(hxop)) return true;             

    // process general commands
    String contentType = hxop.getRequest().getContentType();
    // A generic hx event is declined unless its path header starts with this view's path. A
    // missing or "*" path becomes empty, which matches only when the view's own path is also
    // empty.
    if (contentType.equals(HxConst.EVENT))
    {
      String path = hxop.getRequest().getHeader(HxConst.EVENT_PATH);
      if (path == null || path.equals("*")) path = "";
      if (!path.startsWith(hxop.getPath())) return false;
    }

    MgrOp op = makeMgrOp(hxop);
    
    HxMgrCommand[] cmds = op.getModel().getCommands();
    // The first command whose process returns true ends the request.
    for (int i=0; i<cmds.length; ++i)
      if (cmds[i].process(op)) return true;

    // Any other request that is not an invoke-command post is left unhandled.
    if (!contentType.equals("application/x-niagara-AbstractMgr-InvokeCommand"))
      return false;           

    // The body is split on commas: args[0] is the function name and the remaining items reach the
    // command through setCmdArgs, e.g. "delete,a,b" runs Delete with row values a and b.
    String[] args = TextUtil.split(op.getUnsafePostBody(), ',');
    op.setCmdArgs(args);
    for(int i=0; i < cmds.length; ++i)
    {
      // Every command with a matching function name runs, not only the first one.
      if (cmds[i].getFunctionName().equals(args[0]))
        cmds[i].invoke(op);
    }

    String content = op.getContent().toString();
    // When the commands wrote nothing, the literal body null is sent; otherwise the written
    // content goes out as HTML with an hxPath header holding this view's path.
    if (content.length() == 0)
      op.getResponse().getWriter().print("null");
    else
    {
      op.setContentType("text/html");
      op.getResponse().setHeader("hxPath", op.getPath());
      op.getResponse().getWriter().print(content);
    }
    return true;
  }

////////////////////////////////////////////////
//  Submit
////////////////////////////////////////////////

  public BObject save(HxOp hxop)
    throws Exception
  {
    MgrOp op = makeMgrOp(hxop);
                                   
    // The form's command field picks which command saves; without one, the target is returned
    // unchanged.
    String curr = op.getFormValue("command");
    if (curr == null)
      return op.get();                          
      
    HxMgrCommand[] cmds = op.getModel().getCommands();
    // Each command whose function name matches runs its save; either way the op's target object is
    // returned.
    for(int i=0; i < cmds.length; ++i)
      if (curr.equals(cmds[i].getFunctionName()))
        cmds[i].save(op);

    return op.get();
  }
  
////////////////////////////////////////////////
//  MgrOp
////////////////////////////////////////////////
  
  protected MgrOp makeMgrOp(HxOp op)
  {
    // The model is handed the finished MgrOp in init, so it can reach the request and its target
    // while building rows, columns and commands; the default makeModel makes a new model on each
    // call.
    HxMgrModel model = makeModel();
    MgrOp mgrOp = new MgrOp(model, op);
    model.init(mgrOp);
    return mgrOp;
  }

////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("workbench");
  /**
   * Loaded once, when the class initializes.
   */
  static String lexDiscoveryObjects = lex.getText("discovery.objects");
  static String lexDatabaseObjects  = lex.getText("database.objects");
  
}
