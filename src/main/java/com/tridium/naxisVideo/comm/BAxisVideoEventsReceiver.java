package com.tridium.naxisVideo.comm;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.event.BAxisVideoEventCameraExt;
import com.tridium.naxisVideo.event.BAxisVideoEventPointId;
import com.tridium.naxisVideo.event.BAxisVideoEventProxyExt;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.util.AxisHttpUtil;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.nvideo.event.BVideoEventStatus;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.event.BVideoEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * This class implements a server thread that is waiting to receive
 * event messages from all the Axis video cameras.
 *
 */
public class BAxisVideoEventsReceiver extends BComponent 
{
/*-
 class BAxisVideoEventsReceiver properties
-*/
  /**
   * Slot for the <b>enabled</b> property.
   * This property gives the user the ability to turn on or off communications for the network.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver#isCommEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
  
  /**
   * Get the <b>enabled</b> property.
   * This property gives the user the ability to turn on or off communications for the network.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver#isCommEnabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the <b>enabled</b> property.
   * This property gives the user the ability to turn on or off communications for the network.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver#isCommEnabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Slot for the <b>tcpIpPort</b> property.
   * This property describes the tcp ip port that will be used to listen for incoming connections 
   * and events that have occured in the remote video cameras.
   */
  public static final Property tcpIpPort = newProperty(0, 9797, null);
  
  /**
   * Get the <b>tcpIpPort</b> property.
   * This property describes the tcp ip port that will be used to listen for incoming connections 
   * and events that have occured in the remote video cameras.
   */
  public int getTcpIpPort() { return getInt(tcpIpPort); }
  
  /**
   * Set the <b>tcpIpPort</b> property.
   * This property describes the tcp ip port that will be used to listen for incoming connections 
   * and events that have occured in the remote video cameras.
   */
  public void setTcpIpPort(int v) { setInt(tcpIpPort, v, null); }

  /**
   * Slot for the <b>socketTimeout</b> property.
   * The time spent waiting for an incoming connection before a
   * java.net.SocketTimeoutException is thrown.  A timeout of
   * zero means the timeout is never exceeded.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver.ConnectionAcceptor#acceptEvent
   */
  public static final Property socketTimeout = newProperty(0, 60000, null);
  
  /**
   * Get the <b>socketTimeout</b> property.
   * The time spent waiting for an incoming connection before a
   * java.net.SocketTimeoutException is thrown.  A timeout of
   * zero means the timeout is never exceeded.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver.ConnectionAcceptor#acceptEvent
   */
  public int getSocketTimeout() { return getInt(socketTimeout); }
  
  /**
   * Set the <b>socketTimeout</b> property.
   * The time spent waiting for an incoming connection before a
   * java.net.SocketTimeoutException is thrown.  A timeout of
   * zero means the timeout is never exceeded.
   * @see com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver.ConnectionAcceptor#acceptEvent
   */
  public void setSocketTimeout(int v) { setInt(socketTimeout, v, null); }
/*-
 End class BAxisVideoEventsReceiver properties
-*/

/*-
 class BAxisVideoEventsReceiver methods
-*/
  /**
   * Return the enabledness of the communications for this network:
   * true when the parent BAxisVideoNetwork is neither disabled nor
   * in fault and this receiver is enabled.
   * This is checked in the run() method of the ConnectionAcceptor.
   */

  boolean isCommEnabled()
  {
    // Assumes the parent is always a BAxisVideoNetwork; any other parent throws
    // ClassCastException.
    BAxisVideoNetwork network = (BAxisVideoNetwork) getParent();
    return !network.isDisabled() && !network.isFault() && getEnabled();
  }

  /**
   * Start this component up.
   */
  @Override
  public void started() throws Exception
  {
    // A fresh thread is built on each start, since a Thread cannot be started twice.
    rxEventsConnectionAcceptor = new ConnectionAcceptor();
    rxEventsConnectionAcceptor.startAcceptor();

    super.started();
  }

  /**
   * Stop this component.
   */
  @Override
  public void stopped() throws Exception
  {
    // Interrupts the thread and closes the listening socket so a blocked accept returns at once.
    rxEventsConnectionAcceptor.stopAcceptor();
    super.stopped();
  }

