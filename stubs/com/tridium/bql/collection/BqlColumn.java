// Stand-in for the framework's BQL engine (com.tridium.bql.collection.BqlColumn): a column of a
// query's result table: name, display name, type, flags and facets.
package com.tridium.bql.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public abstract class BqlColumn implements Column
{
  public abstract String getName();
  public String getDisplayName(Context cx) { return getName(); }
  public abstract Type getType();
  public int getFlags() { return 0; }
  public BFacets getFacets() { return BFacets.NULL; }
}
