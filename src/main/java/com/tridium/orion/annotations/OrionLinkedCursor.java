package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/**
 * This annotation declares a linked cursor.  The linked cursor
 * is the result of scanning the given type and joining through
 * the given link.
 * For example:  A type named Foo has a property named "link"
 * which references a Bar.  If you want a cursor that will
 * scan all objects that have a "link" reference to any Bar object,
 * you'd use an OrionLinkedCursor as follows:
 * 
 * {@code @OrionLinkedCursor(name="barsLinkedFromFoo", type="Foo", link="link")}
 */
@Target(ElementType.TYPE)
@Repeatable(OrionLinkedCursors.class)
public @interface OrionLinkedCursor 
{
  // Attributes ===============================================================

  public String name();
  
  /**
   * The type that holds the link property.
   */
  public String type();
  
  /**
   * The property on that type which references this type.
   */
  public String link();
}
