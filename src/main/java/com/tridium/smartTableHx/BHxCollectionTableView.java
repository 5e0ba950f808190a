/*
 * Renders any BITable held by an Hx operation as a smart table, hiding the "slotPath" column and
 * using its cell text as each row's id. writeTableHeader and writeContents skip that column in the
 * same way, so header ids, column labels and row cells stay aligned. The single hyperlink command
 * is registered in the constructor and offered as the only button. It redirects a one-row
 * selection to a station ord built from that row's id.
 */
package com.tridium.smartTableHx;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxCollectionTableView
  extends BHxSmartTableView
{
    public static final BHxCollectionTableView INSTANCE = new BHxCollectionTableView();

    public BHxCollectionTableView()
    {
        registerEvent(hyperlinkCommand = new HyperlinkCommand(this));
    }

    @Override
    public SmartCommand[] getButtonCommands(final HxOp op)
    {
        return new SmartCommand[] {hyperlinkCommand};
    }

    /**
     * Assumes the operation's target is a BITable; any other target fails this cast.
     */
    public BITable<?> getTable(HxOp op)
    {
        return (BITable<?>)op.get();
    }

    @Override
    public void writeTableHeader(HxOp op) throws Exception
    {
        HtmlWriter out = op.getHtmlWriter();
        BITable<?> table = getTable(op);
        Column[] columns = table.getColumns().list();

        int visibleColumnCount = 0;

        for (int i = 0; i < columns.length; i++)
        {
            if (!columns[i].getName().equals(SLOT_PATH))
            {
                out.w("<th ");
                // Ids count only visible columns, so for columns [name, slotPath, value] the
                // header ids are 0 and 1.
                out.attr("id", op.scope("" + (visibleColumnCount)));
                out.w(">");

                out.safe(columns[i].getDisplayName(op));

                out.w("</th>");

                visibleColumnCount++;
            }
        }
    }

    @Override
    public TableContents writeContents(HxOp op) throws Exception
    {
        TableContents t = new TableContents(op.scope("records"));

        BITable<?> table = getTable(op);
        TableCursor<?> c = table.cursor();
        try
        {
        Column[] columns = table.getColumns().list();

        // Only the shown columns are listed here, matching the row cells below, which skip
        // slotPath.
        for (int j = 0; j < columns.length; j++)
        {
            if (!columns[j].getName().equals(SLOT_PATH))
                t.columns.td.add(new TableContents.Td(columns[j].getDisplayName(op)));
        }

        while(c.next())
        {
            TableContents.Tr tr = new TableContents.Tr();

            // Without a slotPath column every row gets an empty id, and the selection then carries
            // no slot path to link to.
            Column idColumn = table.getColumns().get(SLOT_PATH);

            if (idColumn != null)
                tr.id = "" + c.cell(idColumn).toString();
            else
                tr.id = "";

            for (int j = 0; j < columns.length; j++)
            {
                if (!columns[j].getName().equals(SLOT_PATH))
                    tr.td.add(new TableContents.Td(c.cell(columns[j]).toString()));
            }

            t.tr.add(tr);
        }
        }
        finally
        {
            // Closing in finally releases the cursor even when reading a cell throws.
            c.close();
        }
        return t;
    }

//Class
    @Override
    public Type getType()
    {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BHxCollectionTableView.class);

    public static final String SLOT_PATH = "slotPath";
    protected SmartCommand hyperlinkCommand;

  public static class HyperlinkCommand extends SmartCommand
  {
    public HyperlinkCommand(BHxView view)
    {
      super(view, smartTableHxLexModule);
    }

    public String getName(HxOp op)
    {
      return "hyperlink";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.singleSelection;
    }

    public boolean isDefaultAction()
    {
      return true;
    }

    public void handle(HxOp op) throws Exception
    {
      String[] selectionList = getSelectionList(op);

      // The enable policy already asks for a single selection; this check also keeps the redirect
      // from running with none or several.
      if (selectionList.length == 1)
      {
        // The selected entry is the row id, that is the slotPath cell, appended after the
        // "station:|" scheme.
        redirect(op, op.toUri(BOrd.make("station:|" + selectionList[0])));
      }
    }
  }
}
