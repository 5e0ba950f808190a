// Stand-in for the framework's utilities (com.tridium.util.EscUtil): escapers for names.
package com.tridium.util;

public final class EscUtil
{
  private EscUtil() {}

  public interface Escaper { String escape(String s); }

  /** Escapes a string into a valid slot name. */
  public static final Escaper slot = javax.baja.naming.SlotPath::escape;
}
