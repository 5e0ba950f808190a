// Stand-in for the fox protocol's RPC helper (com.tridium.fox.util.FoxRpcUtil): the stand-in
// station has no remote proxies, so an RPC on a component calls its public method of that
// name on the local instance; "silent" means a failure gives an empty result.
package com.tridium.fox.util;

import java.lang.reflect.Method;
import java.util.Optional;

import javax.baja.sys.BComponent;

public final class FoxRpcUtil
{
  private FoxRpcUtil() {}

  /**
   * Call the method of the given name with the arguments; parameters past the arguments
   * (the context an RPC method takes last) get null. Empty when there is no such method,
   * it fails or returns null.
   */
  public static Optional<Object> doSilentRpc(BComponent target, String methodName, Object... args)
  {
    if (target == null) return Optional.empty();
    Object[] given = args == null ? new Object[0] : args;
    for (Method m : target.getClass().getMethods())
    {
      if (!m.getName().equals(methodName) || m.getParameterCount() < given.length) continue;
      Object[] call = new Object[m.getParameterCount()];
      System.arraycopy(given, 0, call, 0, given.length);
      try
      {
        return Optional.ofNullable(m.invoke(target, call));
      }
      catch (Exception e)
      {
        return Optional.empty();
      }
    }
    return Optional.empty();
  }
}
