// Stand-in for the framework's utilities (com.tridium.util.HistoryCategoryUtil): history ords in the
// shorthand form the category service keys them by ("history:^name" for the station's own
// histories, else "history:/device/name").
package com.tridium.util;

import javax.baja.naming.BOrd;

public final class HistoryCategoryUtil
{
  public static BOrd convertToShorthand(BOrd ord, String stationName)
  {
    String s = ord.toString();
    String local = "history:/" + stationName + "/";
    return s.startsWith(local) ? BOrd.make("history:^" + s.substring(local.length())) : ord;
  }

  private HistoryCategoryUtil() {}
}
