package com.tridium.seriestransform;

import javax.baja.collection.Column;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * Convenience class representing a column by name, display name, type, and flags.
 */
public class SeriesColumn
  implements Column
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Public constructor
   */
  public SeriesColumn(String name, String dispName, Type type, int flags, BFacets facets)
  {
    // Values are stored as passed, with no checks; facets may be null, and the display name is
    // returned unchanged for every context.
    this.name = name;
    this.dispName = dispName;
    this.type = type;
    this.flags = flags;
    this.facets = facets;
  }

////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////

  /**
   * Get the column display name. The context is ignored.
   */
  public String getDisplayName(Context cx) { return dispName; }

  /**
   * Get the name of the column.
   */
  public String getName() { return name; }

  /**
   * Get the specific type of the column.
   */
  public Type getType() { return type; }

  /**
   * Get the flags which annotate the column.
   */
  public int  getFlags() { return flags; }

  /**
   * Get the column's facets.  This may be null.
   */
  public BFacets getFacets() { return facets; }

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  /**
   * Column name constant
   */
  public static final String COL_TIMESTAMP = BHistoryRecord.timestamp.getName();

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final String name;
  /**
   * All fields are final, so a column's name cannot change after SeriesTransformColumns has
   * indexed it by name.
   */
  private final String dispName;
  private final Type type;
  private final int flags;
  private final BFacets facets;

}
