// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the "sys" channel; niagaraRpc
// calls a method marked @NiagaraRpc (allowed on fox) on the component of an ord on the other
// station. Arguments and result travel as text: String, Integer, Long, Boolean, Double, or a list
// of strings (lines).
package com.tridium.fox.sys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;

import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSysChannel
  extends BFoxChannel
{
  public BSysChannel() { super("sys"); }

  /** Call the method on the component of the ord on the other station; empty when it returned null. */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> niagaraRpc(BOrd ord, String method, Object... args) throws Exception
  {
    FoxRequest req = makeRequest("rpc");
    req.add("ord", ord.toString());
    req.add("method", method);
    for (Object a : args) req.add(encode("arg", a));
    FoxResponse resp = sendSync(req);
    String err = resp.getString("err", null);
    if (err != null) throw new Exception(err);
    FoxTuple ret = resp.getOptional("return");
    return Optional.ofNullable((T)decode(ret));
  }

  public FoxResponse process(FoxRequest req) throws Exception
  {
    if (!req.command.equals("rpc")) throw new InvalidCommandException(req.command);
    FoxResponse resp = new FoxResponse(req);
    try
    {
      Object target = BOrd.make(req.getString("ord")).get(Sys.getStation());
      FoxTuple[] ts = req.list("arg");
      Object[] args = new Object[ts.length];
      for (int i = 0; i < ts.length; i++) args[i] = decode(ts[i]);
      Method m = find(target.getClass(), req.getString("method"), args.length);
      Object ret = m.invoke(target, args);
      if (ret != null) resp.add(encode("return", ret));
    }
    catch (Exception e)
    {
      resp.add("err", String.valueOf(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
    }
    return resp;
  }

  private static Method find(Class<?> cls, String name, int argc) throws NoSuchMethodException
  {
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
      {
        NiagaraRpc rpc = m.getAnnotation(NiagaraRpc.class);
        if (rpc == null || !m.getName().equals(name) || m.getParameterCount() < argc) continue;
        for (Transport t : rpc.transports())
          if (t.type() == TransportType.fox) { m.setAccessible(true); return m; }
      }
    throw new NoSuchMethodException(name);
  }

  private static FoxTuple encode(String name, Object v)
  {
    if (v instanceof List) return new FoxString(name, "l" + String.join("\n", (List<String>)v));
    char t = v instanceof Integer ? 'i' : v instanceof Long ? 'j' : v instanceof Boolean ? 'b' : v instanceof Double ? 'd' : 's';
    return new FoxString(name, t + String.valueOf(v));
  }

  private static Object decode(FoxTuple t)
  {
    if (!(t instanceof FoxString)) return null;
    String s = ((FoxString)t).value, v = s.substring(1);
    switch (s.charAt(0))
    {
      case 'i': return Integer.valueOf(v);
      case 'j': return Long.valueOf(v);
      case 'b': return Boolean.valueOf(v);
      case 'd': return Double.valueOf(v);
      case 'l': return v.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(v.split("\n")));
      default: return v;
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysChannel.class);
}
