/*
 * Builds the JavaScript that fills a smart table view's client-side table, taking the rows from a
 * FinishTableThread that is either found in a cache or freshly started. getLoadInvokeCode and
 * getInvokeCode emit the client snippet that marks the table as loading and fires this command's
 * event back to the server. handle answers that event: it polls with setTimeout while the thread
 * is still running, passes finished contents to writeContents and passes failures to
 * handleException. Failures reach handleException through a session attribute scoped as
 * "finishTableException". The view's pagination and auto-refresh settings decide whether a thread
 * is cached and whether a content hash is stored in the session.
 */
package com.tridium.smartTableHx;

import com.tridium.hx.ErrorDialog;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BInteger;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.util.Lexicon;

/**
 *  FinishTableCommand takes the data from a FinishTableThread
 * and writes it to the response as javascript/html code.
 */
public class FinishTableCommand
  extends Command
{
  public FinishTableCommand(BHxView od)
  {
    super(od);
  }

  /**
   * Wraps the invoke code in a client-side smartTable.checkLoading test on the loading and records
   * elements, so the event fires only when that test passes.
   */
  public String getLoadInvokeCode(HxOp op)
  {
    // Quote character for string literals nested inside the generated code, as chosen by HxUtil
    // for this op.
    String innerQuote = HxUtil.getInnerQuote(op);
    StringBuffer code = new StringBuffer();
    code.append("if(smartTable.checkLoading(hx.$(").append(innerQuote).append(op.scope("loading"));
    code.append(innerQuote).append("), hx.$(").append(innerQuote).append(op.scope("records"));
    code.append(innerQuote).append("))){");
    code.append(getInvokeCode(op));
    code.append("}");
    return code.toString();
  }

  public String getInvokeCode(HxOp op)
  {
    return getInvokeCode(op, HxUtil.getInnerQuote(op));
  }

  /**
   * Emits, for example, smartTable.startLoading(hx.$('<loading>'));hx.fireEvent('<path>','<id>');
   * where both quotes are innerQuote and the ids come from op.scope, op.getPath and getId.
   */
  String getInvokeCode(HxOp op, String innerQuote)
  {
    StringBuffer code = new StringBuffer();
    code.append("smartTable.startLoading(hx.$(").append(innerQuote).append(op.scope("loading"));
    code.append(innerQuote).append("));");
    code.append("hx.fireEvent(");
    code.append(innerQuote).append(op.getPath()).append(innerQuote);
    code.append(",");
    code.append(innerQuote).append(getId()).append(innerQuote);
    code.append(");");

    return code.toString();
  }

  /**
   * Chooses a FinishTableThread (cached, new or none), then either writes a polling timeout,
   * writes the table through writeContents, or reports an error through handleException.
   */
  public void handle(HxOp op) throws Exception
  {
    BHxSmartTableView sView = null;
    BHxView view = getView();
    if (view instanceof BHxSmartTableView)
    {
      sView = (BHxSmartTableView)view;
      // A disabled view only gets its loading element blanked; no rows are written and no thread
      // is started.
      if (!sView.isEnabled(op))
      {
        HtmlWriter out = op.getHtmlWriter();
        out.w("var loading = hx.$('").w(op.scope("loading"));
        out.w("'); if(loading != null) loading.innerHTML='&nbsp;';");
        return;
      }
    }

    FinishTableThread finishTableThread = null;
    // A cached thread is used only for in-memory pagination, meaning pagination without a
    // paginated query. In every other case the cache entry for this op is removed, so the table is
    // rebuilt from a new thread.
    if (sView != null && sView.supportsPagination(op) && !sView.supportsPaginatedQuery(op))
    {
      finishTableThread = FinishTableThread.get(op, FinishTableThread.CACHE_ENTRY_MAX_SIZE);
    }
    else
    {
      FinishTableThread.remove(op);
    }

    TableContents contents = null;

    // try to write the contents
    if (finishTableThread == null && sView != null)
    {
      try
      {
        // The flag passed to the thread is true under auto-refresh or in-memory pagination; in
        // both of those cases the finished contents are needed again on a later event.
        finishTableThread = new FinishTableThread(sView, sView.supportsAutoRefresh(op) ||
                                                  (sView.supportsPagination(op) && !sView.supportsPaginatedQuery(op)));
        finishTableThread.startAndWait(op, this);
      }
      catch(Throwable e)
      {
        // error writing contents
        e.printStackTrace();

        // The Throwable is kept in the session under the scoped key because handleException reads
        // it from there, not from a parameter.
        op.getRequest().getSession().setAttribute(op.scope("finishTableException"), e);
        handleException(op);
        return;
      }
    }

    // try later if running already
    String retry = op.getFormValue("retry");
    // When the request carries a "retry" form value, handle only calls refresh and writes no table
    // data.
    if (retry != null)
    {
      refresh(op);
      return;
    }

    if (finishTableThread != null ||
        contents != null)
    {
      // A thread marked cachePage is put back into the cache, so a later page change can reuse its
      // contents without querying again.
      if (finishTableThread != null && finishTableThread.cachePage)
      {
        FinishTableThread.add(finishTableThread, op, true);
      }

      // While a thread that has already started is still running, the emitted setTimeout fires
      // this same event again after 750 ms. A thread that is running but not yet started is
      // started here and waited for.
      if (finishTableThread != null && finishTableThread.running)
      {
        // thread is already working - poll again later
        if (finishTableThread != null && finishTableThread.started)
        {
          StringBuffer code = new StringBuffer();
          code.append("setTimeout('hx.fireEvent(\"");
          code.append(op.getPath());
          code.append("\",\"");
          code.append(getId());
          code.append("\");', 750);");
          op.getHtmlWriter().w(code.toString());
          return;
        }
        finishTableThread.startAndWait(op, this);
      }

      if (finishTableThread != null)
      {
        contents = finishTableThread.contents;
      }

      if (contents != null)
      {
        // contents is either the full set, or only the needed page.  Here, data defaults to
        // contents, but if paginating, swap that part out.
        TableContents data = contents;
        // The size is taken before pagination trims the data, because writeContents compares it
        // with the view's maximum result size.
        int fullContentSize = contents.tr.size();
        if (sView != null)
        {
          if (sView.supportsPagination(op))
          {
            // Example: with pageSize 50 and page 3, the call is data.getPage(2, 50) because the
            // index is zero-based. With a paginated query the contents already hold just the
            // requested page, so page is forced to 1, which gives getPage(0, 50).
            int pageSize = sView.getPageSize(op);
            sView.setPageCount(op, contents.getPageCount(pageSize));
            sView.setRecordCount(op, contents.getRecordCount());
            int page = sView.getPage(op);
            if (sView.supportsPaginatedQuery(op))
            {
              // work already done by query - just extract the partial data and
              // leave page accurate.
              page = 1;
            }
            data = data.getPage(page - 1, pageSize);
          }

          // cache last contents to periodically check for changes
          if (sView.supportsAutoRefresh(op))
          {
            // The hash of the rows actually shown is stored under an ord-scoped session key, so a
            // later auto-refresh can compare against it to detect a change.
            int newHash = data.hashCode();
            op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentHash", op),
                                                      new Integer(newHash));
          }
        }

        writeContents(data, fullContentSize, op);
      }
      else
      {
        // error writing contents
        handleException(op);
      }
    }
  }

  /**
   * Reads the Throwable stored in the session, clears the table's rows, then shows the error
   * either in a dialog or in the loading element.
   */
  public void handleException(HxOp op)
    throws Exception
  {
    Throwable t = (Throwable)op.getRequest().getSession().getAttribute(op.scope("finishTableException"));

    if (t != null)
    {
      boolean removeException = true;

      // if this error is a query too large error, make a better message
      if (t instanceof OutOfMemoryError)
      {
        // Only an OutOfMemoryError whose message starts with "Query too large" is turned into the
        // localized resultTooLarge error; any other OutOfMemoryError is shown unchanged.
        String message = t.getMessage();
        if (message != null && message.startsWith("Query too large"))
        {
          t = new LocalizableRuntimeException("smartTableHx", "error.resultTooLarge", t);
          removeException = false;
        }
      }

      // if this error is a ServiceNotFoundException, display a better message
      if (t instanceof ServiceNotFoundException)
      {
        // The original message is passed as the argument of the localized serviceNotFound text.
        t = new LocalizableRuntimeException("smartTableHx", "error.serviceNotFound",
                                            new Object[] {t.getMessage()}, t);
        removeException = false;
      }

      HtmlWriter out = op.getHtmlWriter();

      // clear table
      out.w("function deleteTable(){");
      // The emitted loop starts at i=1 and calls deleteRow(-1) on each pass, so it removes the
      // last row each time and leaves only the first row in place.
      out.w("var table=document.getElementById('").w(op.scope("records")).w("');");
      out.w("var tableLength = table.rows.length;");
      // SNOOP_PROTECTION is a JavaScript block comment, so placing it after the for header does
      // not change which statement the loop runs.
      out.w("for(var i=1; i<tableLength; i++) ").w(SNOOP_PROTECTION);
      out.w("  table.deleteRow(-1);");
      out.w("}deleteTable();");

      ErrorDialog ed = new ErrorDialog("Error", this, t);
      // Only the exceptions that were not converted are cleared from the session and shown in an
      // ErrorDialog. The two converted kinds stay in the session and are shown in place of the
      // loading indicator.
      if (removeException == true)
      {
        op.getRequest().getSession().removeAttribute(op.scope("finishTableException"));

        ed.open(op);
      }
      else
      {
        // Display warning where loading was
        out.w("smartTable.loadingException(hx.$('").w(op.scope("loading")).w("'),\"");
        out.w(HxTabUtil.safe(ed.getMessage(op))+"\");");
      }
    }
  }

  /**
   * Writes a finishTable() JavaScript function that rebuilds the table body from contents, then
   * calls it at once.
   */
  public void writeContents(TableContents contents, int fullContentSize, HxOp op)
    throws Exception
  {
    // let the view update the contents
    if (this.getView() instanceof BHxSmartTableView)
    {
      // The view may return replacement contents, and everything below renders that returned
      // object.
      contents = ((BHxSmartTableView)this.getView()).updateContents(contents, op);
    }

    boolean anySelected = false;

    HtmlWriter out = op.getHtmlWriter();
    // make function
    out.w("function finishTable(){");
    out.w("var table=document.getElementById('").w(op.scope("records")).w("');");
    out.w("if(table == null) return;");
    out.w("var loading=hx.$('").w(op.scope("loading")).w("');");

    // Example: with a maximum of 500, a full result of exactly 500 rows produces the
    // onlyTopWarning text with 500, while 499 rows with no contents warning clears the loading
    // element.
    int maxResultSize = BHxSmartTableView.MAX_RESULT_SIZE;
    if(this.getView() instanceof BHxSmartTableView)
      maxResultSize = ((BHxSmartTableView)this.getView()).getMaxResultSize(op);

    // If the result size is maxed out or if there is a warning, display it in loading as a warning text
    if (fullContentSize!=maxResultSize && contents.warning==null)
    {
      // 'clear' loading bit
      out.w("loading.innerHTML='&nbsp;';");
      out.w("loading.className='';");
    }
    else
    {
      String warning = Lexicon.make(FinishTableCommand.class).getText(
                          "onlyTopWarning",
                          new Object[] {BInteger.make(maxResultSize)});
      // The original contents-provided warning overrides the max size warning.
      // (It's possible that both conditions are true, and if so, only one is displayed.)
      if (contents.warning != null)
      {
        warning = contents.warning;
      }

      // The warning is written inside a double-quoted JS string, so it is passed through
      // HxTabUtil.safe first.
      out.w("smartTable.warning(loading, \"").w(HxTabUtil.safe(warning)).w("\");");
    }

    // Get table so data may be put in.
    out.w("var unloaded = table.className.indexOf('loaded') == -1;");
    // New rows go into the first tbody, while the deletion loop below works on table.rows as a
    // whole.
    out.w("var tableBody = table.getElementsByTagName('tbody')[0];");

    // remove existing table rows
    out.w("var tableLength = table.rows.length;");
    out.w("for(var i=1; i<tableLength; i++) ").w(SNOOP_PROTECTION);
    out.w("  table.deleteRow(-1);");
    out.w("var row;");
    out.w("var cell;");

    String className = "";
    if (contents.className != null)
    {
      className = contents.className;
    }

    // add each row/cell to the table
    out.w("table.className='smartTable-table ux-table ").w(className);
    out.w(" loaded';");
    String innerQuote = HxUtil.getInnerQuote(op);
    // be sure anything selected at last refresh gets unselected
    out.w("smartTable.unselectScope(" + innerQuote + op.getPath() + innerQuote +  ");");
    // unloaded was read before the class list gained 'loaded', so addClick is attached only the
    // first time a given table element is filled.
    out.w("if(unloaded){smartTable.addClick(table); }");

    // create new rows
    for (int i = 0; i < contents.tr.size(); i++)
    {
      // A row counts as selected when its own class name contains "selected" or when any of its
      // cells' class names does.
      String className2 = "ux-table-row";
      out.w("row=tableBody.appendChild(document.createElement('tr'));");

      TableContents.Tr tr = contents.tr.get(i);

      boolean selected = false;
      if (tr.className != null)
      {
        className2 += " " +  tr.className;
        if (tr.className.contains("selected"))
        {
          selected = true;
        }
      }

      // The row id is escaped for the double-quoted string and is reused later to look the row up
      // with getElementById.
      out.w("row.id=\"").safe(tr.id).w("\";");
      if (tr.hidden)
      {
        out.w("row.style.display='none';");
      }
      out.w("row.className='" + className2 + "';");

      // create each cell in the table
      for (int j = 0; j < tr.td.size(); j++)
      {
        TableContents.Td td = tr.td.get(j);

        out.w("cell=row.insertCell(row.cells.length);");
        if (td.className != null)
        {
          out.w("cell.className='");
          out.w(td.className);
          if (td.additionalClassName != null)
            out.w(" ").w(td.additionalClassName);
          out.w("';");
          if (td.className.indexOf("selected") > -1)
          {
            selected = true;
          }
        }
        else
        {
          // Without a cell class, the className is either empty or the additional class with a
          // leading space.
          out.w("cell.className='");
          if (td.additionalClassName != null)
            out.w(" ").w(td.additionalClassName);
          out.w("';");
        }

        // make table entries
        int col = j;
        // col and sContents are effectively-final copies, so the lambda below can capture them.
        final TableContents sContents = contents;
        out.w("cell.innerHTML=\"");
        // The lambda's output is captured as text through HxUtil.marshal, then escaped as a
        // JavaScript string literal, because it sits inside the double quotes of cell.innerHTML.
        out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal(sOp -> {
          HtmlWriter sOut = sOp.getHtmlWriter();
          // Only the first column gets the row's icons. Each icon slot is followed by &nbsp;, and
          // a null slot still adds its &nbsp;. An iconHeight of -1 means the image gets no height
          // attribute.
          if(col==0 && tr.icons != null )
          {
            for(int k=0; k<tr.icons.length; k++)
            {
              if (tr.icons[k] != null)
              {
                if (sContents.iconHeight == -1)
                  HxUtil.makeImageJS(tr.icons[k], null, null, null, sOp);
                else
                  HxUtil.makeImageJS(tr.icons[k], "height='" + sContents.iconHeight + "'", null, null, sOp);
              }
              sOut.w("&nbsp;");
            }
          }
          // writeSafe decides whether the cell text is escaped or written as raw markup.
          if (sContents.writeSafe)
            sOut.safe(td.text);
          else
            sOut.w(td.text);
          // An empty cell text is replaced by &nbsp; so the cell still holds some content.
          if (td.text.length() == 0)
            sOut.w("&nbsp;");
        }, op)));
        out.w(" \";");
      }

      if (selected)
      {
        anySelected = true;
        // Each selected row is registered with smartTable by its id after all of its cells are
        // written.
        out.w("smartTable.add(document.getElementById(\"").safe(tr.id).w("\"));");
      }
    }

    if (anySelected)
    {
      // setForm is emitted once, and only when at least one row was selected.
      out.w("smartTable.setForm(smartTable.scope(table));");
    }

    out.w("hx.resizeCurrentDialog();");

    // add any client side JS
    out.w(contents.getOnload());

    out.w("}");

    // The function is called right after it is defined, and it returns early if the records table
    // is missing.
    out.w("finishTable();");

    // Passes the op to HxUtil.addJavascriptOnload after the finishTable() call has been written.
    HxUtil.addJavascriptOnload(op);
  }

  ///////////////////////////// helper functions /////////////////////////////

  private static String SNOOP_PROTECTION = "/*>*/";
}
