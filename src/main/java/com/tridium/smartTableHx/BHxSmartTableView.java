package com.tridium.smartTableHx;

import com.tridium.hx.util.HxUtils;
import com.tridium.smartTableHx.export.ExportCommand;
import com.tridium.smartTableHx.tab.BHxTabbedView;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconModule;

/**
 * BHxSmartTableView.  This is the base class for all Smart Tables.
 */
public abstract class BHxSmartTableView extends BHxView
  implements IFinishableTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxSmartTableView.class);

//////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////

  protected BHxSmartTableView()
  {
    registerEvent(finishTableCommand = new FinishTableCommand(this));
    registerEvent(autoRefreshCommand = new AutoRefreshCommand(this));
    registerEvent(pageCommand = new PageCommand(this));
    registerEvent(nextPageCommand = new NextPageCommand(this));
    registerEvent(prevPageCommand = new PrevPageCommand(this));
    registerEvent(exportCommand = new ExportCommand(this));
    registerEvent(stopTableCommand = new StopTableCommand(this));
    registerEvent(pageCountCommand = new PageCountCommand(this));
  }

////////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////////
  public void writeResources(HxOp op)
  {
    op.jQuery();
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));

    // The theme stylesheet is added only when the session carries a themeName attribute; without
    // one the base smartTable.css is the only style.
    String themeName = (String)op.getRequest().getSession().getAttribute("themeName");
    if (themeName != null)
      op.addStyleSheet("module://theme" + themeName + "/ux/theme.css");
  }

  public void write(HxOp op)
    throws Exception
  {
    // check for dialog write
    if ((op.getFacets().get(HEIGHT)) != null)
    {
      dialogWrite(op);
      return;
    }

    // Auto refresh and pagination both need later update calls, which only happen when the op is
    // marked dynamic.
    if (supportsAutoRefresh(op) || supportsPagination(op))
      op.setDynamic();

    HtmlWriter out = op.getHtmlWriter();

    writeResources(op);

    // write buttons, etc.
    writeCommands(op);

    out.w("<table ");
    out.attr("id", op.scope("records"));
    out.attr(" name", op.scope("records"));
    out.attr(" class", "smartTable-table ux-table");
    out.w(">");
    out.w("<thead class='ux-table-head'>");
    out.w("<tr>");

    // write table headers
    writeTableHeader(op);

    out.w("</tr>");
    out.w("</thead>");
    out.w("<tbody></tbody>");
    out.w("</table>");

    loadTable(op);
  }

  /**
   * Determines whether or not the table is enabled.  True by default.
   */
  public boolean isEnabled(HxOp op)
  {
    return true;
  }

  /**
   * If true, table will not be evaluated in the first write pass.
   * The "finish" command must be clicked to finish.
   */
  public boolean requiresFinishing(HxOp op)
  {
    // The finishLater facet defers evaluation; when absent the table is evaluated on the first
    // write pass.
    return op.getFacets().getb(FINISH_LATER, false);
  }

  /**
   * If true table supports pagination
   */
  public boolean supportsPagination(HxOp op)
  {
    return false;
  }

  public boolean supportsPaginatedQuery(HxOp op)
  {
    return false;
  }

  /**
   * Minimum size of a page
   */
  public int minimumPageSize(HxOp op)
  {
    return 20;
  }

  /**
   * Default size of a page
   */
  public int defaultPageSize(HxOp op)
  {
    return 20;
  }

  public boolean supportsAutoRefresh(HxOp op)
  {
    return false;
  }

  public boolean defaultAutoRefresh(HxOp op)
  {
    return false;
  }

  public boolean getAutoRefresh(HxOp op)
  {
    Boolean lastSelection = (Boolean) op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("lastAutoRefreshState", op));
    if (lastSelection != null)
      return lastSelection.booleanValue();
    return defaultAutoRefresh(op);
  }

  /**
   * Override to use BHxSmartTable in a dialog.
   */
  public void dialogWrite(HxOp op)
    throws Exception
  {
    if (supportsAutoRefresh(op) || supportsPagination(op))
      op.setDynamic();

    HtmlWriter out = op.getHtmlWriter();

    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));

    // write buttons, etc.
    writeCommands(op);
    // Height defaults to 365 pixels when the facet is present but not an integer.
    int height = op.getFacets().geti(HEIGHT, 365);

    out.w("<div style='overflow: auto; height: ").w(height).w("px;'>");
    out.w("<table ");
    out.attr("id", op.scope("records"));
    out.attr(" name", op.scope("records"));
    out.attr(" class", "smartTable-table ux-table");
    out.w(">");

    out.w("<thead class = 'ux-table-head'>");
    // write table headers
    writeTableHeader(op);
    out.w("</thead>");
    out.w("<tbody></tbody>");
    out.w("</table>");
    out.w("</div>");

    loadTable(op);
  }

  public void loadTable(HxOp op)
    throws Exception
  {
    // A null thread means the table is disabled or waits for the finish command, so no onload call
    // is queued and the tbody stays empty.
    FinishTableThread finishTableThread = makeTableThread(false, op);

    if (finishTableThread == null)
      return;

    op.addOnload(finishTableCommand.getInvokeCode(op));
  }

  public String getFinishInvokeCode(HxOp op)
  {
    return finishTableCommand.getLoadInvokeCode(op);
  }

  public void reloadTable(HxOp op)
    throws Exception
  {
    // make sure any existing threads are stopped
    killThread(op);

    if (supportsPaginatedQuery(op))
    {
      resetPageCountForQuery(op);
    }

    //Make sure pagination resets with hidden form value
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("tableContentPage", op));
    SmartCommand.setFormValue(op.scope("smartTablePage"), "1", op);

    FinishTableThread finishTableThread = makeTableThread(true, op);

    if (finishTableThread == null)
      return;

    HtmlWriter out = op.getHtmlWriter();
    out.w(finishTableCommand.getInvokeCode(op));
  }

  public FinishTableThread makeTableThread(boolean reloading, HxOp op)
  {
    // any threads that reach this point are being restarted, so remove the 'paused' session attribute
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("paused", op));

    /*
     * if not reloading, we are doing the initial write, which needs to stop
     * another table if it was open, but not the case if reloading via command
     */
    if (!reloading)
      killThread(op);

    if (!isEnabled(op))
      return null;

    // Only the initial write honours requiresFinishing; a reload via command always builds the
    // thread. The stored thread is removed so update() will not reuse stale contents.
    if (!reloading && requiresFinishing(op))
    {
      FinishTableThread.remove(op);
      return null;
    }

    // Operator precedence makes this autoRefresh || (pagination && !paginatedQuery); a table that
    // only supports paginated query without auto refresh gets false here.
    FinishTableThread finishTableThread = new FinishTableThread(this, supportsAutoRefresh(op) || supportsPagination(op) && !supportsPaginatedQuery(op));
    FinishTableThread.add(finishTableThread, op);

    return finishTableThread;
  }

  public static void writeFormValue(String name, String value, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input ");
    out.attr("style", "display: none");
    out.attr(" type", "text");
    out.attr(" id", op.scope(name));
    out.attr(" name", op.scope(name));
    out.attr(" value", value);
    out.w("/>");
  }

  /**
   * Use this when you would like to write an INPUT,
   * but do not want to scope the name.
   */
  public static void writeUnscopedFormValue(String name, String value, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input ");
    out.attr("style", "display: none");
    out.attr(" type", "text");
    out.attr(" id", name);
    out.attr(" name", name);
    out.attr(" value", value);
    out.w("/>");
  }

  /**
   * Writes the UI needed for pagination
   */
  public static void writePagination(BHxSmartTableView view,
    HxOp op,
    SmartCommand pageCmd,
    SmartCommand nextCmd,
    SmartCommand prevCmd,
    SmartCommand pageSizeCmd)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    Lexicon lex = op.getLexicon(Sys.getModuleForClass(BHxSmartTableView.class).getModuleName());
    out.w("<table><tr>");
    out.w("<td>");
    HxTabUtil.writeCommand(prevCmd, false, op);
    out.w("</td>");

    out.w("<td>");
    HxTabUtil.writeCommand(nextCmd, false, op);
    out.w("</td>");

    out.w("<td ");
    out.w(" style='cursor: n-resize'");
    out.w(" onmouseover ='smartTable.registerMouseWheel(this, &quot;").w(op.getPath()).w("&quot;);'");
    out.w(">");
    out.safe(lex.getText("pagination.page.label"));
    out.w("</td>");

    out.w("<td>");
    view.writePageInput(op, pageCmd);
    out.w("</td>");

    out.w("<td>");
    out.safe(lex.getText("pagination.of"));
    out.w("</td>");

    out.w("<td>");
    view.writePageCountInput(op);
    out.w("</td>");

    out.w("<td>&nbsp;&nbsp;&nbsp;&nbsp;")
       .w("</td>");

    out.w("<td>");
    out.safe(lex.getText("pagination.pageSize"));
    out.w("</td>");

    out.w("<td>");
    view.writePageSizeInput(op, pageSizeCmd);
    out.w("</td>");

    out.w("</tr></table>");
  }

  /**
   * Writes the visible set of commands for a table view
   */
  public void writeCommands(HxOp op)
    throws Exception
  {
    String pageTitle = getPageTitle(op);
    SmartCommand[] commands = getButtonCommands(op);
    writeCommands(pageTitle, commands,
                  !requiresFinishing(op) && isEnabled(op), op,
                  this,
                  supportsAutoRefresh(op), autoRefreshCommand,
                  supportsPagination(op), pageCommand, nextPageCommand, prevPageCommand, pageCommand,
                  stopTableCommand);
  }

  /**
   * Write a list of given SmartCommands
   */
  public static void writeCommands(SmartCommand[] commands, HxOp op)
    throws Exception
  {
    writeCommands(null, commands, false, op, null, false, null, false, null, null, null, null, null);
  }

  /**
   * Write a table header, a list of given SmartCommands, and a spot for the loading indicator
   */
  public static void writeCommands(String title, SmartCommand[] commands, boolean enabled, HxOp op)
    throws Exception
  {
    writeCommands(title, commands, enabled, op, null, false, null, false, null, null, null, null, null);
  }

  /**
   * Write a table header, a list of given SmartCommands, and a spot for the loading indicator
   */
  public static void writeCommands(String title, SmartCommand[] commands, boolean enabled, HxOp op,
                                   BHxSmartTableView view, boolean supportsAutoRefresh, SmartCommand autoRefreshCommand,
                                   boolean supportsPagination, SmartCommand pageCmd, SmartCommand nextPageCmd, SmartCommand prevPageCmd, SmartCommand pageSizeCmd,
                                   SmartCommand stopTableCommand)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    String spacerWidth = "222px";
    // With no title, commands, pagination or auto refresh, only a minimal table is written, still
    // holding the loading span and the hidden inputs the front end reads.
    if ((title == null || title.length() == 0) && commands.length == 0 && !supportsPagination && !supportsAutoRefresh)
    {
      // still write a table so that we get the spot where we write loading
      out.w("<table ");

     // determines if we are in a tab, or a standalone view
     if (!BHxTabbedView.hasTitle(op))
     {
       out.attr("style", "display: none;");
     }

      out.w("><tr>");
      // The loading span keeps a fixed 222px width in both layouts, so the text changing does not
      // shift the layout.
      out.w("<td style='width: " + spacerWidth + "'>");
      out.w("<span ");
      out.attr(" id", op.scope("loading"));
      out.attr(" name", op.scope("loading"));
      // Clicking the loading indicator invokes the stop command, which pauses or reloads the
      // table.
      if (stopTableCommand != null)
      {
        out.attr(" class", "smartTable-loading");
        out.w(" onmousedown='").w(stopTableCommand.getEnabledInvokeCode(op)).w("'");
      }
      out.w(">");
      if (enabled)
        out.w("Loading.");
      out.w("</span>");

      out.w("</td>");
      out.w("</tr>");
      out.w("</table>");

      // write the selection count & working dummy-inputs, used on front-end for handle the page-specific commands
      writeFormValue("selectionCount", "0", op);
      writeFormValue("selectionList", "", op);
      writeFormValue("working", "", op);

      return;
    }

    out.w("<div ");
    out.attr("class", "smartTable-setup-panel").w(">");
    out.w("<table ");

    out.w("style='");
    //determines if we are in a tab, or a standalone view
    if (!BHxTabbedView.hasTitle(op))
    {
       out.w("display: none;");
    }
    out.w("'><tr>");

    // A null title writes no title cell, while an empty title still writes an empty cell.
    if (title != null)
    {
      out.w("<td style='white-space: nowrap'>");

      // a top-level view writes a title, a nested view writes a header
      if (op.getPath().equals(""))
      {
        HxTabUtil.writeTitle(title, op);
      }
      else
      {
        HxTabUtil.writeHeader(title, op);
      }
      out.w("</td>");
    }

    List<SmartCommand> tableCommands = new ArrayList<>();
    List<SmartCommand> recordCommands = new ArrayList<>();

    // Auto refresh is always placed first among the table commands, ahead of any table-scoped
    // button commands.
    if (supportsAutoRefresh)
      tableCommands.add(autoRefreshCommand);

    // Button commands are split by isTableCommand; record commands and table commands render in
    // separate cells.
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i].isTableCommand(op))
        tableCommands.add(commands[i]);
      else
        recordCommands.add(commands[i]);
    }

    out.w("</tr></table>");

    // write the selection count & working dummy-inputs, used on front-end for handle the page-specific commands
    writeFormValue("selectionCount", "0", op);
    writeFormValue("selectionList", "", op);
    writeFormValue("working", "", op);

    // write the page-specific commands
    out.w("<table class='smartTable-command-table'>");
    out.w("<tr>");

    out.w("<td class='smartTable-command-td'>");
    HxTabUtil.writeCommands(recordCommands.toArray(new SmartCommand[recordCommands.size()]), false, op);
    out.w("</td>");

    out.w("<td class='smartTable-tableCommands-td'>");
    HxTabUtil.writeCommands(tableCommands.toArray(new SmartCommand[tableCommands.size()]), false, op);
    out.w("</td>");

    out.w("<td style='width: " + spacerWidth + "'>");
    out.w("<span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>");
    out.w("<span ");
    out.attr(" id", op.scope("loading"));
    out.attr(" name", op.scope("loading"));
    if (stopTableCommand != null)
    {
      out.attr(" class", "smartTable-loading");
      out.w(" onmousedown='").w(stopTableCommand.getEnabledInvokeCode(op)).w("'");
    }
    out.w(">");
    if (enabled)
      out.w("Loading.");
    out.w("</span>");
    out.w("</td>");

    out.w("<td class='smartTable-command-pagination'>");


    if (supportsPagination)
    {
       // The pagination bar starts hidden; setRecordCount shows it once enough records exist.
       out.w("<div align='left' class='smartTable-command-pagination-div' style='display: none;'");
       out.attr(" id", op.scope("paginationBar"));
       out.attr(" name", op.scope("paginationBar"));
       out.w(">");
       writePagination(view, op, pageCmd, nextPageCmd, prevPageCmd, pageSizeCmd);
       out.w("</div>");
    }
    out.w("</td>");
    out.w("</tr>");
    out.w("</table>");
    out.w("</div>");
  }

  /**
   * Gets the visible set of commands for a table view
   */
  public SmartCommand[] getButtonCommands(HxOp op)
  {
    return new SmartCommand[0];
  }

  /**
   * Handle any commands for this smartTable
   */
  public boolean process(HxOp op)
    throws Exception
  {
    // first check for core commands
    if (super.process(op))
      return true;

    SmartCommand[] commands = getButtonCommands(op);
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i].process(op))
        return true;
    }

    return false;
  }

  /**
   * Update any commands for this smartTable and update data in the table
   */
  public void update(HxOp op)
    throws Exception
  {
    // first check for core table updates
    super.update(op);

    SmartCommand[] commands = getButtonCommands(op);
    for (int i = 0; i < commands.length; i++)
    {
      commands[i].update(op);
    }

    // case where the table is paused, do not update any further
    if (op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("paused", op)) != null)
      return;

    // provide paging controls when refresh disabled
    if (!getAutoRefresh(op))
    {
      if (supportsPagination(op))
      {
        FinishTableThread.get(op);
      }

      return;
    }

    // get any threads that exist
    FinishTableThread finishTableThread = FinishTableThread.get(op);

    // No stored thread yet: a new one is started and waited on, so the first refresh fills the
    // table.
    if (finishTableThread == null)
    {
      finishTableThread = makeTableThread(true, op);

      if (finishTableThread != null)
        finishTableThread.startAndWait(op, finishTableCommand);
    }
    else
    {
      // paused, leave it alone
      if (finishTableThread.paused)
        return;

      // use thread only if safely finished & table enabled
      if (!finishTableThread.running)
      {
        TableContents contents = finishTableThread.contents;

        if (contents != null)
        {
          TableContents data = contents;

          // Page count and record count are refreshed from the full contents before slicing. With
          // 45 records, page size 20 and page 3, the slice is index 2, which holds records 41 to
          // 45.
          if (supportsPagination(op))
          {
             int pageSize = getPageSize(op);
             setPageCount(op, contents.getPageCount(pageSize));
             setRecordCount(op, contents.getRecordCount());
             int page = getPage(op);
             data = data.getPage(page - 1, pageSize);
          }

          // The table is redrawn only when the hash of the visible slice differs from the one
          // stored in the session, or none is stored; an unchanged page produces no output.
          Integer hash = (Integer) op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentHash", op));
          int newHash = data.hashCode();

          // contents have changed, so build again
          if (hash == null || (hash.intValue() != newHash))
          {
            HtmlWriter out = op.getHtmlWriter();
            out.w(finishTableCommand.getInvokeCode(op));
            return;
          }
        }

        // Unchanged or empty contents start a fresh load, so auto refresh keeps fetching new data.
        finishTableThread = makeTableThread(true, op);
        if (finishTableThread != null)
          finishTableThread.startAndWait(op, finishTableCommand);
      }
    }
  }

