package com.tridium.obix.driver.util;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixTuningPolicyMap is a TuningPolicyMap with default of 
 * BObixTuningPolicy.
 *
 */
@NiagaraType
@NiagaraProperty(name = "defaultPolicy", type="driver:TuningPolicy",
                 defaultValue="new BObixTuningPolicy()", override = true)
public class BObixTuningPolicyMap
    extends BTuningPolicyMap
{
  ///////////////////////////////////////////////////////////////
  // Property "defaultPolicy"
  ///////////////////////////////////////////////////////////////

  /**
   * The defaultPolicy property.
   */
  public static final Property defaultPolicy = newProperty(0, new BObixTuningPolicy(), null);

  /**
   * isChildLegal method defines what type of TuningPolicies can live
   * under this class.
   */
  public boolean isChildLegal(BComponent child)
  {
    // Only oBIX tuning policies may be added as children; other policy types are rejected.
    return child instanceof BObixTuningPolicy;
  }

  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    /**
     * Returns the type of the implementing class.
     */
    @Override
    public Type getType()
    { 
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixTuningPolicyMap.class);


}
