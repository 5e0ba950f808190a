package com.tridium.ace.app;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;

import javax.baja.sys.BValue;

/**
 * Immutable pair of a decoded config value and its primitive type; the no-argument form leaves
 * both null.
 */
public class AceConfigValue
  implements ConfigValue 
{

  public AceConfigValue() {  }

  public AceConfigValue ( BAcePrimitiveTypeEnum primType, BValue value ) 
  {
    this.primType = primType;
    this.value = value;
  }
  
  /**
    * Retrieves the object value for this ConfigValue.
    */
  public BValue getValue() 
  { 
    return this.value; 
  }

  /**
   * Retrieves the primitive type for this ConfigValue.
   */
  public BAcePrimitiveTypeEnum getPrimType() { return this.primType; }

  // Private Data 
  private BValue value;
  private BAcePrimitiveTypeEnum primType;
}