  /**
   * Logger name includes the port, so changing tcpIpPort switches to a different logger.
   */
  public Logger getLog() { return Logger.getLogger("axisVideo.cameraEvents." + getTcpIpPort()); }
/*-
 End class BAxisVideoEventsReceiver methods
-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoEventsReceiver.class);
  protected ConnectionAcceptor rxEventsConnectionAcceptor;


  ////////////////////////////////////////////////////////////////////////
  // Inner Class #1
  ////////////////////////////////////////////////////////////////////////
  /**
   * Class ConnectionAcceptor extends Thread and is responsible
   * for accepting connections from the remote video cameras while
   * communications are enabled.
   */
  public class ConnectionAcceptor extends Thread 
  {

    public ConnectionAcceptor()
    {
      super("axis.AcceptEvents");
    }

    /**
     * Method startAcceptor simply starts the socket acceptor.
     */
    public void startAcceptor()
    {
      // Set before start() so run() sees true on its first loop check.
      started = true;
      start();
    }


    /**
     * Method stopAcceptor stops the acceptor thread and closes the tcpServer object
     */
    public void stopAcceptor() 
    {
      // Cleared first so that the loop exits once the blocked accept or sleep is broken.
      started = false;
      this.interrupt();

      if(tcpServer != null)
        try { tcpServer.close(); } catch(IOException ioe) { if(getLog().isLoggable(Level.FINE)) getLog().fine(ioe.toString()); } 
    }



    /**
     * Accepts event connections while started.  When communications
     * are disabled the thread sleeps instead.
     * @see BAxisVideoEventsReceiver#isCommEnabled()
     */
    public void run()
    {
      // Any exception is logged and the loop keeps going; only clearing started ends the thread.
      while (started)
      {
        try
        {
          // if communications are enabled, wait for the next event connection.
          if (isCommEnabled())
            tryAcceptEvent();

          // sleep more if you have been disabled
          else
          {
            // The server socket is closed while disabled, so cameras are refused, not queued.
            if(tcpServer != null)
              tcpServer.close();
            // Polls every 5 s (5 * 1000 ms) for communications to be re-enabled.
            try { Thread.sleep(5 * 1000); }
              catch (InterruptedException ie)
              {
                getLog().log(Level.WARNING, "Interrupted!", ie);
                AxisHttpUtil.interruptCurrentThread();
              }
          }
        }
        catch (Exception e)
        {
          getLog().log(Level.SEVERE, e.toString(), e);
        }
      } // end while (started)
    }


    /**
     * Method tryAcceptEvent performs the acceptance of the socket connection
     * @see com.tridium.naxisVideo.BAxisVideoNetwork#pingOk()
     * @see com.tridium.naxisVideo.BAxisVideoNetwork#pingFail(String)
     */
    protected void tryAcceptEvent()
    {
      BAxisVideoNetwork axisVideoNetwork = (BAxisVideoNetwork) getParent();
      try
      {
        acceptEvent();
        // Reached after a connection or after nothing, since a timeout surfaces below as an
        // IOException.
        axisVideoNetwork.pingOk();
      }
      catch(BindException bindException)
      {
        // Failing to bind the port faults the network with the port number in the message.
        axisVideoNetwork.pingFail(LEX.getText("axisVideoEventsReceiverPortError", new Object[] { Integer.toString(getTcpIpPort()) }));
      }
      catch (IOException ioe)
      {
        // Other I/O errors, including accept timeouts, count as healthy; the 100 ms pause keeps a
        // failing socket from spinning the loop.
        axisVideoNetwork.pingOk();
        try { Thread.sleep(1 * 100); }
          catch (InterruptedException ie)
          {
            getLog().log(Level.WARNING, "Interrupted!", ie);
            AxisHttpUtil.interruptCurrentThread();
          }
      }
    }


