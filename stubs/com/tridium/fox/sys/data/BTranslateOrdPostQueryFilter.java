// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): makes an ord of a query
// result absolute (against the base it was resolved from), for the station that asked.
package com.tridium.fox.sys.data;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public final class BTranslateOrdPostQueryFilter
{
  private BTranslateOrdPostQueryFilter() {}

  public static BOrd translateOrd(BOrd ord, BObject base)
  {
    if (ord.isNull() || !(base instanceof BComponent)) return ord;
    String s = ord.toString();
    if (s.startsWith("slot:") || s.startsWith("station:")) return ord;
    return BOrd.make(((BComponent)base).getAbsoluteOrd(), ord);
  }
}
