package com.tridium.ccn.util;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnMessageConst;

/**
 * This utility class provides static methods for writing field names, attributes,
 * variable numbers and descriptions into CCN Data Table blocks.
 */
public abstract class CcnBlkPicPocUtil implements CcnErrorCodes, CcnMessageConst
{

  /**
   * Table type codes 16 through 24 are the ones this class treats as PIC/POC tables.
   */
  public static int[] EXPECTED_PICPOC_TBL_TYPES = { 16, 17, 18, 19, 20, 21, 22, 23, 24 };

   /**
    * Writes exactly 8 bytes at the start of a 12-byte record. Longer names are cut off and shorter
    * ones are padded with 0x00. Bytes come from the platform default charset.
    */
   public static void setFieldName(byte[] block, int index, String name) throws CcnException
   {
      byte[] nameBytes = name.getBytes();
      int offset = getStartOffset(index, 12) + 0;
      int length = 8;

      for (int i = 0; i < length; i++)
      {
         if (i <= nameBytes.length - 1)
         {
            block[offset + i] = nameBytes[i];
         }
         else
         {
            block[offset + i] = 0x00;
         }
      }
   }

   /**
    * The top bit of record byte 8 holds the display flag. The low seven bits are left as they are.
    */
   public static void setDisplayType(byte[] block, int index, boolean displayType) throws CcnException
   {
      int offset = getStartOffset(index, 12) + 8;
      if (displayType)
      {
         block[offset] |= 0x80;
      }
      else
      {
         block[offset] &= 0x7F;
      }
   }

   /**
    * Clears the low seven bits of byte 8 and keeps the display bit. A dataType with its high bit
    * set would also set the display bit.
    */
   public static void setDataType(byte[] block, int index, byte dataType) throws CcnException
   {
      int offset = getStartOffset(index, 12) + 8;
      block[offset] &= 0x80;
      block[offset] |= dataType;
   }

  /*
   * This method should not write the digits to the field if the
   * attribute type is a time, text, schedule or double time type.
   */
   public static void setDisplayDigits(byte[] block, int index, byte digits, BCcnPointEntry pe) throws CcnException
   {
      // Display digits, byte count and discrete text offset all share record byte 9. Whichever
      // setter runs last wins.
      int offset = getStartOffset(index, 12) + 9;
      int dt = pe.getPointDataType();
      // These are the types that setFieldByteCount and setDiscreteTextOffset handle, so byte 9 is
      // left untouched for them.
      if (   dt == 12
          || (dt >= 16 && dt <= 34)
          || dt == 51)

      {
      }
      else
      {
         block[offset] = digits;
      }
   }

/*
 * This method should only write the bytecount to the field if the
 * attribute type is name, BCD, phone number, password or ascii.
 */
   public static void setFieldByteCount(byte[] block, int index, byte byteCount, BCcnPointEntry pe) throws CcnException
   {
      int offset = getStartOffset(index, 12) + 9;
      int dt = pe.getPointDataType();
      if (   (dt == 16) || (dt == 17)
          || (dt >= 32 && dt <= 34))
      {
         block[offset] = byteCount;
      }
   }

/*
 * This method should only write the discrete text to the
 * field if the discrete attribute has a text entry.
 */
   public static void setDiscreteTextOffset(byte[] block, int index, byte textOffset, BCcnPointEntry pe) throws CcnException
   {
      // Written only when bit 0x80 of the entry's config flags is set, otherwise byte 9 is
      // unchanged.
      int offset = getStartOffset(index, 12) + 9;
      int configFlags = pe.getConfigFlags();
      if ((configFlags & 0x80) != 0)
      {
         block[offset] = textOffset;
      }
   }

   public static void setConfigFlags(byte[] block, int index, byte configFlags) throws CcnException
   {
      int offset = getStartOffset(index, 12) + 10;
      block[offset] = configFlags;
   }

   public static void setUnits(byte[] block, int index, int units) throws CcnException
   {
      int offset = getStartOffset(index, 12) + 11;
      block[offset] = (byte)units;
   }

   public static void setDataTableType(byte[] block, int tableType) throws CcnException
   {
      // Stored big-endian in bytes 0 and 1. Only the low 16 bits are kept.
      block[0] = (byte)((tableType >> 8) & 0xFF);
      block[1] = (byte)(tableType & 0xFF);
   }

   public static void setDataBlock(byte[] block, int blockNumber) throws CcnException
   {
      block[2] = (byte)(blockNumber & 0xFF);
   }

   public static void setStrDataBlock(byte[] block, int blockNumber) throws CcnException
   {
      block[5] = (byte)(blockNumber & 0xFF);
   }
   public static void setEndDataBlock(byte[] block, int blockNumber) throws CcnException
   {
      block[6] = (byte)(blockNumber & 0xFF);
   }

   public static void setVariableNum(byte[] block, int index, int variableNumber) throws CcnException
   {
      // Two-byte big-endian records. 240 / 2 = 120 per block, so offset = index * 2.
      int offset = getStartOffset(index, 2) + 0;
      block[offset] = (byte) ((variableNumber >> 8) & 0xFF);
      block[offset + 1] = (byte) (variableNumber & 0xFF);
   }

   public static void setDescription(byte[] block, int index, String description) throws CcnException
   {
      byte[] descBytes = description.getBytes();
      int offset = getStartOffset(index, 24) + 0;
      int length = 24;

      for ( int i = 0; i < length; i++ )
      {
         if ( i <= descBytes.length-1 )
         {
            block[offset + i] = descBytes[i];
         }
         else
         {
            block[offset + i] = 0x00;
         }
      }
   }

   // Records of the given size are packed into 240-byte blocks; returns the record's offset within its block.
   protected static int getStartOffset( int index, int size ) throws CcnException
   {
      if ( !(0 <= index && index <= 59) )
      {
         throw new CcnException(6488269,
           "Field index must be between 0-59");
      }
      else
      {
         // Example with size 12: 20 records per block, so index 25 gives (25 % 20) * 12 = 60. Size
         // 24 fits 10 per block, so index 59 gives 9 * 24 = 216.
         return (index % (240 / size)) * size;
      }
   }
}
