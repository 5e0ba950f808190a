// Stand-in for the framework core's type schema (com.tridium.sys.schema): the type of a complex, with
// the frozen slots its class declares (its static Property/Action/Topic fields, superclasses' first).
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.Type;

public class ComplexType
  extends Type
{
  public ComplexType(Class<?> cls) { super(cls); }
  /** The type an introspector describes. */
  public ComplexType(ComplexIntrospector introspector) { super(introspector.getTypeClass()); }

  /** The frozen properties, in slot order (those of the superclasses first). */
  public javax.baja.sys.Property[] getFrozenProperties()
  {
    return getSlots().stream().filter(s -> s instanceof javax.baja.sys.Property).toArray(javax.baja.sys.Property[]::new);
  }

  /** The frozen slots by name; a slot a subclass declares again replaces the inherited one. */
  public NSlot[] getFrozenSlots()
  {
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = getTypeClass(); c != null; c = c.getSuperclass()) chain.add(0, c);
    Map<String, NSlot> slots = new LinkedHashMap<>();
    for (Class<?> c : chain)
      for (Field f : c.getDeclaredFields())
        if (Modifier.isStatic(f.getModifiers()) && javax.baja.sys.Slot.class.isAssignableFrom(f.getType()))
          try { f.setAccessible(true); Object s = f.get(null); if (s instanceof NSlot) slots.put(f.getName(), (NSlot)s); }
          catch (IllegalAccessException | RuntimeException ignore) {}
    return slots.values().toArray(new NSlot[0]);
  }
}
