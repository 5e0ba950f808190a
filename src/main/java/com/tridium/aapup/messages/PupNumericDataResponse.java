/*
 * Decodes one numeric attribute reply. The constructor reads an attribute name, a one-byte type
 * code, four raw value bytes and trailing text from the received message's input. getDouble and
 * getString each switch on the type code to read those same four bytes as a number or as display
 * text, and getBoolean is built on getDouble. The private getInt and getLong helpers assemble the
 * bytes little-endian as signed and unsigned 32-bit values. isFirst and isLast pass through the
 * input's flags.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;
import com.tridium.util.TimeFormat;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;

public class PupNumericDataResponse extends PupResponse implements AaPupConst
{
  public
  PupNumericDataResponse(PupReceivedMessage msg)
  {
    super(msg);

    // Fields are read in wire order from the shared input, so reordering these reads would
    // misalign every later field.
    attributeName = getIn().readAttributeName();
    dataType      = getIn().read();

    // Fills the four-byte buffer that every decoder below reads; types that need fewer bytes
    // ignore the upper ones.
    getIn().read(rawdata,0,rawdata.length);

    text         = getIn().readText();
  }

  public String
  getAttributeName()
  {
    return(attributeName);
  }
  
  public int
  getDataType()
  {
    return(dataType);
  }
  
  public String
  getText()
  {
    return(text);
  }
  
  public boolean
  isFirst()
  {
    return(getIn().isFirst());
  }
  
  public boolean
  isLast()
  {
    return(getIn().isLast());
  }
  
  public boolean
  isOnlyAttribute()
  {
    // Both flags are always evaluated, since & does not short-circuit; the result is true only
    // when this reply is both the first and the last.
    return(getIn().isFirst() & getIn().isLast());
  }
  
  
  public BDouble
  getDouble()
  { // values are in little endian
    // Each case interprets the same four bytes differently; a code with no case of its own falls
    // to the unsigned raw value at the end.
    switch(dataType)
    {
      case 7:   // returns 1 or 0 to represent true or false
                // The raw signed value is returned as is, so a stored value other than 0 or 1
                // comes back unchanged rather than being forced to 1.
                return BDouble.make ((double) getInt());

      case 8:   // date time Word BitString
      {
        // bit fields packed as minute, hour, day, month, year (offset from 1991)
        long date_time = getLong() >>> 1;
        // With the shift above, this drops the low four bits, so the fields sit at bits 4-9
        // minute, 10-14 hour, 15-19 day, 20-23 month and 24-30 year; bit 31 is never read.
        date_time = date_time >>> 3;
        int minute = (int)(date_time & 0x3F);
        date_time = date_time >>> 6;
        int hour   = (int)(date_time & 0x1F);
        date_time = date_time >>> 5;
        int day    = (int)(date_time & 0x1F);
        date_time = date_time >>> 5;
        int month  = (int)(date_time & 0x0F);
        date_time = date_time >>> 4;
        // Seven bits give 0..127, so the year ranges from 1991 to 2118.
        int year   = (int)(date_time & 0x7F) + 1991;
        // A zero month yields 0.0 instead of a date, because month - 1 would not be a valid month
        // ordinal.
        if (month == 0)
          return BDouble.make(0.0);
        BAbsTime time = BAbsTime.make(year, BMonth.make(month - 1), day, hour, minute);
        // The result is only the day of the year of the decoded time; hour, minute and year do not
        // appear in it separately.
        return BDouble.make(time.getDayOfYear());
      }

      case 127: // UInt Word UInt
        // Bytes 0 and 1 form an unsigned little-endian 16-bit value of 0..65535, e.g. 0x34, 0x12
        // gives 0x1234 = 4660; bytes 2 and 3 are ignored.
        return BDouble.make((rawdata[0] & 0xFF) | ((rawdata[1] & 0xFF) << 8));

      case 223: // four ASCII digit characters
      {
        char chars[] = new char[4];
        // Masking to seven bits keeps each character in the ASCII range.
        chars[0] = (char)(rawdata[0] & 0x7F);
        chars[1] = (char)(rawdata[1] & 0x7F);
        chars[2] = (char)(rawdata[2] & 0x7F);
        chars[3] = (char)(rawdata[3] & 0x7F);
        int int_value;
        try
        {
          // For example, "0042" gives 42; parseInt also accepts a leading sign, so "-123" gives
          // -123, while any other non-digit such as a space leads to NaN.
          int_value = Integer.parseInt(new String(chars));
        }
        catch (NumberFormatException e)
        {
          return BDouble.make(Double.NaN);
        }
        return BDouble.make(int_value);
      }

      case 224:  // Real value
        // getInt supplies the IEEE 754 single-precision bit pattern, which is then widened to
        // double.
        return BDouble.make ( (double) Float.intBitsToFloat(getInt()) );

      case 227:  // binary date: day, month, year (high byte first)
      {
        // The year is big-endian across bytes 2 (high) and 3 (low), unlike the little-endian
        // helpers; the month byte is 1-based on the wire.
        int year  = ((rawdata[2] & 0xFF) << 8) + (rawdata[3] & 0xFF);
        int month = rawdata[1] & 0xFF;
        int day   = rawdata[0] & 0xFF;
        BAbsTime date = BAbsTime.make(year, BMonth.make(month - 1), day);
        return BDouble.make(date.getDayOfYear());
      }

      case 228:  // BCD date: day, month, year
      {
        // Year BCD digits run from the high nibble of byte 3 (thousands) down to the low nibble of
        // byte 2 (units).
        int int1 = (rawdata[3] & 0xF0) >>> 4;
        int int2 = rawdata[3] & 0x0F;
        int int3 = (rawdata[2] & 0xF0) >>> 4;
        int int4 = rawdata[2] & 0x0F;
        int year = int1 * 1000 + int2 * 100 + int3 * 10 + int4;
        System.out.println("year:" + year);
        // Two-digit years are windowed: 71..99 become 1971..1999 and 0..70 become 2000..2070,
        // while years above 99 pass unchanged; a year already moved into the 1900s is above 70, so
        // the second test never adds to it.
        if (year > 70 && year <= 99)
          year += 1900;
        if (year <= 70)
          year += 2000;
        int int5 = (rawdata[1] & 0xF0) >>> 4;
        int int6 = rawdata[1] & 0x0F;
        int month = int5 * 10 + int6;
        int int7 = (rawdata[0] & 0xF0) >>> 4;
        int int8 = rawdata[0] & 0x0F;
        int day = int7 * 10 + int8;
        System.out.println("year:" + year + " month:" + month + " day:" + day);
        if (month == 0)
          return BDouble.make(0.0);
        BAbsTime date = BAbsTime.make(year, BMonth.make(month - 1), day);
        return BDouble.make(date.getDayOfYear());
      }

      case 229:  // digit string
      {
        // Here the high nibble of byte 0 is the units digit and the low nibble is the tens digit,
        // rising through byte 3, so {0x12,0x34,0x56,0x78} gives 1 + 20 + 300 + 4000 + 50000 +
        // 600000 + 7000000 + 80000000 = 87654321.
        int int1=(rawdata[0]>>>4)& 0x0000000F  ;
        int int2=rawdata[0]& 0x0000000F  ;

        int int3=(rawdata[1]>>>4)& 0x0000000F  ;
        int int4=rawdata[1]& 0x0000000F  ;

        int int5=(rawdata[2]>>>4)& 0x0000000F  ;
        int int6=rawdata[2]& 0x0000000F  ;

        int int7=(rawdata[3]>>>4)& 0x0000000F  ;
        int int8=rawdata[3]& 0x0000000F  ;

        return BDouble.make( (double) int1
          + int2  * 10
          + int3  * (double)100
          + int4  * (double)1000
          + int5  * (double)10000
          + int6  * (double)100000
          + int7  * (double)1000000
          + int8  * (double)10000000 );
      }

      case 230:  // hours minutes string, returned as seconds
      {
        int int1=(rawdata[0]>>>4)& 0x0000000F  ;
        int int2=rawdata[0]& 0x0000000F  ;
        int int3=(rawdata[1]>>>4)& 0x0000000F  ;
        int int4=rawdata[1]& 0x0000000F  ;
        // For example, bytes 0x12, 0x30 mean 12 h 30 min, so 43200 + 1800 = 45000 seconds.
        int hour = int1 * 10 + int2;
        int min  = int3 * 10 + int4;
        int secs = hour * 3600 + min * 60;
        return BDouble.make(secs);
      }

      case 231:  // hours minutes seconds string, returned as seconds
      {
        int int1=(rawdata[0]>>>4)& 0x0000000F  ;
        int int2=rawdata[0]& 0x0000000F  ;
        int int3=(rawdata[1]>>>4)& 0x0000000F  ;
        int int4=rawdata[1]& 0x0000000F  ;
        int int5=(rawdata[2]>>>4)& 0x0000000F  ;
        int int6=rawdata[2]& 0x0000000F  ;
        int hour = int1 * 10 + int2;
        int min  = int3 * 10 + int4;
        int secs = int5 * 10 + int6;
        // For example, bytes 0x01, 0x02, 0x03 give 3600 + 120 + 3 = 3723 seconds.
        secs = hour * 3600 + min * 60 + secs;
        return BDouble.make(secs);
      }

      // Both bitmap codes return their unsigned raw value here; getString shows them as bit
      // patterns.
      case 232:
        return BDouble.make(getLong());
      case 233:
        return BDouble.make(getLong());
      // Even codes 234..254 scale the unsigned getLong value and odd codes 235..255 scale the
      // signed getInt value, dividing by 10^10 down to 10^0; e.g. code 251 with bytes
      // 0x39,0x30,0,0 gives 12345 / 100 = 123.45, and bytes FF FF FF FF give -1 under 255 but
      // 4294967295 under 254.
      case 234:
        return BDouble.make(getLong() / 10000000000.);
      case 235:
        return BDouble.make(getInt() / 10000000000.);
      case 236:
        return BDouble.make(getLong() / 1000000000.);
      case 237:
        return BDouble.make(getInt() / 1000000000.);
      case 238:
        return BDouble.make(getLong() / 100000000.);
      case 239:
        return BDouble.make(getInt() / 100000000.);
      case 240:
        return BDouble.make(getLong() / 10000000.);
      case 241:
        return BDouble.make(getInt() / 10000000.);
      case 242:
        return BDouble.make(getLong() / 1000000.);
      case 243:
        return BDouble.make(getInt() / 1000000.);
      case 244:
        return BDouble.make(getLong() / 100000.);
      case 245:
        return BDouble.make(getInt() / 100000.);
      case 246:
        return BDouble.make(getLong() / 10000.);
      case 247:
        return BDouble.make(getInt() / 10000.);
      case 248:
        return BDouble.make(getLong() / 1000.);
      case 249:
        return BDouble.make(getInt() / 1000.);
      case 250:
        return BDouble.make(getLong() / 100.);
      case 251:
        return BDouble.make(getInt() / 100.);
      case 252:
        return BDouble.make(getLong() / 10.);
      case 253:
        return BDouble.make(getInt() / 10.);
      case 254:
        return BDouble.make(getLong());
      case 255:
        return BDouble.make(getInt());

      default:
        // Codes with no case here, including 0..6, return the unsigned raw value.
        return BDouble.make( (double) getLong());
    }
  }
    
  public BBoolean
  getBoolean()
  {
    // TRUE whenever the decoded double differs from zero, so any nonzero date, count or scaled
    // value reads as true.
    return(BBoolean.make(!getDouble().equals(BDouble.make(0))));
  }
  
  public BString
  getString()
  {
    // Codes with no case below return an empty string; the date and time cases use the same byte
    // layouts as getDouble.
    switch(dataType)
    {
      case 0:   //Hex Word UInt
                // toHexString prints the signed value in lowercase without leading zeros, so 255
                // gives "ff" and a negative value gives eight digits.
                return BString.make(Integer.toHexString(getInt()));

      case 1:
                return BString.make(Integer.toHexString(getInt()));
      case 2:
                return BString.make(Integer.toHexString(getInt()));

      case 3:
      case 6:  // BACnet ObjectId
      {
               // The offset is the low 16 bits and the segment the high 16 bits, each unsigned
               // little-endian; e.g. bytes 0x10,0x00,0x00,0xF0 give "segment:61440 offset:16".
               int offset  = (rawdata [0] & 0x000000FF) + ((rawdata[1] & 0x000000FF) << 8) ;
               int segment = (rawdata[2] & 0x000000FF)  + ((rawdata[3] & 0x000000FF) << 8) ;
               return BString.make("segment:" + (segment) + " offset:" + offset);
      }

      case 4:
                return BString.make(Integer.toHexString(getInt()));
      case 5:   //DayOfWeek Byte Enum integer day (0..6)
      {
                int dosday = getInt();
                // The range check comes before indexing the table, whose index 0 is Sunday.
                if(dosday < 0 || dosday > 6) return BString.make("unknown");
                String dow[] ={"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
                return(BString.make(dow[dosday]));
      }
      case 7:   // BOOL
                // Any nonzero value, not just 1, prints as "true".
                return BString.make(getInt()==0 ? "false" : "true" );
      case 8:    //date time Word BitString
      {
                // bit fields packed as minute, hour, day, month, year (offset from 1991)
                long date_time =  getLong() >>> 1;
                date_time = date_time >>>3;
                int minute = (int)(date_time & 0x0000003F);
                date_time = date_time >>>6;
                int hour   = (int)(date_time & 0x0000001F);
                date_time = date_time >>>5;
                int day    = (int)(date_time & 0x0000001F);
                date_time = date_time >>>5;
                int month  = (int)(date_time & 0x0000000F);
                date_time = date_time >>>4;
                int year   = (int)(date_time & 0x0000007F) + 1991;

                // A zero month marks an empty date, as in getDouble.
                if (month == 0)
                  return BString.make("invalid date");
                BAbsTime time = BAbsTime.make( year, BMonth.make( month - 1 ), day, hour, minute );
                // A null context gives the default text form of the absolute time.
                return BString.make( time.toString( null ) );
      }

     case 127: {
        // The same unsigned 16-bit value as in getDouble, written in decimal.
        return BString.make(String.valueOf((rawdata[0] & 0xFF) | ((rawdata[1] & 0xFF) << 8)));
          }

      case 223:  // four ASCII digit characters
      {
        char chars[] = new char[4];
        chars[0] = (char)(rawdata[0] & 0x7F);
        chars[1] = (char)(rawdata[1] & 0x7F);
        chars[2] = (char)(rawdata[2] & 0x7F);
        chars[3] = (char)(rawdata[3] & 0x7F);
        // The characters are returned unparsed, so "0042" keeps its leading zeros and non-digits
        // pass through.
        return BString.make(new String(chars));
      }

        case 224:  // Real value
        {
          return BString.make(Float.toString(Float.intBitsToFloat(getInt())));
        }

      case 227:  // binary date: day, month, year (high byte first)
      {
        int year  = ((rawdata[2] & 0xFF) << 8) + (rawdata[3] & 0xFF);
        int month = rawdata[1] & 0xFF;
        int day   = rawdata[0] & 0xFF;
        BAbsTime date = BAbsTime.make(year, BMonth.make(month - 1), day);
        // The TimeFormat pattern renders month, day and year, in that order.
        return BString.make(TimeFormat.format(date, "MM/DD/YYYY"));
      }

      case 228:  // BCD date: day, month, year
      {
        int int1 = (rawdata[3] & 0xF0) >>> 4;
        int int2 = rawdata[3] & 0x0F;
        int int3 = (rawdata[2] & 0xF0) >>> 4;
        int int4 = rawdata[2] & 0x0F;
        int year = int1 * 1000 + int2 * 100 + int3 * 10 + int4;
        if (year > 70 && year <= 99)
          year += 1900;
        if (year <= 70)
          year += 2000;
        int int5 = (rawdata[1] & 0xF0) >>> 4;
        int int6 = rawdata[1] & 0x0F;
        int month = int5 * 10 + int6;
        // Here the zero-month check comes before the day is decoded and returns text instead of a
        // number.
        if (month == 0)
          return BString.make("invalid date");
        int int7 = (rawdata[0] & 0xF0) >>> 4;
        int int8 = rawdata[0] & 0x0F;
        int day = int7 * 10 + int8;
        BAbsTime bcdDate = BAbsTime.make(year, BMonth.make(month - 1), day);
        return BString.make(TimeFormat.format(bcdDate, "MM/DD/YYYY"));
      }

      case 229:  // digit string
      {
        BFacets facetsToUse =  BFacets.makeNumeric(0);
        BasicContext ctxRaw = new BasicContext(new BUser(),  facetsToUse);

        int int1=(rawdata[0]>>>4)& 0x0000000F  ;
        int int2=rawdata[0]& 0x0000000F  ;

        int int3=(rawdata[1]>>>4)& 0x0000000F  ;
        int int4=rawdata[1]& 0x0000000F  ;

        int int5=(rawdata[2]>>>4)& 0x0000000F  ;
        int int6=rawdata[2]& 0x0000000F  ;

        int int7=(rawdata[3]>>>4)& 0x0000000F  ;
        int int8=rawdata[3]& 0x0000000F  ;

        // Digits are joined in wire order, high nibble first, so {0x12,0x34,0x56,0x78} gives
        // "12345678", whereas getDouble yields 87654321 for the same bytes; a nibble above 9 adds
        // two characters.
        return(BString.make(String.valueOf( Integer.toString( int1) + Integer.toString( int2) + Integer.toString( int3) + Integer.toString( int4) + Integer.toString( int5) + Integer.toString( int6) + Integer.toString( int7) + Integer.toString( int8)
        )));

      }

        case 230:  // hours minutes string
        {
        int int1=(rawdata[0]>>>4)& 0x0000000F  ;
        int int2=rawdata[0]& 0x0000000F  ;
        int int3=(rawdata[1]>>>4)& 0x0000000F  ;
        int int4=rawdata[1]& 0x0000000F  ;

        // Each nibble is printed separately, so leading zeros are kept: 0x08, 0x05 gives "08:05".
        return(BString.make(Integer.toString( int1) + Integer.toString( int2) + ":" + Integer.toString( int3) + Integer.toString( int4) ));
      }


          case 231:  // hours minutes seconds string
          {
            int int1=(rawdata[0]>>>4)& 0x0000000F  ;
            int int2=rawdata[0]& 0x0000000F  ;

            int int3=(rawdata[1]>>>4)& 0x0000000F  ;
            int int4=rawdata[1]& 0x0000000F  ;

            int int5=(rawdata[2]>>>4)& 0x0000000F  ;
            int int6=rawdata[2]& 0x0000000F  ;

            // Built like the hh:mm form above, with a third BCD byte for the seconds, e.g.
            // 0x01,0x02,0x03 gives "01:02:03".
            return(BString.make(Integer.toString( int1) + Integer.toString( int2) + ":" + Integer.toString( int3) + Integer.toString( int4) + ":" + Integer.toString( int5) + Integer.toString( int6) ));
          }

        case 232:
        case 233:
        { // 32 bits, most significant first, grouped by byte
          long bitstringval = getLong();
          StringBuffer bitsademessage = new StringBuffer();
          // Each pass tests bit 31 and then shifts left, so bits come out most significant first,
          // with a space after every eighth bit including the last; e.g. 0x80000001 gives
          // "10000000 00000000 00000000 00000001 ".
          for(int xanderday = 0 ; xanderday < 32 ; xanderday++ )
          {
            bitsademessage.append(   ( (bitstringval & (0x80000000L) )==0 ) ? "0" : "1" );
            bitstringval = bitstringval << 1 ;
            if( (xanderday+1)%8 ==0 ) bitsademessage.append(" ");
          }

          // Only code 233 is labelled as a channel map; 232 gets the text bitmap label.
          return BString.make( (( dataType == 233 ? "Channel Map:" :  "Text Bitmap:" ) + bitsademessage.toString() )  );
        }
            case 234:
            {
            // The precision facet equals the power of ten in the divisor, so the text shows as
            // many decimals as the scaling removes; the signed and unsigned split is the same as
            // in getDouble.
            BFacets facetsToUse =  BFacets.makeNumeric(10);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong()) / 10000000000., ctxUnitual ) );
            }

            case 235:
            {
              BFacets facetsToUse =  BFacets.makeNumeric(10);
              BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
              return BString.make( BDouble.toString( (getInt() / 10000000000. ), ctxUnitual ) );
            }

            case 236:
            {
              BFacets facetsToUse =  BFacets.makeNumeric(9);
              BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
              return BString.make( BDouble.toString( (getLong()/ 1000000000.  ), ctxUnitual ) );
            }

          case 237:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(9);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 1000000000. ), ctxUnitual ) );
          }

          case 238:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(8);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong()/ 100000000.  ), ctxUnitual ) );
          }

          case 239:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(8);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 100000000. ), ctxUnitual ) );
          }

          case 240:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(7);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong()/ 10000000.  ), ctxUnitual ) );
          }

          case 241:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(7);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt()/ 10000000.  ), ctxUnitual ) );
          }

          case 242:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(6);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong() / 1000000.   ), ctxUnitual ) );
          }

          case 243:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(6);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt()/ 1000000.   ), ctxUnitual ) );
          }

          case 244:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(5);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong()/ 100000.  ), ctxUnitual ) );
          }

          case 245:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(5);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 100000. ), ctxUnitual ) );
          }

          case 246:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(4);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong() / 10000.), ctxUnitual ) );
          }

          case 247:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(4);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 10000.), ctxUnitual ) );
          }

          case 248:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(3);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong() / 1000.), ctxUnitual ) );
          }

          case 249:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(3);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 1000.), ctxUnitual ) );
          }

          case 250:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(2);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong() / 100.), ctxUnitual ) );
          }

          case 251:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(2);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 100. ), ctxUnitual ) );
          }

          case 252:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(1);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getLong() / 10.), ctxUnitual ) );
          }

          case 253:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(1);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 10.), ctxUnitual ) );
          }

          case 254:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(0);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            // Precision 0 and a divisor of 1 format the raw value as a whole number in the same
            // way as the scaled cases.
            return BString.make( BDouble.toString( (getLong() / 1.), ctxUnitual ) );
          }

          case 255:
          {
            BFacets facetsToUse =  BFacets.makeNumeric(0);
            BasicContext ctxUnitual = new BasicContext(new BUser(),  facetsToUse);
            return BString.make( BDouble.toString( (getInt() / 1.), ctxUnitual ) );
          }

        default:  {
          // This covers every code without a text form, for example 9..126.
          return(BString.make(""));
          }
      }
    }
  
  private int
  getInt()
  {
    // Signed little-endian assembly: the top bit of byte 3 becomes the sign, so FF FF FF FF gives
    // -1.
    return (((rawdata[0] & 0xFF)) + ((rawdata[1]& 0xFF) << 8) + (((int)rawdata[2]& 0xFF) << 16) + (((int)rawdata[3]& 0xFF) << 24));
  }

  private long
  getLong()
  {
    // Each byte is widened to long before shifting, so the result is unsigned, 0..4294967295; FF
    // FF FF FF gives 4294967295.
    return(  ( (long)(rawdata[0]&0xFF)  +  ((long)(rawdata[1]&0xFF) << 8 ) + 
                                           ( (long)(rawdata[2]&0xFF) << 16) +  
                                           ( (long)(rawdata[3]&0xFF) << 24) ));
  }

  public String
  toString()
  {
    // Produces a multi-line dump of the header flags, the type code, the raw bytes in hex and the
    // text.
    StringBuffer sb = new StringBuffer();

    sb.append("PupNumericDataResponse:() from " + getIn().getUnitNumber() + "\n");
    sb.append("  attributeName:" + attributeName);
    sb.append("  is first attribute:"+ isFirst());
    sb.append("  is last attribute :"+ isLast()+"\n");
    sb.append("  dataType     :" + dataType +"\n");
    sb.append("  data         :" + ByteArrayUtil.toHexString(rawdata)+"\n");
    sb.append("  text         :"+text);
    return(sb.toString());
  }
    
  String attributeName;
  int    dataType;
  /**
   * Always exactly four bytes; every decoder reads only indices 0..3.
   */
  byte   rawdata[] = new byte[4];
  String text;  
}
