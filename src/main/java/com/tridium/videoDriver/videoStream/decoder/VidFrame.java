package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.gx.BImage;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.util.ICoalesceable;

/**
 * Generic wrapper around a video frame. The general
 * purpose of this is to allow the underlying video
 * decoder to swap in and out different types of frames
 * without having to modify the API used by FrameDecoder.
 * Also generates keys which allow coalescing between
 * frames.
 */
public class VidFrame
  implements ICoalesceable
{
  @Override
  public Object getCoalesceKey()
  {
    return VFKEY;
  }

  @Override
  public ICoalesceable coalesce(ICoalesceable c)
  {
    return c;
  }

  public ByteBuffer rawData;
  public BAbsTime timeIndex = BAbsTime.NULL;
  public BImage image = null;
  /**
   * If the image creator throws an exception during its
   * call to the BImage constructor, it should be
   * saved here and thrown when VideoPlayer requests
   * the image.
   */
  public Throwable imageThrowable = null;
  public static final Object VFKEY = new Object();
}
