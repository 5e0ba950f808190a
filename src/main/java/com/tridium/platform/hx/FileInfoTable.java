package com.tridium.platform.hx;

import com.tridium.platform.license.BLicensePlatformService;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.util.Lexicon;

/**
 * FileInfoTable writes the license and certificate files of this host as a table with a check
 * box a row, and reads back which rows were checked when the form is posted.
 */
class FileInfoTable
{
  FileInfoTable(String name)
  {
    this.name = name;
  }

  /**
   * Writes the table of the installed license files followed by the certificate files.
   */
  public void write(BLicensePlatformService service, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    Lexicon lex = op.getLexicon("platform");
    IFileInfo[] files = list();
    out.w("<table class='fileInfoTable' cellpadding='3'>");
    out.w("<tr><th></th><th>").w(lex.getHtmlSafeText("FileInfoTable.file")).w("</th><th>")
       .w(lex.getHtmlSafeText("FileInfoTable.summary")).w("</th></tr>");
    for (int i = 0; i < files.length; ++i)
    {
      out.w("<tr><td><input type='checkbox' name='").w(op.scope(name + "." + i)).w("'/></td>");
      out.w("<td>").w(HtmlWriter.escape(files[i].getInstalledFileName())).w("</td>");
      out.w("<td>").w(HtmlWriter.escape(files[i].toString(op))).w("</td></tr>");
    }
    out.w("</table>");
  }

  /**
   * The files whose rows are checked in the posted form, in table order.
   */
  public IFileInfo[] getSelected(HxOp op)
  {
    IFileInfo[] files = list();
    List<IFileInfo> selected = new ArrayList<>();
    for (int i = 0; i < files.length; ++i)
    {
      String v = op.getFormValue(op.scope(name + "." + i));
      if (v != null && !v.equals("false")) selected.add(files[i]);
    }
    return selected.toArray(new IFileInfo[0]);
  }

  private static IFileInfo[] list()
  {
    List<IFileInfo> files = new ArrayList<>();
    for (LicenseInfo l : LicenseInfo.listLocal()) files.add(l);
    for (CertificateInfo c : CertificateInfo.listLocal()) files.add(c);
    return files.toArray(new IFileInfo[0]);
  }

  private final String name;
}
