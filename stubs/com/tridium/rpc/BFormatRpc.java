// Stand-in for the framework's format RPC (com.tridium.rpc.BFormatRpc): formats values at the station
// for a client; a format that fails gives ERROR.
package com.tridium.rpc;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BFormatRpc
  extends BObject
{
  /** What a format that cannot run gives. */
  public static final String ERROR = "%err%";

  /** Each info's format (a BFormat property by ord) run on its target. */
  public static List<String> format(List<FormatRpcInfo> infos)
  {
    List<String> r = new ArrayList<>();
    for (FormatRpcInfo i : infos)
    {
      try { r.add(((BFormat)BOrd.make(i.getFormatOrd()).get()).format(BOrd.make(i.getTargetOrd()).get())); }
      catch (Exception e) { r.add(ERROR); }
    }
    return r;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormatRpc.class);
}
