/*
 * Lists the nav children of a nav node as an HTML table. A header bar above the table shows the
 * container's display name and its child count. Each row has the child's icon, a link to the
 * child's nav ord and its description. Column titles come from the "bajaui" lexicon.
 */
package com.tridium.hx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxNavContainerView
	extends BHxView
{
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BHxNavContainerView INSTANCE = new BHxNavContainerView();

	protected BHxNavContainerView() {}

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHxNavContainerView.class);

////////////////////////////////////////////////////////////////
//BHxView overrides
////////////////////////////////////////////////////////////////

	public void write(HxOp op) throws Exception
	{
		BINavNode container = (BINavNode)op.get();
		BINavNode[] kids = container.getNavChildren();
		HtmlWriter out = op.getHtmlWriter();

		// table header
		out.w("<div class='tableViewHeader'>");
		// The count is the number of nav children returned, written before the container name so
		// that the float places it at the right.
		out.w("<span style='float:right'>").w(kids.length).w(" objects").w("</span>");
		out.safe(container.getNavDisplayName(op));
		out.w("</div>");

		// table
		out.w("<table width='100%' cellspacing='0' class='table'>");
		out.w("<tr>");
		out.w(" <th>").safe(lex.getText("nav.name", op)).w("</th>");
		out.w(" <th>").safe(lex.getText("nav.description", op)).w("</th>");
		out.w("</tr>");

		for(int i=0; i<kids.length; i++)
		{
			BImage icon = BImage.make(kids[i].getNavIcon());
			String desc = kids[i].getNavDescription(op);

			out.w("<tr>");
			out.w("<td style='white-space:nowrap;'>");
			// An icon is only drawn when it has at least one ord, so children without an icon get
			// no empty image.
			if (icon != null && icon.getOrdList().size() > 0)
			{
				HxUtil.makeImageJS(icon, "style='vertical-align:middle;'", op);
			}
			// String.valueOf turns a null ord into the text "null" instead of throwing, and the
			// result is URL-encoded for the href.
			out.w("<a ").w("href='").w(HxUtil.encodeURLForHref(String.valueOf(kids[i].getNavOrd()))).w("'>");
			out.safe(kids[i].getNavDisplayName(op));
			out.w("</a>");
			out.w("</td>");

			out.w("<td style='width:100%'>");
			// A null or empty description becomes a non-breaking space, so the description cell
			// still renders.
			if (desc == null || desc.length() == 0)
			{
				out.w("&nbsp;");
			}
			else
			{
				out.safe(desc);
			}
			out.w("</td>");

			out.w("</tr>");
		}
		out.w("</table>");
	}

	private static final LexiconModule lex = LexiconModule.make("bajaui");
}
