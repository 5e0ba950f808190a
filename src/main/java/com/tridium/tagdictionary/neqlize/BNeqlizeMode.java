/*
 * Frozen enum of three neqlize modes, traverseIfPossible, traverseOnly and selectOnly, with
 * ordinals 0, 1 and 2; traverseIfPossible is the default. Both make methods look instances up
 * through the range reached from the traverseIfPossible constant.
 */
package com.tridium.tagdictionary.neqlize;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An enum that defines the possible neqlize modes.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("traverseIfPossible"),
    @Range("traverseOnly"),
    @Range("selectOnly")
  },
  defaultValue = "traverseIfPossible"
)
public final class BNeqlizeMode
  extends BFrozenEnum
{
  public static final int TRAVERSE_IF_POSSIBLE = 0;
  public static final int TRAVERSE_ONLY = 1;
  public static final int SELECT_ONLY = 2;

  private BNeqlizeMode(int ordinal)
  {
    super(ordinal);
  }

  public static BNeqlizeMode make(int ordinal)
  {
    // Looks the mode up by ordinal in the enum's range, so for example 2 gives selectOnly.
    return (BNeqlizeMode)traverseIfPossible.getRange().get(ordinal, false);
  }

  public static BNeqlizeMode make(String tag)
  {
    // Looks the mode up by tag name, so for example "traverseOnly" gives the traverseOnly
    // constant.
    return (BNeqlizeMode)traverseIfPossible.getRange().get(tag);
  }

  public static final BNeqlizeMode traverseIfPossible = new BNeqlizeMode(TRAVERSE_IF_POSSIBLE);
  public static final BNeqlizeMode traverseOnly = new BNeqlizeMode(TRAVERSE_ONLY);
  public static final BNeqlizeMode selectOnly = new BNeqlizeMode(SELECT_ONLY);
  // DEFAULT is the same instance as traverseIfPossible, so an identity comparison with either one
  // succeeds.
  public static final BNeqlizeMode DEFAULT = traverseIfPossible;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNeqlizeMode.class);
}
