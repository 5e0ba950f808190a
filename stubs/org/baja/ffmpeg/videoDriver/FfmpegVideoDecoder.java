// Stand-in for the framework's ffmpeg video module (org.baja.ffmpeg.videoDriver): a decoder of
// MPEG-4 / H.264 streams over the native ffmpeg library. The native library is not here (no decoder
// from the public registries loads on every machine this runs on): drivers read the frames
// (readFrameData) as they would, and decodeFrame notes on each frame that it cannot be decoded.
package org.baja.ffmpeg.videoDriver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import com.tridium.videoDriver.BIVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.IVideoMultistreamDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BRelTime;

import org.baja.ffmpeg.enums.BCodecIdEnum;

public abstract class FfmpegVideoDecoder
  implements IVideoDecoder
{
  protected FfmpegVideoDecoder(BCodecIdEnum codec) { this.codec = codec; }

  public BCodecIdEnum getCodec() { return codec; }

  public void init(BIVideoSource videoSource, BIVideoPlayer videoPlayer, BRelTime frameRate, IVideoSession videoSession)
  {
    this.videoSource = videoSource;
    this.videoPlayer = videoPlayer;
    this.videoSession = videoSession;
  }

  public IVideoMultistreamDecoder getMultistreamDecoder() { return multistreamDecoder; }
  public void setMultistreamDecoder(IVideoMultistreamDecoder d) { multistreamDecoder = d; }
  public BIVideoPlayer getVideoPlayer() { return videoPlayer; }
  public BIVideoSource getVideoSource() { return videoSource; }
  public IVideoSession getVideoSession() { return videoSession; }
  public IVideoDecoder getVideoDecoder() { return this; }

  public void receiveVideoStream(IVideoStream videoStream) { this.videoStream = videoStream; }
  public void videoStreamTimeout() { finished = true; }

  /** Reads size bytes of the stream into the buffer (through buf). */
  protected static void readBytesFromInputStream(Logger log, InputStream in, byte[] buf, int size, ByteBuffer out)
    throws IOException
  {
    while (size > 0)
    {
      int n = in.read(buf, 0, Math.min(buf.length, size));
      if (n < 0) throw new EOFException("End of video stream");
      out.write(buf, 0, n);
      size -= n;
    }
  }

  public void decodeFrame(VidFrame vf)
  {
    vf.imageThrowable = new UnsupportedOperationException("no native ffmpeg decoder for " + codec.getTag());
  }

  public void stopDecoding(WaitForStopDecoding stopWait)
  {
    finished = true;
    try { if (videoStream != null) videoStream.closeVideoStream(); }
    catch (IOException e) {}
  }

  public boolean isFinished() { return finished; }
  public void keepAlive() {}

  protected IVideoStream videoStream;
  protected volatile boolean finished;
  private final BCodecIdEnum codec;
  private BIVideoSource videoSource;
  private BIVideoPlayer videoPlayer;
  private IVideoSession videoSession;
  private IVideoMultistreamDecoder multistreamDecoder;
}
