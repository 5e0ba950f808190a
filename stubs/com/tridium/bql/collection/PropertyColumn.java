// Stand-in for the framework's BQL engine (com.tridium.bql.collection.PropertyColumn): a column that
// reads one property (by name) of each row's object.
package com.tridium.bql.collection;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class PropertyColumn extends BqlColumn
{
  public PropertyColumn(BComplex parent, Property prop) { this.parent = parent; this.prop = prop; }

  public String getName() { return prop.getName(); }
  public Property getProperty() { return prop; }
  public Type getType() { return prop.getType(); }
  public int getFlags() { return parent == null ? prop.getDefaultFlags() : parent.getFlags(prop); }
  public BFacets getFacets() { return prop.getFacets(); }

  public BObject get(BObject row) { return ((BComplex)row).get(prop.getName()); }
  public String getString(BObject row) { return get(row).toString(); }
  public double getDouble(BObject row) { return ((BNumber)get(row)).getDouble(); }
  public float getFloat(BObject row) { return (float)getDouble(row); }
  public boolean getBoolean(BObject row) { return ((BBoolean)get(row)).getBoolean(); }
  public int getInt(BObject row) { return (int)getDouble(row); }
  public long getLong(BObject row) { return (long)getDouble(row); }
  public int getFlags(BObject row) { return ((BComplex)row).getFlags(((BComplex)row).getSlot(prop.getName())); }
  public BFacets getFacets(BObject row) { return ((BComplex)row).getSlotFacets(((BComplex)row).getSlot(prop.getName())); }
  public String getDefaultDisplayName(Context cx) { return prop.getDefaultDisplayName(cx); }

  private final BComplex parent;
  private final Property prop;
}
