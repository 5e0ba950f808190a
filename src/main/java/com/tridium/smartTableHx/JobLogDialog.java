/*
 * Builds an Hx dialog that shows a BJob's outcome: a state icon, a one-line summary and a table of
 * every log item with its icon, id text, timestamp, message and an optional details link. The
 * whole log is also flattened into an HTML string stored as the form value exportText, which the
 * Export command reads on the client and shows in a second dialog. A job that succeeded with no
 * failure entries hides the table behind a show/hide toggle unless the op's facets set
 * forceDetails; any other state, or any failure entry, shows the table expanded.
 * JobLogDialogRefresh replaces Close with an OK button that reloads the page or navigates to a
 * given ord.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.tab.HxTabUtil;

import java.io.StringWriter;
import java.io.Writer;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public class JobLogDialog
  extends Dialog
{
  public JobLogDialog(Command handler, BJob job)
  {
    super(getJobDisplayName(job), handler);
    this.job = job;
  }

  public JobLogDialog(Command handler, BJob job, String title)
  {
    // A null title falls back to the job type's display name.
    super(title == null ? getJobDisplayName(job) : title, handler);
    this.job = job;
  }


  public static String getJobDisplayName(BJob job)
  {
    String jobName = job.getType().getDisplayName(null);
    // Strips a trailing " Job" from the type name, so "Import Job" becomes "Import"; the 4 is the
    // length of that suffix, leading space included.
    if (jobName.endsWith(" Job"))
      jobName = jobName.substring(0, jobName.length() - 4);
    return jobName;
  }

  public Command[] getCommands()
  {
    return new Command[] { new Close(), new Export()};
  }

  protected class Close extends Dialog.Cancel
  {
    public Close() { super(JobLogDialog.this); }
    public String getDisplayName(HxOp op) { return lex.getText("close"); }
  }


  public class Export extends Dialog.DialogCommand
  {
    public Export()
    {
      super(JobLogDialog.this, "export");
    }

    public String getDisplayName(HxOp op) { return lex.getText("export.label"); }
    public String getInvokeCode(HxOp op)
    {
      StringBuffer b = new StringBuffer();
      // At click time this reads the exportText field written by writeContent and passes it to
      // smartTable.showDialog, with the export label as the title and the ok text as the button;
      // quotes are written as &quot; entities, as in the rest of this file's inline script.
      b.append("var body = hx.$(&quot;").append(op.scope("exportText")).append("&quot;).value;");
      b.append("smartTable.showDialog(body, &quot;").append(lex.getText("export.label")).append("&quot;, &quot;").append(lex.getHtmlSafe("ok")).append("&quot;);");
      return b.toString();
    }
  }


  /**
   * Any state other than success returns its display tag. For success, the method counts failure
   * log entries (ids 2 and 4). With none, it still returns the state tag. Otherwise it returns the
   * jobDetails text for a title, or the partialSuccess text with the count, e.g. 3 failures gives
   * partialSuccess with argument "3".
   */
  public static String getJobSummary(BJob job, boolean title)
  {
    if (job.getJobState() != BJobState.success)
    {
      return job.getJobState().getDisplayTag(null);
    }
    else
    {
      int errorCount = 0;
      JobLogItem[] items = job.log().getItems();
      for (int i = 0; i < items.length; ++i)
      {
        // ids 2 and 4 are failure entries
        if (items[i].getId() == 2 || items[i].getId() == 4)
        {
          ++errorCount;
        }
      }
      if (errorCount == 0)
      {
        return job.getJobState().getDisplayTag(null);
      }
      else
      {
        if (title)
        {
          return lex.getText("jobDetails");
        }
        else
        {
          return lex.getText("partialSuccess", new Object[] {"" + errorCount });
        }
      }
    }
  }

  /**
   * Counts failures the same way as getJobSummary. The result is true for any non-success state or
   * for at least one failure entry. A success with no failures shows details only if the op's
   * facets set forceDetails, which defaults to false.
   */
  public static boolean forceDetails(final BJob job, final HxOp op)
  {
    if (job.getJobState() != BJobState.success)
    {
      return true;
    }
    else
    {
      int errorCount = 0;
      JobLogItem[] items = job.log().getItems();
      for (int i = 0; i < items.length; ++i)
      {
        // ids 2 and 4 are failure entries
        if (items[i].getId() == 2 || items[i].getId() == 4)
        {
          ++errorCount;
        }
      }
      if (errorCount == 0)
      {
        return op.getFacets().getb(FORCE_DETAILS, false);
      }
      else
      {
        return true;
      }
    }
  }

  protected void writeContent(HxOp op)
    throws Exception
  {
    Lexicon hxLex = Lexicon.make("hx", op);
    HtmlWriter out = op.getHtmlWriter();

    StringBuffer b = new StringBuffer();
    JobLogItem[] items = job.log().getItems();
    for (int i = 0; i < items.length; ++i)
    {
      // Backslashes become forward slashes and newlines become <br/>, and each item ends with its
      // own <br/>, so every log item forms its own line of the export text.
      String logEncoding = items[i].toString(op);
      logEncoding = TextUtil.replace(logEncoding, "\\", "/");
      logEncoding = TextUtil.replace(logEncoding, "\n", "<br/>");
      b.append(logEncoding);
      b.append("<br/>");
    }
    String encoding = b.toString();
    // Stored under the name exportText, which Export's invoke code reads back from the page.
    BHxSmartTableView.writeFormValue("exportText", encoding, op);


    out.w("<table>");
    out.w("<tr>");
      out.w("<td valign='top' >");
        HxUtil.makeImageJS(JobLogDialog.getJobStateImage(job.getJobState()), null, null, null, op);
      out.w("</td>");
      out.w("<td valign='top'>");
        out.w("<b>").safe(JobLogDialog.getJobSummary(job, false)).w("</b>");
        out.w("<br/>");
        // When details are forced, the toggle span is left out and the details div starts visible.
        boolean forceDetails = JobLogDialog.forceDetails(job, op);
        if (!forceDetails)
        {
          // The inline onclick flips the details div between block and none, swaps the label
          // between the hideDetails and showDetails texts, and then resizes the dialog to fit the
          // new content.
          out.w("<span class='error-show-details' id='hx-dialog-error-expand'");
            out.w("onclick='var details = document.getElementById(&quot;hx-dialog-error-details&quot;);");
            out.w("var expand = document.getElementById(&quot;hx-dialog-error-expand&quot;);");
            out.w("if(details.style.display == &quot;none&quot;)");
              out.w("{details.style.display=&quot;block&quot;; expand.innerHTML=&quot;");
              out.safe(hxLex.getText("hideDetails")).w("&quot;;}else{ ");
              out.w("expand.innerHTML=&quot;");
              out.safe(hxLex.getText("showDetails")).w("&quot;;");
              out.w("details.style.display=&quot;none&quot;;}hx.resizeCurrentDialog();'");
          out.w(">");
          out.safe(hxLex.getText("showDetails")).w("</span>");
        }
        // Starts hidden unless details are forced, matching the initial showDetails label on the
        // toggle.
        out.w("<div id='hx-dialog-error-details'");
        if (!forceDetails)
        {
          out.w(" style='display:none;'");
        }
        out.w(">");
          out.w("<table cellspacing='0'>");
            out.w("<tr>");
              out.w("<td ").attr("class", "smartTable-fieldname").w(">");
              out.safe(lex.getText("status"));
              out.w("</td>");
              out.w("<td ").attr("class", "smartTable-fieldname").w(">");
              out.safe(lex.getText("timestamp"));
              out.w("</td>");
              out.w("<td ").attr("class", "smartTable-fieldname").w(">");
              out.safe(lex.getText("message"));
              out.w("</td>");
            out.w("</tr>");

            for (int i = 0; i < items.length; ++i)
            {
              // Alternates row styles: even indexes get smartTable-row1 and odd indexes get
              // smartTable-row2.
              String cls = "smartTable-row" + (i % 2 == 0 ? "1" : "2");
              out.w("<tr>");

                out.w("<td ").attr("class", cls).attr("style", "white-space:nowrap;").w(">");
                HxUtil.makeImageJS(JobLogDialog.getJobLogItemImage(items[i]), null, null, null, op);
                out.w(" ");

                out.safe(items[i].getIdString(op));
                out.w("</td>");

                out.w("<td ").attr("class", cls).attr("style", "white-space:nowrap;").w(">");
                out.safe(items[i].getTimestamp().toString(op));
                out.w("</td>");

                out.w("<td ").attr("class", cls).attr("style", "white-space:nowrap;").w(">");
                out.safe(items[i].getMessage(op));
                // The details link is written only for items whose details are non-null.
                if (items[i].getDetails(op) != null)
                {
                  out.w("&nbsp;&nbsp;&nbsp;");

                  Writer result = new StringWriter();
                  new HtmlWriter(result);

                  String details = items[i].getDetails(op);
                  // Applies the same slash and newline conversion as the export text before the
                  // text is prepared for JavaScript.
                  details = TextUtil.replace(details, "\\", "/");
                  details = TextUtil.replace(details, "\n", "<br/>");

                  StringBuffer a = new StringBuffer();
                  // Clicking the link calls smartTable.showDialog with the details text, the
                  // details title and a done button.
                  a.append("javascript:smartTable.showDialog(&quot;").append(HxTabUtil.safeWithBreaksForJavascript(details));
                  a.append("&quot;,&quot;").append(lex.getText("details"));
                  a.append("&quot;,&quot;").append(lex.getHtmlSafe("done")).append("&quot;");
                  a.append(");");
                  out.w("<span style='cursor:pointer; color:blue; text-decoration:underline;' onclick='").w(a.toString()).w("'>");
                  out.safe(lex.getText("detailsLink"));
                  out.w("</span>");
                }
                out.w("</td>");
              out.w("</tr>");
            }
          out.w("</table>");
        out.w("</div>");
      out.w("</td></tr></table>");
  }

  /**
   * The job whose state and log this dialog renders; both constructors set it.
   */
  BJob job;


  public static class JobLogDialogRefresh extends JobLogDialog
  {
    public JobLogDialogRefresh(Command command, BJob job)
    {
      super(command, job);
    }

    public JobLogDialogRefresh(Command command, BJob job, String title, BOrd redirect)
    {
      super(command, job, title);
      this.redirect = redirect;
    }

    public Command[] getCommands()
    {
      return new Command[] { new DoneRefresh(), new Export()};
    }

    protected class DoneRefresh extends Dialog.Cancel
    {
      public DoneRefresh() { super(JobLogDialogRefresh.this); }
      public String getDisplayName(HxOp op) { return lex.getText("ok"); }
      public String getInvokeCode(HxOp op)
      {
        StringBuffer b = new StringBuffer();

        // Closes the dialog first. With no redirect it then reloads the page; otherwise it
        // navigates to the redirect ord's URI.
        b.append("hx.closeDialog(null,null,null);");
        if (redirect == null)
        {
          b.append("window.location.reload(true);");
        }
        else
        {
          b.append("window.location=&quot;").append(op.toUri(redirect)).append("&quot;;");
        }

        return b.toString();
      }
    }
    /**
     * Optional target ord after OK; null means the current page reloads.
     */
    private BOrd redirect;
  }

  public static BImage getJobLogItemImage(JobLogItem item)
  {
      // Maps log item ids to icons: 0 is info, 1 is running, 2 and 4 are failed, 3 is success, and
      // any other id gives null.
      switch (item.getId())
      {
        case 0:
          return info;
        case 1:
          return running;
        case 2:
          return failed;
        case 3:
          return success;
        case 4:
          return failed;
        default:
          return null;
      }
  }

  public static BImage getJobStateImage(BJobState jobState)
  {
    int state = 0;
    // Turns the state ordinal into one flag bit and then tests the bits in a fixed order. Ordinals
    // 2, 3 and 5 all give the failed icon. An ordinal outside 0 to 5 leaves state at 0, so the
    // method returns null.
    switch (jobState.getOrdinal())
    {
      case 0:
        state |= UNKNOWN; break;
      case 1:
        state |= RUNNING; break;
      case 2:
      case 3:
        state |= CANCELED; break;
      case 4:
        state |= SUCCESS; break;
      case 5:
        state |= FAILED; break;
    }

    if (state == 0) return null;
    if ((state & SUCCESS)  != 0) return success;
    if ((state & RUNNING)  != 0) return running;
    if ((state & CANCELED) != 0) return failed;
    if ((state & FAILED) != 0) return failed;
    if ((state & UNKNOWN) != 0) return unknown;
    return null;
  }

  static BImage unknown = BImage.make("module://icons/x16/job/unknown.png");
  static BImage running = BImage.make("module://icons/x16/job/running.png");
  static BImage success = BImage.make("module://icons/x16/job/success.png");
  static BImage failed = BImage.make("module://icons/x16/job/failed.png");
  static BImage info = BImage.make("module://icons/x16/info.png");

  /**
   * Each flag has a separate bit so the checks in getJobStateImage can test each one on its own.
   */
  static final int UNKNOWN      = 0x0001;
  static final int RUNNING      = 0x0002;
  static final int CANCELED     = 0x0004;
  static final int FAILED       = 0x0008;
  static final int SUCCESS      = 0x0010;


  /**
   * Facet name read from the op by forceDetails; forceDetailsFacets sets it to true for callers
   * that want the table expanded from the start.
   */
  public static final String FORCE_DETAILS = "forceDetails";
  public static BFacets forceDetailsFacets = BFacets.make(FORCE_DETAILS, true);


  /**
   * Lexicon of the module containing this class, used for every dialog label except the show/hide
   * details texts, which come from the hx lexicon.
   */
  private static Lexicon lex = Lexicon.make(Sys.getModuleForClass(JobLogDialog.class).getModuleName());
}
