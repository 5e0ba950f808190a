// Stand-in for the framework's runtime utilities (javax.baja.nre.util): text helpers.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil
{
  private TextUtil() {}

  /** Every occurrence of the text replaced. */
  public static String join(String[] parts, char sep) { return String.join(String.valueOf(sep), parts); }

  public static String getClassName(Class<?> c) { return c.getSimpleName(); }
  /** The text with zeros added in front up to the length. */
  public static String padZeros(String s, int length) { StringBuilder b = new StringBuilder(s); while (b.length() < length) b.insert(0, '0'); return b.toString(); }
  public static String toLowerCase(String s) { return s.toLowerCase(java.util.Locale.ROOT); }
  public static String toUpperCase(String s) { return s.toUpperCase(java.util.Locale.ROOT); }
  public static String replace(String s, String from, String to) { return s.replace(from, to); }
  /** Replaces each of the text in the buffer, in place. */
  public static void replace(StringBuffer s, String from, String to)
  {
    for (int i = s.indexOf(from); i >= 0; i = s.indexOf(from, i + to.length())) s.replace(i, i + from.length(), to);
  }

  /** Split the string at each separator; empty pieces are kept. */
  public static String[] split(String s, char sep)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == sep)
      {
        parts.add(s.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }

  /** Split the string at each separator and trim the pieces; empty pieces are kept. */
  public static String[] splitAndTrim(String s, char sep)
  {
    String[] parts = split(s, sep);
    for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
    return parts;
  }

  /** The name with its first letter in upper case. */
  public static String capitalize(String s)
  {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** A display form of a name: first letter in upper case, "_" as a space, and a space before each
   *  capital that follows a lower-case letter ("supplyAirTemp" gives "Supply Air Temp"). */
  public static String toFriendly(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '_') { sb.append(' '); continue; }
      if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(s.charAt(i - 1))) sb.append(' ');
      sb.append(c);
    }
    return capitalize(sb.toString());
  }
  /** The name of a display form (toFriendly's reverse): spaces dropped, each word after the first
   *  capitalized, the first letter in lower case ("Supply Air Temp" gives "supplyAirTemp"). */
  public static String fromFriendly(String s)
  {
    StringBuilder sb = new StringBuilder();
    boolean up = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == ' ') { up = sb.length() > 0; continue; }
      sb.append(sb.length() == 0 ? Character.toLowerCase(c) : up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return sb.toString();
  }
  /** A string of n spaces. */
  public static String getSpaces(int n) { return " ".repeat(Math.max(0, n)); }
  /** The text padded with spaces on the right to the width. */
  public static String pad(String s, int width) { return s + getSpaces(width - s.length()); }
  /** The text padded with spaces on the left to the width. */
  public static String padLeft(String s, int width) { return getSpaces(width - s.length()) + s; }

  /** The two lower-case hex digits of the byte. */
  public static String byteToHexString(int b) { return String.format("%02x", b & 0xff); }

  /** The bytes as lower-case hex digits, two a byte, with nothing between them. */
  public static String bytesToHexString(byte[] b)
  {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(byteToHexString(x));
    return s.toString();
  }

  /** The value of a hex digit (-1 when it is none). */
  public static int hexCharToInt(char c) { return Character.digit(c, 16); }

  /** The first max characters of the string. */
  public static String truncate(String s, int max) { return s == null || s.length() <= max ? s : s.substring(0, max); }
}
