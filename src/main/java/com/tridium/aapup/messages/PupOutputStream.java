/*
 * Builds an outgoing frame in memory: the buffer always starts with byte 0x02, and every byte
 * passed to write(int), which all the helpers and write(byte[]) use, is folded into a one-byte
 * running checksum. writeChecksum appends that checksum through the superclass, so it is not
 * folded into itself and belongs last. reset empties the buffer and restarts both the checksum and
 * the leading 0x02.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

import java.io.ByteArrayOutputStream;

import javax.baja.sys.BAbsTime;

public
class PupOutputStream extends ByteArrayOutputStream implements AaPupConst
{
  public static PupOutputStream
  make()
  {
    PupOutputStream out = new PupOutputStream();
    
    return(out);
  }
    
  private
  PupOutputStream()
  { 
    write(0x0002);
  }

  public void
  reset()
  {
    super.reset();
    pupchecksum = 0;
    write(0x0002);
  }
  
  public void
  writeInt(int anyInt)
  {
    write((anyInt & 0x00FF));
    write((anyInt & 0xFF00) >> 8);
  }

  public void
  writeTime(BAbsTime anyTime, boolean holiday)
  {
    write(anyTime.getSecond());
    write(anyTime.getMinute());
    write(anyTime.getHour());
    
    int weekday = weekdayTranslation[anyTime.getWeekday().getOrdinal()];
    
    if (holiday)
      weekday += 128;
    write(weekday); // add the holiday bit
    
    write(anyTime.getDay());
    write(anyTime.getMonth().getOrdinal() + 1); 
    write(anyTime.getYear() % 100);
  }
  
  private int weekdayTranslation[] =  {6, 0, 1, 2, 3, 4, 5};

  public void
  writeAttribute(String attribute, boolean fetchNextFlag, boolean fetchPreviousFlag)
  {
    byte stringBytes[] = attribute.getBytes();
  
    try
    {
      if (fetchPreviousFlag)
        stringBytes[0] |= 0x80;
      if (fetchNextFlag)
        stringBytes[1] |= 0x80;
      // A name shorter than two bytes throws before anything is written, so two spaces are sent
      // instead.
      int first = stringBytes[0] & 0x00FF;
      int second = stringBytes[1] & 0x00FF;
      write(first);
      write(second);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace();
      write(' ');
      write(' ');
    }
  }

  public void
  writeString(String text)
  {
    byte stringBytes[] = text.getBytes();
    
    try
    {
      for(int i = 0; i < stringBytes.length; i++)
      { 
        write(stringBytes[i] & 0x007F);
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace();
    }
  }
  

  int pupchecksum = 0;

  public synchronized void
  write(int c)
  {
    super.write(c);
    // Each byte gives ((sum ^ b) + 1) & 0xFF; after the leading 0x02 the sum is 3, and a following
    // 0x41 makes it 0x43.
    pupchecksum ^= c;
    pupchecksum++;
    pupchecksum &= 0xFF;
  }

  public synchronized void
  write(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; i++)
      write(bytes[i] & 0xFF);
  }
  
  public final void
  writeChecksum()
  {
    super.write(pupchecksum);
  }
}