    /**
     * Method engages in the communication necessary for accepting the socket connection
     * and posting the work that processes the received message.
     */
    protected void acceptEvent()
      throws IOException
    {
      Socket clientSocket = null;

      // The server socket stays open from one connection to the next, so a camera that connects
      // while another is handed off waits in its backlog; it is opened again after a pause or a
      // change of tcpIpPort.
      if(tcpServer == null || tcpServer.isClosed() || tcpServer.getLocalPort() != getTcpIpPort())
      {
        if(tcpServer != null)
          tcpServer.close();
        tcpServer = new ServerSocket(getTcpIpPort());
      }
      try
      {
        // A stop that came before this listener was stored could not close it, so give up here.
        if(!started)
          return;

        tcpServer.setSoTimeout(getSocketTimeout());

        if(getLog().isLoggable(Level.FINE))
          getLog().fine("Waiting for an Axis Video Camera to connect...");

        // Blocks for at most socketTimeout ms; zero waits indefinitely.
        clientSocket = tcpServer.accept();

        if(getLog().isLoggable(Level.FINE))
          getLog().fine("Axis Video Camera Connection Established...processing in background");

        // Process the message in a submitted work, which closes the client socket
        BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) getParent();
        // Ownership of the client socket passes to the ConnectionProcessor, which closes it.
        avNetwork.postAsync(new ConnectionProcessor(clientSocket));
        // Cleared so the finally block does not close the handed-off socket.
        clientSocket = null;
      }
      finally
      {
        // Close the server socket once stopped, and the client socket if it was not handed off
        if(!started)
          tcpServer.close();
        if(clientSocket != null)
          clientSocket.close();
      }
    }

