/*
 * Decides from the firmware version whether a camera supports video motion detection (VMD), reads
 * its supported VMD event topics, and subscribes or unsubscribes to those events over an RTSP
 * event stream. Topic discovery narrows the camera's XML response twice by tag, then collects
 * every element marked as a topic. Subscribing turns the topics into a query string and opens a
 * video stream, both stored on the camera. It then schedules a worker every 2 seconds that reads
 * RTP packets and passes event payloads to the request. Unsubscribing closes the stream and clears
 * it on the camera. When the worker next runs and finds no stream, it shuts down its own executor.
 */
package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.messages.AxisGetSupportedEventInstancesRequest;
import com.tridium.naxisVideo.messages.AxisReadFirmwareVersionRequest;
import com.tridium.naxisVideo.messages.AxisSubscribeVideoMotionDetectionRequest;
import com.tridium.naxisVideo.util.BAxisUserNameAndPassword;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.rtsp.RtpPacket;
import javax.baja.rtsp.RtpStream;
import javax.baja.security.BPassword;
import javax.baja.util.Lexicon;

public class AxisSubscribeVideoMotionDetection
{
  /**
   * Private constructor: every member is static.
   */
  private AxisSubscribeVideoMotionDetection()
  {

  }

  public static class InvalidResponseException
      extends Exception
  {
    public InvalidResponseException(String description)
    {
      this.description = description;
    }

    @Override
    public String toString()
    {
      return "Invalid response (" + description + ")";
    }

    private final String description;
  }

  public static class NoEventTopicsDefinedException
      extends Exception
  {
    public NoEventTopicsDefinedException(String description)
    {
      this.description = description;
    }

    @Override
    public String toString()
    {
      return "NoEventTopicsDefinedException (" + description + ')';
    }

    private final String description;
  }

  /*
    This method will check firmware version of axis camera. Firmware version 5.60 and above will support video
    motion detection features.
   */
  public static boolean isVmdSupportedByCamera(BAxisVideoCamera axisVideoCamera)
  {
    // Any failure, including a parse error in the version, is logged and yields false. The
    // camera's VMD flag is updated only when the check succeeds.
    try
    {
      axisLog.log(Level.FINE, "Start to check whether VMD is supported by the camera or not...");
      BIpAddress ipAddress = new BIpAddress(((BAxisVideoCameraDeviceId)axisVideoCamera.getVideoDeviceId()).getUrlAddress(),((BAxisVideoCameraDeviceId)axisVideoCamera.getVideoDeviceId()).getWebPort());
      AxisReadFirmwareVersionRequest readFirmwareVersionRequest = new AxisReadFirmwareVersionRequest(ipAddress);
      updateHttpRequest(axisVideoCamera, readFirmwareVersionRequest);
      byte[] rsp =  axisVideoCamera.getAxisVideoNetwork().hcomm().sendRequest(readFirmwareVersionRequest).getData();
      boolean isSupported = processFirmwareVersionNumber(new String(rsp));
      axisVideoCamera.setVmdSupported(isSupported);
      return isSupported;
    }
    catch (Exception e)
    {
      axisLog.log(Level.SEVERE, e.getMessage(), e);
    }
    return false;
  }

  /**
   * Shared authentication setup for the firmware and topic requests. Unlike AxisParameterUtil, it
   * sets a retry count of 0.
   */
  private static void updateHttpRequest(BAxisVideoCamera axisVideoCamera, NHttpRequest request)
  {
    String passKey = axisVideoCamera.getUpdatedVideoKey();
    BAxisUserNameAndPassword usernameAndPassword = new BAxisUserNameAndPassword();
    usernameAndPassword.setUsername(axisVideoCamera.getCredentials().getUsername());
    usernameAndPassword.setPassword(BPassword.make(passKey));
    request.setUsernamePassword(usernameAndPassword);
    request.addBasicAuthorization(axisVideoCamera.getCredentials().getUsername(), passKey);
    request.setRetryCount(0);
    request.setResponseTimeOut(20000);
  }

