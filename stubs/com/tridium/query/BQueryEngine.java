// Stand-in for the framework's query engines (com.tridium.query.BQueryEngine): compiles a query
// against the object its base ord resolves to (a database...) into a query that can be run.
package com.tridium.query;

import javax.baja.naming.BOrd;
import javax.baja.query.BQuery;
import javax.baja.query.QueryRuntimeException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BQueryEngine extends BObject
{
  protected BQueryEngine() { this(BOrd.NULL); }
  protected BQueryEngine(BOrd baseOrd) { this.baseOrd = baseOrd; }

  public BOrd getBaseOrd() { return baseOrd; }

  public BICompiledQuery compile(BQuery query) throws QueryRuntimeException { return doCompile(query); }

  public abstract BICompiledQuery doCompile(BQuery query) throws QueryRuntimeException;

  public static final Type TYPE = Sys.loadType(BQueryEngine.class);
  public Type getType() { return TYPE; }

  protected BOrd baseOrd;
}
