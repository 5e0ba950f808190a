// Stand-in for the framework's query engines (com.tridium.query.BProjCol): a projection column of an
// expression.
package com.tridium.query;

import javax.baja.query.BExpression;
import javax.baja.query.BProjectionColumn;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProjCol extends BProjectionColumn
{
  public BProjCol() {}
  public BProjCol(BExpression expr) { super(expr); }

  public static final Type TYPE = Sys.loadType(BProjCol.class);
  public Type getType() { return TYPE; }
}
