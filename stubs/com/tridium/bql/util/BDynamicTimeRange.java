// Stand-in for the query library's dynamic time range (com.tridium.bql.util): a named range of
// time relative to now ("allTime", "today", ...), kept as its name.
package com.tridium.bql.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDynamicTimeRange extends BSimple
{
  public static final BDynamicTimeRange DEFAULT = new BDynamicTimeRange("allTime");

  public static BDynamicTimeRange make(String name) { return new BDynamicTimeRange(name); }

  private BDynamicTimeRange(String name) { this.name = name; }

  public String getName() { return name; }

  public String encodeToString() { return name; }
  public BObject decodeFromString(String s) { return make(s.trim()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRange.class);

  private final String name;
}
