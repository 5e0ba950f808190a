package com.tridium.videoDriver.ui.videoStream.decoder;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.awt.image.BufferedImage;

import javax.baja.gx.BImage;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.imageio.ImageIO;

import com.tridium.videoDriver.BIVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.IVideoMultistreamDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

/**
 * Decodes an MJPEG stream (JPEG images one after another, as multipart parts or bare): each frame
 * is read from the start of a JPEG (FF D8) to its end (FF D9); drivers read their own headers
 * first (readUntilStartOfJpeg_driverSpecific). Once the stream arrives, a thread reads and decodes
 * the frames and hands them to the video player until decoding is stopped or the stream ends.
 */
public class GenericMjpegDecoder
  implements IVideoDecoder
{
  public void init(BIVideoSource videoSource, BIVideoPlayer videoPlayer, BRelTime frameRate, IVideoSession videoSession)
  {
    this.videoSource = videoSource;
    this.videoPlayer = videoPlayer;
    this.videoSession = videoSession;
  }

  public IVideoMultistreamDecoder getMultistreamDecoder() { return multistreamDecoder; }
  public void setMultistreamDecoder(IVideoMultistreamDecoder multistreamDecoder) { this.multistreamDecoder = multistreamDecoder; }
  public BIVideoPlayer getVideoPlayer() { return videoPlayer; }
  public BIVideoSource getVideoSource() { return videoSource; }
  public IVideoSession getVideoSession() { return videoSession; }
  public IVideoDecoder getVideoDecoder() { return this; }

  /** The stream arrived: frames are read from it from now on. */
  public void receiveVideoStream(IVideoStream videoStream)
  {
    this.videoStream = videoStream;
    this.videoIn = videoStream.getInputStream();
    Thread t = new Thread(this::decodeLoop, "mjpegDecoder");
    t.setDaemon(true);
    t.start();
  }

  public void videoStreamTimeout()
  {
    if (videoPlayer != null) videoPlayer.setMessage("Video stream timed out");
    finished = true;
  }

  private void decodeLoop()
  {
    try
    {
      while (!finished)
      {
        VidFrame vf = new VidFrame();
        readFrameData(vf);
        decodeFrame(vf);
        if (videoPlayer != null) videoPlayer.updateVideoFrame(vf);
      }
    }
    catch (Exception e)
    {
      if (!finished && videoPlayer != null) videoPlayer.setMessage(e.toString());
    }
    finally { finished = true; }
  }

  /** Reads the next frame's JPEG into the frame's raw data. */
  public void readFrameData(VidFrame vf)
    throws Exception
  {
    ByteBuffer data = new ByteBuffer();
    readUntilStartOfJpeg_driverSpecific(vf);
    data.write(0xFF);
    data.write(0xD8);
    int prev = 0;
    while (true)
    {
      int b = videoIn.read();
      if (b < 0) throw new EOFException("End of video stream in a frame");
      data.write(b);
      if (prev == 0xFF && b == 0xD9) break;
      prev = b;
    }
    vf.rawData = data;
    if (vf.timeIndex.isNull()) vf.timeIndex = BAbsTime.now();
  }

  /** Skips to the start of the next JPEG (FF D8); drivers read their frame headers first. */
  protected void readUntilStartOfJpeg_driverSpecific(VidFrame vf)
    throws IOException
  {
    int prev = 0;
    while (true)
    {
      int b = videoIn.read();
      if (b < 0) throw new EOFException("End of video stream");
      if (prev == 0xFF && b == 0xD8) return;
      prev = b;
    }
  }

  /** Decodes the frame's JPEG: the frame's image has its size; a bad JPEG is noted on the frame. */
  public void decodeFrame(VidFrame vf)
    throws Exception
  {
    try
    {
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(vf.rawData.getBytes(), 0, vf.rawData.getLength()));
      if (img == null) throw new IOException("not a JPEG image");
      vf.image = BImage.make(img.getWidth(), img.getHeight());
    }
    catch (Exception e)
    {
      vf.imageThrowable = e;
    }
  }

  public void stopDecoding(WaitForStopDecoding stopWait)
  {
    finished = true;
    try { if (videoStream != null) videoStream.closeVideoStream(); }
    catch (IOException e) {}
  }

  public boolean isFinished() { return finished; }

  public void keepAlive() {}

  protected InputStream videoIn;
  protected IVideoStream videoStream;
  protected volatile boolean finished;
  private BIVideoSource videoSource;
  private BIVideoPlayer videoPlayer;
  private IVideoSession videoSession;
  private IVideoMultistreamDecoder multistreamDecoder;
}