    /* Acceptor state */
    protected volatile boolean started = false;
    protected volatile ServerSocket tcpServer;
  } 
 


  ////////////////////////////////////////////////////////////////////////
  // Inner Class ConnectionProcessor
  ////////////////////////////////////////////////////////////////////////

  public class ConnectionProcessor implements Runnable
  {
    
    
    /**
     * Reading the stream and address here means a closed socket fails in the accept thread, before
     * posting.
     */
    public ConnectionProcessor(Socket clientSocket)
      throws IOException
    {
      eventInput = clientSocket.getInputStream();
      clientSocket.setSoTimeout(getSocketTimeout());

      // cache off the client socket, so we can close it
      this.clientSocket = clientSocket;   
      
      clientIpAddress = clientSocket.getInetAddress().getHostAddress();
    }


    /**
     * Implementation of the Runnable interface
     */
    public void run()
    {
      try { readEvent(); }
        catch (IOException ioe)
        {
          if(getLog().isLoggable(Level.FINE)) getLog().fine(ioe.toString());
        } 
        finally 
        { 
          try { clientSocket.close(); } 
            catch(IOException ioe)
            {
              if(getLog().isLoggable(Level.FINE)) getLog().fine(ioe.toString()); 
            }
        }
    }


    /**
     * Returns the length of the longest action start or stop message
     * configured on the event points of the cameras in the network.
     */
    private int getMaxActionLength()
    {
      // Scans every camera's event points so the read buffer can be capped.
      BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) BAxisVideoEventsReceiver.this.getParent();
      BDevice[] devices = avNetwork.getDevices();
      int maxLength = 0;

      for(int i = 0; i < devices.length; i++)
      {
        if(!(devices[i] instanceof BAxisVideoCamera))
          continue;

        BControlPoint[] eventPoints = ((BAxisVideoCamera) devices[i]).getEvents().getPoints();
        for(int j = 0; j < eventPoints.length; j++)
        {
          if(!(eventPoints[j].getProxyExt() instanceof BAxisVideoEventProxyExt))
            continue;

          BAxisVideoEventPointId pointId = ((BAxisVideoEventProxyExt) eventPoints[j].getProxyExt()).getPointId();
          String actionStart = pointId.getActionStart();
          String actionStop = pointId.getActionStop();
          if(actionStart != null)
            maxLength = Math.max(maxLength, actionStart.length());
          if(actionStop != null)
            maxLength = Math.max(maxLength, actionStop.length());
        }
      }
      return maxLength;
    }


    /** 
     * Method readEvent reads characters out of the socket and assembles them
     * into an event string that is matched against the camera event points
     */
    public void readEvent()
      throws IOException
    {
      StringBuffer eventTextBuffer = new StringBuffer();

      // A message longer than every configured action (plus surrounding quotes)
      // cannot match any event point, so only that much of it is kept
      int maxEventTextLength = getMaxActionLength() + 2;

      // Read in the event string, keeping only characters above '0' and spaces
      int eventByte = eventInput.read();

      while(eventByte != -1)
      {
        // Digits 0 and below, control characters and most punctuation are dropped; reading
        // continues past the cap so the stream is drained to EOF.
        if((eventByte > '0' || eventByte == ' ') &&
           eventTextBuffer.length() <= maxEventTextLength)
          eventTextBuffer.append((char)eventByte);
           
        eventByte = eventInput.read();
      }

      // The loop only exits on -1, which fails this test, so nothing is appended here.
      if(eventByte > '0' || eventByte == ' ')
        eventTextBuffer.append((char)eventByte);

      // Get the Event string and strip out the surrounding quotes if they are present
      String eventText = eventTextBuffer.toString();
      int eventTextLength = eventText.length();

      // Quotes are stripped only when both ends carry one and the text is at least two characters.
      if(eventTextLength > 1 && eventText.charAt(0) == '"' &&
        eventText.charAt(eventTextLength - 1) == '"')
      {
        eventText = eventText.substring(1, eventTextLength - 1);  
      }

      // Process a non-empty message
      if(eventText.length() > 0)
      {
        if(getLog().isLoggable(Level.FINE))
          getLog().fine("Received action message: " + eventText + " from Axis camera " + clientIpAddress);

        processCameraEvent(eventText);
      }
      else if(getLog().isLoggable(Level.FINE))
      {
        getLog().fine("Receieved empty action message from Axis camera " + clientIpAddress);
      }
    }

 
    /**
     * Method to construct an absolute time constant given a timestamp in the following
     * format
     *
     * String timestamp = "15:35:15 on 31-12-2005"
     */
    protected BAbsTime constructEventTime(String eventTimestamp)
    {
        // Fixed offsets; "15:35:15 on 31-12-2005" yields 15, 35, 15, 31, 12, 2005. Shorter or
        // shifted input throws.
        int hour = Integer.parseInt(eventTimestamp.substring(0, 2));
        int minute = Integer.parseInt(eventTimestamp.substring(3, 5));
        int second = Integer.parseInt(eventTimestamp.substring(6, 8));
        int dayOfMonth = Integer.parseInt(eventTimestamp.substring(12, 14));
        int monthOfYear = Integer.parseInt(eventTimestamp.substring(15, 17));
        int year = Integer.parseInt(eventTimestamp.substring(18,22));

        // Subtract 1 from the month since BMonth is zero-based
        return BAbsTime.make(year, BMonth.make(monthOfYear - 1),
                dayOfMonth, hour, minute, second, 0, BTimeZone.GMT);
    }

    /**
     * Method to convert Axis encoded IP Address of a Dvr to ascii string
     */
    protected String getDvrIpAddressFromIpAddressBytes(BIpAddress ipAddressPort)
    {
        try
        {
            // Assumes an IPv4 address; index 3 beyond a 4-byte array is caught below.
            byte[] dvrIpAddressBytes = ipAddressPort.getInetAddress().getAddress();

            // & 0xFF turns signed bytes into 0-255, e.g. byte -64 becomes 192.
            return Integer.toString(((int)dvrIpAddressBytes[0]) & 0xFF)  + '.' +
                      Integer.toString(((int)dvrIpAddressBytes[1]) & 0xFF)  + '.' +
                      Integer.toString(((int)dvrIpAddressBytes[2]) & 0xFF)  + '.' +
                      Integer.toString(((int)dvrIpAddressBytes[3]) & 0xFF);
        }
        catch(Exception uhe)  // Should not happen!
        {
            return "UnknownHostException-&*^&^Y)&*(*(&*(&*^&TYJKHJKHJKHJKGHJTGdjkfhadjskf";
        }

    }


    /**
     * Method to compare the address of the sending camera with the
     * address configured for the camera in the database.
     * 
     * @param avCamera the camera we are considering for the match
     * @return true if it is a match, false if not
     */
    protected boolean compareCameraIpAddress(BAxisVideoCamera avCamera)
    {

        BAxisVideoCameraDeviceId avCameraDeviceId = (BAxisVideoCameraDeviceId) avCamera.getVideoDeviceId();
        String avUrlAddress = avCameraDeviceId.getUrlAddress();
        
        InetAddress avInetAddress = null;
        try
        {
          // Resolves the configured address, possibly via DNS, on each comparison.
          avInetAddress = InetAddress.getByName(avUrlAddress);
        }
        catch (Exception e)
        {
          avInetAddress = null;
        }

        InetAddress senderAddress = clientSocket.getInetAddress();
        // Matching is by address only, so several cameras sharing an address are all updated.
        if(avInetAddress != null && avInetAddress.equals(senderAddress))
          return true;
        else
          return false;
    }


    /**
     * Method to update a particular event point - that is, update the point
     * to reflect the event occurence, etc...
     */
    protected void updateEventPointsForCamera(BAxisVideoCamera avCamera, String actionMessage)
    {

      BAxisVideoEventCameraExt cameraEventsExt = avCamera.getEvents();
      BControlPoint[] eventPoints = cameraEventsExt.getPoints();

      for(int i = 0; i < eventPoints.length; i++)
      {
        // As in getMaxActionLength, points with another proxy extension type are skipped.
        if(!(eventPoints[i].getProxyExt() instanceof BAxisVideoEventProxyExt))
          continue;
        BAxisVideoEventProxyExt avEventProxy = (BAxisVideoEventProxyExt) eventPoints[i].getProxyExt();
        BAxisVideoEventPointId avEventPointId = avEventProxy.getPointId();

        String actionStart = avEventPointId.getActionStart();
        String actionStop = avEventPointId.getActionStop();

        // Exact, case-sensitive match against the whole message.
        if(actionMessage.equals(actionStart))
        {
          BVideoEvent videoEvent;

          if(avEventPointId.getNiagaraEventType() == BVideoEventTypesEnum.motionStarted)
            videoEvent = BVideoEvent.makeMotionStarted();
          else if(avEventPointId.getNiagaraEventType() == BVideoEventTypesEnum.motionStopped)
            videoEvent = BVideoEvent.makeMotionStopped();
          else // Generic Off-Normal Event Type
          {
            videoEvent = BVideoEvent.makeOffNormalEvent();
            videoEvent.setDescription(actionMessage);
          }

          avEventProxy.readOk(new BVideoEventStatus(videoEvent));
        }
        else if(actionMessage.equals(actionStop))
        {
          BVideoEvent videoEvent;

          // For a point typed motionStopped, the stop action reports motion started, mirroring the
          // start branch.
          if(avEventPointId.getNiagaraEventType() == BVideoEventTypesEnum.motionStarted)
            videoEvent = BVideoEvent.makeMotionStopped();
          else if(avEventPointId.getNiagaraEventType() == BVideoEventTypesEnum.motionStopped)
            videoEvent = BVideoEvent.makeMotionStarted();
          else  // Generic Normal Event Type
          {
            videoEvent = BVideoEvent.makeNormalEvent();
            videoEvent.setDescription(actionMessage);
          }

          avEventProxy.readOk(new BVideoEventStatus(videoEvent));
        }
      }
    }


    /**
     * Method to update an event point
     */

    protected void updateEventPoint(String actionMessage)
    {
      BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) BAxisVideoEventsReceiver.this.getParent();
      BDevice[] devices = avNetwork.getDevices();

      // Find the subordinate device that this one matches
      for(int i = 0;  i < devices.length; i++)
      {
        if(devices[i] instanceof BAxisVideoCamera)
        {
          BAxisVideoCamera avCamera = (BAxisVideoCamera) devices[i];

          if(compareCameraIpAddress(avCamera))
          {
            // Update the camera status since we received an event message
            devices[i].pingOk();
            updateEventPointsForCamera(avCamera, actionMessage);
          }
        }
      }
    }
 


    /**
     * Method processCameraEvent simply sends the whole inbound message
     * from the camera to the proxy points corresponding to this event
     * message.
     */
    protected void processCameraEvent(String actionMessage)
    {
      updateEventPoint(actionMessage);
    }


    /** connection state */
    protected Socket clientSocket;
    protected InputStream eventInput;
    protected String clientIpAddress;
  }


  // Lexicon Object
  public static final Lexicon LEX = Lexicon.make(BAxisVideoEventsReceiver.class);


}
