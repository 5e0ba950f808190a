package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

import javax.baja.nre.annotations.Facet;

/**
 * This annotation is attached to Orion classes to declare
 * a property with its name, referenced type, flags and facets.
 */
@Target(ElementType.TYPE)
@Repeatable(OrionProperties.class)
public @interface OrionProperty 
{
  // Attributes ===============================================================

  public String name();
  
  /**
   * Names the type that the property refers to.
   */
  public String refType();
  
  /**
   * Slot flags passed to the property; zero means no flags.
   */
  public int flags() default 0;
  
  public Facet[] facets() default {};
}
