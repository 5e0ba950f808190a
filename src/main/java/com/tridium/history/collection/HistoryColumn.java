/*
 * Column contract for history tables: besides the Column metadata, each method takes a record
 * object and returns that column's value, as an object or a primitive, or its flags and facets.
 */
package com.tridium.history.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public interface HistoryColumn
  extends Column
{
  String getDefaultDisplayName(Context cx);

  BObject get(BObject record);

  String getString(BObject record);

  double getDouble(BObject record);

  float getFloat(BObject record);

  boolean getBoolean(BObject record);

  int getInt(BObject record);

  long getLong(BObject record);

  int getFlags(BObject record);

  BFacets getFacets(BObject record);
}
