/*
 * Reads field descriptors and values out of CCN table responses of types 16 to 24, and writes
 * user-entered values back into raw data buffers. Records are located by getStartOffset. Blocks 2
 * to 4 hold 12-byte descriptors: an 8-byte name, then a byte with the data type and display flag,
 * then display digits, config flags and units. Blocks 10 to 15 hold 24-byte descriptions, and
 * blocks 7 and 8 hold limit values. getNextValue decodes raw bytes into text, using the data type
 * and display digits that a point entry or proxy holds from those descriptors. mergeNewValue is
 * its inverse, and toMetric, toImperial and checkRange convert and validate that text.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.enums.BCcnDiscreteStateEnum;
import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.enums.BCcnUnitMappingEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnProxyExt;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class CcnRspPicPocUtil extends CcnRspTableUtil
  implements CcnErrorCodes
{
  /**
   * Table types that every response reader here passes to checkTableType before it touches the
   * buffer.
   */
  public static int[] EXPECTED_PICPOC_TBL_TYPES =
  {
    16,
    17,
    18,
    19,
    20,
    21,
    22,
    23,
    24
  };

  /**
   * The name is the first 8 bytes of the field's 12-byte descriptor, decoded with the platform
   * default charset. Any block outside 2 to 4 raises the error instead.
   */
  public static String getFieldName(CcnResponseMessage rsp, int index) throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // getStartOffset turns the field index into the byte offset of its descriptor within this
      // block. For example, index 25 gives 3 + 5 * 12 = 63.
      int sBtye = 0 + getStartOffset(index, 12);
      int nBytes = 8;
      
      return new String(getSubByteArray(buf, sBtye, nBytes));
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getFieldName");
    }
  }

  /**
   * Returns the low 7 bits of descriptor byte 8. The top bit of the same byte is the flag that
   * getDisplayType reads, so a byte of 0x87 means data type 7 with the display flag set.
   */
  public static byte getDataType(CcnResponseMessage rsp, int index) throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 8;
      // The 0x7f mask drops the display flag, so the result always lies in 0 to 127 and can be
      // passed straight to getFieldByteCount.
      return (byte) (buf[sBtye] & 0x7f);
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getDataType");
    }
  }

  /**
   * Reads the top bit of descriptor byte 8. getNextValue and convertToImperial treat a true result
   * as the cue to apply the unit conversion to numeric types.
   */
  public static boolean getDisplayType(CcnResponseMessage rsp, int index) throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 8;
      boolean displayType = false;
      if ((buf[sBtye] & 0x80) != 0)
        displayType = true;
      return displayType;
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getDisplayType");
    }
  }

  /**
   * Byte 9 of the descriptor packs two values. getNextValue uses its low nibble as the number of
   * implied decimal places, and its high nibble as the bit width shown for a discrete byte.
   */
  public static byte getDisplayDigits(CcnResponseMessage rsp, int dataType, int index)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      // Enumed and Pop doesn't have implied decimals
      // return 0 if dataType is Enumed or Pop
      if (dataType == 12 || ((16 <= dataType) && (dataType <= 34)) || dataType == 51)
      {
        return 0;
      }

      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 9;
      return buf[sBtye];
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getDisplayDigits");
    }
  }
  
  /**
   * Maps a data type to the number of value bytes that getNextValue and mergeNewValue read or
   * write for it. Types not listed give 0.
   */
  public static byte getFieldByteCount(CcnResponseMessage rsp, byte dataType, int index)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte dataLength;
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      switch (dataType)
      {
        case 0: // Discrete byte
        case 1: // Byte
        case 9:
        case 25:
        case 49: // ca_i2
        case 50:
          dataLength = 1;
          break;
        case 2: // Integer
        case 10: // ca_i8
        case 12: // time
          dataLength = 2;
          break;
        case 6: // Binary Multiplier: exponent byte and 16-bit mantissa
          dataLength = 3;
          break;
        case 7: // Float
        case 48: // ca_i9
        case 51:  // 4-byte POP
          dataLength = 4;
          break;
        case 16: // ASCII
        case 17: // Packed BCD
        case 32: // ca_b3
        case 33:
        case 34:
          // String-like and packed BCD fields have no fixed width, so their length is taken from
          // descriptor byte 9. This is the same byte that getDisplayDigits reports as 0 for these
          // types.
          int sBtye = 0 + getStartOffset(index, 12) + 9;
          dataLength = buf[sBtye];
          break;
        case 18: // ca_s3
        case 19: // ca_s4
        case 20: // ca_s5
        case 21: // ca_s6
        case 22: // ca_s7
        case 23: // ca_s8
        case 24: // ca_s9
          dataLength = 8;
          break;
        default:
          dataLength = 0;
          break;
      }
      return dataLength;
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getFieldByteCount");
    }
  }

  // for Enumed only
  public static byte getDiscreteTextOffset(CcnResponseMessage rsp, int index)
    throws CcnException
  {
    // Returns descriptor byte 9 unchanged. getActiveText and getInActiveText turn it into state
    // text.
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 9;
      return buf[sBtye];
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getDiscreteTextOffset");
    }
  }

  /**
   * Descriptor byte 10. Bit 7 set makes convertToImperial leave values alone, and makes checkRange
   * skip its limit checks for every type except time and POP.
   */
  public static byte getConfigFlags(CcnResponseMessage rsp, int index)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 10;
      return buf[sBtye];
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getConfigFlags");
    }
  }

  public static int getUnits(CcnResponseMessage rsp, int index)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((2 <= blockNo) && (blockNo <= 4))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 12) + 11;
      // Masked so that a units code above 127 comes back as 128 to 255 rather than negative.
      return buf[sBtye] & 0xff;
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 2, 3, 4 to getUnits");
    }
  }

  /**
   * Here index is a byte position in the block, not a field number: getNextValue adds 3 to it and
   * reads the value using the entry's data type and byte count.
   */
  public static String getLimit(CcnResponseMessage rsp, int index, BCcnPointEntry entry)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if (7 == blockNo || 8 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      
      return getNextValue(buf, index, entry);
    }
    else
    {
        throw new CcnException(6488167,
        "PicTable - Need block 7 or 8 to getLimit");
    }
  }

  /**
   * Decodes one value at buf[index + 3] into display text. The entry supplies the data type, byte
   * count and display digits, so those must already be filled in from the descriptor blocks. The
   * text is then reduced to "0" or "1" for discrete points, or converted for display when the
   * display flag is set on a numeric type.
   */
  public static String getNextValue(byte[] buf, int index, BCcnPointEntry entry)
  {
    byte bData = 0;
    int iData = 0;
    String stData;
    float fData = 0;
    int dataType = entry.getPointDataType();
    int dataLength = entry.getFieldByteCount();
    String stDataFiller;
    String stDataNew;
    int displayDigitsFrac = 0;

    // Discrete points keep 0 implied decimals, because their byte 9 is not a decimal count.
    if (!entry.isDiscrete())
      displayDigitsFrac = entry.getDisplayDigits() & 0x0f;
    int displayFlags = (entry.getDisplayDigits() & 0xf0) >> 4;
    // Values start 3 bytes past the given index, the same shift that mergeNewValue applies when
    // writing.
    index = index + 3;
    
    switch (dataType)
    {
      case 0: // Discrete byte
        iData = buf[index];
        if (iData < 0) // to make it unsigned
          iData = 256 + iData;
        stDataNew = Integer.toBinaryString(iData);
        // The binary text is left-padded with zeros and then cut to displayFlags bits. For
        // example, byte 0x05 with a width of 4 gives "101", then "0000101", then "0101". A width
        // larger than the bit count also drops high bits.
        if (stDataNew.length() == displayFlags)
        {
          stData = stDataNew;
        }
        else
        {
          stDataFiller = "00000000";
          stDataFiller = stDataFiller.substring(stDataFiller.length() - displayFlags);
          stData = stDataFiller + stDataNew;
          stData = stData.substring(stData.length() - displayFlags);
        }
        break;
      case 1:
      case 25:
      case 49: // ca_i2
      case 50:
        iData = buf[index];
        if (iData < 0) // to make it unsigned
          iData = 256 + iData;
        // Unsigned byte 0 to 255, scaled by the implied decimals. For example, 250 with 1 decimal
        // gives "25.0".
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 9:
        bData = buf[index];
        iData = bData;
        // Type 9 keeps the sign of the byte, so 0xFF reads as -1.
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 2:
        // The masks make this an unsigned big-endian 16-bit value from 0 to 65535.
        iData = (((buf[index] << 8) & 0xff00) | (buf[index + 1] & 0xff));
        if (iData < 0) // to make it unsigned
          iData = 65536 + iData;
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 10: // ca_i8
        // The high byte is left signed, so type 10 is a signed 16-bit value. For example, 0xFF
        // 0x38 gives -200, which is "-20.0" with 1 decimal.
        iData = (buf[index] << 8) | (buf[index + 1] & 0xff);
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 6: // Binary Multiplier
        // Calculate the value of the Binary Multiplier as follows:
        // value = (data) * 10 ^ (exp), exp is the first Byte
        int man = (buf[index + 1] << 8) | (buf[index + 2] & 0xff); // Mantissa 16 bit
        int exp = buf[index]; // Exponent 8 bit
        // The exponent is a signed byte and the mantissa a signed 16-bit value. For example, 0xFE
        // 0x04 0xD2 gives 1234 * 10^-2 = 12.34.
        fData = (float) (man * Math.pow(10, exp));

        // This is to display # of decimal places
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(displayDigitsFrac);
        nf.setMinimumFractionDigits(displayDigitsFrac);
        // this is to prevent the "," in numbers
        ((DecimalFormat) nf).setGroupingSize(20);
        stData = nf.format(fData);
        break;
      case 7: // Float
      case 48: // ca_i9
        // Big-endian IEEE 754 single-precision bits, formatted with exactly the implied number of
        // decimals.
        iData = ((buf[index] << 24) & 0xff000000) | ((buf[index + 1] << 16) & 0x00ff0000)
          | ((buf[index + 2] << 8) & 0x0000ff00) | (buf[index + 3] & 0x000000ff);
        fData = Float.intBitsToFloat(iData);
        // This is to display # of decimal places
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(displayDigitsFrac);
        nf.setMinimumFractionDigits(displayDigitsFrac);
        // this is to prevent the "," in numbers
        ((DecimalFormat) nf).setGroupingSize(20);
        stData = ((DecimalFormat) nf).format(fData);
        break;
      case 12: // time
        // The hour and minute each come from one byte and are zero-padded to two digits. For
        // example, 7 and 5 give "07:05".
        int hrs = buf[index];
        int min = buf[index + 1];
        if (hrs < 10)
        {
          stData = "0" + hrs;
        }
        else stData = "" + hrs;
        if (min < 10)
        {
          stData = stData + ":0" + min;
        }
        else stData = stData + ":" + min;
        // An end-of-day time of 24:00 is shown as midnight.
        if (stData.equalsIgnoreCase("24:00"))
        {
          stData = "00:00";
        }
        break;
      case 16: // char string
      case 32: // ca_b3
      case 33:
      case 34:
        // Fixed-length text of the entry's byte count, decoded with the platform default charset.
        // Trailing padding that trims away is removed by the final trim.
        stData = new String(getSubByteArray(buf, index, dataLength));
        break;
      case 17: // Packed BCD
        for (int i = 0; i < dataLength; i++)
        {
          int di = buf[index + i];
          int d2 = (di >> 4) & 0x0f;
          int d1 = (di & 0x0f);
          // Each byte holds two decimal digits, high nibble first. For example, 0x12 0x34 gives 12
          // and then 1234, which is "12.34" with 2 implied decimals.
          iData = iData * 100 + d2 * 10 + d1;
        }
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 18: // ca_s3
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24: // ca_s9
        // These types are always read as 8 bytes, matching the width that getFieldByteCount gives
        // them.
        stData = new String(getSubByteArray(buf, index, 8));
        break;
      case 51:  // 4-byte POP
        int hrs1 = buf[index];
        int min1 = buf[index + 1];
        int hrs2 = buf[index + 2];
        int min2 = buf[index + 3];
        
        String st1;
        String st2;
        
        // Two hh:mm times from four bytes, joined by a space. For example, 13 46 14 51 gives
        // "13:46 14:51".
        if (hrs1 < 10)
        {
          st1 = "0" + hrs1;
        }
        else st1 = "" + hrs1;
        if (min1 < 10)
        {
          st1 = st1 + ":0" + min1;
        }
        else st1 = st1 + ":" + min1;
        if (hrs2 < 10)
        {
          st2 = "0" + hrs2;
        }
        else st2 = "" + hrs2;
        if (min2 < 10)
        {
          st2 = st2 + ":0" + min2;
        }
        else st2 = st2 + ":" + min2;
        
        stData = "" + st1 + " " + st2;
        break;
      default:
        stData = "Invalid data type";
        break;
    }
    // Discrete results collapse to "1" if any bit shown is set, otherwise "0". For example, "0100"
    // gives "1". The "Invalid data type" text also gives "0".
    if (entry.isDiscrete())
    {
      if( stData.trim().indexOf("1") == -1 )
        return "0";
      else
        return "1";
    }  
    else
      if (entry.getDisplayType() &&
          (dataType == 1 || dataType == 2 || dataType == 6 || dataType == 7 ||
           dataType == 9 || dataType == 10 || dataType == 17 || dataType == 48))
    {
      // Only numeric types with the display flag set are converted by the unit mapping, using the
      // full display-digits byte and the units code.
      stData = CcnRspPicUtil.toMetric(entry.getDisplayDigits(), 
                                      entry.getUnits(), stData);
    }
    return stData.trim();
  }

  /**
   * Same decoding as the point-entry overload, with data type, byte count, display digits, display
   * flag and units taken from the proxy extension instead.
   */
  public static String getNextValue(byte[] buf, int index, BCcnProxyExt proxy)
  {
    byte bData = 0;
    int iData = 0;
    String stData;
    float fData = 0;
    int dataType = proxy.getPointDataType();
    int dataLength = proxy.getFieldByteCount();
    String stDataFiller;
    String stDataNew;
    int displayDigitsFrac = 0;

    if (!proxy.isDiscrete())
      displayDigitsFrac = (proxy.getDisplayDigits() & 0x0f);
    int displayFlags = (proxy.getDisplayDigits() & 0xf0) >> 4;
    // The same 3-byte shift that the point-entry overload and mergeNewValue use.
    index = index + 3;
    
    switch (dataType)
    {
      case 0: // Discrete byte
        iData = buf[index];
        if (iData < 0) // to make it unsigned
          iData = 256 + iData;
        stDataNew = Integer.toBinaryString(iData);
        if (stDataNew.length() == displayFlags)
        {
          stData = stDataNew;
        }
        else
        {
          stDataFiller = "00000000";
          stDataFiller = stDataFiller.substring(stDataFiller.length() - displayFlags);
          stData = stDataFiller + stDataNew;
          stData = stData.substring(stData.length() - displayFlags);
        }
        break;
      case 1:
      case 25:
      case 49: // ca_i2
      case 50:
        iData = buf[index];
        if (iData < 0) // to make it unsigned
          iData = 256 + iData;
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 9:
        bData = buf[index];
        iData = bData;
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 2:
        iData = (((buf[index] << 8) & 0xff00) | (buf[index + 1] & 0xff));
        if (iData < 0) // to make it unsigned
          iData = 65536 + iData;
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 10: // ca_i8
        iData = (buf[index] << 8) | (buf[index + 1] & 0xff);
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 6: // Binary Multiplier
        // Calculate the value of the Binary Multiplier as follows:
        // value = (data) * 10 ^ (exp), exp is the first Byte
        int man = (buf[index + 1] << 8) | (buf[index + 2] & 0xff); // Mantissa 16 bit
        int exp = buf[index]; // Exponent 8 bit
        fData = (float) (man * Math.pow(10, exp));

        // This is to display # of decimal places
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(displayDigitsFrac);
        nf.setMinimumFractionDigits(displayDigitsFrac);
        // this is to prevent the "," in numbers
        ((DecimalFormat) nf).setGroupingSize(20);
        stData = nf.format(fData);
        break;
      case 7: // Float
      case 48: // ca_i9
        iData = ((buf[index] << 24) & 0xff000000) | ((buf[index + 1] << 16) & 0x00ff0000)
          | ((buf[index + 2] << 8) & 0x0000ff00) | (buf[index + 3] & 0x000000ff);
        fData = Float.intBitsToFloat(iData);
        // This is to display # of decimal places
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(displayDigitsFrac);
        nf.setMinimumFractionDigits(displayDigitsFrac);
        // this is to prevent the "," in numbers
        ((DecimalFormat) nf).setGroupingSize(20);
        stData = ((DecimalFormat) nf).format(fData);
        break;
      case 12: // time
        int hrs = buf[index];
        int min = buf[index + 1];
        if (hrs < 10)
        {
          stData = "0" + hrs;
        }
        else stData = "" + hrs;
        if (min < 10)
        {
          stData = stData + ":0" + min;
        }
        else stData = stData + ":" + min;
        if (stData.equalsIgnoreCase("24:00"))
        {
          stData = "00:00";
        }
        break;
      case 16: // char string
      case 32: // ca_b3
      case 33:
      case 34:
        stData = new String(getSubByteArray(buf, index, dataLength));
        break;
      case 17: // Packed BCD
        for (int i = 0; i < dataLength; i++)
        {
          int di = buf[index + i];
          int d2 = (di >> 4) & 0x0f;
          int d1 = (di & 0x0f);
          iData = iData * 100 + d2 * 10 + d1;
        }
        stData = integerImpliedDecimals(iData, displayDigitsFrac);
        break;
      case 18: // ca_s3
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24: // ca_s9
        stData = new String(getSubByteArray(buf, index, 8));
        break;
      case 51:  // 4-byte POP
        int hrs1 = buf[index];
        int min1 = buf[index + 1];
        int hrs2 = buf[index + 2];
        int min2 = buf[index + 3];
        
        String st1;
        String st2;
        
        if (hrs1 < 10)
        {
          st1 = "0" + hrs1;
        }
        else st1 = "" + hrs1;
        if (min1 < 10)
        {
          st1 = st1 + ":0" + min1;
        }
        else st1 = st1 + ":" + min1;
        if (hrs2 < 10)
        {
          st2 = "0" + hrs2;
        }
        else st2 = "" + hrs2;
        if (min2 < 10)
        {
          st2 = st2 + ":0" + min2;
        }
        else st2 = st2 + ":" + min2;
        
        stData = "" + st1 + " " + st2;
        break;
      default:
        stData = "Invalid data type";
        break;
    }
    // Discrete proxies give "0" or "1", and numeric types with the display flag are converted,
    // exactly as in the point-entry overload.
    if (proxy.isDiscrete())
    {
      if( stData.trim().indexOf("1") == -1 )
        return "0";
      else
        return "1";
    }  
    else
      if (proxy.getDisplayType() &&
          (dataType == 1 || dataType == 2 || dataType == 6 || dataType == 7 ||
           dataType == 9 || dataType == 10 || dataType == 17 || dataType == 48))
    {
      stData = CcnRspPicUtil.toMetric(proxy.getDisplayDigits(), 
                                      proxy.getUnits(), stData);
    }
    return stData.trim();
  }

  /**
   * Divides the raw integer by 10^decimals and returns Float.toString text. For example, 1234 with
   * 2 decimals gives "12.34", and 0 decimals gives "1234". Float.toString switches to exponent
   * notation for magnitudes from 10^7 up or below 10^-3.
   */
  private static String integerImpliedDecimals(int iData, int decimals)
  {
    if (decimals == 0)
    {
      return new Integer(iData).toString();
    }
    else
    {
      float tempf = iData;
      float divisor = (float) Math.pow(10.0, decimals);
      tempf = tempf / divisor;
      return new Float(tempf).toString();
    }

  }

  /**
   * The inverse of the integer overload: the text is multiplied by 10^decimals so the caller can
   * parse a raw integer. For example, "12.34" with 2 decimals gives "1234.0". A decimals value of
   * 0 returns the text unchanged, even when it contains a fraction.
   */
  private static String integerImpliedDecimals(String sData, int decimals)
  {
    if (decimals == 0)
    {
      return sData;
    }
    else
    {
      float tempf = new Float(sData).floatValue();
      float multipler = (float) Math.pow(10.0, decimals);
      tempf = tempf * multipler;
      return new Float(tempf).toString();
    }
  }

  /**
   * The inverse of getNextValue for a binary multiplier: the implied decimals give the exponent, so
   * "123.4" with 1 decimal gives exponent -1 and mantissa 1234; a mantissa past 16 bits takes a
   * larger exponent.
   */
  private static void putBinaryMultiplier(byte[] data, int offset, String newValue, int decimals)
  {
    int exp = -decimals;
    int iValue = CcnStringNumberConverter.getInt(integerImpliedDecimals(newValue, decimals));
    // Each pass divides the mantissa by 10 with rounding and raises the exponent, until it fits a
    // signed 16-bit value. For example, 123456 with 0 decimals becomes 12346 with exponent 1.
    for (; iValue > 32767 || iValue < -32768; exp++)
      iValue = Math.round(iValue / 10f);
    // The exponent byte comes first, then the mantissa big-endian, which is the layout
    // getNextValue's type 6 case reads.
    data[offset] = (byte) exp;
    data[offset + 1] = (byte) (iValue >> 8 & 0xff);
    data[offset + 2] = (byte) (iValue & 0xff);
  }

  /**
   * Applies value * slope + offset from the unit mapping for dataUnit. The low nibble of
   * displayDigits plus the unit's decimal adjustment sets both the minimum and maximum fraction
   * digits. Null or blank text is returned as is, while non-numeric text makes the Double
   * constructor throw NumberFormatException.
   */
  public static String toMetric(int displayDigits, int dataUnit, String _value)
  {
    if(_value == null || _value.trim().equals(""))
      return _value;
    // mValue = slopM * value + offsetC
    double slopM = BCcnUnitMappingEnum.getSlopM(dataUnit);
    double offsetC = BCcnUnitMappingEnum.getOffsetC(dataUnit);
    int decimalAdjust = BCcnUnitMappingEnum.getDecimalAdjust(dataUnit);

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits((displayDigits & 0x0f) + decimalAdjust);
    nf.setMinimumFractionDigits((displayDigits & 0x0f) + decimalAdjust);
    ((DecimalFormat) nf).setGroupingSize(20);
 
    Double valueD = new Double(_value);
    
    double mValue = valueD.doubleValue() * slopM + offsetC;
    
    return nf.format(mValue);    
  }

  /**
   * The inverse of toMetric: (value - offset) / slope, with the unit's decimal adjustment
   * subtracted from the fraction digits. For example, with a slope of 2 and an offset of 10, "30"
   * becomes 10.
   */
  public static String toImperial(int displayDigits, int dataUnit, String _value)
  {
    if(_value == null || _value.trim().equals(""))
      return _value;
      
    // value = (mValue - offsetC) / slopM
    double slopM = BCcnUnitMappingEnum.getSlopM(dataUnit);
    double offsetC = BCcnUnitMappingEnum.getOffsetC(dataUnit);
    int decimalAdjust = BCcnUnitMappingEnum.getDecimalAdjust(dataUnit);

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits((displayDigits & 0x0f) - decimalAdjust);
    nf.setMinimumFractionDigits((displayDigits & 0x0f) - decimalAdjust);
    ((DecimalFormat) nf).setGroupingSize(20);
 
    Double valueD = new Double(_value);
    
    double mValue = (valueD.doubleValue() - offsetC)/slopM;
    
    return nf.format(mValue);
  }

  /**
   * Bit 7 of the config flags marks values that are never converted. Otherwise the value is
   * converted back only when the display flag is set.
   */
  public static String convertToImperial(int configFlags, boolean displayType ,
                                        int displayDigits, int units, String _value)
  {
    if((configFlags & 0x80) == 0x80) // bit 7 of configFlag
    {
      return _value;
    }
    else
    {
      if(displayType)
        return toImperial(displayDigits, units, _value);
      else
        return _value;
    }  
  }
  
  /**
   * Turns a proxy's displayed value back into device units before writing. Discrete "0" and "1"
   * pass straight through, and so does any other discrete text, through the final return. The
   * numeric types listed are the same ones getNextValue converts for display, so this undoes that
   * step.
   */
  public static String convertToImperial(BCcnProxyExt entry)
  {
    String newValue = entry.getFieldValue();      
    int dataType = entry.getPointDataType();

    if(entry.isDiscrete())
    {
      if(newValue.equalsIgnoreCase("1"))   
      {
        return "1";
      }
      else if(newValue.equalsIgnoreCase("0"))
      {
        return "0";
      }
    }
    else if(entry.getDisplayType() &&
            (dataType == 1 || dataType == 2 || dataType == 6 || dataType == 7 ||
            dataType == 9 || dataType == 10 || dataType == 17 || dataType == 48))
    {
        return toImperial(entry.getDisplayDigits(), 
            entry.getUnits(), entry.getFieldValue());
    }
    return newValue;
  }

  /**
   * The same as the proxy overload, but it reads the point entry's value.
   */
  public static String convertToImperial(BCcnPointEntry entry)
  {
    String newValue = entry.getPointValue();      
    int dataType = entry.getPointDataType();

    if(entry.isDiscrete())
    {
      if(newValue.equalsIgnoreCase("1"))   
      {
        return "1";
      }
      else if(newValue.equalsIgnoreCase("0"))
      {
        return "0";
      }
    }
    else if(entry.getDisplayType() &&
            (dataType == 1 || dataType == 2 || dataType == 6 || dataType == 7 ||
            dataType == 9 || dataType == 10 || dataType == 17 || dataType == 48))
    {
        return toImperial(entry.getDisplayDigits(), 
            entry.getUnits(), entry.getPointValue());
    }

    return newValue;
  }

  /**
   * Validates text before it is written. Time and POP values get syntax and clock checks first,
   * ahead of the config-flag bypass. Numeric types are compared as floats against any non-blank
   * low and high limit. Types with no check here, such as strings and BCD, return true.
   */
  public static boolean checkRange(String _val, BCcnProxyExt entry)
  {
    float fVal, loLimit, hiLimit;

    int dataType = entry.getPointDataType();
    boolean bLoLimit = true;
    boolean bHiLimit = true;

    if(dataType == 12)
    {
      int hh, mm;
      if (_val.indexOf(":") != -1)
      {
        hh = Integer.parseInt(_val.substring(0, _val.indexOf(":")));
        mm = Integer.parseInt(_val.substring(_val.indexOf(":") + 1));
      }
      else
      {
        // A value without a colon is read as hhmm, so "1430" gives 14 and 30.
        int tempInt = new Float(_val).intValue();
        hh = tempInt / 100;
        mm = tempInt % 100;
      }
      if(hh <= 24 && hh >= 0 && mm <= 59 && mm >= 0)
      {
        // 24:00 is the only time allowed with hour 24, matching getNextValue's display of 24:00 as
        // 00:00.
        if(hh == 24 && mm > 0)
          return false;
        else
          return true;
      }
      else
        return false;
    }
    else if(dataType == 51)  // 4-POP
    {
      int hh1, mm1, hh2, mm2;
      if (_val.indexOf(":") != -1)
      {
        // e.g. 13:46 14:51
        int p1 = _val.indexOf(":");
        int p2 = _val.indexOf(" ");
        int p3 = _val.lastIndexOf(":");
          
        hh1 = Integer.parseInt(_val.substring(0, p1));
        mm1 = Integer.parseInt(_val.substring(p1 + 1, p2).trim());
        hh2 = Integer.parseInt(_val.substring(p2 + 1, p3).trim());
        mm2 = Integer.parseInt(_val.substring(p3 + 1));
      }
      else
      {
        // A value without colons is read as hhmmhhmm. For example, 13461451 gives 1346 and 1451,
        // which split into 13:46 and 14:51. POP hours of 24 pass with any minute.
        int tempInt = new Float(_val).intValue();
        hh1 = (tempInt / 10000) / 100;
        mm1 = (tempInt / 10000) % 100;
        hh2 = (tempInt % 10000) / 100;
        mm2 = (tempInt % 10000) % 100;
      }
      if(hh1 <= 24 && hh1 >= 0 && hh2 <= 24 && hh2 >= 0 && 
         mm1 <= 59 && mm1 >= 0 && mm2 <= 59 && mm2 >= 0)
      {
        return true;
      }
      else
        return false;
    }
    
    if((entry.getConfigFlags() & 0x80) == 0x80) // bit 7 of configFlag
      return true;

    if(dataType == 0) // Discrete byte
      return  true;

    // A missing or blank limit always passes, so a point with no limits accepts any numeric value.
    if (entry.getLoLimit() == null || entry.getLoLimit().trim().equals(""))
      bLoLimit = true;
    else if (dataType == 1  // Byte
      || dataType == 2  // Int
      || dataType == 6  // Binary Mul
      || dataType == 7  // Float
      || dataType == 9
      || dataType == 10
      || dataType == 25
      || dataType == 48 // ca_i9
      || dataType == 49 // ca_i2
      || dataType == 50
      )
    {
      fVal = CcnStringNumberConverter.getFloat(_val);
      loLimit = CcnStringNumberConverter.getFloat(entry.getLoLimit());
      if (fVal < loLimit)
        bLoLimit = false;
      else bLoLimit = true;
    }

    if (entry.getHiLimit() == null || entry.getHiLimit().trim().equals(""))
      bHiLimit = true;
    else if (dataType == 1 // Byte
      || dataType == 2 // Int
      || dataType == 6 //Binary Mul
      || dataType == 7  // Float
      || dataType == 9
      || dataType == 10
      || dataType == 25
      || dataType == 48 // ca_i9
      || dataType == 49 // ca_i2
      || dataType == 50
      )
    {
      fVal = CcnStringNumberConverter.getFloat(_val);
      hiLimit = CcnStringNumberConverter.getFloat(entry.getHiLimit());
      if (fVal > hiLimit)
        bHiLimit = false;
      else bHiLimit = true;
    }

    return (bLoLimit && bHiLimit);
  }

  /**
   * Descriptions are 24 bytes long, so each of blocks 10 to 15 holds 10 of them. Index 25 reads
   * from offset 3 + 5 * 24 = 123.
   */
  public static String getDescription(CcnResponseMessage rsp, int index)
    throws CcnException
  {
    checkTableType(rsp.getTableType(), EXPECTED_PICPOC_TBL_TYPES);
            
    int blockNo = parseBlockNo(rsp);
    if ((10 <= blockNo) && (blockNo <= 15))
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      int sBtye = 0 + getStartOffset(index, 24);
      int nBytes = 24;
      return new String(getSubByteArray(buf, sBtye, nBytes));
    }
    else
    {
        throw new CcnException(6488167,
        "PicPocTable - Need block 10-15 to getDescription");
    }
  }

  /**
   * Converts field index 0 to 59 into a byte offset inside one block. Each block carries 240 /
   * size records after its first 3 bytes, so the index wraps within the block. For size 12 that is
   * 20 per block, so indexes 5, 25 and 45 all map to offset 63. An index out of range throws.
   */
  protected static int getStartOffset(int index, int size)
    throws CcnException
  {
    if (0 <= index && index <= 59)
    {
      return 3 + ((index % (240 / size)) * size);
    }

    throw new CcnException(6488269,
      "Field index must be between 0-59");
  }

  /**
   * Differs from getInActiveText only in passing 1 instead of 0 as parseId's second argument,
   * alongside the descriptor's text offset.
   */
  public static String getActiveText(int discreteTextOffset)
  {
    return CcnEnumsUtil.setProperDiscreteOffset(BCcnDiscreteStateEnum.parseId(discreteTextOffset, 1));
  }

  public static String getInActiveText(int discreteTextOffset)
  {
    return CcnEnumsUtil.setProperDiscreteOffset(BCcnDiscreteStateEnum.parseId(discreteTextOffset, 0));
  }

  /**
   * Writes newValue into data at offset + 3, the position getNextValue reads from, and returns the
   * same array. A null newValue copies the old bytes from bArray instead, so bArray must hold at
   * least as many bytes as the type uses. Numeric text is expected in device units, as
   * convertToImperial produces, and is scaled by the implied decimals before storing.
   */
  public static byte[] mergeNewValue(byte[] data, int offset, int dataType, int dataLength, 
                                     String newValue, byte[] bArray, BCcnPointEntry tempPoint)
  {
    offset += 3;
    switch (dataType)
    {
      case 0: //discrete
        // The value is binary text, so "0101" stores 5.
        if (newValue != null)
          data[offset] = (byte) Integer.parseInt(newValue, 2);
        else
          data[offset] = bArray[0];
        break;
      case 1: // Byte
      case 9:
      case 25:
      case 49: // ca_i2
      case 50:
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          // Only the low 8 bits are kept by the cast. For example, "25.0" with 1 decimal becomes
          // 250 and then byte 0xFA.
          data[offset] = (byte) CcnStringNumberConverter.getInt(tNewValue);
        }
        else data[offset] = bArray[0];
        break;
      case 2: // Integer
      case 10: // ca_i8
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          int iValue = CcnStringNumberConverter.getInt(tNewValue);
          // Stored big-endian in two bytes, the order getNextValue's 16-bit cases read.
          data[offset] = (byte) (iValue >> 8 & 0xff);
          data[offset + 1] = (byte) (iValue & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
        }
        break;
      case 6: // Binary Multiplier
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          putBinaryMultiplier(data, offset, newValue, displayDigitsFrac);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
        }
        break;
      case 7:
      case 48: //ca_i9
        // Float
        if (newValue != null)
        {
          // Stored as big-endian IEEE 754 bits, mirroring the decode in getNextValue.
          Float fData = new Float(CcnStringNumberConverter.getFloat(newValue));
          int intBit = Float.floatToIntBits(fData.floatValue());
          data[offset] = (byte) (intBit >> 24 & 0xff);
          data[offset + 1] = (byte) (intBit >> 16 & 0xff);
          data[offset + 2] = (byte) (intBit >> 8 & 0xff);
          data[offset + 3] = (byte) (intBit & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
          data[offset + 3] = bArray[3];
        }
        break;
      case 12: // time
        if (newValue != null)
        {
          // Expects "hh:mm", with one byte each for hour and minute. A value with no colon makes
          // substring throw.
          String hh = newValue.substring(0, newValue.indexOf(":"));
          String mm = newValue.substring(newValue.indexOf(":") + 1);

          int iValue = Integer.valueOf(hh).intValue();
          data[offset] = (byte) (iValue & 0xff);
          iValue = Integer.valueOf(mm).intValue();
          data[offset + 1] = (byte) (iValue & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
        }
        break;
      case 16: // char string
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 32: // ca_b3
      case 33:
      case 34:
        // Copies at most dataLength bytes and fills the rest with zeros. For example, "ABC" in an
        // 8-byte field gives 3 text bytes and 5 zeros, and longer text is cut at 8.
        int sLen = dataLength;
        if (newValue != null)
        {
          byte[] newByte = newValue.getBytes();
          if (newByte.length < dataLength)
            sLen = newByte.length;
          for (int i = 0; i < sLen; i++)
            data[offset + i] = newByte[i];
          for (int i = sLen; i < dataLength; i++)
            data[offset + i] = 0;
        }
        else
        {
          if (bArray.length < dataLength)
            sLen = bArray.length;
          for (int i = 0; i < sLen; i++)
            data[offset + i] = bArray[i];
          for (int i = sLen; i < dataLength; i++)
            data[offset + i] = 0;
        }
        break;
      case 17: // Packed Decimal
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          // Packed BCD is built by reading the rounded decimal digits as hexadecimal. For example,
          // 1234 becomes 0x1234, which is then written high byte first as 0x12 0x34, the inverse
          // of the decode loop.
          int iNewValue = Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(tNewValue))), 16);

          for (int i = 0; i < dataLength; i++)
            data[offset + i] = (byte) ((iNewValue >> (dataLength - i - 1) * 8) & 0xff);
        }
        else for (int i = 0; i < dataLength; i++)
          data[offset + i] = bArray[i];
        break;
      case 51:  // 4-byte POP
        if (newValue != null)
        {
          // e.g. 13:46 14:51
          int p1 = newValue.indexOf(":");
          int p2 = newValue.indexOf(" ");
          int p3 = newValue.lastIndexOf(":");
      
          String hh1 = newValue.substring(0, p1);
          String mm1 = newValue.substring(p1 + 1, p2).trim();
          String hh2 = newValue.substring(p2 + 1, p3).trim();
          String mm2 = newValue.substring(p3 + 1);
      
          // Each hour and minute is stored in its own byte, so "13:46 14:51" gives 13 46 14 51,
          // the per-byte hh mm layout that getNextValue reads.
          data[offset] = (byte) (Integer.valueOf(hh1).intValue() & 0xff);
          data[offset + 1] = (byte) (Integer.valueOf(mm1).intValue() & 0xff);
          data[offset + 2] = (byte) (Integer.valueOf(hh2).intValue() & 0xff);
          data[offset + 3] = (byte) (Integer.valueOf(mm2).intValue() & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
          data[offset + 3] = bArray[3];
        }
        break;
	    default:
        // An unknown type leaves data unchanged apart from this console message.
        System.out.println("Invalid data type");
        break;
    }
    return data;
  }

  /**
   * Same encoding as the point-entry overload, with implied decimals taken from the proxy's
   * display digits.
   */
  public static byte[] mergeNewValue(byte[] data, int offset, int dataType, int dataLength,
                                     String newValue, byte[] bArray, BCcnProxyExt tempPoint)
  {
    offset += 3;
    switch (dataType)
    {
      case 0: //discrete
        if (newValue != null)
          data[offset] = (byte) Integer.parseInt(newValue, 2);
        else
          data[offset] = bArray[0];
        break;
      case 1: // Byte
      case 9:
      case 25:
      case 49: // ca_i2
      case 50:
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          data[offset] = (byte) CcnStringNumberConverter.getInt(tNewValue);
        }
        else data[offset] = bArray[0];
        break;
      case 2: // Integer
      case 10: // ca_i8
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          int iValue = CcnStringNumberConverter.getInt(tNewValue);
          data[offset] = (byte) (iValue >> 8 & 0xff);
          data[offset + 1] = (byte) (iValue & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
        }
        break;
      case 6: // Binary Multiplier
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          putBinaryMultiplier(data, offset, newValue, displayDigitsFrac);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
        }
        break;
      case 7:
      case 48: //ca_i9
        // Float
        if (newValue != null)
        {
          Float fData = new Float(CcnStringNumberConverter.getFloat(newValue));
          int intBit = Float.floatToIntBits(fData.floatValue());
          data[offset] = (byte) (intBit >> 24 & 0xff);
          data[offset + 1] = (byte) (intBit >> 16 & 0xff);
          data[offset + 2] = (byte) (intBit >> 8 & 0xff);
          data[offset + 3] = (byte) (intBit & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
          data[offset + 3] = bArray[3];
        }
        break;
      case 12: // time
        if (newValue != null)
        {
          String hh = newValue.substring(0, newValue.indexOf(":"));
          String mm = newValue.substring(newValue.indexOf(":") + 1);

          int iValue = Integer.valueOf(hh).intValue();
          data[offset] = (byte) (iValue & 0xff);
          iValue = Integer.valueOf(mm).intValue();
          data[offset + 1] = (byte) (iValue & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
        }
        break;
      case 16: // char string
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 32: // ca_b3
      case 33:
      case 34:
        int sLen = dataLength;
        if (newValue != null)
        {
          byte[] newByte = newValue.getBytes();
          if (newByte.length < dataLength)
            sLen = newByte.length;
          for (int i = 0; i < sLen; i++)
            data[offset + i] = newByte[i];
          for (int i = sLen; i < dataLength; i++)
            data[offset + i] = 0;
        }
        else
        {
          if (bArray.length < dataLength)
            sLen = bArray.length;
          for (int i = 0; i < sLen; i++)
            data[offset + i] = bArray[i];
          for (int i = sLen; i < dataLength; i++)
            data[offset + i] = 0;
        }
        break;
      case 17: // Packed Decimal
        if (newValue != null)
        {
          int displayDigitsFrac = 0;
          if (!tempPoint.isDiscrete())
            displayDigitsFrac = tempPoint.getDisplayDigits() & 0x0f;
          String tNewValue = integerImpliedDecimals(newValue, displayDigitsFrac);
          int iNewValue = Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(tNewValue))), 16);

          for (int i = 0; i < dataLength; i++)
            data[offset + i] = (byte) ((iNewValue >> (dataLength - i - 1) * 8) & 0xff);
        }
        else for (int i = 0; i < dataLength; i++)
          data[offset + i] = bArray[i];
        break;
      case 51:  // 4-byte POP
        if (newValue != null)
        {
          // e.g. 13:46 14:51
          int p1 = newValue.indexOf(":");
          int p2 = newValue.indexOf(" ");
          int p3 = newValue.lastIndexOf(":");
      
          String hh1 = newValue.substring(0, p1);
          String mm1 = newValue.substring(p1 + 1, p2).trim();
          String hh2 = newValue.substring(p2 + 1, p3).trim();
          String mm2 = newValue.substring(p3 + 1);
      
          data[offset] = (byte) (Integer.valueOf(hh1).intValue() & 0xff);
          data[offset + 1] = (byte) (Integer.valueOf(mm1).intValue() & 0xff);
          data[offset + 2] = (byte) (Integer.valueOf(hh2).intValue() & 0xff);
          data[offset + 3] = (byte) (Integer.valueOf(mm2).intValue() & 0xff);
        }
        else
        {
          data[offset] = bArray[0];
          data[offset + 1] = bArray[1];
          data[offset + 2] = bArray[2];
          data[offset + 3] = bArray[3];
        }
        break;
	    default:
        System.out.println("Invalid data type");
        break;
    }
    return data;
  }
  
  /**
   * Maps a table type to the tag of its table group. Pairs such as 16 and 20 share a group, and
   * type 67 is recognized here though it is not in the expected table types. Any other type falls
   * back to the generic tag.
   */
  public static String getTableTypeString(int tableType)
  {
    switch(tableType)
    {
      case 16:
      case 20:
        return BCcnTableGroupTypeEnum.UserConfiguration.getTag();
      case 23:
      case 24:
        return BCcnTableGroupTypeEnum.SetPoints.getTag();
      case 17:
        return BCcnTableGroupTypeEnum.StatusDisplay.getTag();
      case 19:
      case 22:
        return BCcnTableGroupTypeEnum.ServiceConfiguration.getTag();
      case 67:
        return BCcnTableGroupTypeEnum.AlarmHistory.getTag();
      case 18:
      case 21:
        return BCcnTableGroupTypeEnum.Maintenance.getTag();
      default:
        return BCcnTableGroupTypeEnum.Generic.getTag();
    }
  }
  
}
