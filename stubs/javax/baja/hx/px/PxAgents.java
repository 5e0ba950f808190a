// Part of the hx px renderer stand-in (host code): finds the hx agent of a widget or binding: the
// first agent of the base class that the registry lists for the object's type (its own type's
// agents come before its supertypes'). An agent class is made once, from its INSTANCE field or its
// no-argument constructor.
package javax.baja.hx.px;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

public final class PxAgents
{
  private PxAgents() {}

  /** The agent of the object that is an instance of the base class; null when none is listed. */
  public static Object make(BObject obj, Class<?> base)
  {
    for (AgentInfo a : Sys.getRegistry().getAgents(obj.getType().getTypeInfo()))
    {
      if (a.getAgentType() == null) continue;
      Class<?> c = a.getAgentType().getType().getTypeClass();
      if (base.isAssignableFrom(c)) return instance(c);
    }
    return null;
  }

  private static Object instance(Class<?> c)
  {
    return instances.computeIfAbsent(c, k -> {
      try
      {
        try { return k.getField("INSTANCE").get(null); }
        catch (NoSuchFieldException e)
        {
          java.lang.reflect.Constructor<?> ctor = k.getDeclaredConstructor();
          ctor.setAccessible(true);
          return ctor.newInstance();
        }
      }
      catch (ReflectiveOperationException e)
      {
        throw new IllegalStateException("Cannot make hx px agent " + k.getName(), e);
      }
    });
  }

  private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
}
