/*
 * Exports a grid as CSV. It resolves the op's grid into a model and writes an optional byte order
 * mark and a short header block. It then converts the model to a table of strings and passes that
 * table to the inherited table export for the body.
 */
package com.tridium.report.exporters;

import com.tridium.data.BDataTable;
import com.tridium.file.exporters.BITableToCsv;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.grid.BIGrid;
import javax.baja.report.grid.GridModel;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGridToCsv exports an IGrid to CSV format
 * 
 */
@NiagaraType (
  agent=@AgentOn (
    types = { "report:IGrid" },
    requiredPermissions="r"
  )
)

// Override default values of BITableToCsv facets and encodeToString, both hidden.
@NiagaraProperties( {
  @NiagaraProperty( name="facets", 
                    type="baja:Facets", 
                    defaultValue="BFacets.DEFAULT", 
                    flags=4,
                    override=true
                  ),
  @NiagaraProperty( name="encodeToString", 
                    type="boolean", 
                    defaultValue="BBoolean.FALSE", 
                    flags=4, 
                    override=true
                  )                            
} )
public class BGridToCsv extends BITableToCsv 
{
  public static final Property facets = newProperty(4, BFacets.DEFAULT, null);
  public static final Property encodeToString = newProperty(4, BBoolean.FALSE, null);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridToCsv.class);  
  
  /**
   * @see com.tridium.file.exporters.BITableToCsv#export
   */
  public void export(ExportOp op) throws Exception 
  {
    // The op's target must be a grid that is also a component. Resolving it against itself, with
    // the op as context, yields the model.
    BIGrid grid = (BIGrid)op.get();
    BComponent gridComp = (BComponent)grid;
    GridModel model = grid.resolve(gridComp, op);

    OutputStreamWriter osw = new OutputStreamWriter(op.getOutputStream(),"UTF-8");
    PrintWriter out = new PrintWriter(osw);
    if ( getIncludeBOM() )
    {
      // byte order mark
      out.write(0xFEFF);
      // The flush sends the encoded mark to the op's stream at once, so it comes before anything
      // the inherited export writes there.
      out.flush();
    }
    
    if ( this.getIncludeHeaders() ) 
    {  
      // The header holds the grid name, slot path and current time, each ended by the configured
      // line ending, then a blank line. It is flushed for the same ordering reason.
      out.print(gridComp.getName());
      out.print(getLineEnding());
      out.print(gridComp.getSlotPath());
      out.print(getLineEnding());
      out.print(BAbsTime.now());
      out.print(getLineEnding());
      out.print(getLineEnding());
      out.flush();
    }
    // Cells arrive already formatted as strings, so the CSV body holds display text rather than
    // raw values.
    BDataTable table = BGridToText.makeTable(model, op);
    export(table, op);
  }

}
