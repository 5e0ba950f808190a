// Stand-in for the framework's remote calls (com.tridium.util.NiagaraRpcUtil): calls a method marked
// @NiagaraRpc (allowed on the transport) on the object an ord resolves to, with JSON arguments.
package com.tridium.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.Context;

public final class NiagaraRpcUtil
{
  private NiagaraRpcUtil() {}

  /** The method's return value; a trailing Context parameter gets the caller's context. */
  public static Optional<Object> rpc(TransportType transport, boolean secure, String remoteAddr, BOrd ord,
                                     String methodName, org.json.JSONArray arguments, Context cx)
    throws Exception
  {
    Object target = ord.get(null, cx);
    int argc = arguments == null ? 0 : arguments.length();
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
      {
        NiagaraRpc rpc = m.getAnnotation(NiagaraRpc.class);
        if (rpc == null || !m.getName().equals(methodName)) continue;
        boolean allowed = false;
        for (Transport t : rpc.transports()) allowed |= t.type() == transport;
        Class<?>[] ps = m.getParameterTypes();
        boolean withCx = ps.length == argc + 1 && ps[argc] == Context.class;
        if (!allowed || (ps.length != argc && !withCx)) continue;
        Object[] args = new Object[ps.length];
        for (int i = 0; i < argc; i++) args[i] = arguments.isNull(i) ? null : arguments.get(i);
        if (withCx) args[argc] = cx;
        m.setAccessible(true);
        try { return Optional.ofNullable(m.invoke(target, args)); }
        catch (InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
      }
    throw new NoSuchMethodException(methodName);
  }
}
