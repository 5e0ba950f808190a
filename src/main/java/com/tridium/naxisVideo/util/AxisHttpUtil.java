package com.tridium.naxisVideo.util;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.datatypes.BAxisVideoResolutionSettings;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.comm.http.NHttpStream;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.VideoStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.security.BPassword;
import javax.baja.sys.BajaRuntimeException;

/**
 * Provides utilities to stream video from and parse HTML of Axis Communications devices.
 *
 *
 */
public class AxisHttpUtil
{
  /**
   * Opens an MJPEG stream from the camera over HTTP and passes it to the destination. Any failure
   * is rethrown as a BajaRuntimeException, so the caller never receives a half-open stream.
   */
  public static void streamToDestination(
          BAxisVideoCamera camera,
          BPlaybackParams playbackParams,
          IVideoDestination videoDestination)
  {

    try
    {

      BIpAddress addr = new BIpAddress(((BAxisVideoCameraDeviceId)camera.getVideoDeviceId()).getUrlAddress(), ((BAxisVideoCameraDeviceId)camera.getVideoDeviceId()).getWebPort());
      // Leases the network's HTTP config before using its comm.
      camera.getAxisVideoNetwork().getHttpConfig().lease( 2 );
      HttpComm hcom = camera.getAxisVideoNetwork().hcomm();

      String uri = makeUri( camera, playbackParams );
      NHttpRequest rqst = new NHttpRequest( addr, "GET", uri );
      String passKey = camera.getUpdatedVideoKey();
      // The password sent is the camera's updated video key, not the stored credential password;
      // the same key is also set as the request's username/password credentials below.
      rqst.addBasicAuthorization( camera.getCredentials().getUsername(), passKey );

      BAxisUserNameAndPassword axisCredentials = new BAxisUserNameAndPassword();
      axisCredentials.setUsername( camera.getCredentials().getUsername() );
      axisCredentials.setPassword( BPassword.make( passKey ) );
      rqst.setUsernamePassword( axisCredentials );

      NHttpStream hstream = hcom.openStream( rqst );
      try
      {
        // The stream keeps the NHttpStream so that closing the video stream closes the HTTP
        // connection.
        AxisVideoSteam vs = new AxisVideoSteam( playbackParams, hstream.getInputStream(), hstream );
        videoDestination.receiveVideoStream( vs );
      }
      catch( Exception e )
      {
        try
        {
          hstream.close();
        }
        catch( Exception ce )
        {
          e.addSuppressed( ce );
        }
        throw e;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      throw new BajaRuntimeException( "Unable to establish stream", e );
    }
  }

  private static class AxisVideoSteam
          extends VideoStream
  {

    AxisVideoSteam( BPlaybackParams playbackParams, InputStream in, NHttpStream hstream )
    {
      super( playbackParams, in );
      this.hstream = hstream;
    }

    @Override
    public void closeVideoStream()
            throws IOException
    {
      hstream.close();
    }

    NHttpStream hstream;
  }

  static String makeUri( BAxisVideoCamera camera, BPlaybackParams playbackParams )
  {
    StringBuffer urlBuf = initUrlRequest( camera );
    updateUrlToRequestResolution( urlBuf, playbackParams.getResolution(), camera.getResolutionSettings(), playbackParams );
    updateUrlToRequestFrameRate( urlBuf, playbackParams.getFrameRate() );
    return urlBuf.toString();
  }

  static StringBuffer initUrlRequest( BAxisVideoCamera camera )
  {
    BAxisVideoCameraDeviceId camId = (BAxisVideoCameraDeviceId)camera.getVideoDeviceId();

    // The host comes from the device id's URL address, with no port; streamToDestination connects
    // separately using the web port.
    StringBuffer buf = new StringBuffer( "http://" );
    buf.append( camId.getUrlAddress() );
    buf.append( "/axis-cgi/mjpg/video.cgi?clock=0&date=0" ); // no clock or date overlay
    return buf;
  }

  static void updateUrlToRequestResolution( StringBuffer urlBuf, BVideoResolutionEnum resolution,
                                            BAxisVideoResolutionSettings resolutionSetings,
                                            BPlaybackParams playbackParams )
  {
    // An empty configured resolution string leaves the parameter off, so the camera uses its own
    // default.
    if( resolution == BVideoResolutionEnum.high )
    {
      String res = resolutionSetings.getHigh();
      if( res.length() != 0 )
      {
        urlBuf.append( "&resolution=" + res );
      }
    }
    else if( resolution == BVideoResolutionEnum.medium )
    {
      String res = resolutionSetings.getMedium();
      if( res.length() != 0 )
      {
        urlBuf.append( "&resolution=" + res );
      }
    }
    else if( resolution == BVideoResolutionEnum.low )
    {
      String res = resolutionSetings.getLow();
      if( res.length() != 0 )
      {
        urlBuf.append( "&resolution=" + res );
      }
    }
    else
    {
      logger.log( Level.FINE, ">> Unrecognized Niagara AX video resolution: " + resolution );
    }

    // compression is always requested along with the resolution
    urlBuf.append( "&compression=" + getAxisVideoCompression( playbackParams ) );

  }

  /**
   * Maps the playback compression level to the Axis compression value sent in the URL: none=0,
   * low=10, medium=30, high=80. Any other value throws IllegalArgumentException.
   */
  static int getAxisVideoCompression( BPlaybackParams playbackParams )
  {
    BVideoCompressionEnum desiredCompression = playbackParams.getCompression();

    if( desiredCompression == BVideoCompressionEnum.none )
      return 0;
    else
    if( desiredCompression == BVideoCompressionEnum.low )
      return 10;
    else
    if( desiredCompression == BVideoCompressionEnum.medium )
      return 30;
    else
    if( desiredCompression == BVideoCompressionEnum.high )
      return 80;
    else
      throw new IllegalArgumentException( "Requested compression unrecognized: " + desiredCompression );
  }

  static void updateUrlToRequestFrameRate( StringBuffer urlBuf, BVideoFrameRateEnum frameRate )
  {
    // Frame rate maps to fps 30, 15 or 4; an unknown value adds no fps parameter and is only
    // logged.
    if( frameRate == BVideoFrameRateEnum.high )
    {
      urlBuf.append( "&fps=30" );
    }
    else if( frameRate == BVideoFrameRateEnum.medium )
    {
      urlBuf.append( "&fps=15" );
    }
    else if( frameRate == BVideoFrameRateEnum.low )
    {
      urlBuf.append( "&fps=4" );
    }
    else
    {
      logger.log( Level.FINE, ">> Unrecognized Niagara AX frame rate: " + frameRate );
    }
  }

  /**
   * Finds the first match of a pattern in the HTML response of an Axis device.
   * @param   pattern             the pattern to capture the value
   * @param   numGroups           the number to captures found in the pattern
   * @param   rsp                 the HTML response content as a string
   * @return the whole match followed by the captured groups, or null if nothing matches.
   */
  public static String[] inspectHtml( String pattern, int numGroups, String rsp )
  {
    Pattern oroPattern = null;
    try
    {
      oroPattern = Pattern.compile( pattern );
    }
    catch (PatternSyntaxException e)
    {
      throw new BajaRuntimeException( e );
    }
    Matcher oroMatcher = oroPattern.matcher( rsp );
    if ( oroMatcher.find() )
    {
      MatchResult oroResult = oroMatcher.toMatchResult();
      // The result has numGroups+1 entries: entry 0 is the whole match. If numGroups is larger
      // than the pattern's group count, group() throws IndexOutOfBoundsException.
      String[] retVal = new String[numGroups + 1];
      for (int i=0; i<retVal.length; i++)
      {
        retVal[i] = oroResult.group( i );
      }
      return retVal;
    }
    return null;
  }

  /**
   * Retrieves the value to the right of "axisParam=" in the response of an Axis device.
   * @param   axisParam    the axisParam to capture the value
   * @param   rsp          the HTML response content as a string
   * @return the value assocated with the requested Axis property, or null if not found.
   */
  public static String inspectLeftHtml( String axisParam, String rsp )
  {
    Pattern oroPattern = null;
    try
    {
      // The parameter name is used as a regex, not literal text, so metacharacters in it change
      // the match. Because '.' does not match line breaks, the value runs only to the end of its
      // line.
      oroPattern = Pattern.compile( axisParam+"=(.*)" );
    }
    catch (PatternSyntaxException e)
    {
      throw new BajaRuntimeException( e );
    }
    Matcher oroMatcher = oroPattern.matcher( rsp );
    if ( oroMatcher.find() )
    {
      MatchResult oroResult = oroMatcher.toMatchResult();
      return oroResult.group(1);
    }
    return null;
  }

  /**
   * Retrieves the text to the left of "=axisParam" in the response of an Axis device.
   * @param  axisParam    the axisParam to capture the value
   * @param  rsp          the HTML response content as a string
   * @return the value assocated with the requested Axis property, or null if not found.
   */
  public static String inspectRightHtml( String axisParam, String rsp )
  {
    Pattern oroPattern = null;
    try
    {
      // The greedy "(.*)" takes everything on the line before the last "=axisParam".
      oroPattern = Pattern.compile( "(.*)="+axisParam );
    }
    catch (PatternSyntaxException e)
    {
      throw new BajaRuntimeException( e );
    }
    Matcher oroMatcher = oroPattern.matcher( rsp );
    if ( oroMatcher.find() )
    {
      MatchResult oroResult = oroMatcher.toMatchResult();
      return oroResult.group( 1 );
    }
    return null;
  }

  /**
   * Sets the current thread's interrupt flag inside doPrivileged, so it runs with this code's own
   * permissions. A failure is logged, not thrown.
   */
  public static void interruptCurrentThread()
  {
    try
    {
      AccessController.doPrivileged(
              (PrivilegedExceptionAction<Void>) () -> {
                Thread.currentThread().interrupt();
                return null;
              }
      );
    }
    catch (PrivilegedActionException pe)
    {
      pe.getException();
      logger.log(Level.SEVERE, "Exception on calling interrupt : ", pe);
    }
  }

  private static Logger logger = Logger.getLogger(AxisHttpUtil.class.getName());
}
