/*
 * Reads framed MPEG-4 video blocks from the inherited video stream. readFrameData clears the
 * shared frame buffer and attaches it to the frame. It then calls readData, which calls
 * readVideoHeader to find and parse a 32-byte binary header. That header stores the block size in
 * dataHeaderDataBlockSize, and readData uses it to read the rest of the block into the buffer.
 * Text sections met while scanning, CRLF lines up to an empty one, are skipped through
 * readResponseLine.
 */
package com.tridium.nmilestone.ui;

import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.timezone.BTimeZone;

import org.baja.ffmpeg.enums.BCodecIdEnum;
import org.baja.ffmpeg.videoDriver.FfmpegVideoDecoder;

public class MilestoneFfmpegMpeg4Decoder
    extends FfmpegVideoDecoder
{

  public MilestoneFfmpegMpeg4Decoder(BCodecIdEnum codecSelected)
  {
    super(codecSelected);
  }
  public int getCameraNbrForMostRecentFrame()
  {
    return cameraNbrForMostRecentFrame;
  }

  private InputStream helpGetInputStream()
  {
    return (super.videoStream).getInputStream();
  }
  
  
  /**
   * Only clears dataHeaderBuffer; no stream bytes are consumed.
   */
  void readDataHeader()
      throws IOException
  {
    dataHeaderBuffer.reset();
  }

  /**
   * @return a line of data. Lines are terminated with \r\n
   */
  protected String readResponseLine()
  {
    String line = "";

    try
    {
      while (true)
      {
        // 13 is CR: a CR then LF (10) ends the line with neither byte kept, while a lone CR is
        // kept together with the byte that followed it.
        int readByte = helpGetInputStream().read();

        if (readByte == 13)
        {
          int nextByte = helpGetInputStream().read();
          if (nextByte == 10)
          {
            return line;
          }
          else
          {
            line = line + (char) readByte;
            line = line + (char) nextByte;
          }
        }
        else if (readByte == -1)
        {
          // -1 marks end of stream; whatever was gathered, possibly nothing, is returned.
          return line;
        }
        else
        {
          line = line + (char) readByte;
        }
      }
    }
    catch (Exception ex)
    {
    }
    // Reached only after an exception during reading, returning the partial line.
    return line;
  }

  public static final Logger dataLog = Logger.getLogger("milestone.mp4Decoder");

  BufferedInputStream bufferedInput;

  void readVideoHeader(VidFrame vf)
      throws IOException
  {
    while (true)
    {
      // Find the first occurrence of 00 10 that
      // precedes the header.
      while (true)
      {
        // A 0 not followed by 0x10 loses that second byte, so scanning resumes after the pair.
        int firstByte = helpGetInputStream().read();
       if (firstByte == 0)
       {        
          int secondByte = helpGetInputStream().read();        
          if (secondByte == 0x10)
          {
            break;
          }
        }
        else if (firstByte == -1)
        {
          throw new IOException("End of stream");
        }
        else if (firstByte == '\r')
        {
          // skip ASCII lines up to the next empty line
          helpGetInputStream().read(); //this removes the 10
          // After the CR and the byte after it, each call consumes one text line, continuing until
          // a line comes back empty.
          String strtmp = readResponseLine();
          while (strtmp != "")
          {
            strtmp = readResponseLine();
          }
        }
      }
      int contLength = 0;

       // Four bytes, most significant first, give the block length; e.g. 00 00 01 20 yields 288,
       // which is the 32-byte header plus 256 frame bytes.
       contLength = helpGetInputStream().read()<<24 |
                           helpGetInputStream().read()<<16|
                           helpGetInputStream().read() << 8 |
                           helpGetInputStream().read();

      dataHeaderDataBlockSize = contLength;

      int codec = 0;

      codec = helpGetInputStream().read() << 8 |
           helpGetInputStream().read();

      // Only codec values 4 and 0xa are accepted; any other value records 32 and restarts the
      // marker search.
      if (codec == 4 || codec == 0xa)
      {

        // Skips four bytes after the codec, and eight more just below, before the timestamp.
        helpGetInputStream().read();
        helpGetInputStream().read();
        helpGetInputStream().read();
        helpGetInputStream().read();
        byte[] longtmp = new byte[64];

        // header time in ms since Jan 1, 1970 UTC

        helpGetInputStream().read(longtmp, 0,8);
        long timeSync =0L;
        int i;
        // The next eight bytes are assembled big-endian as milliseconds, the first one shifted
        // left by 56.
        for (i=0;i<8;i++)
        {
          long tmp=(long)helpGetInputStream().read();
          timeSync|=tmp<<(8*(7-i));
        }
        timeSync &= 0xFFFFFFFFFFFFFFFFL;
        vf.timeIndex = BAbsTime.make(timeSync,BTimeZone.UTC);

        // pad to 0x20 bytes
        helpGetInputStream().read(longtmp, 0,4);
        return; // success! break out.
      }
      dataHeaderDataBlockSize = 32; // skip, keep looking
      // for super header
      // bytes.
    }
  }

  void readData(VidFrame vf)
      throws IOException
  {

    readVideoHeader(vf);
    // Marker 2 + length 4 + codec 2 + 4 + 8 + time 8 + padding 4 bytes make up the 32-byte header
    // subtracted here.
    int videoFrameSize = dataHeaderDataBlockSize - 32;
    if (dataHeaderDataBlockSize < 32 || videoFrameSize < 0)
    {
      throw new IOException("Invalid video frame size: " + dataHeaderDataBlockSize);
    }
    readBytesFromInputStream(dataLog, helpGetInputStream(), buf1, videoFrameSize,
                             videoFrameBuffer);

  }

  int dataHeaderDataType, dataHeaderChannel, dataHeaderDataBlockSize,
      cameraNbrForMostRecentFrame;

  byte[] buf1 = new byte[40960];

  ByteBuffer videoFrameBuffer = new ByteBuffer();
  ByteBuffer dataHeaderBuffer = new ByteBuffer();
  ByteBuffer helper1          = new ByteBuffer();


  public static final BFacets SHOW_SECONDS = BFacets.make("showSeconds", BBoolean.TRUE);


  public void readFrameData(VidFrame vf)
      throws Exception
  {
    // One buffer object is reused for every frame, so an earlier frame's rawData is overwritten by
    // the next call.
    videoFrameBuffer.reset();
    vf.rawData = videoFrameBuffer;

    readData(vf);

  }


}
