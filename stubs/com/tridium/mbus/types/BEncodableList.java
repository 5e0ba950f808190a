// Stand-in for the metering-bus driver's list type (com.tridium.mbus.types.BEncodableList): a list of
// texts that encodes as one string (the texts separated by ';').
package com.tridium.mbus.types;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEncodableList extends BSimple
{
  public static BEncodableList make(String[] items) { return new BEncodableList(items.clone()); }

  private BEncodableList(String[] items) { this.items = items; }

  public String[] getItems() { return items.clone(); }

  public String encodeToString() { return String.join(";", items); }

  public BObject decodeFromString(String s) throws IOException { return make(s.isEmpty() ? new String[0] : s.split(";")); }

  public boolean equals(Object o) { return o instanceof BEncodableList && java.util.Arrays.equals(items, ((BEncodableList)o).items); }
  public int hashCode() { return java.util.Arrays.hashCode(items); }

  public static final BEncodableList DEFAULT = new BEncodableList(new String[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEncodableList.class);

  private final String[] items;
}
