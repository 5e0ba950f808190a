package com.tridium.orion.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Target;

/**
 * This annotation is a declared
 * cursor to backward references.
 * 
 * name: the name of the cursor.
 * type: the type holding the referencing slot.
 * ref: the referencing slot.
 * 
 * For example:
 * 
 * {@code @OrionRefCursor(name="bars", type="Link", ref="foo")}
 */
@Target(ElementType.TYPE)
@Repeatable(OrionRefCursors.class)
public @interface OrionRefCursor 
{
  // Attributes ===============================================================

  public String name();
  
  /**
   * The type that declares the referring slot.
   */
  public String type();
  
  /**
   * The slot on that type whose references are followed back.
   */
  public String ref();
}