  /*
    Process version number of firmware reported by Axis camera. VMD events are supported in firmware version 5.60 above.
   */
  public static boolean processFirmwareVersionNumber(String response) throws InvalidResponseException
  {
    // Takes the text after the first '='. If there is no '=', indexOf returns -1 and the whole
    // response is used. For example, "x=5.60.1" yields the tokens "5", "60", "1".
    String version = response.substring(response.indexOf('=')+1);
    StringTokenizer st = new StringTokenizer(version, ".");

    // Firmware version number looks like Major.Minor[.Patch] such as 1.2.3
    // We need to check version number to determine if VMD is supported or not
    // Firmware version 5.60 and above will support VMD
    if (st.countTokens() >= 2)
    {
      String major = st.nextToken();
      // A non-numeric major part throws NumberFormatException to the caller. For example, "6.10"
      // is supported, "5.60.1" is supported, and "5.50" and "4.99" are not.
      int mj =Integer.parseInt(major.trim());
      boolean isMajorVersionSupported = (mj > 5);       // Major version 6 and above will support VMD
      return
          isMajorVersionSupported ?
          true
          : checkOlderFirmwareVersion(st, mj);
    }
    else
    {
      // Fewer than two dot-separated parts, such as "5", throws. The message is lexicon text
      // followed by the raw response.
      throw new InvalidResponseException(AxisSubscribeVideoMotionDetection.LEX.getText("improperFirmwareVersion") + response);
    }
  }

  private static boolean checkOlderFirmwareVersion(StringTokenizer st, int mj)
  {
    // This is for older firmware version
    // Older firmware version don't have Major Version 6 and above
    // Need to check minor version 60 and above for VMD support

    return mj < 5 ?
           false
           : checkMinorVersion(Integer.parseInt(st.nextToken().trim()));
  }

  private static boolean checkMinorVersion(int minorVersion)
  {
    // The comparison is numeric, so "5.7" gives a minor version of 7 and is not supported.
    return minorVersion >= 60; // Minor version 60 and above will support VMD
  }

