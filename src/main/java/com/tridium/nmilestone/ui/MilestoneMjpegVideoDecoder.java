/*
 * Decodes MJPEG frames by first reading text header lines from videoIn and taking the frame time
 * from the "Current:" line, then handing off to the inherited search for the JPEG start.
 */
package com.tridium.nmilestone.ui;

import com.tridium.videoDriver.ui.videoStream.decoder.GenericMjpegDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import java.io.IOException;

import javax.baja.sys.BAbsTime;

public class MilestoneMjpegVideoDecoder
    extends GenericMjpegDecoder
{

  /**
   * The header must be consumed first so the inherited search begins after the text lines.
   */
  protected void readUntilStartOfJpeg_driverSpecific(VidFrame vf) throws IOException
  {
    readVideoFrameHeader(vf);
    super.readUntilStartOfJpeg_driverSpecific(vf);
  }

  /**
   * Reads header lines until the "Current:" line and takes the frame time from it.
   */
  public void readVideoFrameHeader(VidFrame vf) throws IOException
  {
    long   currentMillis=-1;
    String nextLine       = readHeaderLine();

    while ( currentMillis == -1 )
    {
      if ( nextLine == null )
      {
        break;
      }
      if ( nextLine.startsWith("Current:") )
      {
        // Text after the 8-character prefix is parsed as milliseconds, e.g. "Current: 1500" gives
        // 1500; non-numeric text throws NumberFormatException.
        currentMillis = Long.parseLong( nextLine.substring(8).trim() );
        break;
      }
      else
      {
       nextLine       = readHeaderLine();
      }
    }

    // Still -1 only when the stream ended before any "Current:" line.
    if (currentMillis == -1)
    {
      throw new IllegalStateException("Error reading milestone image header.");
    }

    vf.timeIndex = BAbsTime.make(currentMillis);
  }

  private String readHeaderLine() throws IOException
  {
    // Returns null only if the stream is already at its end; otherwise returns text up to LF or
    // end of stream, with CR characters dropped.
    int b = videoIn.read();
    if (b == -1) return null;
    StringBuilder sb = new StringBuilder();
    while (b != -1 && b != '\n')
    {
      if (b != '\r') sb.append((char) b);
      b = videoIn.read();
    }
    return sb.toString();
  }


}
