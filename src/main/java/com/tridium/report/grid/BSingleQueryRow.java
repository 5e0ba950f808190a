/*
 * A single-ord row that keeps its parent's one-ord row behavior and changes only its display text,
 * which becomes a localized label from the report lexicon.
 */
package com.tridium.report.grid;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BSingleQueryRow is a single row displayed as a query result row.
 *
 */
public class BSingleQueryRow
    extends BSingleRow
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSingleQueryRow.class);

///////////////////////////////////////////////////////////////////////////
// BObject
///////////////////////////////////////////////////////////////////////////  
  
  @Override
  public String toString(Context cx)
  {
    // Every instance shows the same label; neither the ord nor cx is consulted.
    return lex.getText(ROW_TEXT);
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private static Lexicon lex = Lexicon.make("report");
  private static final String ROW_TEXT = "compGridEditor.queryResultRow";
}
