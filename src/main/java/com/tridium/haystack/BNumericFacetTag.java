package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BNumericPoint;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Defines a numeric facet tag that is only valid for a numeric point.
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition", defaultValue = "new BIsTypeCondition(BNumericPoint.TYPE)",
  override = true
)
public abstract class BNumericFacetTag 
  extends BTagInfo
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //-------------------------------------------------------------------
  // Property "validity"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BNumericPoint.TYPE), null);
  
  //-------------------------------------------------------------------
  // Type
  //-------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  
  /** The {@code Type} singleton for this class. */
  public static final Type TYPE = Sys.loadType(BNumericFacetTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
