/*
 * A frozen enum of six selection conditions, with ordinals 0 to 5, that is passed along with each
 * command to addCommand on the command-bound tables. Instances are fixed here; make looks them up
 * by ordinal or tag through the enum's range.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCommandEnablePolicy is a BFrozenEnum specifying selection states in a table
 * which tell a command bar (or any kind of command menu) to enable or disable commands.
 */
public final class BCommandEnablePolicy
  extends BFrozenEnum
{

  /**
   * These ordinals run from 0 without gaps and each one backs exactly one instance below.
   */
  public static final int EMPTY                  = 0;
  public static final int SINGLE_SELECTION       = 1;
  public static final int DOUBLE_SELECTION       = 2;
  public static final int MULTI_SELECTION        = 3;
  public static final int ANY_SELECTION          = 4;
  public static final int ALWAYS                 = 5;

  /**
   * Each instance is built from its matching ordinal constant.
   */
  public static final BCommandEnablePolicy empty           = new BCommandEnablePolicy(EMPTY);
  public static final BCommandEnablePolicy singleSelection = new BCommandEnablePolicy(SINGLE_SELECTION);
  public static final BCommandEnablePolicy doubleSelection = new BCommandEnablePolicy(DOUBLE_SELECTION);
  public static final BCommandEnablePolicy multiSelection  = new BCommandEnablePolicy(MULTI_SELECTION);
  public static final BCommandEnablePolicy anySelection    = new BCommandEnablePolicy(ANY_SELECTION);
  public static final BCommandEnablePolicy always          = new BCommandEnablePolicy(ALWAYS);

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static final BCommandEnablePolicy DEFAULT = empty;

  /**
   * Both lookups go through the range of empty, which covers all six instances of this enum.
   */
  public static BCommandEnablePolicy make(int ordinal) { return (BCommandEnablePolicy)empty.getRange().get(ordinal, false); }
  public static BCommandEnablePolicy make(String tag) { return (BCommandEnablePolicy)empty.getRange().get(tag); }

  /**
   * The private constructor keeps these six instances the only ones.
   */
  private BCommandEnablePolicy(int ordinal) { super(ordinal); }
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCommandEnablePolicy.class);
}
