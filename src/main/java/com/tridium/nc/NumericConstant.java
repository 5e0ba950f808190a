package com.tridium.nc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a name of {@link CloudConstantNames} whose value in a cloud protocol is a number, looked
 * up with BCloudDevice.getNumericConstant rather than getConstant.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NumericConstant
{
}