  /*
    This method will request all supported events on Axis camera.
    Will process to retrieve list of all available events on Axis camera.
   */
  public static List<String> getSupportedEventsOnAxisCamera(BAxisVideoCamera avCamera)
  {
    axisLog.log(Level.FINE, "Start to get supported Events on Axis camera...");
    BIpAddress ipAddress = new BIpAddress(((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getUrlAddress(), ((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getWebPort());
    AxisGetSupportedEventInstancesRequest getSupportedEventInstancesRequest = new AxisGetSupportedEventInstancesRequest(ipAddress);
    updateHttpRequest(avCamera, getSupportedEventInstancesRequest);
    byte[] rsp = null;
    try
    {
      getSupportedEventInstancesRequest.setBody();
      rsp = avCamera.getAxisVideoNetwork().hcomm().sendRequest(getSupportedEventInstancesRequest).getData();
      // First keeps the lines from the CameraApplicationPlatform opening tag to its closing tag,
      // then the VMD block within them. Each line marked as a topic then becomes
      // "axis:CameraApplicationPlatform/VMD/<name>". Any error is logged and an empty list is
      // returned.
      String childrenOfCameraApplicationPlatformTag = processResponseOnSupportedEventTopics(rsp, "tnsaxis:CameraApplicationPlatform", "/tnsaxis:CameraApplicationPlatform");
      String childrenOfVmdTag = processResponseOnSupportedEventTopics(childrenOfCameraApplicationPlatformTag.getBytes(), "VMD", "/VMD");
      return processCameraApplicationPlatformTags(childrenOfVmdTag, "axis:CameraApplicationPlatform/VMD");
    }
    catch (Exception e)
    {
      axisLog.log(Level.SEVERE, e.getMessage(), e);
    }
    return new ArrayList<>();
  }

  /**
   * Splits the bytes so each '>' ends a line. It returns the lines from the first one containing
   * startTag through the first one containing endTag, inclusive. Matching uses contains, so a line
   * holding both tags is returned alone. A null response throws, and so does a response with no
   * endTag after the start.
   */
  public static String processResponseOnSupportedEventTopics(byte[] rsp, String startTag, String endTag) throws InvalidResponseException {
    if (rsp == null)
    {
      throw new InvalidResponseException(AxisSubscribeVideoMotionDetection.LEX.getText("noResponseOnSupportedTopics"));
    }
    StringBuilder sb = addNewLineAtEnd(rsp);

    StringTokenizer st = new StringTokenizer(sb.toString(), "\n");
    // The builder is emptied and reused to collect the output lines.
    sb.delete(0, sb.length());

    boolean foundStartingTag = false;
    while(st.hasMoreTokens())
    {
      String currSt = st.nextToken();
      if (currSt.contains(startTag) || foundStartingTag)
      {
        foundStartingTag = true;
        sb.append(currSt).append("\n");
        if (currSt.contains(endTag))
        {
          return sb.toString();
        }
      }
    }

    throw new InvalidResponseException(AxisSubscribeVideoMotionDetection.LEX.getText("responseDoesNotHavingProperTags"));
  }

  private static StringBuilder addNewLineAtEnd(byte[] rsp)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : rsp)
    {
      // Each byte is cast to a char on its own, so no multi-byte decoding takes place.
      sb.append((char)b);
      if (Character.valueOf((char)b).equals('>'))
      {
        sb.append("\n");
      }
    }
    return sb;
  }

  public static List<String> processCameraApplicationPlatformTags(String s, String prefixString)
      throws NoEventTopicsDefinedException
  {
    StringTokenizer st = new StringTokenizer(s, "\n");
    List<String> topicStrings = new ArrayList<>();
    while(st.hasMoreTokens())
    {
      String processString = st.nextToken();
      // Only lines flagged with wstop:topic="true" are kept. The name runs from the second
      // character up to the first space. For example, <Profile1 wstop:topic="true"> gives
      // "Profile1".
      if (processString.contains("wstop:topic=\"true\""))
      {
        int index = processString.indexOf(' ');
        String targetString = processString.substring(1,index).trim();
        topicStrings.add(prefixString + "/" + targetString);
      }
    }
    // An empty result throws, with lexicon text followed by the input that was searched.
    if (topicStrings.stream().count() > 0)
    {
      return topicStrings;
    }
    else
    {
      throw new NoEventTopicsDefinedException(AxisSubscribeVideoMotionDetection.LEX.getText("noEventTopicsDefined") + s);
    }
  }

  /**
   This method will process list of all available VMD events.
   it will create a string used in query for eventtopic in RTSP Describe request.

   @param eventTopicsToSubscribe list of event topics to subscribe

   */
  public static String queryStringForEventTopicsToSubscribe(
      List<String> eventTopicsToSubscribe) throws AxisSubscribeVideoMotionDetection.NoEventTopicsDefinedException
  {
    // For the topics ["a", "b"], this yields "video=0&audio=0&event=on&eventtopic=a//.|b//.". A
    // null or empty list throws instead.
    StringBuilder sb = new StringBuilder();
    sb.append("video=0&audio=0&event=on");
    if (null != eventTopicsToSubscribe && eventTopicsToSubscribe.stream().count() != 0)
    {
      sb.append("&eventtopic=");
      for (int i = 0; i < eventTopicsToSubscribe.size(); ++i)
      {
        if (i > 0)
        {
          sb.append("|");
        }
        String topic = eventTopicsToSubscribe.get(i);
        sb.append(topic + "//.");
      }

      return sb.toString();
    }
    else
    {
      throw new NoEventTopicsDefinedException(AxisSubscribeVideoMotionDetection.LEX.getText("noEventTopicsDefined"));
    }
  }

  /**
   This method will subscribe for video motion detection events.
   It will build the event topic query from the given topics and then create a Worker Thread which will process
   the video stream and provide the motion detection event status.

   @param avCamera Axis video camera component
   @param eventTopics list of Event Topics
   */
  public static void subscribeForVideoMotionDetection(BAxisVideoCamera avCamera, List<String> eventTopics)
  {
    try
    {
      String passKey = avCamera.getUpdatedVideoKey();
      BAxisUserNameAndPassword usernameAndPassword = new BAxisUserNameAndPassword();
      usernameAndPassword.setUsername(avCamera.getCredentials().getUsername());
      usernameAndPassword.setPassword(BPassword.make(passKey));

      // The query is built before any stream exists, so a missing-topics exception leaves no
      // stream and no worker behind.
      String queryString = queryStringForEventTopicsToSubscribe(eventTopics);
      // The query is stored on the camera, which is also passed to the request constructor.
      avCamera.setEventListToSubscribe(queryString);
      AxisSubscribeVideoMotionDetectionRequest videoReq =
          new AxisSubscribeVideoMotionDetectionRequest(new BIpAddress(((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getUrlAddress(),((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getWebPort()), avCamera, null);
      videoReq.setUsernamePassword(usernameAndPassword);
      // The Basic header uses the RTSP username, while the username/password pair uses the
      // credentials' username.
      videoReq.addBasicAuthorization(avCamera.getRtspUsername(), passKey);
      videoReq.setVideoSource(avCamera);

      // The stream is kept on the camera, because both the worker and
      // unsubscribeForVideoMotionDetection reach it only through the camera.
      avCamera.setMotionDetectionVideoStream(videoReq.makeVideoStream());
      Runnable workerThread =
          ()->
          {
            axisLog.log(Level.FINE, "Creating Worker Thread to process motion detection events on RTP stream");
            // Worker thread to process response of RTSP request
            if (avCamera.getMotionDetectionVideoStream() == null)
            {
              // After unsubscribe sets the stream to null, the worker's next run shuts down the
              // executor stored on the camera, ending the periodic task.
              ScheduledExecutorService scheduledExecutorService = avCamera.getMotionDetectionEventExecutorService();
              if (null != scheduledExecutorService)
              {
                scheduledExecutorService.shutdown();
              }
            }
            else
            {
              RtpStream inputStream = (RtpStream) (Object) avCamera.getMotionDetectionVideoStream().getInputStream();
              try
              {
                // Drains the packets already buffered. When the buffer is empty the run ends, and
                // the next scheduled run picks up any later packets.
                while (inputStream.size() > 0)
                {
                  RtpPacket rtpPacket = inputStream.readPacket();
                  // Only packets with payload type 98 and the marker bit set are parsed. Each
                  // payload is split at '>' and handed to the request for event processing.
                  if (rtpPacket.payload_type == 98 && rtpPacket.marker)
                  {
                    StringBuilder sb = addNewLineAtEnd(rtpPacket.payload);
                    videoReq.processRtspStream(sb.toString());
                  }
                }
              }
              catch (Exception e1)
              {
                axisLog.log(Level.SEVERE, "Exception raised while processing motion detection events on RTP stream", e1);
              }
            }
          };
      // A new single-thread executor is created on each subscribe. The first run is immediate,
      // then one every 2 seconds, and fixed-rate scheduling never runs the same task concurrently.
      ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
      service.scheduleAtFixedRate(workerThread, 0, 2, TimeUnit.SECONDS);
      // The executor is stored on the camera so the worker can find and shut it down.
      avCamera.setMotionDetectionEventExecutorService(service);
    }
    catch (NoEventTopicsDefinedException e)
    {
      axisLog.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  /**
   This method will Unsubscribe for video motion detection events.

   @param avCamera Axis video camera component
   */
  public static void unsubscribeForVideoMotionDetection(BAxisVideoCamera avCamera)
  {
    try
    {
      axisLog.log(Level.FINE, "Unsubscribe for motion detection alarms... ");
      // Closing failures are only logged. The reference is cleared either way, which stops the
      // worker on its next run.
      avCamera.getMotionDetectionVideoStream().closeVideoStream();
    }
    catch (IOException e)
    {
      axisLog.log(Level.SEVERE, "Exception raised while unsubscribe for video motion detection events", e);
    }
    avCamera.setMotionDetectionVideoStream(null);
  }

  private static final Logger axisLog = Logger.getLogger("NAxisVideo");
  /**
   * Supplies the localized message texts used by the exceptions above, looked up by key.
   */
  public static final Lexicon LEX = Lexicon.make(AxisSubscribeVideoMotionDetection.class);
}
