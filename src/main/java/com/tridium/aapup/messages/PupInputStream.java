package com.tridium.aapup.messages;

import java.io.ByteArrayInputStream;

/**
 * PupInputStream extends ByteArrayInputStream to parse and manage PupMessages 
 * received from a given controller's PUP communications port.  
 * 
 */
public class PupInputStream extends ByteArrayInputStream
{

  public PupInputStream(byte[] in)
      {
            super(in);
            
            // The checksum is verified over the whole buffer before any parsing; verifyChecksum
            // leaves the position back at the start.
            checksumOK = verifyChecksum();    
            
            read(); // for message length
            
            // The unit number is two bytes, low byte first, in the same format as readInt.
            unitNumber = readInt(); // read unit number
                       
            encodedLength = read(); // length PUP messages
            
            command = read(); // get command type (response message code is a command type)
            
            // An encoded length of 0 is an escape meaning that a two-byte length follows the
            // command byte.
            if(encodedLength == 0) // a zero length byte is followed by a two byte length
                encodedLength = readInt();
      }
      
  
  /**
   * Verify the checksum of the message.
   * For each byte except the last (checksum), XOR it into the sum and add 1, keeping 8 bits.
   */
  public synchronized boolean verifyChecksum()
  {
    newchecksum = 0;
    reset();
    // Every byte except the last is folded into the sum. For bytes 0x01, 0x02 the sum goes 0 ->
    // 0x02 -> 0x01, and the last byte must equal 0x01.
    for (int i = 0; i < count - 1; i++)
    {
      int b = super.read();
      newchecksum ^= b;
      newchecksum += 1;
      newchecksum &= 0xff;
    }
      boolean ok = (newchecksum == read());
      reset();
      return ok ;
    }

  public int getCalculatedChecksum()
  {
    return newchecksum;
  }


    public int readInt()
    {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. At end of stream each read() returns -1, so
        // the result is -1.
        return read() | (read() << 8);
    }


    public String readText()
    {
      String newString = "";
      // The final byte is left unread because it is the checksum.
      int availableBytes = count - 1 - pos ;
      if(availableBytes > 0) {
        newString = new String(buf, pos, availableBytes) ;
        pos += availableBytes ;
      }       
      return newString ;
    }
      
    public String readAttributeName()
    {
      int char1 = read();
      int char2 = read();
      // The high bit of the first character flags the first attribute and the high bit of the
      // second flags the last; both bits are cleared before decoding.
      first = (char1 & 0x80) == 0x80;
      last = (char2 & 0x80) == 0x80;
      byte[]bytes = new byte[2];
      bytes[0] =(byte)(char1 & (byte)0x7F);
      bytes[1] =(byte)(char2 & (byte)0x7F);
      return new String(bytes);
    }
     
      
  public double readNumeric(int encoding)
  {
    return 0;
  }


//Create an array to hold the rest of the bytes
//Copy the bytes in the buffer to the array
//And update the position in the buffer and return the new return array of bytes.
  public byte[] readBytes()
  {
        // Excludes the checksum byte. If pos is already at or past count-1 an empty array is
        // returned.
        int availableBytes = count - 1 - pos ;
        byte[]bytes = new byte[Math.max(availableBytes, 0)];
        
        if(availableBytes > 0) {
            System.arraycopy(buf,pos,bytes,0,availableBytes);        	        	
            pos += availableBytes ;
        }

     return bytes;
  }


  public int getEncodedLength(){return encodedLength;}
  
  
  public int getUnitNumber(){return unitNumber;}
  
  
  public int getCommand(){return command;}
  
  
  public boolean isChecksumOK(){return checksumOK;}
     
    
  public boolean isFirst(){return first;}
  

  public boolean isLast(){return last;}
  
      
    int newchecksum = 0;
    private int encodedLength;
    private int unitNumber;
    private int command;
    private boolean checksumOK;
    private boolean first = true;
    private boolean last = true;
}
