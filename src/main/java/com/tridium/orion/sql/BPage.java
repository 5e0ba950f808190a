package com.tridium.orion.sql;

import javax.baja.query.BQueryNode;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPage specifies the range of records in a query to be returned.
 * With respect to <i>MySql</i>:
 *
 * <ul>
 * <li> It models the <i>LIMIT</i> clause.  If limit is non-zero then the
 *  number of records returned will be at most <i>limit</i>.
 * <li> It models the <i>OFFSET</i> clause.  If non-zero <i>offset</i>
 *      records are skipped.
 * </ul>
 *
 */
public class BPage
  extends BQueryNode
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   *  Defines the <i>OFFSET</i> clause of a LIMIT query.
   * @return the offset.
   */
  public int getOffset() { return getInt(offset); }

  /**
   * Set the offset.
   * @param v is the number of records to skip.
   */
  public void setOffset(int v) { setInt(offset,v,null); };

  /** Slot for the <i>offset</i> property.
   * @see #getOffset
   * @see #setOffset
   */
  public static final Property offset = newProperty(0, 0, null);

  /**
   *  Defines the <i>LIMIT</i>.
   * @return the limit.
   */
  public int getLimit() { return getInt(limit); }

  /**
   * Set the limit
   * @param v is the limit
   */
  public void setLimit(int v) { setInt(limit,v,null); };

  /** Slot for the <i>limit</i> property.
   * @see #getLimit
   * @see #setLimit
   */
  public static final Property limit = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPage.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor for deserialization
   */
  public BPage() { }

  /**
   * Both values are stored as given, with no range check. Per the class comment, a zero limit
   * leaves the row count unbounded and a zero offset skips nothing. For example, BPage(20, 10)
   * skips 20 records and returns at most 10, which are records 21 to 30.
   */
  public BPage(int offset, int limit)  {
    setOffset(offset);
    setLimit(limit);
  }

}

////////////////////////////////////////////////////////////////
// End BPage
////////////////////////////////////////////////////////////////
