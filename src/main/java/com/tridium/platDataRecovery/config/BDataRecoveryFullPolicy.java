/*
 * Frozen enum with two choices for what happens when the data recovery store is full: flush
 * (ordinal 0, also the DEFAULT) or saveStation (ordinal 1). Both make methods look the value up in
 * the range of the flush constant, so an ordinal or a tag resolves to one of the two constants
 * declared here.
 */
package com.tridium.platDataRecovery.config;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Defines what to do when full to handle 
 *
 */
public final class BDataRecoveryFullPolicy extends BFrozenEnum
{
  public static final int FLUSH              = 0;
  public static final int SAVE_STATION       = 1;

  public static final BDataRecoveryFullPolicy flush       = new BDataRecoveryFullPolicy(FLUSH);
  public static final BDataRecoveryFullPolicy saveStation = new BDataRecoveryFullPolicy(SAVE_STATION);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryFullPolicy.class);

  public static BDataRecoveryFullPolicy make(int ordinal)
  {
    return (BDataRecoveryFullPolicy)flush.getRange().get(ordinal, false);
  }
  
  public static BDataRecoveryFullPolicy make(String tag)
  {
    return (BDataRecoveryFullPolicy)flush.getRange().get(tag);
  }

  /**
   * The private constructor keeps the values fixed to the two constants above.
   */
  private BDataRecoveryFullPolicy(int ordinal) { super(ordinal); }

  /** The default value */
  public static final BDataRecoveryFullPolicy DEFAULT = BDataRecoveryFullPolicy.flush;

}
