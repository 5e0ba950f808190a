/*
 * Formats SNMP values according to SMI DISPLAY-HINT strings. numericDisplay accepts the integer
 * hints "d", "d-N", "o", "x" and "b", checked by checkDisplayFormatForInteger. stringDisplay has
 * returnDispFormat turn an octet-string hint into a list of encoded specs, then consumes the byte
 * array spec by spec, rendering each chunk in octal, hex, ASCII or decimal through the four
 * helpers and appending separators. A malformed string hint falls back to the plain byte text,
 * while a malformed integer hint throws.
 */
package com.tridium.nSnmp.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Macros for formatting primitive integer and string data.
 */

public class DisplayHintParser
{

  /**
   * Create a formatted string from an integer.
   * */
  public static String numericDisplay(String value, String displayHint) throws Exception
  {
    String sValue = value;
    if( (displayHint != null) && (!displayHint.equals("")) )
    {
      // A value that does not fit an int, such as a counter above 2147483647, makes parseInt throw
      // here.
      int number = Integer.parseInt(value);

      int decimalPosition = checkDisplayFormatForInteger(displayHint);

      // Hint "d-2" with 1234 moves the point two places to give "12.34"; with -5 and "d-3" the
      // result is "-0.005".
      if( displayHint.startsWith("d") )
      {
        if( decimalPosition == 0 )
          return sValue;

        BigDecimal d = BigDecimal.valueOf(number).movePointLeft(decimalPosition);
        sValue = d.toPlainString();
      }

      // The hints "o", "x" and "b" must match exactly. Negative numbers render as two's
      // complement, so -1 with "x" gives "ffffffff".
      if( displayHint.equals("o") )
      {
        sValue = Integer.toOctalString(number);
      }

      if( displayHint.equals("x") )
      {
        sValue = Integer.toHexString(number);
      }

      if( displayHint.equals("b") )
      {
        sValue = Integer.toBinaryString(number);
      }
    }
    return sValue;
  }

  /**
   * Check if the display format matches the explicit formatting of integers using the pattern d, x, o, b...
   *
   * @return decimal position if format is "d-#", 0 otherwise.
   */
  private static int checkDisplayFormatForInteger(String displayHint) throws Exception
  {
    // Returns the N of "d-N" and 0 for every other accepted hint, throwing for any hint whose
    // letter isn't d, o, x or b.
    int decimalPosition = 0;
    int dhlen = displayHint.length();

    if( dhlen == 0 )
      throw new Exception("The DISPLAY-HINT field is empty");

    int dhChar = displayHint.charAt(0);
    if( (dhChar != 'd') && (dhChar != 'o') && (dhChar != 'x') && (dhChar != 'b') )
      throw new Exception("Encountered display format other than 'd','o','x','b'");

    //only 'd' may be followed by a decimal position ("d-#")
    if(dhChar == 'd')
    {
      if( dhlen > 2 )
      {
        if( displayHint.charAt(1) != '-' )
          throw new Exception("Invalid DISPLAY_HINT format");

        String numberText = displayHint.substring(2,dhlen);
        try
        {
          decimalPosition = Integer.parseInt(numberText);
        }
        catch (NumberFormatException e)
        {
          throw new Exception("Invalid number in the DISPLAY-HINT");
        }
      }
    }
    else if((dhChar == 'o') || (dhChar == 'x') || (dhChar == 'b'))
    {
      if(dhlen > 1)
        throw new Exception("Invalid DISPLAY-HINT format");
    }

    return decimalPosition;
  } //checkDisplayFormatForInteger

