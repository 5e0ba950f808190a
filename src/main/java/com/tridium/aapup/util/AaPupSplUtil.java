package com.tridium.aapup.util;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BBlob;

public class AaPupSplUtil {
  
  /**
   * Utility for creating a BBlob out of a SPL file given the SPL file's BOrd.
   */
  public static BBlob getSplBlob(BOrd splFileOrd)
    throws IOException {
    return BBlob.make(getSplJavaBytes(splFileOrd));
  }
  
  /**
   * Utility for fetching the SPL file as a byte array given the SPL file's BOrd.
   */
  public static byte[] getSplJavaBytes(BOrd splFileOrd)
    throws IOException {
    BIFile splFile = (BIFile)splFileOrd.resolve().get();
    // The stream is closed once it has been read.
    InputStream splIn = splFile.getInputStream();
    try
    {
      // available() is used only as the starting capacity; readToEnd still reads the whole stream.
      ByteBuffer splBytes = new ByteBuffer(splIn.available());
      splBytes.readToEnd(splIn);
      
      return splBytes.toByteArray();
    }
    finally
    {
      splIn.close();
    }
  }
  /**
     * Convenience method to fetch a SPL file's raw bytes as an int array.
     */
    public static int[] getSplBytes(BOrd splFileOrd) throws IOException
    {
      // Bytes are widened unsigned, each in 0..255.
      return byteArrayToIntArray( getSplJavaBytes( splFileOrd ), false );
    }

    public static int[] byteArrayToIntArray(byte[] byteArray, boolean signedBytes)
    {
      if (byteArray != null)
      {
        int[] intArray = new int[byteArray.length];

        for (int i=0; i<byteArray.length; i++)
          if (signedBytes)
            intArray[i] = byteArray[i];
          else
            intArray[i] = (int) byteArray[i] & 0x000000FF;

        return intArray;
      }
      else
      {
        throw new NullPointerException("The given byteArray may not be null");
      } 
    }
}
