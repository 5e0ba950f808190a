/*
 * Lists the files of the BIDirectory held by the op as an HTML table with name, type, size and
 * modified columns, whose headers come from the bajaui lexicon. Files without operator read
 * permission are skipped entirely. Each shown name is an icon plus a link to the file's nav ord,
 * and sizes are converted to kilobytes by size.
 */
package com.tridium.hx;

import java.text.DecimalFormat;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxDirectoryList
	extends BHxView
{
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BHxDirectoryList INSTANCE = new BHxDirectoryList();

	protected BHxDirectoryList() {}

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHxDirectoryList.class);

////////////////////////////////////////////////////////////////
//BHxView overrides
////////////////////////////////////////////////////////////////

	public void write(HxOp op) throws Exception
	{
		BIDirectory dir = (BIDirectory)op.get();
		dir.getNavDisplayName(op);
		BIFile[] kids = dir.listFiles();

		String right = "text-align:right;";

		HtmlWriter out = op.getHtmlWriter();
		out.w("<table width='100%' cellspacing='0' class='table'>");
		out.w("<tr>");
		out.w(" <th>").safe(lex.getText("name", op)).w("</th>");
		out.w(" <th>").safe(lex.getText("type", op)).w("</th>");
		out.w(" <th ").attr("style", right).w(">").safe(lex.getText("size", op)).w("</th>");
		out.w(" <th>").safe(lex.getText("modified", op)).w("</th>");
		out.w("</tr>");

		for(int i=0; i<kids.length; i++)
		{
			BIFile file = kids[i];
			// The check comes before any row markup, so a hidden file leaves no partial row
			// behind.
			if (!file.getPermissions(op).hasOperatorRead())
				continue;
			
			BImage icon = BImage.make(file.getNavIcon());
			out.w("<tr>");
			out.w(" <td style='white-space:nowrap;'>");
			HxUtil.makeImageJS(icon, "style='vertical-align:middle;'", null, null, op);
			out.w("&nbsp;");
			out.w("<a href=\"");
			// The ord string is encoded for use inside the double-quoted href rather than
			// HTML-escaped with safe.
			out.w(HxUtil.encodeURLForHref(file.getNavOrd().toString()));
			out.w("\">").safe(file.getNavDisplayName(op)).w("</a>");
			out.w(" </td>");
			out.w(" <td style='white-space:nowrap;'>");
			out.safe(file.asObject().getType().getTypeName());
			out.w(" </td>");
			out.w(" <td ").attr("style", right).w(">");
			String s = size(file.getSize());
			// size returns an empty string for a negative size, which is written as a non-breaking
			// space to keep the cell from collapsing.
			if (s.length() == 0) out.w("&nbsp;");
			else out.safe(s);
			out.w(" </td>");
			out.w("<td style='white-space:nowrap;'>");
			out.safe(file.getLastModified().toString(op));
			out.w(" </td>");
			out.w("</tr>");
		}

		out.w("</table>");
    }

	/**
	 * Converts a byte count to KB text: negative gives "", anything under 1024 bytes (including 0)
	 * shows as "1 KB", and larger sizes are divided by 1024, so 1536 becomes "1.5 KB" and 1048576
	 * becomes "1,024 KB".
	 */
	String size(long size)
	{
		if (size < 0) return "";
		if (size < 1024) return "1 KB";

		double x = size / 1024.0;
		// The DecimalFormat is a shared static, and DecimalFormat is not thread-safe, so
		// concurrent writes lock on it.
		synchronized (sizeFormat) { return sizeFormat.format(x); }
	}

	/**
	 * Groups thousands with commas and keeps at most one decimal digit, dropping it when zero, so
	 * 2048 bytes gives "2 KB".
	 */
	static DecimalFormat sizeFormat = new DecimalFormat("#,##0.# KB");
	static final LexiconModule lex = LexiconModule.make("bajaui");
}
