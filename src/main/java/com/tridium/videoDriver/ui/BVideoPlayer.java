package com.tridium.videoDriver.ui;

import com.tridium.videoDriver.BIVideoPlayer;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * The widget that shows one video stream: the frames its decoder hands it (the last one is kept),
 * or a message while there are none.
 */
@NiagaraType
public class BVideoPlayer
  extends BWidget
  implements BIVideoPlayer
{
  /** The video source the player shows. */
  public static final Property videoSourceOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getVideoSourceOrd() { return (BOrd)get(videoSourceOrd); }
  public void setVideoSourceOrd(BOrd v) { set(videoSourceOrd, v, null); }

  public static final Property message = newProperty(0, "", null);
  public void setMessage(String v) { setString(message, v, null); }
  public String getMessage() { return getString(message); }

  /** Fired when the video should be loaded again. */
  public static final Topic reloadVideo = newTopic(0, null);
  public Topic getReloadVideoTopic() { return reloadVideo; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoPlayer.class);

  public void setVideoDecoder(IVideoDecoder videoDecoder) { this.videoDecoder = videoDecoder; }
  public IVideoDecoder getVideoDecoder() { return videoDecoder; }

  public void updateVideoFrame(VidFrame videoFrame) { frame = videoFrame; }
  /** The last frame shown; null when none is. */
  public VidFrame getVideoFrame() { return frame; }
  public void resetImage() { frame = null; }

  public BPlaybackParams getPlaybackParams() { return playbackParams; }
  public void setPlaybackParams(BPlaybackParams playbackParams) { this.playbackParams = playbackParams; }

  public BFoxVideoStreamEnum getVideoStreamFox() { return BFoxVideoStreamEnum.inherit; }

  @Override
  public String describe()
  {
    return "VideoPlayer " + getVideoSourceOrd() + (getMessage().isEmpty() ? "" : " \"" + getMessage() + "\"");
  }

  private volatile IVideoDecoder videoDecoder;
  private volatile VidFrame frame;
  private BPlaybackParams playbackParams = new BPlaybackParams();
}
