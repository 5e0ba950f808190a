package com.tridium.alarm.ui.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.baja.file.BAbstractFile;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays each queued sound file through a SourceDataLine. SoundPlayer decides the order, the
 * repeats and the pause between plays.
 */
public class MediaPlayer extends SoundPlayer
{


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public MediaPlayer()
  {
  }

  /**
   * Create a MediaPlayer using the alarm source and alarm sound.
   * @param source an alarm source
   * @param mediaFile an alarm sound file
   */
  public MediaPlayer(BValue source, BAbstractFile mediaFile)
  {
    addMediaObject(source, mediaFile);
  }

  /**
   * Create a MediaPlayer using the alarm source and alarm sound.
   * @param source an alarm source
   * @param mediaFile an alarm sound file
   * @param delay time between two plays of the sound
   */
  public MediaPlayer(BValue source, BAbstractFile mediaFile, BRelTime delay)
  {
    addMediaObject(source, mediaFile);
    this.delay = delay;
  }


////////////////////////////////////////////////////////////////
// Protected
////////////////////////////////////////////////////////////////

  protected void processMediaObject(Object obj)
    throws Exception
  {
    // Process the File
    BAbstractFile file = (BAbstractFile)obj;

    // Get the File Stream
    InputStream in = file.getInputStream();
    try
    {
      // AudioSystem.getAudioInputStream needs mark/reset to read the file header and find its
      // format. The buffered wrapper provides this, which a raw file stream may not.
      InputStream bufferedIn = new BufferedInputStream(in);

      // Get the AudioFormat
      AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(bufferedIn);
      AudioFormat audioFormat = audioInputStream.getFormat();

      // Open the Line
      DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);

      // An unsupported format is logged and nothing is played. The calling loop still sleeps, and in
      // continuous mode it requeues the file.
      if (!AudioSystem.isLineSupported(info))
      {
        logger.warning("BAlarmConsole: audio system does not handle this type of audio: "+audioFormat);
        return;
      }

      SourceDataLine dataLine = (SourceDataLine)AudioSystem.getLine(info);
      dataLine.open(audioFormat);
      try
      {
        dataLine.start();

        // Allocate Buffer
        int bufferSize = (int)file.getSize();
        // The buffer is the file size capped at 4096 bytes. A 1000 byte file gets a 1000 byte buffer,
        // and a 50000 byte file gets 4096.
        if (bufferSize > 4096) bufferSize = 4096;

        byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        int loopCount = 0;

        // Play the Sound
        while (!stopRequest)
        {
          loopCount++;
          bytesRead = audioInputStream.read(buffer, 0, buffer.length);
          // read returns -1 at end of stream, which ends playback of this file.
          if (bytesRead < 0) break;
          dataLine.write(buffer, 0, bytesRead);
        }

        // Drain before close so the audio still buffered in the line plays out instead of being cut
        // off.
        dataLine.drain();
      }
      finally
      {
        dataLine.close();
      }
    }
    finally
    {
      in.close();
    }
  }
}
