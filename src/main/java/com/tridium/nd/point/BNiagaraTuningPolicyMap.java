package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraTuningPolicyMap holds the tuning policies
 * for Niagara proxy points.
 */
public class BNiagaraTuningPolicyMap
    extends BTuningPolicyMap
{
  ///////////////////////////////////////////////////////////////
  // Property
  ///////////////////////////////////////////////////////////////

  /**
   * Slot for the default proxy tuning policy.
   */
  public static final Property defaultPolicy = newProperty(0, new BNiagaraTuningPolicy());

  ////////////////////////////////////////////////////////////////
  // BTuningPolicyMap
  ////////////////////////////////////////////////////////////////
/**
 * Get the BNiagaraTuningPolicyMap type
 */
  @Override
  public Type getType()
  {
    // TYPE is loaded once per class and shared by every map instance.
    return TYPE;
  }

  // Type of the component
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicyMap.class);

  // Only Niagara tuning policies may be added to this map
  public boolean isChildLegal(BComponent child) {
    // Returning false rejects the child, so only BNiagaraTuningPolicy and its subclasses can be
    // added as policies.
    return child instanceof BNiagaraTuningPolicy;
  }
}