  /**
   * Create a formatted string from a sequence of character bytes.
   * */
  public static String stringDisplay(byte[] byteValue, String displayHint)
  {
    // Without a hint, the bytes are decoded with the platform default charset.
    String stringToDisplay = new String(byteValue);

    if( (displayHint != null) && (!displayHint.equals("")) )
    {
      stringToDisplay = "";
      String temp = "";
      List<String> sepList = new ArrayList<String>();
      int repeat = 0;
      int read = 0;
      int len = byteValue.length;

      Vector<String> displayFormat = null;
      try
      {
        // Any parse failure prints the trace and returns the plain decoded bytes instead of a
        // partial format.
        displayFormat = returnDispFormat(displayHint, byteValue);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return new String(byteValue);
      }

      int displayFormatLength = displayFormat.size();
      for(int n=0; n<displayFormatLength; n++)
      {
        int octetFormat = 0;
        String currFormat = displayFormat.elementAt(n);
        String decimalFormatSeparator = "";
        String repeatCharTerminator = "";
        String singleString = "";
        boolean specialChar = false;

        // Each spec is encoded as "repeat*format*separator*terminator*special", with '0' meaning
        // "none"; for example "1x:" gives "1*x*:*0*false".
        StringTokenizer st = new StringTokenizer(currFormat,"*");
        while(st.hasMoreTokens())
        {
          repeat = Integer.parseInt(st.nextToken());
          octetFormat = st.nextToken().charAt(0);
          decimalFormatSeparator = st.nextToken();
          repeatCharTerminator = st.nextToken();
          specialChar = Boolean.valueOf(st.nextToken()).booleanValue();
        }//parse current format

        // Every separator used is recorded so that a trailing one can be stripped at the end.
        if(!decimalFormatSeparator.equals("0"))
        {
          sepList.add(decimalFormatSeparator);
          if(!repeatCharTerminator.equals("0"))
            singleString = decimalFormatSeparator + repeatCharTerminator;
          else
            singleString = decimalFormatSeparator;
        }

        // repeat is clamped to the bytes left, so the extra specs appended by returnDispFormat
        // past the end produce an empty chunk and add nothing.
        if(repeat > (len - read))
          repeat = (len - read);

        byte[] elem = new byte[repeat];

        // For a '*'-prefixed spec, the chunk is the separator repeated repeat times, rendered in
        // the spec's format, and no input bytes are consumed.
        if(specialChar == true)
        {
          String repeatValue = "";
          for(int i=0; i<repeat; i++)
            repeatValue += decimalFormatSeparator;

          elem = repeatValue.getBytes();
          singleString = "";
        }
        else
        {
          int i = 0;
          while( (i<repeat) && (read <= (len-1)) )
            elem[i++] = byteValue[read++];
        }

        if(elem.length == 0)
        { }
        else
        {
          if(octetFormat == 'o')
            temp = octalStringDisplay(singleString, elem);
          if(octetFormat == 'x')
            temp = hexStringDisplay(singleString, elem);
          if(octetFormat == 'a')
            temp = asciiStringDisplay(singleString, elem);
          if(octetFormat == 'd')
            temp = decimalStringDisplay(singleString, elem);

          stringToDisplay += temp;
        }
      }

      // Only the last character is checked. For hint "1x:" on six bytes, the result
      // "00:1a:2b:3c:4d:5e:" loses its final colon.
      if( (stringToDisplay != null) && (!stringToDisplay.equals("")) )
      {
        char lastChar = stringToDisplay.charAt((stringToDisplay.length() - 1));
        if(sepList.contains(Character.toString(lastChar)))
          stringToDisplay = stringToDisplay.substring(0,(stringToDisplay.length() - 1));
      }
    }//display hint exists
    return stringToDisplay;
  }

  /**
   * The bytes are read big-endian and unsigned: {0x01, 0x02} gives 1*256 + 2 = 258.
   */
  private static String decimalStringDisplay(String singleString, byte[] elem)
  {
    String output = "";
    long n = 0;
    long mul = 1;
    for(int i=(elem.length-1); i>=0; i--)
    {
      n += (mul * ((int)elem[i] & 255));
      mul *= 256;
    }
    output = (new Long(n)).toString();
    output += singleString;
    return output;
  }

  /**
   * The chunk is decoded with the platform default charset.
   */
  private static String asciiStringDisplay(String singleString, byte[] elem)
  {
    String output = "";
    output += new String(elem);
    if(!singleString.equals(""))
      output += singleString;

    return output;
  }

  private static String hexStringDisplay(String singleString, byte[] elem)
  {
    StringBuilder sb = new StringBuilder("");
    for(int i=0;i<elem.length;i++)
    {
      // Formatter renders a negative Byte as its unsigned value, so (byte)-1 becomes "ff".
      sb.append( String.format("%02x",elem[i]) );
    }
    sb.append(singleString);
    return sb.toString();
  }