////////////////////////////////////////////////////////////////////
//  Table Content methods
////////////////////////////////////////////////////////////////////

  public abstract void writeTableHeader(HxOp op)
    throws Exception;

  /**
   * Implement this to provide the contents of this BHxSmartTableView.
   * Here you can filter rows, etc.
   */
  @Override
  public abstract TableContents writeContents(HxOp op)
    throws Exception;

  /**
   * The contents param will be non-null when the session has an existing
   * table stored
   */
  public TableContents updateContents(TableContents contents, HxOp op)
    throws Exception
  {
    return contents;
  }

  /**
   * Override to scope the row IDs.  Should be overriden along with unscopeId,
   * so that getSelectionList() will give back the row id exactly as it was
   * input into writeRows().
   */
  public boolean scopeRowIds(HxOp op)
  {
    return false;
  }

  /**
   * Scope a row id.
   */
  public static String scopeId(String id, HxOp op)
  {
    // The '~' separator lets unscopeId recover the id. With path "a/b" and id "7", this gives
    // "a/b~7".
    return op.getPath() + "~" + id;
  }

  /**
   * Unscope an id.
   */
  public static String unscopeId(String id)
  {
    // Only the last '~' segment is kept, so an id that itself holds '~' loses its earlier part. An
    // id without '~' is returned unchanged.
    String[] split = TextUtil.split(id, '~');
    return split[split.length-1];
  }

  /**
   * Unscope an ID.
   */
  public String unscopeId(String id, HxOp op)
  {
    if (scopeRowIds(op))
      return unscopeId(id);
    else
      return id;
  }

  public TableContents writeRows(BITable<?> table, HxOp op)
  {
    // Rows are keyed by the scoped "records" id, the same id the table element is written with.
    TableContents contents = new TableContents(op.scope("records"));

    TableCursor<?> c = table.cursor();
    try
    {

    Column[] columns = table.getColumns().list();
    for (int j = 0; j < columns.length; j++)
    {
      //write the column header
      contents.columns.td.add(new TableContents.Td(columns[j].getDisplayName(op)));
    }

    // Row ids count only the rows that are written. Rows skipped for missing operatorRead do not
    // use an index, so ids stay gap-free.
    int i = 0;
    while (c.next())
    {
      TableContents.Tr tr = new TableContents.Tr();

      // check permissions on the row
      Object o = c.get();

      // Rows whose object is BIProtected need operatorRead for this op; other row objects are
      // always written.
      if ((o instanceof BIProtected) && !((BIProtected)o).getPermissions(op).has(BPermissions.operatorRead))
        continue;

      if (scopeRowIds(op))
        tr.id = scopeId("" + i, op);
      else
        tr.id = "" + i;

      for (int k = 0; k < columns.length; k++)
      {
        // Each cell is turned into text with toString, so a null cell throws here.
        tr.td.add(new TableContents.Td(((Object) c.cell(columns[k])).toString()));
      }

      contents.tr.add(tr);

      i++;
    }
    }
    finally
    {
      c.close();
    }

    return contents;
  }

  /**
   * Only a top-level view has a page title; nested views return an empty title.
   */
  public String getPageTitle(HxOp op) throws Exception
  {
    // top-level view, not inside a tab
    if (op.getPath().equals(""))
    {
      return super.getPageTitle(op);
    }
    else
      //page title won't get reset since we are inside a HxHeader
      return "";
  }

  final public static String FINISH_LATER = "finishLater";
  final public static String HEIGHT = "height";
  final public static String FIX_COMMAND_EVENT = "fixCommandEvent";
  @Deprecated
  final public static String MANY = SmartCommand.smartTableHxLex.getText("many");
  final public static String EXPORT_TABLE = "exportTable";
  final public static LexiconModule LEX = LexiconModule.make(BHxSmartTableView.class);
  static int DEFAULT_PAGE_START = 1;
  static int DEFAULT_PAGE_COUNT = 1;
  final public static BFacets finishLater = BFacets.make(FINISH_LATER, true);
  final public static BFacets exportTableFacets = BFacets.make(EXPORT_TABLE, true);

  /**
   * Make facets for a table written with a fixed, scrollable height.
   */
  public static BFacets makeHeightFacets(int height)
  {
    return BFacets.make(HEIGHT, height);
  }

    protected FinishTableCommand finishTableCommand;
    protected StopTableCommand stopTableCommand;
    AutoRefreshCommand autoRefreshCommand;
    protected SmartCommand pageCommand, nextPageCommand, prevPageCommand;
    protected ExportCommand exportCommand;
    protected SmartCommand pageCountCommand;

    /**
     * Default is MAX_RESULT_SIZE, may be increased if Facet 'exportTable' is true
     */
    public int getMaxResultSize(Context cx)
    {
      // The exportTable facet raises the limit to the export maximum for both result and page
      // size.
      if (cx.getFacets().getb("exportTable", false))
        return MAX_EXPORT_RESULT_SIZE;
      else
        return MAX_RESULT_SIZE;
    }

    /**
     * Default is MAX_PAGE_SIZE, may be increased if Facet 'exportTable' is true
     */
    public int getMaxPageSize(Context cx)
    {
      if (cx.getFacets().getb("exportTable", false))
        return MAX_EXPORT_RESULT_SIZE;
      else
        return MAX_PAGE_SIZE;
    }

    /**
     * Maximum result size, read from the system property niagara.query.maxResultSize.
     */
    public static final int MAX_RESULT_SIZE = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> new Integer(Integer.getInteger("niagara.query.maxResultSize", 5000)));

    /**
     * Maximum page size, read from the system property niagara.query.maxPageSize.
     */
    public static final int MAX_PAGE_SIZE = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> new Integer(Integer.getInteger("niagara.query.maxPageSize", 5000)));

    /**
     * Maximum export result size, read from the system property niagara.query.maxExportResultSize.
     */
    public static final int MAX_EXPORT_RESULT_SIZE = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> new Integer(Integer.getInteger("niagara.query.maxExportResultSize", Nre.getHostModel().equals("Workstation") ? 25000 : 5000)));

