// Stand-in for the framework's stub generator (com.tridium.util): gives a concrete class for an
// abstract class, so that an instance can be made to describe it. The stand-in generates no code:
// a concrete class is its own answer; an abstract one has none and is refused.
package com.tridium.util;

public final class AbstractStubGen
{
  public static Class<?> getConcreteClass(Class<?> cls) throws ClassNotFoundException
  {
    if (!java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) return cls;
    throw new ClassNotFoundException("no concrete stub for " + cls.getName());
  }
}
