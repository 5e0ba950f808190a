/*
 * Declares a named index on a class. Repeated uses on one class are gathered into OrionIndexes.
 */
package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Repeatable(OrionIndexes.class)
public @interface OrionIndex 
{
  // Attributes ===============================================================

  public String name();
  
  /**
   * unique has no default, so every use must set it.
   */
  public boolean unique();
  
  /** String representation of BClustered */
  public String clustered() default "BClustered.unspecified";
  
  /**
   * fields defaults to an empty array.
   */
  public String[] fields() default {};
}
