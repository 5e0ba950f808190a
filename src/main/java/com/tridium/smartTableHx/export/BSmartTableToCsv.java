/*
 * Writes a smart table's TableContents, taken from the BExportData carried by the export op, as
 * UTF-8 delimited text. The delimiter is checked first. After that come an optional byte order
 * mark and an optional header row built from the column cells. Then one line is written for each
 * visible row. Every cell is formula-escaped and then goes either through printValue or, in legacy
 * mode, through manual character replacement or quoting.
 */
package com.tridium.smartTableHx.export;

import com.tridium.file.exporters.BITableToCsv;
import com.tridium.smartTableHx.TableContents;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.file.ExportOp;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is an HX version of BTableToCsv for SmartTables that uses a local TableContent.
 *
 */
@NiagaraType(
  agent = @AgentOn( types = { "report:IGrid" }, requiredPermissions = { "r" } )
)

@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "facets",
      type = "baja:Facets",
      defaultValue = "BFacets.DEFAULT",
      flags = Flags.HIDDEN,
      override = true
    ),
    @NiagaraProperty(
      name = "encodeToString",
      type = "boolean",
      defaultValue = "BBoolean.FALSE",
      flags = Flags.HIDDEN,
      override = true
    )
  }
)
public class BSmartTableToCsv
  extends BITableToCsv
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property facets = newProperty(Flags.HIDDEN, BFacets.DEFAULT, null);
  public static final Property encodeToString = newProperty(Flags.HIDDEN, BBoolean.FALSE, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTableToCsv.class);

  @Override
  public void export(ExportOp op)
  {
    // This check runs before any output, so a rejected delimiter leaves the stream empty.
    if (delimiterContainsFunctionCharacter(getDelimiter()))
      throw new IllegalArgumentException("+, -, =, @ cannot be part of delimiter");
    // The op target must be a BExportData, otherwise this cast throws ClassCastException.
    BExportData data = (BExportData )op.get();
    TableContents contents = data.getTableContents();
    
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), StandardCharsets.UTF_8));
    if (getIncludeBOM())
    {
      // U+FEFF is written as the three UTF-8 bytes EF BB BF.
      out.print('\uFEFF');
      out.flush();
    }
    
    // The delimiter is printed only between cells, so cells A and B with ';' give A;B with no
    // leading delimiter.
    boolean writtenOnce = false;
    if (getIncludeHeaders())
    {
      TableContents.Tr cols = contents.columns;
      for(int i = 0; i < cols.td.size(); i++)
      {
        TableContents.Td td = cols.td.get(i);
        String name = td.text;
        
        if (writtenOnce) 
          out.print(getDelimiter());
        name = escapeFormulas(name);
        if (LEGACY_CSV_ENCODING)
        {
          // Legacy headers are never quoted; instead, My "A",B becomes My 'A'_B.
          name = name.replace(',', '_');
          name = name.replace('"', '\'');
          out.print(name);
        }
        else
          printValue(name, out);
        writtenOnce = true;
      }
      // An empty column list writes no header line at all.
      if (writtenOnce) out.print(getLineEnding());
    }

    
    for(int i = 0; i < contents.tr.size(); i++)
    {
      TableContents.Tr tr = contents.tr.get(i);
      // Hidden rows are dropped completely and leave no blank line.
      if (tr.hidden) continue;
      writtenOnce = false;
      for(int j = 0; j < tr.td.size(); j++)
      {
        TableContents.Td td = tr.td.get(j);
        String text = td.text;
        
        if (writtenOnce) out.print(getDelimiter());
        text = escapeFormulas(text);
        if (LEGACY_CSV_ENCODING)
        {
          // Cells are quoted only when they contain the delimiter or a single quote, and inner
          // double quotes are doubled, so a"b;c becomes "a""b;c".
          if ( text.contains(getDelimiter()) || text.contains("'") )
          {
            out.print('"');
            out.print(TextUtil.replace(text, "\"", "\"\""));
            out.print('"');
          }
          else
          {
            out.print(text);
          }
        }
        else
          printValue(text, out);
        writtenOnce = true;
      }
      // A row with no cells still produces an empty line.
      out.print(getLineEnding());
    }
    // The writer is flushed but not closed, so the output stream stays open.
    out.flush();
  }

}