/**
 * SmartCommand to display the requested page of the table.
 */
static class PageCommand extends SmartCommand
{
  public PageCommand(BHxView view) { super(view); }

  public String getName(HxOp op) { return "pagination.page"; }

  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public boolean isDefaultAction() { return false; }

  public void handle(HxOp op)
    throws Exception
  {
    BHxSmartTableView sView = (BHxSmartTableView)getView();
    int pageSize = sView.defaultPageSize(op);
    // A missing or non-numeric page size keeps the default page size.
    try
    {
      pageSize = Integer.parseInt(op.getFormValue("smartTablePageSize"));
    } catch (Exception ex) { }

    int sessionPageSize = sView.getPageSize(op);
    boolean supportsPaginatedQuery = sView.supportsPaginatedQuery(op);
    boolean resetPageNumber = false;

    // A changed page size invalidates the cached query count and moves back to page 1, because the
    // old page number would point at different rows.
    if (sessionPageSize != pageSize)
    {
      if (supportsPaginatedQuery)
      {
        sView.resetPageCountForQuery(op);
      }
      resetPageNumber = true;
    }

    // This throws IllegalStateException above getMaxPageSize, before the page or the table is
    // touched.
    sView.setPageSize(op, pageSize);

    //page is 1-based.
    int page = 1;
    try
    {
      page = Integer.parseInt(op.getFormValue("smartTablePage"));
      int pageCount = sView.getPageCount(op);
      // A page past the end is clamped only when the count is known; for a paginated query with an
      // unknown count the requested page is kept.
      if (page > pageCount)
      {
        if (!supportsPaginatedQuery || sView.knownPageCount(op))
          page = pageCount;
      }
    } catch (Exception ex) { }

    if (resetPageNumber)
      page = 1;
    sView.setPage(op, page);
    HtmlWriter out = op.getHtmlWriter();
    out.w(sView.finishTableCommand.getInvokeCode(op));
  }
}

