/*
 * Produces column values by evaluating a path expression against each record. The constructor
 * parses the path and evaluates it once against a base object; a null result stops construction,
 * and the runtime type of a non-null result becomes the column type. Per-record getters
 * re-evaluate the path each time and cast the result to the type the getter needs.
 */
package com.tridium.history.collection;

import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.expression.BPath;
import com.tridium.bql.expression.ExprEngine;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * PathColumn maps a BPath expression to a column.
 *
 */
public class PathColumn
    extends BqlColumn
    implements HistoryColumn
{

  private BObject base;
  private String pathString;
  private BPath expr;
  private BFacets facets;
  private Type type;
  private String displayName;

  public PathColumn(BObject base, String pathString, String displayName, BFacets facets)
  {
    this.displayName = displayName;
    this.base = base;
    this.pathString = pathString;
    this.facets = facets;
    this.expr = new BPath(pathString);

    // do a test evaluation to resolve type
    BObject o = ExprEngine.instantEval(expr, base, null);
    if (o == null) throw new BajaRuntimeException("Invalid path: " + pathString);
    this.type = o.getType();

  }

//////////////////////////////////////////////////////////////////////////
// Column
//////////////////////////////////////////////////////////////////////////

  public String getName()
  {
    return pathString;
  }

  public String getDisplayName(Context cx)
  {
    if (displayName != null) return displayName;
    return getDefaultDisplayName(cx);
  }

  public String getDefaultDisplayName(Context cx)
  {
    // The default name is resolved against base rather than any particular record.
    return expr.getPath().getDisplayName(base, cx);
  }

  public Type getType()
  {
    return type;
  }

  public int getFlags()
  {
    return 0;
  }

  public BFacets getFacets()
  {
    // Column facets fall back to BFacets.NULL when none were given.
    return facets == null ? BFacets.NULL : facets;
  }

///////////////////////////////////////////////////////////////////////////
// TableRow accessor
///////////////////////////////////////////////////////////////////////////

  public BObject get(BObject target)
  {
    // Evaluated afresh on each call; no value is cached.
    return expr.evaluate(target, null);
  }

  public String getString(BObject target)
  {
    BObject o = get(target);
    // Each typed getter casts the value directly, so a value of another type throws
    // ClassCastException.
    return ((BString)o).getString();
  }

  public double getDouble(BObject target)
  {
    BObject o = get(target);
    return ((BDouble)o).getDouble();
  }

  public float getFloat(BObject target)
  {
    BObject o = get(target);
    return ((BFloat)(Object)o).getFloat();
  }

  public boolean getBoolean(BObject target)
  {
    BObject o = get(target);
    return ((BBoolean)o).getBoolean();
  }

  public int getInt(BObject target)
  {
    BObject o = get(target);
    return ((BInteger)o).getInt();
  }

  public long getLong(BObject target)
  {
    BObject o = get(target);
    return ((BLong)(Object)o).getLong();
  }

  public int getFlags(BObject target)
  {
    // Per-record flags are always 0 and per-record facets always BFacets.NULL, whatever facets the
    // column was given.
    return 0;
  }

  public BFacets getFacets(BObject target)
  {
    return BFacets.NULL;
  }

}
