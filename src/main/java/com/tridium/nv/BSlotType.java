/*
 * Defines a frozen enum with three ordinals, 0 for property, 1 for action and 2 for topic, each
 * held by one shared constant. The factories resolve an ordinal or tag through the enum range, and
 * the predicates test identity against the constants.
 */
package com.tridium.nv;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSlotType is a frozen enum for the type of a slot (either a property, action, or topic).
 */
public final class BSlotType
  extends BFrozenEnum {

  ////////////////////////////////////////////////////////////////
  // Enum Range
  ////////////////////////////////////////////////////////////////

  public static final int PROPERTY = 0;
  public static final int ACTION = 1;
  public static final int TOPIC = 2;

  public static final BSlotType property = new BSlotType(PROPERTY);
  public static final BSlotType action = new BSlotType(ACTION);
  public static final BSlotType topic = new BSlotType(TOPIC);

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSlotType.class);

  ////////////////////////////////////////////////////////////////
  // Factories
  ////////////////////////////////////////////////////////////////

  public static BSlotType make(int ordinal) {
    // The range is shared by every constant, so property serves only as a handle to reach it.
    return (BSlotType) property.getRange().get(ordinal, false);
  }

  public static BSlotType make(String tag) {
    return (BSlotType) property.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private BSlotType(int ordinal)
  {
    super(ordinal);
  }

  ////////////////////////////////////////////////////////////////
  // Convenience
  ////////////////////////////////////////////////////////////////

  public static final BSlotType DEFAULT = property;
  /**
   * Identity comparison holds because the private constructor leaves these three constants as the
   * only instances made here.
   */
  public boolean isProperty() {return this == property;}
  public boolean isAction() {return this == action;}
  public boolean isTopic() {return this == topic;}

}
