package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.BIVideoAgent;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>BIVideoSource is implemented by any class that can produce a video stream based on the
 * playbackParams specified.</p>
 * <p>BIVideoSource has methods to get information about the inputs:<ul>
 * <li>supportsPlaybackControl(), isFoxVideoStreamPreferred(), isTimestampPreferred(),
 * getFoxVideoStreamSetting(), getPreferredBackgroundColor(), getPreferredAspectRatio(),
 * getPreferredResolution(), getPreferredFrameRate(), getPreferredCompression()</li>
 * <li>makeVideoDecoder(params), streamToDestination(params,delegate), getSlotPathOrd(),
 * initPlaybackParams(params, session)
 * <li>getInterframeTimeout()</li>
 *</ul>
 *
 * @see com.tridium.videoDriver.videoStream.BIVideoMultistreamServer
 */

public interface BIVideoSource
  extends BInterface
{

  /**
   * Whether the source accepts playback control beyond live viewing.
   */
  public abstract boolean supportsPlaybackControl();

  /**
   * Whether the preferred compression, resolution, etc. should be used in the Fox video
   * stream request.
   */
  public abstract boolean isFoxVideoStreamPreferred();
  
  /**
   * Whether the Fox channel should be configured to send timestamp information, regardless
   * of the preferred compression, resolution, etc. settings.
   */
  public abstract boolean isTimestampPreferred();
  
  /**
   * Returns the user configured fox video stream setting. NOT necessarily the same as isFoxVideoStreamPreferred().
   *
   * @see #isFoxVideoStreamPreferred()
   */
  public abstract BFoxVideoStreamEnum getFoxVideoStreamSetting();

  /**
   * Whether the Fox channel should use the custom background color.  Simple used to hold
   * either of a BColor or a BNone.
   *
   * @see com.tridium.videoDriver.videoStream.BPlaybackParams#getBackgroundColor()
   */
  public abstract BSimple getPreferredBackgroundColor();

  /**
   * Whether the Fox channel should use the custom aspect ratio.
   *
   * @see com.tridium.videoDriver.videoStream.BPlaybackParams#getAspectRatio()
   */
  public abstract BVideoAspectRatioEnum getPreferredAspectRatio();

  /**
   * Whether the Fox channel should use the custom resolution.
   *
   * @see com.tridium.videoDriver.videoStream.BPlaybackParams#getResolution()
   */
  public abstract BVideoResolutionEnum getPreferredResolution();

  /**
   * Whether the Fox channel should use the custom frame rate.
   *
   * @see com.tridium.videoDriver.videoStream.BPlaybackParams#getFrameRate()
   */
  public abstract BVideoFrameRateEnum getPreferredFrameRate();

  /**
   * Whether the Fox channel should use the custom compression.
   *
   * @see com.tridium.videoDriver.videoStream.BPlaybackParams#getCompression()
   */
  public abstract BVideoCompressionEnum getPreferredCompression();

  /**
   * Sends IVideoStreams to IVideoDestinations.
   * @param playbackParams description of video stream to be sent to other end
   * @param delegate interface (presumably) implemented by the consumer (typically the remote client, a player) of the video stream
   */
  public abstract void streamToDestination(BPlaybackParams playbackParams, IVideoDestination delegate);
  
  /**
   * Matches only agents registered as BIVideoAgent, so exactly one such agent per source type can
   * build decoders.
   */
  static final AgentFilter VID_AGENT_FILTER = AgentFilter.is(BIVideoAgent.TYPE);

  /**
   * Finds the single BIVideoAgent registered on this component's type and lets it build the
   * decoder. Returns null for implementers that are not BComponents, since only components carry
   * agents.
   */
  public default IVideoDecoder makeVideoDecoder(BPlaybackParams playParams)
  {
    if(!(this instanceof BComponent))
      return null;

    BComponent c = (BComponent)this;

    // Passing null lists all agents before filtering down to video agents.
    AgentList list = c.getAgents(null).filter(VID_AGENT_FILTER);
    // Zero or several matching agents are configuration errors; failing here avoids silently
    // choosing one.
    if(list.size() == 0)
      throw new BajaRuntimeException("No videoAgent specified for " + c.getType());

    if(list.size() > 1)
      throw new BajaRuntimeException("Multiple videoAgents specified for " + c.getType());

    AgentInfo agentInfo = list.get(0);
    // The cast relies on the filter above having admitted only BIVideoAgent instances.
    BIVideoAgent agent = (BIVideoAgent)agentInfo.getInstance();

    // Passes this source so the agent can read its preferred settings alongside the requested
    // params.
    return agent.makeVideoDecoder(this, playParams);
  }

  /**
   * Ord locating this source in the station's slot tree.
   */
  public BOrd getSlotPathOrd();
  /**
   * Lets the source fill in or adjust playback params for the given session before streaming.
   */
  void initPlaybackParams(BPlaybackParams playbackParams, IVideoSession vSession);
  
 /**
  * Timeout to wait for next frame in a multipart session.
  * @return timeout to wait for next frame of motion jpeg.
  */
  public BRelTime getInterframeTimeout();


  /**
   * Registers the Niagara type for this interface.
   */
  public static final Type TYPE = Sys.loadType(BIVideoSource.class);

}
