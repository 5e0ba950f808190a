/*
 * Exports a grid as plain text. It prints the grid name, slot path and current time, then copies
 * the resolved model into a table where every cell is a formatted string. A text table exporter
 * writes that table through a sub-op that shares the same output stream. The CSV grid exporter
 * also uses the static table builder.
 */
package com.tridium.report.exporters;

import com.tridium.data.BDataTable;
import com.tridium.file.exporters.BITableToText;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.report.grid.BIGrid;
import javax.baja.report.grid.GridModel;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BGridToText exports an IGrid to text format
 * 
 */
public class BGridToText extends BExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridToText.class);    
  
  public TypeInfo getFileType()
  {
    return BTextFile.TYPE.getTypeInfo();
  }

  @Override
  public String getFileExtension()
  {
    return "txt";
  }

  @Override
  public void export(ExportOp op) throws Exception
  {
    BIGrid grid = (BIGrid)op.get();
    BComponent gridComp = (BComponent)grid;
    GridModel model = grid.resolve(gridComp, op);

    // println ends each header line with the platform line separator. The flush must come before
    // the sub-op writes to the same stream, or the buffered header would end up after the table.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    out.println(gridComp.getName());
    out.println(gridComp.getSlotPath());
    out.println(BAbsTime.now());
    out.println("");
    out.flush();
    
    BDataTable table = makeTable(model, op);
    ExportOp sub = ExportOp.make(new OrdTarget(op, table), op.getOutputStream());
    new BITableToText().export(sub);
  }

  /**
   * Column names are escaped into valid slot names, and the raw text is kept as the display name;
   * every column is typed as a string. A null cell becomes an empty string. Otherwise the column's
   * format is applied with cx, or toString is used if the column has no format. Cells fill row by
   * row, so a model with 3 columns and 2 rows makes 6 set calls inside two startRow/endRow pairs.
   */
  public static BDataTable makeTable(GridModel model, Context cx)
  {
    int colCount = model.getColumnCount();
    int rowCount = model.getRowCount();
    
    BDataTable t = new BDataTable();
    for(int c=0; c<colCount; ++c)
    {
      String displayName       = model.getColumnName(c);
      String name              = SlotPath.escape(displayName);
      t.addColumn(name, displayName, BString.TYPE, 0, BFacets.NULL);
    }
    t.startRows();
    for(int r=0; r<rowCount; ++r)
    {
      t.startRow();
      for(int c=0; c<colCount; ++c)
      {
        String v = "";
        BObject obj = model.getObjectAt(r, c);
        if (obj != null)
        {
          BFormat f = model.getColumnFormat(c);
          v = (f == null) ? obj.toString() : f.format(obj, cx);
        }
        t.set(BString.make(v), BFacets.NULL);
      }
      t.endRow();
    }
    t.endRows();
    return t;
  }
}
