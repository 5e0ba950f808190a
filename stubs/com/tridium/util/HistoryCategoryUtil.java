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

  /** The categories of the history ord; the stand-in station has no categories, so none. */
  public static javax.baja.category.BCategoryMask getCategoryMask(BOrd ord, String stationName) { return javax.baja.category.BCategoryMask.NULL; }
  public static javax.baja.category.BCategoryMask getAppliedCategoryMask(BOrd ord, String stationName) { return javax.baja.category.BCategoryMask.NULL; }

  /** The mask the category service's ord map gives the ord (in either of its forms). */
  public static javax.baja.category.BCategoryMask getOrdMapCategoryMask(BOrd ord, javax.baja.category.BCategoryService service)
  {
    return service == null ? javax.baja.category.BCategoryMask.NULL : service.getOrdMap().getCategoryMask(ord);
  }

  private HistoryCategoryUtil() {}
}
