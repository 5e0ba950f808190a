// Stand-in for the developer driver framework's facet constants (com.tridium.ddf.IDdfFacetConst):
// the facets that tell the driver managers which properties of a driver's structs they show.
package com.tridium.ddf;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

public interface IDdfFacetConst
{
  /** The property is a column of the managers and a field of their dialogs. */
  BFacets MGR_INCLUDE = BFacets.make("mgrInclude", BBoolean.TRUE);
  /** Shown in the managers but not edited there. */
  BFacets MGR_READONLY = BFacets.make("mgrReadOnly", BBoolean.TRUE);
  /** A column that is hidden until chosen. */
  BFacets MGR_OPTIONAL_IN_TABLE = BFacets.make("mgrOptionalInTable", BBoolean.TRUE);
  /** A column that the edit dialog leaves out. */
  BFacets MGR_NOT_IN_DIALOG = BFacets.make("mgrNotInDialog", BBoolean.TRUE);
}