  /**
   * The octal digits are not padded, so 8 gives "10" and 255 gives "377".
   */
  private static String octalStringDisplay(String singleString, byte[] elem)
  {
    String output = "";

    for(int i=0;i<elem.length;i++)
      output += Integer.toOctalString((int)elem[i] & 255);

    output += singleString;
    return output;
  }

  /**
   * Parses the hint into specs. Each spec is an optional leading '*', a digit repeat count, a
   * format letter, then an optional non-digit separator and an optional non-digit terminator; a
   * digit after the letter starts the next spec. The loop needs at least two characters left to
   * start a spec. Afterwards the last spec is appended enough times to cover the whole byte array.
   */
  private static Vector<String> returnDispFormat(String displayFormat, byte[] byteValue) throws Exception
  {
    Vector<String> d = new Vector<String>();

    displayFormat = displayFormat.trim();
    int dflen = displayFormat.length();

    if( dflen == 0 )
       throw new Exception("The DISPLAY-HINT field is empty");

    char sep = '0';
    char str = '0';
    int i,x = 0;
    int repeat = 1;
    int loopCount = 1;
    int len = 0;
    int value = 0;
    int format = 0;
    int index = 0;
    boolean specialChar = false;
    String s = "";

    while(x < dflen-1)
    {
       i=0;
       format = 0;
       specialChar = false;

       for(i = x; i < dflen; i++)
       {
          // A '*' is recognised only before the repeat digits of a spec.
          if((index == 0) && (displayFormat.charAt(i) == '*'))
          {
             specialChar = true;
             i++;
             x++;
          }

          char c = displayFormat.charAt(i);
          if( Character.isDigit(c) )
          {
             index = 1;
             continue;
          }

          // The first non-digit must be a format letter, and a letter with no digits before it is
          // rejected by the next check.
          if((c != 'd') && (c != 'x') && (c != 'o') && (c != 'a') && (index != 0))
             throw new Exception("Encountered character other than 'd','x','o','a' after repeat count");

          if(index == 0)
             throw new Exception("Expecting the repeat count number");

          repeat = Integer.parseInt(displayFormat.substring(x,i));
          format = 1;
          x = i;
          break;
       }//for i

       if( (byteValue != null) && (specialChar == true) )
       {
          // For a '*' spec, the repeat is taken from an input byte: byteValue[0] for the first
          // such spec, byteValue[1] for the next one.
          value = (new Byte(byteValue[loopCount-1])).intValue();
          repeat = value;
          loopCount++;
       }

       // format stays 0 when the scan reached the end seeing only digits, as in "12".
       if(format == 0)
          throw new Exception("Expecting display format at the end");

       len += repeat;
       sep = '0';
       str = '0';

       value = displayFormat.charAt(x);
       // A digit after the letter counts as no separator and is left in place as the start of the
       // next spec; likewise a digit after the separator counts as no terminator.
       if( dflen > (x+1))
       {
          sep = displayFormat.charAt(x+1);
          if (sep == '*')
             throw new Exception("\nThe '*' should not be used as a seperation character");
          else if( (sep > '0') && (sep < ':') )
             sep = '0';
          else
          {
             x++;
             if( dflen > (x+1))
             {
                str = displayFormat.charAt(x+1);
                if( (str > '0') && (str < ':') )
                   str = '0';
                else
                {
                   x++;
                   if (str == '*')
                   {
                      throw new Exception("\nThe '*' should not be used as a repeat terminator character");
                   }
                }
             }
          }
       }//this doesn't look like the last element

       s = Integer.toString(repeat) + "*" + (char)value + "*" + sep + "*" + str + "*" + specialChar;
       d.addElement(s);
       x++;

       index = 0;
    }

    if(byteValue != null)
    {
       int numBytes = byteValue.length;
       if(numBytes > len)
       {
          // The last spec's repeat is used to round up: "2d." on five bytes covers 2 bytes, and
          // (5-2)/2 = 1 with remainder 1 gives 2 more copies, covering 6.
          int size = (numBytes-len)/repeat;
          if( (numBytes-len) % repeat != 0 )
             size++;

          while(size != 0)
          {
             d.addElement(s);
             size--;
          }
       }
    }

    return d;
  }//returnDispFormat

}//DisplayHintParser
