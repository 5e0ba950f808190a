/*
 * A Baja vector component that serves as a video source by passing its preference,
 * playback-parameter and decoder queries to the nearest ancestor that is itself a BIVideoSource,
 * while doing streaming itself by creating a FoxVideoStream for each request. Stream ids come from
 * a static counter guarded by a shared monitor, so all instances of this class draw from one
 * sequence. When the class loads, its static initializer registers a BFoxVideoChannel named
 * "FoxVideoChannel" in the fox channel registry prototype, unless that name is already taken. A
 * static helper finds the station-side remote id of the workbench session through which any proxy
 * object was reached.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxVideoSource
extends BVector
implements BIVideoSource
{
  public static final Type TYPE = Sys.loadType(BFoxVideoSource.class);
  
  public Type getType() { return TYPE; }
  
  /**
   * Walks up from the immediate parent and returns the first ancestor that implements
   * BIVideoSource, or null if there is none. The delegating methods below use the result without a
   * null check, so they throw NullPointerException when this vector does not sit under a video
   * source.
   */
  public BIVideoSource getVideoSourceParent()
  {
    BComplex parent = getParent();
    while (parent != null)
    {
      if (parent instanceof BIVideoSource) return (BIVideoSource)parent;
      parent = parent.getParent();
    }
    return null;
  }

  public BVideoCompressionEnum getPreferredCompression()
  {
    return getVideoSourceParent().getPreferredCompression();
  }

  public BVideoFrameRateEnum getPreferredFrameRate()
  {
    return getVideoSourceParent().getPreferredFrameRate();
  }

  public BVideoResolutionEnum getPreferredResolution()
  {
    return getVideoSourceParent().getPreferredResolution();
  }
      
  public void initPlaybackParams(BPlaybackParams playbackParams, IVideoSession videoSession)
  {
    getVideoSourceParent().initPlaybackParams(playbackParams, videoSession);
  }
  
  public boolean isFoxVideoStreamPreferred()
  {
    return getVideoSourceParent().isFoxVideoStreamPreferred();
  }
  
  public boolean isTimestampPreferred()
  {
    return getVideoSourceParent().isTimestampPreferred();
  }

  public BSimple getPreferredBackgroundColor()
  {
    return getVideoSourceParent().getPreferredBackgroundColor();
  }

  public BVideoAspectRatioEnum getPreferredAspectRatio()
  {
    return getVideoSourceParent().getPreferredAspectRatio();
  }
  
  public IVideoDecoder makeVideoDecoder(BPlaybackParams playbackParams)
  {
    return getVideoSourceParent().makeVideoDecoder(playbackParams);
  }

  public void streamToDestination(BPlaybackParams playbackParams, IVideoDestination videoDestination)
  {
    try
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Stream to Destination.\n" +
            "  Fox Video Source Ord = " + getSlotPathOrd() + "\n" +
            "  Playback Ord = " + playbackParams.getVideoSourceOrd() + "\n" +
            "  Video destination class = " + videoDestination.getClass().getName());
      }

      // The stream is built only for what its constructor does; no reference is kept here, and
      // each call takes a fresh id.
      new FoxVideoStream(this, playbackParams, getNextVideoStreamId(), videoDestination);
    }
    catch (Exception e)
    {
      // Follows getCause only while each link is a BajaRuntimeException and stops at the first
      // other type. For example, Baja wrapping Baja wrapping InterruptedException is swallowed,
      // but Baja wrapping IOException wrapping InterruptedException is rethrown.
      if (e instanceof BajaRuntimeException)
      {
        Throwable cause = e;
        while (cause != null && !(cause instanceof InterruptedException))
        {
          if (cause instanceof BajaRuntimeException)
          {
            cause = ((BajaRuntimeException)cause).getCause();
          }
          else
          {
            cause = null;
          }
        }
        // The loop ends only when cause is null or is an InterruptedException, so this test picks
        // out the interrupted case and returns quietly.
        if (cause != null && cause instanceof InterruptedException) return; // ignore this exception
      }
      // Every other failure, including checked exceptions from the FoxVideoStream constructor,
      // leaves this method wrapped in a new BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }

  public boolean supportsPlaybackControl()
  {
    return getVideoSourceParent().supportsPlaybackControl();
  }

  public BFoxVideoStreamEnum getFoxVideoStreamSetting()
  {
    return getVideoSourceParent().getFoxVideoStreamSetting();
  }
  
  public BRelTime getInterframeTimeout()
  {
    return getVideoSourceParent().getInterframeTimeout();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  protected int getNextVideoStreamId()
  {
    // Post-increment returns the current value and then advances it, so the first id is 0. The
    // lock makes concurrent callers get distinct ids, and past Integer.MAX_VALUE the int wraps to
    // negative values.
    synchronized (videoStreamIdMonitor)
    {
      return nextVideoStreamId++;
    }
  }

  protected String getFoxWorkbenchRemoteSessionId()
  {
    return getFoxWorkbenchRemoteSessionId(this);
  }
  
  public static String getFoxWorkbenchRemoteSessionId(BObject proxyFromStation)
  {
    // The cast throws ClassCastException if the object's session is not a BFoxSession. A null
    // session means the object has no live connection, which is reported as
    // SessionClosedException.
    BFoxSession workbenchSession = (BFoxSession) BOrd.toSession(proxyFromStation);
    if (workbenchSession == null) throw new SessionClosedException(); // workbench was disconnected from host

    BFoxClientConnection connectionFromWorkbenchToStation = workbenchSession.getConnection();
    // Goes from the workbench-side session to its client connection and then to the FoxSession
    // underneath, whose remote id is the value returned.
    FoxSession stationSession = connectionFromWorkbenchToStation.session();
    // remoteId is string that uniquely identifies the workbench session as seen from the station's perspective
    return stationSession.getRemoteId();
  }

  /**
   * An unchecked marker exception with no message, thrown when the proxy object has no session.
   */
  public static class SessionClosedException
  extends RuntimeException
  {}
  
////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////
  
  protected static Object videoStreamIdMonitor = new Object();
  /**
   * Read and advance this only through getNextVideoStreamId, which holds videoStreamIdMonitor
   * while doing so.
   */
  protected static int nextVideoStreamId = 0;
  
  protected static Logger log = Logger.getLogger("fox.videoSource");

  static
  {
    // register the video fox channel
    BFoxChannelRegistry foxRegistry = BFoxChannelRegistry.getPrototype();
    // Checks before adding, so a channel already registered under this name, for example by
    // another class, is kept rather than replaced.
    if (foxRegistry.get("FoxVideoChannel") == null)
    {
      if (log.isLoggable(Level.FINE)) log.fine("Registering fox channel: FoxVideoChannel");
      foxRegistry.add("FoxVideoChannel", new BFoxVideoChannel());
    }
    else
    {
      if (log.isLoggable(Level.FINE)) log.fine("Not registering fox channel: FoxVideoChannel");
    }
  }
}
