package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.naming.BOrdList;

/**
 * Mode specific to a multi-stream decoder. Different
 * frames can come from different cameras.
 */
public interface IVideoMultistreamDecoder
  extends IVideoDecoder
{
  /**
   * Get the next frame. The videoCameras in the
   * MultistreamFrame differentiate which video
   * stream the frame belongs to.
   */
  MultistreamFrame nextMultistreamFrame();
  /**
   * Generic multistream-aware wrapper around a VidFrame.
   * BOrdLists of the cameras for a particular frame are
   * stored in {@link #videoCameras}. To figure out which frame should be displayed on which
   *  camera player, use {@link IVideoMultistreamDecoder#nextMultistreamFrame} and examine
   * the coalesce key of the VidFrame.
   */
  public static class MultistreamFrame
    extends VidFrame
  {
    @Override
    public Object getCoalesceKey()
    {
      return videoCameras;
    }

    public BOrdList videoCameras;
  }
}