/**
 * SmartCommand to display the next page of the table.
 */
static class NextPageCommand extends SmartCommand
{
  public NextPageCommand(BHxView view) { super(view); }

  public String getName(HxOp op) { return "pagination.nextPage"; }

  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public boolean isDefaultAction() { return false; }

  public boolean readonlyEnablePolicy(HxOp op) { return true; }

  public void handle(HxOp op)
    throws Exception
  {
    BHxSmartTableView sView = (BHxSmartTableView)getView();
    // Moving past the last page is clamped only when the page count is known, so an unknown count
    // lets paging run ahead.
    int page = sView.getPage(op) + 1;
    int pageCount = sView.getPageCount(op);
    if (sView.knownPageCount(op) && page > pageCount)
      page = pageCount;
    sView.setPage(op, page);
    HtmlWriter out = op.getHtmlWriter();
    out.w(sView.finishTableCommand.getInvokeCode(op));
  }
}

/**
 * SmartCommand to display the previous page of the table.
 */
static class PrevPageCommand extends SmartCommand
{
  public PrevPageCommand(BHxView view) { super(view); }

  public String getName(HxOp op) { return "pagination.prevPage"; }

  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public boolean readonlyEnablePolicy(HxOp op) { return true; }

  public boolean isDefaultAction() { return false; }

