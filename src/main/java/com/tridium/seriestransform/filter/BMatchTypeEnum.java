package com.tridium.seriestransform.filter;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Match type: match all or match any.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("matchAll"),
    @Range("matchAny")
  },
  defaultValue = "matchAll"
)
public final class BMatchTypeEnum extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  /**
   * This constant is defined as an aid to developers.  It has
   * the same ordinal value as the first element in the def
   * tag list.
   */
  public static final int MATCH_ALL = 0;
  
  /**
   * This constant is defined as an aid to developers.  It has
   * the same ordinal value as the second element in the def
   * tag list.
   */
  public static final int MATCH_ANY = 1;
  
  /** BMatchTypeEnum constant for matchAll */
  public static final BMatchTypeEnum matchAll = new BMatchTypeEnum( MATCH_ALL );
  
  /** BMatchTypeEnum constant for matchAny */
  public static final BMatchTypeEnum matchAny = new BMatchTypeEnum( MATCH_ANY );
  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Factory method for BMatchTypeEnum.  Given an integer,
   * this method will return the corresponding singleton
   * instance.
   */
  public static BMatchTypeEnum make( int ordinal )
  {
    // Passing false to the range lookup is how an ordinal outside 0 and 1 is handled; matchAll is
    // used only to reach the shared range.
    return (BMatchTypeEnum) matchAll.getRange().get( ordinal, false );
  }

  /**
   * Factory method for BMatchTypeEnum.  Given a String,
   * this method will return the corresponding singleton
   * instance.  This method never returns null.  If there is
   * no constant for the given tag, then an exception is thrown.
   */  
  public static BMatchTypeEnum make( String tag ) 
  { 
    // The tag must be exactly "matchAll" or "matchAny".
    return (BMatchTypeEnum) matchAll.getRange().get( tag ); 
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BMatchTypeEnum.class );
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private BMatchTypeEnum( int ordinal )
  {
    super( ordinal );
  }

  /**
   * Default value instance.
   */
  public static final BMatchTypeEnum DEFAULT = matchAll;
  
}
