/*
 * Defines a frozen enumeration of three SQL join kinds, inner, left outer and right outer, with
 * ordinals 0, 1 and 2. Each kind is one shared constant, and both make methods look it up through
 * the range of innerJoin instead of building a new object.
 */
package com.tridium.orion.sql;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BJoin enumeration defines the basic join types common
 * for most Sql databases.  Inner Joins, Left and Right Outer
 * Joins.
 *
 * @see BSqlJoin
 *
 */
public final class BJoin extends BFrozenEnum {


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJoin.class);

////////////////////////////////////////////////////////////////
// BJoin
////////////////////////////////////////////////////////////////

  public static final int INNER_JOIN       = 0;
  public static final int LEFT_OUTER_JOIN  = 1;
  public static final int RIGHT_OUTER_JOIN = 2;

  public static final BJoin innerJoin      = new BJoin(INNER_JOIN);
  public static final BJoin leftOuterJoin  = new BJoin(LEFT_OUTER_JOIN);
  public static final BJoin rightOuterJoin = new BJoin(RIGHT_OUTER_JOIN);

  /**
   * Resolves an ordinal through the enum range; for example make(1) yields leftOuterJoin.
   */
  public static BJoin make(int ordinal) {
    return (BJoin)innerJoin.getRange().get(ordinal, false);
  }

  /**
   * Resolves a tag name to its constant through the same range.
   */
  public static BJoin make(String tag) {
    return (BJoin)innerJoin.getRange().get(tag);
  }


  /**
   * Private so the three constants above are the only instances.
   */
  private BJoin(int ordinal) {
    super(ordinal);
  }

  /**
   * Inner join is the default, matching the default joinKind of BSqlJoin.
   */
  public static final BJoin DEFAULT = innerJoin;

}

////////////////////////////////////////////////////////////////
// End BJoin
////////////////////////////////////////////////////////////////