  public void handle(HxOp op)
    throws Exception
  {
    BHxSmartTableView sView = (BHxSmartTableView)getView();
    // Going below page 1 is corrected by setPage, which clamps at DEFAULT_PAGE_START.
    int page = sView.getPage(op) - 1;
    sView.setPage(op, page);
    HtmlWriter out = op.getHtmlWriter();
    out.w(sView.finishTableCommand.getInvokeCode(op));
  }
}

/**
 * SmartCommand to help with the dynamic updating of the page count when the
 * number of results are unknown.
 */
public class PageCountCommand extends SmartCommand
{
  public PageCountCommand(BHxView view) { super(view); }

  @Override
  public String getName(HxOp op) { return "pageCountCommand"; }

  @Override
  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public void handle(HxOp op)
    throws Exception
  {
    String key = op.scope("smartTablePageCount");
    HtmlWriter out = op.getHtmlWriter();

    // The count is computed on demand, since calculatePageCountForQuery may be costly, and then
    // cached in the session for getPageCountForQuery.
    String calculatedCount = calculatePageCountForQuery(op);

    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op),
                                              calculatedCount);

    //Rather than calling getPageCountForQuery, which retrieves from the session,
    //just write back in response what was just calculated.
    out.w("var elem=smartTable.$$('").w(key)
       .w("'); elem.value='").w(calculatedCount).w("';");

    out.w("elem.className='smartTable-pageCount';");
  }
}

  /**
   * Calculates the page count text for a paginated query.  By default the
   * count is unknown and the "many" text is returned.
   */
  public String calculatePageCountForQuery(HxOp op)
    throws Exception
  {
    return getManyText(op);
  }

  public String getPageCountForQuery(HxOp op)
    throws Exception
  {
    String sessionValue = (String)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op));
    if (sessionValue == null)
      return getManyText(op);
    else
      return sessionValue;
  }

  /**
   * To be used when the table needs a new calculation of the total number of
   * records.  This is needed especially when the user had previously gotten the
   * total number of records and then changed the WHERE clause.
   */
  public void resetPageCountForQuery(HxOp op)
    throws Exception
  {
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op));
  }

  /**
   * Returns true if the current query has a successfully-cached page count number.
   */
  public boolean knownPageCount(HxOp op)
    throws Exception
  {
    // Without a paginated query the count is always known; otherwise it is known only once the
    // cached text differs from the "many" text.
    return (!supportsPaginatedQuery(op) || !(getPageCountForQuery(op).equals(getManyText(op))));
  }

  /**
   * Writes the page number input and resets the session page to the first page.
   */
  public void writePageInput(HxOp op, Command pageCmd)
    throws Exception
  {
    // Writing the input resets the session page to the first page, so each freshly written
    // pagination bar starts on page 1.
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPage", op), new Integer(DEFAULT_PAGE_START));

    HtmlWriter out = op.getHtmlWriter();
    String key = op.scope("smartTablePage");
    out.w("<input type='text' size='6' width='6' noSave='true' style='text-align: right'");
    out.w(" name='").safe(key).w("'");
    out.w(" id='").safe(key).w("'");
    String invokeCode = pageCmd.getInvokeCode(op);
    out.w(" onchange='").w(invokeCode).w("'");
    out.w(" onKeyPress='if(smartTable.onEnter(event) == true){").w(invokeCode).w("}'");
    out.w(" value='").safe(Integer.toString(getPage(op))).w("'/>");

    // add this input to the list to poll form values
    op.addGlobal("hx.addFormElementToPoll('" + key + "');");
  }

  public int getPage(HxOp op)
  {
    Integer pVal = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPage", op));
    if (pVal != null)
      return pVal.intValue();
    return DEFAULT_PAGE_START;
  }

  public void setPage(HxOp op, int page)
    throws Exception
  {
    // Pages are 1-based; anything below 1, including 0 or negative values from PrevPageCommand,
    // becomes 1.
    if (page < DEFAULT_PAGE_START)
      page = DEFAULT_PAGE_START;

    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPage", op), new Integer(page));

    //Update the page chooser in the view
    HtmlWriter out = op.getHtmlWriter();
    out.w("var elem = document.getElementById('").w(op.scope("smartTablePage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.value = '");
    out.w(Integer.toString(page));
    out.w("';}");

    //update the prevPage, if it exists
    out.w("elem = document.getElementById('").w(op.scope("pagination.prevPage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.className = '");
    if (page <= DEFAULT_PAGE_START)
      out.w("ux-btn-tb ux-disabled'; elem.setAttribute('disabled', 'disabled');};");
    else
      out.w("ux-btn-tb';elem.removeAttribute('disabled');};");

    //update the nextPage, if it exists
    out.w("elem = document.getElementById('").safe(op.scope("pagination.nextPage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.className = '");
    // For a paginated query, next stays enabled because the last page may not be known.
    if (page >= getPageCount(op) && !supportsPaginatedQuery(op))
      out.w("ux-btn-tb ux-disabled'; elem.setAttribute('disabled', 'disabled');};");
    else
      out.w("ux-btn-tb';elem.removeAttribute('disabled');};");
  }

  public void writePageSizeInput(HxOp op, Command pageSizeCmd)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    String key = op.scope("smartTablePageSize");
    out.w("<input type='text' size='2' width='2' noSave='true' style='text-align: right'");
    out.w(" name='").w(key).w("'");
    out.w(" id='").w(key).w("'");
    String invokeCode = pageSizeCmd.getInvokeCode(op);
    out.w(" onchange='").w(invokeCode).w("'");
    out.w(" onKeyPress='if(smartTable.onEnter(event) == true){").w(invokeCode).w("}'");
    out.w(" value='").w(Integer.toString(getPageSize(op))).w("'/>");
  }

  public int getPageSize(HxOp op)
  {
    Integer pVal = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPageSize", op));
    if (pVal != null)
      return pVal.intValue();
    return defaultPageSize(op);
  }
    
  public void setPageSize(HxOp op, int pageSize)
    throws Exception
  {
    // A size below 1 is raised to 1, and the visible input is corrected to show the value actually
    // used.
    if (pageSize < 1)
    {
      pageSize = 1;
      HtmlWriter out = op.getHtmlWriter();
      out.w("var elem = document.getElementById('").w(op.scope("smartTablePageSize")).w("');");
      out.w("elem.value = '");
      out.w(Integer.toString(pageSize));
      out.w("';");
    }
    // Too large a size throws rather than being clamped, and the session value is left unchanged.
    if (pageSize > getMaxPageSize(op))
      throw new IllegalStateException("Page Limit is too high: " + pageSize + " > " + getMaxPageSize(op));
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPageSize", op), new Integer(pageSize));
  }

  /**
   * Writes the read-only page count input.
   */
  public void writePageCountInput(HxOp op)
    throws Exception
  {
    // Each fresh page count input starts from the unknown "many" state; clicking it runs
    // PageCountCommand to compute the count.
    if (supportsPaginatedQuery(op))
      resetPageCountForQuery(op);

    HtmlWriter out = op.getHtmlWriter();
    String key = op.scope("smartTablePageCount");

    out.w("<input type='text' size='6' width='6' style='border-style:none; background-color:transparent; -moz-user-select:none;'");
    out.attr(" class", "smartTable-pageCount");
    out.w(" name='").w(key).w("' ");
    out.w(" id='").w(key).w("' ");
    out.attr("readonly", "readonly");

    if (supportsPaginatedQuery(op))
    {
      out.w(" value='").safe(getManyText(op)).w("'");

      String quote = HxUtil.getOuterQuote(op);
      out.w(" onClick='this.className=" + quote + "smartTable-pageCount-disabled" + quote + ";").w(pageCountCommand.getEnabledInvokeCode(op)).w("'");

      // disable the ability to "select" text after enlarging text input
      out.w(" onmousedown='return smartTable.disableSelection(event);'");
      out.w("/>");
    }
    else
    {
      out.w(" value='").w(Integer.toString(DEFAULT_PAGE_COUNT)).w("'/>");
    }

    // add this input to the list to poll form values
    op.addGlobal("hx.addFormElementToPoll('" + key + "');");
  }

  public int getPageCount(HxOp op)
  {
    Integer pVal = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPageCount", op));

    // A cached numeric query count overrides the stored page count. If the cached text does not
    // parse as a number, the stored value is used.
    if (supportsPaginatedQuery(op))
    {
      try
      {
        String sessionText = getPageCountForQuery(op);

        if (!sessionText.equals(getManyText(op)))
          return Integer.parseInt(sessionText);
      }
      catch (Exception ex)
      { ex.printStackTrace(); }
    }

    if (pVal != null)
      return pVal.intValue();
    return DEFAULT_PAGE_COUNT;
  }

  public void setPageCount(HxOp op, int pageCount)
    throws Exception
  {
    boolean knownPageCount = knownPageCount(op);

    // Once a query count is cached it wins over the value computed from loaded contents.
    if (supportsPaginatedQuery(op) && knownPageCount)
    {
      //We ignore what our setting would be if we already have knowledge about
      //the page count.
      pageCount = getPageCount(op);
    }

    // Counts are kept at least 1 only when known, so an empty table shows 1 page instead of 0.
    if (pageCount < DEFAULT_PAGE_COUNT && knownPageCount)
      pageCount = DEFAULT_PAGE_COUNT;

    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPageCount", op), new Integer(pageCount));

    HtmlWriter out = op.getHtmlWriter();

    //Make sure the page count reflects reality
    int page = getPage(op);
    // When the current page lies past a known count, setPage moves to the last page and also
    // updates both buttons.
    if (pageCount < page && knownPageCount)
      setPage(op, pageCount);
    else if (knownPageCount) //no need for this otherwise
    {
      //update the prevPage, if it exists
      out.w("var elem = document.getElementById('").w(op.scope("pagination.prevPage")).w("');");
      out.w("if(elem != null){");
      out.w("elem.className = '");
      if (page <= DEFAULT_PAGE_START)
        out.w("ux-btn-tb ux-disabled'; elem.setAttribute('disabled', 'disabled');};");
      else
        out.w("ux-btn-tb';elem.removeAttribute('disabled');};");

      //update the nextPage, if it exists
      out.w("var elem = document.getElementById('").w(op.scope("pagination.nextPage")).w("');");
      out.w("if(elem != null){");
      out.w("elem.className = '");
      if (page >= pageCount && !supportsPaginatedQuery(op))
        out.w("ux-btn-tb ux-disabled'; elem.setAttribute('disabled', 'disabled');};");
      else
        out.w("ux-btn-tb';elem.removeAttribute('disabled');};");
    }

    //Update the page count in the input in the view
    out.w("var elem = document.getElementById('").w(op.scope("smartTablePageCount")).w("');");
    out.w("if(elem != null){");
    out.w("elem.value = '");

    if (supportsPaginatedQuery(op))
      out.w(getPageCountForQuery(op));
    else
      out.w(Integer.toString(pageCount));

    out.w("';}");
  }

  public int getRecordCount(HxOp op)
  {
    Integer pVal = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentRecCount", op));
    if (pVal != null)
      return pVal.intValue();
    return 0;
  }

  public void setRecordCount(HxOp op, int recCount)
    throws Exception
  {
    if (recCount < 0)
      recCount = 0;

    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentRecCount", op), new Integer(recCount));

    //Show or hide the pagination bar in the view
    int threshold = Math.min(minimumPageSize(op), getPageSize(op));

    HtmlWriter out = op.getHtmlWriter();
    out.w("var elem = document.getElementById('").w(op.scope("paginationBar")).w("');");
    out.w("if(elem != null){");
    out.w("elem.style.display='");
    boolean display = (recCount >= threshold && isEnabled(op)) || getPage(op) > 1;
    out.safe((display ? "" : "none")).w("';}");
  }

  /**
   * Get the word that represents many, based on the language.
   */
  public static String getManyText(HxOp op)
  {
    return SmartCommand.smartTableHxLexModule.getHtmlSafeText("many", op);
  }

public class AutoRefreshCommand extends ToggleCommand
{
  public AutoRefreshCommand(BHxView view) { super(view); }

  public String getName(HxOp op) { return "autoRefresh"; }

  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public boolean readonlyEnablePolicy(HxOp op) { return true; }

  public boolean isTableCommand(HxOp op) { return true; }

  public boolean isSelected(HxOp op)
  {
    return getAutoRefresh(op);
  }

  public boolean handle(boolean selected, HxOp op)
    throws Exception
  {
    // The incoming flag is inverted before being stored, so the session holds the new state that
    // getAutoRefresh reads back.
    selected = !selected;
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("lastAutoRefreshState", op), new Boolean(selected));
    if (selected)
    {
      // perform initial update
      HxUtils.forceUpdate(op);
    }
    return selected;
  }
}

public void killThread(HxOp op)
{
  FinishTableThread thread = FinishTableThread.get(op);
  // Only a thread that was started and is still running is killed; a finished or never-started
  // thread is left in place.
  if (thread != null && thread.started && thread.running)
    thread.kill();
}

public class StopTableCommand extends SmartCommand
{
  public StopTableCommand(BHxView view)
  {
    super(view);
  }

  public String getName(HxOp op)
  {
    return "stopTable";
  }

  public BCommandEnablePolicy getEnablePolicy()
  {
    return BCommandEnablePolicy.always;
  }

  public void handle(HxOp op)
    throws Exception
  {
    FinishTableThread thread = FinishTableThread.get(op);
    // A running thread is paused, and the paused session attribute stops update() from refreshing.
    // Otherwise the click reloads the table, so the same indicator works as both stop and restart.
    if (thread != null && (thread.started || thread.killed) && thread.running)
    {
      // show that this table is paused
      op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("paused", op), "paused");

      thread.pause();

      HtmlWriter out = op.getHtmlWriter();
      out.w("smartTable.pause(smartTable.$$('").w(op.scope("loading")).w("'));");
    }
    else
      reloadTable(op);
  }
}

}
