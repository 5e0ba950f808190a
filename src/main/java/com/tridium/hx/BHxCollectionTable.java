/*
 * Renders the BITable held by the op as an HTML table with a header row of column display names,
 * then one row per cursor record, each cell formatted with its column's facets and HTML-escaped.
 * Each row has exactly one cell per column, in column order. The cursor is closed in a finally
 * block, so it is released even when writing a row throws.
 */
package com.tridium.hx;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxCollectionTable displays the contents of a BITable.
 * 
 */
@Deprecated
public class BHxCollectionTable
	extends BHxView
{
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BHxCollectionTable INSTANCE = new BHxCollectionTable();

	protected BHxCollectionTable() {}

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHxCollectionTable.class);

////////////////////////////////////////////////////////////////
//BHxView overrides
////////////////////////////////////////////////////////////////

	@Override
	public void write(HxOp op)
		throws Exception
	{
		// The cast is unchecked, so an op whose object is not a BITable fails here with a
		// ClassCastException before any markup is written.
		BITable<BIObject> table = (BITable<BIObject>)op.get();
		ColumnList cols = table.getColumns();
		HtmlWriter out = op.getHtmlWriter();

		out.w("<table width='100%' cellspacing='0' class='table'>");

		//column headers
		out.w("<tr>");
		for(int i=0; i<cols.size(); i++)
		{
			out.w("<th>").safe(cols.get(i).getDisplayName(op)).w("</th>");
		}
		out.w("</tr>");

		TableCursor<BIObject> cursor = table.cursor();
		try
		{
		while(cursor.next())
		{
			out.w("<tr>");
			for(int i=0; i<cols.size(); i++)
			{
				if(i == cols.size()-1)
				{
					// make the last one take up remaining space
					out.w("<td width='100%'>");
				}
				else
				{
					out.w("<td>");
				}

				String val = cursor.cell(cols.get(i)).toString(cols.get(i).getFacets());
				// Empty cell text becomes a non-breaking space so the cell still renders with
				// height and borders instead of collapsing.
				if(val.length() == 0) out.w("&nbsp;");
				else out.safe(val);

				out.w("</td>");
			}
			out.w("</tr>");
		}
		}
		finally
		{
			// Runs whether the loop ends normally or by exception; the closing table tag is not
			// written in the exception case.
			cursor.close();
		}

		out.println("</table>");
	}



}
