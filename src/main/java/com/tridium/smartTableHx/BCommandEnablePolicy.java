/*
 * A frozen enumeration of when a table command is enabled, with seven members from empty (0) to
 * alwaysOrAnySelection (6). Each member is a singleton built from its ordinal. Both make methods
 * look members up in the enumeration's range, reached through the empty member, and DEFAULT is
 * empty.
 */
package com.tridium.smartTableHx;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCommandEnablePolicy
  extends BFrozenEnum
{
    public static BCommandEnablePolicy make(int ordinal)
    {
        // The range of any member covers the whole enumeration, so empty serves only as a handle
        // to it; make(3) returns multiSelection.
        return (BCommandEnablePolicy)empty.getRange().get(ordinal, false);
    }

    public static BCommandEnablePolicy make(String tag)
    {
        return (BCommandEnablePolicy)empty.getRange().get(tag);
    }

    private BCommandEnablePolicy(int ordinal) { super(ordinal); }

//Ordinals
  public static final int EMPTY = 0;
  /**
   * Ordinals run consecutively from 0 and must stay in step with the singleton constants below.
   */
  public static final int SINGLE_SELECTION = 1;
  public static final int DOUBLE_SELECTION = 2;
  public static final int MULTI_SELECTION = 3;
  public static final int ANY_SELECTION = 4;
  public static final int ALWAYS = 5;
  public static final int ALWAYS_OR_ANY_SELECTION = 6;

    public static final BCommandEnablePolicy empty = new BCommandEnablePolicy(EMPTY);
    public static final BCommandEnablePolicy singleSelection = new BCommandEnablePolicy(SINGLE_SELECTION);
    public static final BCommandEnablePolicy doubleSelection = new BCommandEnablePolicy(DOUBLE_SELECTION);
    public static final BCommandEnablePolicy multiSelection = new BCommandEnablePolicy(MULTI_SELECTION);
    public static final BCommandEnablePolicy anySelection = new BCommandEnablePolicy(ANY_SELECTION);
    public static final BCommandEnablePolicy always = new BCommandEnablePolicy(ALWAYS);
    public static final BCommandEnablePolicy alwaysOrAnySelection = new BCommandEnablePolicy(ALWAYS_OR_ANY_SELECTION);

    public static final BCommandEnablePolicy DEFAULT = empty;

    //Class
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCommandEnablePolicy.class);
}
