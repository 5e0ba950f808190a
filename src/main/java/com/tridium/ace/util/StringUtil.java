/*
 * Text helpers for debug output. indent prefixes every line with two spaces per stop. hexdump
 * renders a byte array as rows of hex values followed by a printable-character column.
 */
package com.tridium.ace.util;

/*------------------------------------------------------------------------------
 * Provides utility methods for manupilation of strings
 *------------------------------------------------------------------------------ 
 */
public class StringUtil
{
  private static final int SPACES_PER_STOP = 2;

  /*------------------------------------------------------------------------------
  * Returns an indented representation of string.
  *------------------------------------------------------------------------------ 
  */
  public static String indent(String string, int numStops)
  {
    StringBuilder buf = new StringBuilder();
    
    // split drops trailing empty strings, so "a\n\n" indents just "a"; every line, including the
    // last, ends with "\n".
    for (String line : string.split("\n"))
    {
      for (int i = 0; i < SPACES_PER_STOP*numStops; i++) buf.append(" ");
      buf.append(line);
      buf.append("\n");
    }
    
    return buf.toString();
  }
  
  /*------------------------------------------------------------------------------
  * Returns an indented representation of string.
  *------------------------------------------------------------------------------ 
  */
  public static String indent(String string)
  {
    return indent(string, 1);
  }


  public static String hexdump(int bytesPerLine, byte[] bytes)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("\n");
    // Each row covers up to bytesPerLine bytes; the output begins with a newline.
    for (int start = 0; start < bytes.length; start += bytesPerLine)
    {
      int end = Math.min(bytes.length, start + bytesPerLine);
    
      // Print bytes
      for (int pos = start; pos < end; ++pos)
        builder.append(String.format("%02X ", 0xFF & bytes[pos]));
      // Pads a short final row so the '|' column lines up: with 16 per line and 10 bytes left, 6 ×
      // 3 = 18 spaces are added.
      for (int i = 0; i < bytesPerLine - (end - start); ++i)
        builder.append("   ");
    
      builder.append("|");
      
      // Print ASCII Text
      for (int pos = start; pos < end; ++pos)
      {
      // Masking maps the signed byte to 0–255, read as a Latin-1 character; control and whitespace
      // characters print as a space.
      char ch = (char) ( 0xff & bytes[pos]);
        if (Character.isISOControl(ch) || Character.isWhitespace(ch))
          builder.append(" ");
        else
          builder.append(ch);
        builder.append("|");
      }
              
      builder.append("\n");
    }
  
    return builder.toString();
  }
}
