/*
 * Container annotation that holds repeated OrionLinkedCursor annotations on one class.
 */
package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface OrionLinkedCursors 
{
  // Attributes ===============================================================

  public OrionLinkedCursor[] value();
}
