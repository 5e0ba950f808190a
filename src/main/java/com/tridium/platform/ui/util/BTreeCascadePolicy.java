package com.tridium.platform.ui.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A value object that enumerates different policies for handling
 * cascade-selections in a tree.
 */
public final class BTreeCascadePolicy extends BFrozenEnum
{
  /*-
  enum BTreeCascadePolicy
  {
    "0:Never"
    "1:On True"
    "2:On False" 
    "3:Always"
  }
  -*/

///////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////
  
/**
   * Ordinal value for the NEVER enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#NEVER
   */
  public final static int NEVER = 0;
  
/**
   * Ordinal value for the ON_TRUE enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ON_TRUE
   */
  public final static int ON_TRUE = 1;
  
/**
   * Ordinal value for the ON_FALSE enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ON_FALSE
   */
  public final static int ON_FALSE = 2;
  
/**
   * Ordinal value for the ALWAYS enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ALWAYS
   */
  public final static int ALWAYS = 3;
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
    
/**
   * Singleton for the NEVER enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#NEVER
   */
  public final static BTreeCascadePolicy never = new BTreeCascadePolicy(NEVER);
  
/**
   * Singleton for the ON_TRUE enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ON_TRUE
   */
  public final static BTreeCascadePolicy onTrue = new BTreeCascadePolicy(ON_TRUE);
  
/**
   * Singleton for the ON_FALSE enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ON_FALSE
   */
  public final static BTreeCascadePolicy onFalse = new BTreeCascadePolicy(ON_FALSE);
  
/**
   * Singleton for the ALWAYS enum value.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#ALWAYS
   */
  public final static BTreeCascadePolicy always = new BTreeCascadePolicy(ALWAYS);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
  /**
   * Factory method from int.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#NEVER
   */
  public static BTreeCascadePolicy make(int ordinal)
  {
    // The returned values come from the range of this enum, whose entries are the four constants
    // above.
    return (BTreeCascadePolicy)never.getRange().get(ordinal, false);
  }

  /**
   * Factory method from string.
   */
  public static BTreeCascadePolicy make(String tag)
  {
    return (BTreeCascadePolicy)never.getRange().get(tag);
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
/**
   * The {@code Type} for this object's class.
   * @see com.tridium.platform.ui.util.BTreeCascadePolicy#getType()
   */
  public static final Type TYPE = Sys.loadType(BTreeCascadePolicy.class);

////////////////////////////////////////////////////////////////
// Private Constructor
////////////////////////////////////////////////////////////////
  
  private BTreeCascadePolicy(int ordinal)
  {
    super(ordinal);
  }

  /**
   * When no policy is given, the tree never cascades.
   */
  public static final BTreeCascadePolicy DEFAULT = never;

  /**
   * Never always gives false, Always always gives true, On True cascades only for true and On
   * False only for false. The comparison is by identity, so it relies on the values being these
   * singleton constants.
   */
  public boolean cascade(boolean state)
  {
    return this == always
      || (this == onTrue  && state)
      || (this == onFalse && !state);
  }
} // BTreeCascadePolicy
