package com.tridium.ace.app;

import com.tridium.ace.enums.BAcePrimitiveTypeEnum;

import javax.baja.sys.BValue;

/**
 * getValue holds the decoded value; readers cast it to the property's expected type.
 */
public interface ConfigValue
{
    /**
   * Retrieves the object value for this ConfigValue.
   */
    public BValue getValue();

    /**
   * Retrieves the prim type
   */
public BAcePrimitiveTypeEnum getPrimType();
}
