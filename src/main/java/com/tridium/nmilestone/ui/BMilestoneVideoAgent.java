/*
 * Acts as the video agent for Milestone cameras, choosing the decoder that turns a camera stream
 * into frames for given playback parameters.
 */
package com.tridium.nmilestone.ui;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.videoDriver.BIVideoAgent;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.baja.ffmpeg.enums.BCodecIdEnum;

/**
 * The agent annotation attaches this agent to the nmilestone:MilestoneCamera type.
 */
@NiagaraType(
  agent = @AgentOn(types = {"nmilestone:MilestoneCamera"})
)
@NiagaraSlots
public class BMilestoneVideoAgent extends BComponent implements BIVideoAgent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneVideoAgent.class);

  @Override
  public IVideoDecoder makeVideoDecoder(BIVideoSource videoSource, BPlaybackParams playbackParams)
  {
    // The source is cast directly to a Milestone camera, which matches the agent's registration on
    // that type.
    BMilestoneCamera cam = (BMilestoneCamera) videoSource;

    // All three conditions must hold for ffmpeg decoding; for example, recorded playback at high
    // compression, or a codec of NONE, falls through to MJPEG.
    if (  (playbackParams.getCompression() == BVideoCompressionEnum.high )
        &&(playbackParams.getPlaybackType() == BPlaybackTypeEnum.live   )
        && (cam.getHighCompressionCodec() != BCodecIdEnum.ffmpeg_CODEC_ID_NONE)
        )
    {
      return new MilestoneFfmpegMpeg4Decoder(cam.getHighCompressionCodec());
    }

    return new MilestoneMjpegVideoDecoder();
  }
}
