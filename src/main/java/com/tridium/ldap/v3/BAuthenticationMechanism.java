package com.tridium.ldap.v3;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The type of SASL mechanisms to be used.
 *
 */
public final class BAuthenticationMechanism
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Ordinal for none.
   */
  public static final int NONE = 0;
  
  /**
   * Ordinal for simple.
   */
  public static final int SIMPLE = 1;
  
  /**
   * Ordinal for cramMd5.
   */
  public static final int CRAM_MD_5 = 2;
  
  /**
   * Ordinal for digestMd5.
   */
  public static final int DIGEST_MD_5 = 3;

  /**
   * BAuthenticationMechanism constant (none).
   */
  public static final BAuthenticationMechanism none = new BAuthenticationMechanism(NONE);
  
  /**
   * BAuthenticationMechanism constant (simple).
   */
  public static final BAuthenticationMechanism simple = new BAuthenticationMechanism(SIMPLE);
  
  /**
   * BAuthenticationMechanism constant (cramMd5).
   */
  public static final BAuthenticationMechanism cramMd5 = new BAuthenticationMechanism(CRAM_MD_5);
  
  /**
   * BAuthenticationMechanism constant (digestMd5).
   */
  public static final BAuthenticationMechanism digestMd5 = new BAuthenticationMechanism(DIGEST_MD_5);
  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Return the Type for this instance class.
   */
  public static final Type TYPE = Sys.loadType(BAuthenticationMechanism.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a dynamic enum instance.
   */
  public static BAuthenticationMechanism make(int ordinal)
  {
    // With false as the second argument, an unknown ordinal is not turned into a dynamic value,
    // and the result is then cast to this type.
    return (BAuthenticationMechanism)none.getRange().get(ordinal, false);
  }
  
  /**
   * Make a dynamic enum instance.
   */
  public static BAuthenticationMechanism make(String tag)
  {
    // The tag is looked up in the same frozen range as the ordinal-based make.
    return (BAuthenticationMechanism)none.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BAuthenticationMechanism(int ordinal) { super(ordinal); }
  
  /**
   * The default mechanism is none.
   */
  public static final BAuthenticationMechanism DEFAULT = none;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
