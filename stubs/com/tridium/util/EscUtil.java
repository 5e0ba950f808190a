// Stand-in for the framework's utilities (com.tridium.util.EscUtil): escapers for names. A name keeps
// the characters its char map allows (bit 2: may start a name, bit 4: may be part of one); any other
// character is written as the escape character and two hex digits (or 'u' and four for a wide one).
// slot escapes as slot names do (SlotPath).
package com.tridium.util;

public class EscUtil
{
  protected EscUtil() {}

  /** Escapes a string into a valid slot name, and back. */
  public static final EscUtil slot = new EscUtil()
  {
    public String escape(String s) { return javax.baja.naming.SlotPath.escape(s); }
    public String unescape(String s) { return javax.baja.naming.SlotPath.unescape(s); }
  };

  /** ASCII letters may start and be part of a name, digits and '_' only be part of one. */
  protected static final byte[] charMap = new byte[128];
  static
  {
    for (int c = 'a'; c <= 'z'; c++) charMap[c] = 6;
    for (int c = 'A'; c <= 'Z'; c++) charMap[c] = 6;
    for (int c = '0'; c <= '9'; c++) charMap[c] = 4;
    charMap['_'] = 6;
  }

  public boolean isStart(int c) { return c < 128 && (getCharMap()[c] & 2) != 0; }
  public boolean isPart(int c) { return c < 128 && (getCharMap()[c] & 4) != 0; }
  protected char getEscChar() { return '$'; }
  protected byte[] getCharMap() { return charMap; }

  public String escape(String s)
  {
    StringBuilder b = new StringBuilder();
    char esc = getEscChar();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c != esc && (i == 0 ? isStart(c) : isPart(c))) b.append(c);
      else if (c < 256) b.append(esc).append(String.format("%02x", (int)c));
      else b.append(esc).append('u').append(String.format("%04x", (int)c));
    }
    return b.toString();
  }

  public String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    char esc = getEscChar();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == esc && i + 2 < s.length() + 0 && s.charAt(i + 1) == 'u' && i + 5 < s.length() + 1)
      {
        b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == esc && i + 2 < s.length() + 1)
      {
        b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else b.append(c);
    }
    return b.toString();
  }
}
