/*
 * Renders a browser page listing the station's backup records with a Backup button, and serves the
 * backup download when that button is used. write sends a request whose view query has a
 * startBackup parameter to doBackup, and any other request to doWrite. doWrite embeds the
 * session's CSRF token in the button's link so that doBackup can verify it before it saves the
 * station, streams a zipped .dist file as an attachment and appends a backup record.
 * IBackupOperation wraps the session and table work, and each request gets a new BackupOperation,
 * so the shared INSTANCE keeps no per-request state.
 */
package com.tridium.backup.hx;

import com.tridium.backup.BBackupRecord;
import com.tridium.sys.station.BStationSaveJob;
import com.tridium.sys.station.Station;
import com.tridium.util.TimeFormat;

import javax.baja.backup.BBackupService;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.session.CsrfException;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.session.SessionUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxBackupManager
  extends BHxView
{
  public static final BHxBackupManager INSTANCE = new BHxBackupManager();

  ///////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHxBackupManager.class);

  ///////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  protected BHxBackupManager()
  {
  }

  @Override
  public void write(HxOp op) throws Exception
  {
    ViewQuery vq = op.getViewQuery();

    // Any value of startBackup starts a backup, and the button's link sends true. A null view
    // query falls through to rendering the page.
    if (vq != null && vq.getParameter("startBackup", null) != null)
    {
      doBackup(new BackupOperation(), op);
    }
    else
    {
      doWrite(new BackupOperation(), op);
    }
  }

  private void doWrite(IBackupOperation backupOp, HxOp hxOp) throws Exception
  {
    // The token is read from the current session here and sent back on the backup request, where
    // checkCsrfToken compares it against that same session.
    String csrfToken = backupOp.getCsrfToken();

    HtmlWriter out = hxOp.getHtmlWriter();
    hxOp.setDynamic();
    out.w("<div ").attr("id", hxOp.scope("content"));
    if (hxOp.getUserAgent().isIE()) out.print(" hollyHack");
    out.println("'>");
    backupOp.writeBackupTable(hxOp);

    //this is needed for download
    BOrd downloadOrd = hxOp.getOrdWithoutViewQuery();

    out.w("<div class='hx-AbstractManager-toolbar' style='margin-top: 10px;'>");
    // The onclick navigates to the current ord, minus its view query, with the BackupManager view
    // appended after an encoded "|" (%7C). It passes startBackup, fullScreen and csrfToken, and
    // write routes that request to doBackup.
    out.println("<input class='ux-btn' type=button name='"+hxOp.scope("backup")+"'"+
      " value='"+HxUtil.safe(lexicon.getText("backup.label", hxOp))+"'"+
      " onclick='hx.hyperlink(\""+hxOp.toUri(downloadOrd)+
        "%7Cview:backup:BackupManager?startBackup=true;fullScreen=true;csrfToken="+
          csrfToken+"\");' />");
    out.w("</div>");
    out.println("</div>");

  }

  private void doBackup(IBackupOperation backupOp, HxOp hxOp) throws Exception
  {
    // The CSRF check runs before any save, header or output. A missing parameter is passed on as
    // null, and a failed check throws before anything is written.
    backupOp.checkCsrfToken(hxOp.getViewQuery().getParameter(CSRF_TOKEN_NAME, null));

    // get backup service
    BBackupService service = (BBackupService)Sys.getService(BBackupService.TYPE);

    //create filename
    String stationName = Sys.getStation().getStationName();
    String timestamp = TimeFormat.format(Clock.time(), "YYMMDD_HHmm");
    // For a station named Main this gives "backup_Main_" followed by the time in YYMMDD_HHmm form
    // and ".dist".
    String name = "backup_" + stationName + '_' + timestamp + ".dist";

    // run station save job synchronously first, which is necessary for
    // the most up-to-date information to be included on the backup
    BStationSaveJob job = new BStationSaveJob();
    Station.saveSync(job);

    // now do the backup zip (dist file)
    hxOp.setRaw();
    // The raw mode, content type and Content-Disposition header are set before zip writes to the
    // response stream, so the browser saves the bytes as a file with the generated name.
    hxOp.setContentType("application/x-zip-compressed");
    hxOp.getResponse().setHeader("Content-Disposition", "attachment;filename=" + name);
    service.zip(null, hxOp.getOutputStream(), true);

    // now append a new record
    BBackupRecord rec = new BBackupRecord();
    // The record is appended only if zip returns without throwing. Its timestamp is taken after
    // the zip completes, so it can differ from the time in the file name.
    rec.setTimestamp(BAbsTime.make());
    rec.setHost(hxOp.getRequest().getRemoteHost());
    // The path holds only the download file name with an "hx:" prefix, because the file is written
    // to the response and not to a path on the station.
    rec.setPath("hx:" + name);
    rec.setUser(hxOp.getUser().toString());
    rec.append(service);
  }

  ////////////////////////////////////////////////////////////////
// Backup Operation
////////////////////////////////////////////////////////////////

  public interface IBackupOperation
  {
    String getCsrfToken();

    /**
     * Implementations throw when the token cannot be verified. BackupOperation throws
     * SecurityException when there is no current session.
     */
    void checkCsrfToken(String token);

    /**
     * Writes the record count header and one table row per backup record to the op's HTML writer.
     */
    void writeBackupTable(HxOp hxOp) throws Exception;
  }

  public static final class BackupOperation implements IBackupOperation
  {
    @Override
    public String getCsrfToken()
    {
      INiagaraSuperSession session = SessionUtil.getCurrentNiagaraSuperSession();
      return session.getCsrfToken();
    }

    @Override
    public void checkCsrfToken(String token) throws CsrfException
    {
      INiagaraSuperSession session = SessionUtil.getCurrentNiagaraSuperSession();
      // Without a current session there is no token to verify against, so the request is rejected.
      if (session == null)
      {
        throw new SecurityException("invalid session");
      }
      session.verifyCsrfToken(token);
    }

    @Override
    public void writeBackupTable(HxOp hxOp) throws Exception
    {
      // get backup service
      BBackupService service = (BBackupService)Sys.getService(BBackupService.TYPE);
      BBackupRecord[] recs = BBackupRecord.list(service);

      HtmlWriter out = hxOp.getHtmlWriter();
      out.w("<div class='controlShadow-bg tableViewHeader'>");
      // The header shows the localized "backups" label, with the record count and label floated to
      // the right.
      out.w("<span style='float:right'>").safe(recs.length+" "+lexicon.getText("backups", hxOp)).w("</span>");
      out.safe(lexicon.getText("backups", hxOp));
      out.w("</div>");
      out.w("<table class='ux-table' style='width: 100%'>");
      out.w("<thead class='ux-table-head'>");
      out.w("<tr>");
      // Column titles come from the record properties' display names in the op's context, in the
      // same order as the row cells below.
      out.w("<th>").safe(BBackupRecord.timestamp.getDefaultDisplayName(hxOp)).w("</th>");
      out.w("<th>").safe(BBackupRecord.host.getDefaultDisplayName(hxOp)).w("</th>");
      out.w("<th>").safe(BBackupRecord.path.getDefaultDisplayName(hxOp)).w("</th>");
      out.w("<th>").safe(BBackupRecord.user.getDefaultDisplayName(hxOp)).w("</th>");
      out.w("</tr>");
      out.w("</thead>");
      out.w("<tbody>");

      for(BBackupRecord rec : recs)
      {
        out.w("<tr class='ux-table-row'>");
        out.w("<td>");
        HxUtil.makeImageJS(icon, hxOp);
        // The timestamp is formatted for the op's context, and every cell goes through safe().
        out.safe(String.valueOf(rec.getTimestamp().toString(hxOp)));
        out.w("</td>");
        out.w("<td>").safe(rec.getHost()).w("</td>");
        out.w("<td>").safe(rec.getPath()).w("</td>");
        out.w("<td>").safe(rec.getUser()).w("</td>");
        out.w("</tr>");
      }

      out.w("</tbody>");
      out.w("</table>");
    }
  }

  ///////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  public static final LexiconModule lexicon = LexiconModule.make(BHxBackupManager.class);

  static final BImage icon = BImage.make("module://icons/x16/backup.png");
  /**
   * Must match the csrfToken parameter name that doWrite writes literally into the button URL.
   */
  public static final String CSRF_TOKEN_NAME = "csrfToken";
}
