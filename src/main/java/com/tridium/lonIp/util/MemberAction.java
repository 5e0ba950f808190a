/*
 * Sends LonIP request messages for status, device configuration, routing and channel membership to
 * one channel member over a single UDP socket, and runs a background thread that receives the
 * replies. The socket, receiver thread, waiting flag and current sender are static, so every
 * instance shares them; the constructor must run initListener before any request is sent. The
 * receiver splits each datagram into messages and passes them to the instance that sent most
 * recently. That instance then fires a status response on the IP channel with the member's name
 * and the reply as text.
 */
package com.tridium.lonIp.util;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.ChannelMembership;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.lonIp.messages.StatisticsResp;
import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.sys.BString;

/**
 *  Sends requests to channel members and reports their responses.
 *  Creates and manages a datagram socket.
 */
public class MemberAction
  implements Runnable, LonIp
{

  // ======================================================
  // public stuff
  // ======================================================

  public MemberAction( BLonNetwork lonworks, LonIpLinkLayer link )
  {
    this.lonworks = lonworks;
    this.link = link;
    ipChan = (BIpChannel)lonworks.get( "ipChannel" );
    netCfg = ipChan.getNetworkConfig();
    // The first instance creates the shared socket and thread; later instances find
    // listenerStarted set and reuse them.
    initListener();
  }

  /**
   *  Only create the udp port and receiver once.
   *  Repeated calls return without doing anything.
   */
  private synchronized void initListener()
  {
    if ( listenerStarted )
    {
      return;
    }
    listenerStarted = true;

    log = Logger.getLogger( "LonIp.memberAction" );

    // The no-argument DatagramSocket binds to any free local port, and replies arrive on that port
    // because it is the source port of every request.
    try
    {
      udpPort = new DatagramSocket();
    }
    catch ( Throwable e )
    {
      log.severe( e.toString() );
    }

    // If the socket could not be created, no receiver thread starts, and because listenerStarted
    // is already true, later instances never try again.
    if ( udpPort == null )
    {
      String err = "DatagramSocket is null in MemberAction!";
      log.severe( err );
      return;
    }

    done = false;
    t = new Thread( this, "LonIp.memberAction" );
    t.start();
    t.setPriority( Thread.NORM_PRIORITY );
  }

  public void getStatus( BChannelMember cm, boolean clear )
  {
    // Each request method builds a RequestMessage with its type code and hands it to send, which
    // remembers the member so the reply can be labelled with its name.
    RequestMessage rm = new RequestMessage( 96 );
    rm.clear = clear;
    send( rm, cm );
  }

  public void getDeviceConfig( BChannelMember cm )
  {
    RequestMessage rm = new RequestMessage( 99 );
    send( rm, cm );
  }

  public void getRoute( BChannelMember cm )
  {
    RequestMessage rm = new RequestMessage( 104 );
    // A route request also carries the member's segment IP address in its body.
    rm.ipAddress = cm.getSegmentIp( netCfg );
    send( rm, cm );
  }

  public void getChannelMembership( BChannelMember cm )
  {
    RequestMessage rm = new RequestMessage( 100 );
    send( rm, cm );
  }

  /**
   *  Process a message.
   *  @param msg  received message
   */
  private void processIpMessage( LonIpMessage msg )
  {
    // Replies that arrive when no request is outstanding are ignored. A recognized packet type
    // clears the flag after it is handled, so an unknown type leaves it set and later replies are
    // still accepted.
    if ( !waitingResp )
    {
      return;
    }

    // Each case casts the message to the class that matches its packet type.
    switch ( msg.packetType )
    {
      case 7:
        rcvAcknowledge( (Acknowledge)msg );
        break;
      case 112:
        rcvStatusResponse( (StatisticsResp)msg );
        break;
      case 4:
        rcvChannelMembership( (ChannelMembership)msg );
        break;
      case 113:
        rcvDeviceConfiguration( (DeviceRegistration)msg );
        break;
      case 8:
        rcvChannelRouting( (ChannelRouting)msg );
        break;
      default:
        log.log( Level.INFO, "Packet type not implemented:" + Integer.toString( msg.packetType, 16 ) );
        return;
    }
    waitingResp = false;
  }

  private void rcvDeviceConfiguration( DeviceRegistration msg )
  {
    String s = msg.toString();
    // The reported text is "name,reply", where the name comes from the member of the most recent
    // send.
    ipChan.fireStatusResponse( BString.make( cm.getCnName() + "," + s ) );
  }

  private void rcvChannelMembership( ChannelMembership msg )
  {
    String s = msg.toString();
    ipChan.fireStatusResponse( BString.make( cm.getCnName() + "," + s ) );
  }

  private void rcvChannelRouting( ChannelRouting msg )
  {
    String s = msg.toString();
    ipChan.fireStatusResponse( BString.make( cm.getCnName() + "," + s ) );
  }

  private void rcvStatusResponse( StatisticsResp msg )
  {
    String stats = msg.stats.toString();
    ipChan.fireStatusResponse( BString.make( cm.getCnName() + "," + stats ) );
  }

  private void rcvAcknowledge( Acknowledge msg )
  {
    // An ack type outside 0 to 5 leaves the text empty.
    String s = "";
    switch(msg.ackType)
    {
      case 0:
        s = "AckOk";
        break;
      case 1:
        s = "AckFixed";
        break;
      case 2:
        s = "AckBadMessage";
        break;
      case 3:
        s = "AckCantComply";
        break;
      case 4:
        s = "AckDeviceRefused";
        break;
      case 5:
        s = "AckNotSupported";
        break;
    }
    ipChan.fireStatusResponse( BString.make(cm.getCnName()+", received ackType="+s+"??"));
  }

  /**
   *  Send a message to a channel member.
   *  @param msg  LonIp message to send
   *  @param cm   channel member
   */
  private void send( LonIpMessage msg, BChannelMember cm )
  {
    // Storing the member and setting sender to this instance sends the reply here and labels it
    // with this member. A later send overwrites both, so only the newest request is tracked.
    this.cm = cm;
    sender = this;
    InetAddress  ip = cm.getSegmentIp( netCfg ).getInetAddress();
    int port = cm.getIpUcPort();
    // Each send takes the member's current sequence number and advances its counter.
    int seq = cm.getSequenceAndIncrement();

    // With extended NAT, the message carries NAT details and this socket's local port so that the
    // reply can find its way back.
    if ( netCfg.getUseExtendedNat() )
    {
      msg.addExtendedNat( netCfg, false );
      msg.ipPort = udpPort.getLocalPort();
    }

    msg.sequenceNumber = seq;

    byte[] bytes = msg.toNetworkBytes();

    if( log.isLoggable( Level.FINE ) )
    {
      System.out.println();  // insure the next message is at head of line
      link.writeLinkDebug( log.getName(), "MA Send " + ip + ":" + port + ":", bytes, bytes.length );
    }
    DatagramPacket packOut = new DatagramPacket( bytes, bytes.length, ip, port );

    // The flag is set before sending so that a very fast reply is not dropped by processIpMessage.
    waitingResp = true;
    try
    {
      udpPort.send( packOut );
    }
    catch ( Exception e )
    {
      // A failed send is only logged, and the waiting flag stays set.
      log.warning( "Can not send to " + ip + ":" + port );
    }
  }

  /**
   *  Loop waiting for and processing responses to requests.
   */
  public void run()
  {
    byte[] msgBuf;
    byte[] packBuf;
    DatagramPacket packIn;

    while ( !done )
    {
      // Each datagram gets a fresh 1600-byte buffer, and DatagramPacket drops any bytes beyond
      // that length.
      packBuf = new byte[1600];
      try
      {
        packIn = new DatagramPacket( packBuf, packBuf.length );
        try
        {
          udpPort.receive( packIn );
        }
        catch ( InterruptedIOException e )
        {
          // An interrupted or timed-out receive goes back to the loop test, so a change to done is
          // noticed.
          continue;
        }

        if( log.isLoggable( Level.FINE ) )
        {
          link.writeLinkDebug( log.getName(), "MA Rcvd:"
              + packIn.getAddress() + ":" + packIn.getPort() + "  ", packBuf, packIn.getLength() );
        }
        int rcvLen = packIn.getLength();
        int offset = 0;
        msgBuf = packBuf;

        // One datagram can hold several messages back to back. The first is parsed straight from
        // packBuf, and each later one is copied into its own array before parsing.
        while ( offset < rcvLen )
        {
          LonIpMessage newMsg = LonIpMessage.make( msgBuf );

          // add the correct ip address and port to message
          newMsg.setSrcAddress( packIn.getAddress() );
          newMsg.setSrcPort( packIn.getPort() );
          MemberAction owner = sender;
          if ( owner != null )
          {
            owner.processIpMessage( newMsg );
          }
          // A length of zero or less ends the datagram, because the offset could not advance.
          if ( newMsg.packetLength <= 0 )
          {
            break;
          }
          offset += newMsg.packetLength;

          if ( offset < rcvLen )
          {
            if ( offset + 1 >= rcvLen )
            {
              break;
            }
            // The next message's length is read big-endian from its first two bytes, so 0x00 0x14
            // gives 20. Parsing stops if those bytes are missing or the length would run past the
            // received data.
            int nxtLen = ( ( packBuf[offset] & 0xff ) << 8 ) + ( packBuf[offset + 1] & 0xff );
            if ( nxtLen <= 0 || nxtLen + offset > rcvLen )
            {
              break;
            }
            msgBuf = new byte[nxtLen];
            System.arraycopy( packBuf, offset, msgBuf, 0, nxtLen );
          }
        }
      }
      catch ( SocketException e )
      {
        // A socket error is logged only while done is false.
        if ( !done )
        {
          log.log( Level.SEVERE, "SocketException in MemberAction!", e );
        }
      }
      catch ( IOException e )
      {
        log.log( Level.SEVERE, "Error receiving LonIp packet!", e );
      }
      catch ( ThreadDeath e )
      {
        // ThreadDeath sets done, which ends the receive loop.
        done = true;
      }
      // log any other error and keep receiving
      catch ( Throwable e )
      {
        // Any other error is logged along with a dump of the raw buffer, and receiving continues.
        e.printStackTrace();
        log.log( Level.SEVERE, "MemberAction error", e );
        System.out.println( LonByteArrayUtil.toString( packBuf ) );
      }
    }
  }

  // ======================================================
  // class variables
  // ======================================================
  private BChannelMember cm;
  private BLonNetwork lonworks;
  private BIpChannel ipChan;
  private BIpLonNetworkConfig netCfg;
  private LonIpLinkLayer link;  // used to write to debug log
  private static Logger log;
  private static DatagramSocket udpPort;
  private static boolean done = false;
  private static boolean listenerStarted = false;
  private static Thread t;
  private static boolean waitingResp = false;
  /**
   * It is volatile so the receiver thread always sees the instance set by the latest send.
   */
  private static volatile MemberAction sender;  // instance that sent the outstanding request
}
