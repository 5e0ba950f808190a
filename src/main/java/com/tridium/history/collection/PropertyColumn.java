package com.tridium.history.collection;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * PropertyColumn maps a record property as a column.  Unless a display
 * name is given, the display name of the column is given by the property
 * display name.
 *
 */
public class PropertyColumn
  extends com.tridium.bql.collection.PropertyColumn
  implements HistoryColumn
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * Construct without a parent.
   */
  public PropertyColumn(Property prop, String displayName, BFacets facets)
  {
    // Without a parent, the default display name comes from the property alone.
    this(null, prop, displayName, facets);
  }

  public PropertyColumn(BComplex parent, Property prop, String displayName, BFacets facets)
  {
    super(parent, prop);
    this.parent = parent;
    this.prop = prop;
    this.facets = facets;
    this.displayName = displayName;
  }

  private BComplex parent;
  private Property prop;
  private BFacets facets;
  private String displayName;

///////////////////////////////////////////////////////////////////////////
// Column
///////////////////////////////////////////////////////////////////////////

  public String getDisplayName(Context cx)
  {
    if (displayName != null) return displayName;
    return getDefaultDisplayName(cx);
  }

  public String getDefaultDisplayName(Context cx)
  {
    // With a parent, the parent's display name for the property is used, which can differ from the
    // property default.
    if (parent == null) return prop.getDefaultDisplayName(cx);
    else return parent.getDisplayName(prop, cx);
  }

  public BFacets getFacets()
  {
    // Facets given at construction take precedence over the property's own facets, even when they
    // are empty.
    if (facets != null) return facets;
    return prop.getFacets();
  }

}
