// Stand-in for the framework's driver string helpers (com.tridium.driver.util.StringUtil): joins
// values into text and splits text into simples.
package com.tridium.driver.util;

import java.lang.reflect.Array;

import javax.baja.sys.BSimple;

public final class StringUtil
{
  private StringUtil() {}

  /** The strings with the separator between them. */
  public static String toString(String[] a, String sep)
  {
    return a == null ? "" : String.join(sep, a);
  }

  /** The strings separated by ';' (the form getStringArray reads back). */
  public static String toString(String[] a) { return toString(a, ";"); }

  /** The simples' string forms separated by ';' (the form getSimpleArray reads back). */
  public static String toString(BSimple[] a)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; a != null && i < a.length; i++)
    {
      if (i > 0) sb.append(';');
      try { sb.append(a[i].encodeToString()); } catch (java.io.IOException e) { throw new RuntimeException(e); }
    }
    return sb.toString();
  }

  /** The strings of text separated by the separator. */
  public static String[] getStringArray(String s, String sep)
  {
    return s == null || s.isEmpty() ? new String[0] : s.split(java.util.regex.Pattern.quote(sep), -1);
  }

  /** The strings of text separated by ';'. */
  public static String[] getStringArray(String s)
  {
    return s == null || s.isEmpty() ? new String[0] : s.split(";", -1);
  }

  /** The numbers as text, separated by commas. */
  public static String toString(int[] a)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; a != null && i < a.length; i++) sb.append(i == 0 ? "" : ",").append(a[i]);
    return sb.toString();
  }

  /** The simples of text holding their string forms separated by ';' (an array of def's class). */
  public static BSimple[] getSimpleArray(String s, BSimple def) throws Exception
  {
    String[] parts = s == null || s.trim().isEmpty() ? new String[0] : s.split(";");
    BSimple[] r = (BSimple[])Array.newInstance(def.getClass(), parts.length);
    for (int i = 0; i < parts.length; i++) r[i] = (BSimple)def.decodeFromString(parts[i].trim());
    return r;
  }
}
