/*
 * Carries LonWorks application buffers over UDP by wrapping each outgoing NAppBuffer in a LonIp
 * data message and unwrapping received datagrams back into buffers. start() checks the license and
 * channel settings, binds a DatagramSocket, and starts three threads. A transmit thread drains a
 * send queue and stamps per-recipient sequence numbers. A receive thread splits datagrams into
 * messages and routes them to the network-management and router listeners, to lonComm's response
 * handler, or to an application queue that a third thread drains. The threads share the socket and
 * the done flag, and stop() sets done, interrupts them and closes the socket.
 */
package com.tridium.lonIp.link;

import com.tridium.lonIp.ChannelMonitor;
import com.tridium.lonIp.ConfigServer;
import com.tridium.lonIp.NetMangementListener;
import com.tridium.lonIp.RouterListener;
import com.tridium.lonIp.Statistics;
import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.messages.DataMessage;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.util.LonIpAddressManager;
import com.tridium.lonworks.enums.BLonCompletionCode;
import com.tridium.lonworks.loncomm.LinkedQueue;
import com.tridium.lonworks.loncomm.ListenerSupport;
import com.tridium.lonworks.loncomm.LonLinkListenerRegistry;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.loncomm.NLonComm;
import com.tridium.lonworks.util.NmUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.datatypes.BAddressEntry;
import javax.baja.lonworks.datatypes.BLocal;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;

public class LonIpLinkLayer implements LonLinkLayer, LonIp, ListenerSupport
{
  /**
   * Builds the address manager, channel monitor, config server, statistics and listener registry
   * up front. The network-management and router listeners are created only in start(). The channel
   * monitor must exist before any settings are read, because getNetConfig() reads its netCfg.
   */
  public LonIpLinkLayer(LonComm lonComm, BLonNetwork lonworks)
  {
    this.lonworks = lonworks;
    this.lonComm = (NLonComm) lonComm;
    log = Logger.getLogger(lonworks.getLogName());
    linkLog = Logger.getLogger(lonworks.getLogName()+".lonlink");

    adrMan = new LonIpAddressManager(lonworks,this);
    
    channelMon = new ChannelMonitor(lonworks,this);
    configSrv =  new ConfigServer(lonworks,this);
    stats = new Statistics();
    lstnrs = new LonLinkListenerRegistry(lonworks);
  }

  public void verifySettings()
    throws Exception
  {
  }

  
  /**
   * Any Throwable from the feature check marks the network config fatal and is logged, not thrown.
   * start() then carries on to its enabled/fault test.
   */
  private void checkLicense()
  {
  	try
  	{
  		Sys.getLicenseManager().getFeature("tridium","lonIp").check();
  	}
  	catch(Throwable e)
  	{
  		lonworks.configFatal("Unlicensed");
  		lonworks.getLogger().severe("LonIp not licensed.");
  	}
  }


  public final void start()
    throws Exception
  {
  	checkLicense();
    // Returning here leaves the socket and threads unset; stop() copes with that through its null
    // checks.
    if(!lonworks.getEnabled() || lonworks.getStatus().isFault()) return;

    // Runs before the socket is opened, so a missing configuration server aborts start with a
    // LonException and nothing to clean up.
    checkChannelInitialization();


    // Network Management and Router classes
    nmListner = new NetMangementListener(this, lonComm, lonworks);
    // Both listeners must exist before the receive thread starts, since routeIpMsg consults them
    // for every data packet addressed to this device.
    rtrListner = new RouterListener(this, lonComm, lonworks);

    // Create IP socket;
    InetAddress hostIp = getNetConfig().getMyIpAddress().getInetAddress();
    // The default address means none was configured. The local host address is used instead and
    // written back with the internalChange flag, so the config shows the address actually bound.
    if(getNetConfig().getMyIpAddress().equals(BIpAddress.DEFAULT))
    {
      hostIp = Sys.getLocalHost(null);
      getNetConfig().set(BIpLonNetworkConfig.myIpAddress,
                         BIpAddress.make(hostIp), BMemberTable.internalChange);
    }
    // Binds to the configured receive port on that address; if the port is taken the constructor
    // throws a SocketException out of start().
    udpPort = new DatagramSocket(getNetConfig().getRcvPort(), hostIp);
    if(udpPort == null)
    {
      String err = "DatagramSocket is null!  Socket "+getNetConfig().getRcvPort()+" may be in use by another process.";
      log.severe(err);
      throw new LonException(err);
    }

    // Setup UDP receive thread
    done = false;

    // The app-buffer thread is created before the receive thread because routeIpMsg hands
    // non-response buffers to appBuffRcv.
    appBuffRcv = new AppBufferReceive();
    appThread = new Thread(appBuffRcv, lonComm.lonNetwork().getLogName()+".AppBufferRcv");
    appThread.start();
    appThread.setPriority(Thread.NORM_PRIORITY);

    rcvDriver = new UdpReceiveDriver();
    rcvThread = new Thread(rcvDriver, lonComm.lonNetwork().getLogName()+".LonIpRcvDriver");
    rcvThread.start();
    rcvThread.setPriority(Thread.NORM_PRIORITY);

    // Setup UDP transmit thread
    xmitDriver = new UdpTransmitDriver();
    // xmitDriver must be set before anything calls sendLonMessage or sendIpMessage, which enqueue
    // on it.
    xmitThread = new Thread(xmitDriver, lonComm.lonNetwork().getLogName()+".LonIpXmitDriver");
    xmitThread.start();
    xmitThread.setPriority(Thread.NORM_PRIORITY);

    // Start the channel monitor and configuration server
    channelMon.start();
    // The monitor and config server start last, once the socket and all three threads exist to
    // carry their traffic.
    configSrv.start();
    
  }

  /**
   * done is set before the interrupts so that each woken thread exits its loop. Closing the socket
   * makes a blocked receive throw a SocketException, which the receive loop does not log once done
   * is true.
   */
  public void stop()
  {
    if(channelMon!=null) channelMon.stop();
    if(configSrv!=null) configSrv.stop();
    
    // kill receive and xmit threads
    done = true;
    if(rcvThread!=null) rcvThread.interrupt();
    if(xmitThread!=null) xmitThread.interrupt();
    if(appThread!=null) appThread.interrupt();

    if(udpPort!=null) udpPort.close();
  }

  public void sendLonMessage(AppBuffer msg)
  {
    // The cast requires callers to pass an NAppBuffer.
    NAppBuffer appBuf = (NAppBuffer)msg;

try
{
      // The debug dump and listener notification are wrapped so that any Throwable there is
      // swallowed and the send still proceeds.
      if( linkLog.isLoggable(Level.FINE) || lonComm.getLinkDebug())
      {
          lstnrs.writeLinkDebug("Link send: ",appBuf.getReadBuffer(),appBuf.getWriteBufferLen());
      }
      
      lstnrs.listenerSend(appBuf);
} catch (Throwable e) {}    
    
    
    // Every data message carries the same sessionId for the life of this object. getSendList fills
    // ipMsg.sendList with the recipient chain the transmit thread walks.
    LonIpMessage ipMsg = new DataMessage(appBuf,lonworks);
    ipMsg.sessionId = sessionId;
    adrMan.getSendList(ipMsg,appBuf);

    // Only enqueues; the message is converted and sent later on the transmit thread, so this
    // returns before any UDP send.
    xmitDriver.sendToDriver(ipMsg);
  }

  //-------------------------------------------------------------------------
  // Send a LonIpMessage
  //-------------------------------------------------------------------------

  public void sendIpMessage(LonIpMessage ipMsg, LonIpAddress ip)
  {
     // Replaces whatever send list the message had with the given address chain, bypassing the
     // address manager.
     ipMsg.sendList = ip;
     xmitDriver.sendToDriver(ipMsg);
  }

  
  
  
  //-------------------------------------------------------------------------
  // Send a Response for a received message
  //-------------------------------------------------------------------------

  public void sendResponse(NAppBuffer orig, LonMessage resp)
  {
    // Builds the reply from the original's tag, priority and source address, marked as a response
    // with no transaction. It then takes the normal sendLonMessage path.
    NAppBuffer respMsg = NAppBuffer.makeAppBuffer();
    respMsg.setTag(orig.getTag());
    respMsg.setServiceType(BLonServiceType.request);
    respMsg.setPriority(orig.isPriority());
    respMsg.setResp(true);
    respMsg.setDestAddress(orig.getSourceAddress());
    respMsg.setMessage(resp);
    respMsg.setNoTransaction(true);
    sendLonMessage(respMsg);
  }

  // session id used for lonIp work
  byte[] sessionId = BDateTime.make().getByteArray();

  // sequence number used for lonIp work
  int seqNum = 0;


  //-------------------------------------------------------------------------
  // Make sure a configuration server is available
  //-------------------------------------------------------------------------

  private void checkChannelInitialization()
    throws LonException
  {
    // make sure we have channel info
    if(!getNetConfig().getIsConfigServer() && getNetConfig().getConfigServerIp().equals(BIpAddress.DEFAULT))
      throw new LonException("No configuration server specified.");
  }

  //-------------------------------------------------------------------------
  // Get references to BIpLonNetworkConfig
  //-------------------------------------------------------------------------

  private BIpLonNetworkConfig getNetConfig()
  {
    // Every settings lookup in this class goes through the channel monitor's config object.
    return channelMon.netCfg;
  }


  //-------------------------------------------------------------------------
  // Route a LonIpMessage after it is received
  //-------------------------------------------------------------------------

  private void routeIpMsg(LonIpMessage ipMsg)
  {
    // Only vendor code 0, or vendor code 1 with packet type 0x68, passes. For example, vendor 1
    // with type 0x01 is dropped after a stdout note at FINE level.
    if((ipMsg.vendorCode != 0) && ((ipMsg.vendorCode != 1) || (ipMsg.packetType != 0x68)))
    {
      if(log.isLoggable(Level.FINE))
        System.out.println("Vendor specific message type: "+
                            Integer.toString(ipMsg.vendorCode,16)+"."+
                            Integer.toString(ipMsg.packetType,16));
      return;
    }

    // Type 1 is treated as a data message and cast to DataMessage; every other accepted type,
    // including vendor 1 type 0x68, goes to the channel monitor below.
    if(ipMsg.packetType == 1)
    {
      DataMessage dm = (DataMessage)ipMsg;
      // Data packets not addressed to the local LON device are discarded before any listener sees
      // them.
      if(!dm.isMyMessage(lonworks.getLocalLonDevice())) return;  // discard if not for me

      NAppBuffer ab = (NAppBuffer)dm.getAppBuffer();

// Debug output and listener notification failures are swallowed so routing continues.
try
{
      if( linkLog.isLoggable(Level.FINE) || lonComm.getLinkDebug())
      {
          lstnrs.writeLinkDebug("Link recv: ",ab.getReadBuffer(),ab.getWriteBufferLen());
      }

      lstnrs.listenerReceive(ab);
} catch (Throwable e) {}

      
      // check for NM or router message
      if(nmListner.receiveLonMessage(ab)) return;
      // The network-management listener is asked first, then the router listener; a true return
      // means the buffer was consumed and goes no further.
      if(rtrListner.receiveLonMessage(ab)) return;

      // check for response
      if(ab.isResponse())
      {
        // Responses are matched by tag in the address manager and passed straight to lonComm on
        // the receive thread. Other buffers are queued so that lonComm.receiveLonMessage runs on
        // the app-buffer thread.
        adrMan.receivedResponseMessage(ipMsg,ab.getTag());
        lonComm.handleResponseMessage(ab);
      }
      else 
      {
        appBuffRcv.receiveLonMessage(ab);
      }
    }

    // Handle other message types as received
    else
    {
      // Non-data packets are left to the channel monitor.
      channelMon.receiveMessage(ipMsg);
    }
  }


  //-------------------------------------------------------------------------
  // Send completion code in app buffer
  //-------------------------------------------------------------------------

  private void sendCompletion(DataMessage dm)
  {
    // Posts a "succeeds" completion when the queue is 2 or 3 and the service is unacked or
    // unackedRpt, or whenever the queue is 4 or 5. For example, queue 2 with an acked service gets
    // no completion here.
    NAppBuffer appBuf = (NAppBuffer)dm.getAppBuffer();
    BLonServiceType st = appBuf.getServiceType();
    int q = appBuf.getQueue();

    if( (((q == 2) || (q == 3)) &&
         ((st == BLonServiceType.unackedRpt) || (st == BLonServiceType.unacked))) ||
         (q == 4) || (q == 5) )
    {
      NAppBuffer cbuf = makeCompletionBuf(appBuf,BLonCompletionCode.succeeds);
      lonComm.handleResponseMessage(cbuf);
    }
  }

  /**
   * Copies at most the first 18 network bytes into a zero-filled 18-byte array. A 10-byte buffer
   * thus leaves bytes 10–17 zero, and a 30-byte one is cut to 18. The copy is then marked as queue
   * 6 with the given completion code.
   */
  private NAppBuffer makeCompletionBuf(NAppBuffer appBuf, BLonCompletionCode code)
  {
    byte[] a = appBuf.toNetworkBytes();
    byte[] c = new byte[18];
    int len = a.length > 18 ? 18 : a.length;
    System.arraycopy(a,0,c,0,len);
    NAppBuffer cbuf = NAppBuffer.makeAppBuffer(c);
    cbuf.setQueue(6);
    cbuf.setComplCode(code);
    return cbuf;
  }

  //-------------------------------------------------------------------------
  // UDP Receive Thread driver
  //-------------------------------------------------------------------------

  private class UdpReceiveDriver implements Runnable
  {
    /**
     * Runs until done; each pass receives one datagram and routes every LonIp message packed
     * inside it.
     */
    public void run()
    {
      int rcvLen = 0;
      int offset = 0;
      int nxtLen = 0;
      // A datagram longer than 1600 bytes is truncated to the buffer by DatagramSocket.receive.
      int MAX_PACKET_SIZE = 1600;

      while(!done)
      {
        byte[] packBuf = new byte[MAX_PACKET_SIZE];

        try
        {
          DatagramPacket packIn = new DatagramPacket(packBuf,MAX_PACKET_SIZE);

          // receive the datagram packet (or timeout)
          try
          {
            udpPort.receive(packIn);
          }
          catch (InterruptedIOException iox)
          {
            // A receive timeout or interrupt just loops back to recheck done.
            continue;  // receive timeoutException
          }

          // for debugging only
          if(log.isLoggable(Level.FINE))
          {
            // Dumps the raw datagram with its sender address and port.
            writeLinkDebug("Rcvd:" + packIn.getAddress() + ":" + 
                           packIn.getPort() + "  " , packBuf, packIn.getLength());
          }
          
          // reset offset and set length
          rcvLen = packIn.getLength(); // get number of bytes received
          // The first message is parsed directly from packBuf; later ones are parsed from copies
          // sliced out at offset.
          offset = 0;
          
          // loop thru each LonIpMessage in the packet (if more than one)
          byte[] b = packBuf;
          while(offset < rcvLen)
          {
            // Create the LonIpMessage
            LonIpMessage newMsg = LonIpMessage.make(b);
            newMsg.setSrcAddress(packIn.getAddress());
            newMsg.setSrcPort(packIn.getPort());


            // route the LonIpMessage
            routeIpMsg(newMsg);
            // Statistics use the message's own packetLength, or the rest of the datagram when that
            // length is zero or negative.
            stats.receivedMsg(newMsg,newMsg.getSrcAddress(),(newMsg.packetLength > 0) ? newMsg.packetLength : rcvLen - offset);

            // Get offset of next LonIpMessage in packet, if more are present
            if(newMsg.packetLength <= 0) offset = rcvLen;
            else offset += newMsg.packetLength;
            // Each following message begins with a two-byte big-endian length. For example, bytes
            // 0x00 0x18 at offset give nxtLen 24.
            if(offset < rcvLen)
            {
              // Too few bytes left for a length header ends processing of this datagram.
              if(offset + 2 > rcvLen) break;
              nxtLen = ((packBuf[offset] & 0xff) << 8) + (packBuf[offset+1] & 0xff);
              // A zero length, or one that runs past the received bytes, also stops the loop
              // rather than parsing a partial message.
              if(nxtLen <= 0 || nxtLen+offset > rcvLen) break;
              b = new byte[nxtLen];
              System.arraycopy(packBuf,offset,b,0,nxtLen);
            }
          } //end while

        } //end try

        catch(SocketException e)
        {
          // Errors after stop() closed the socket are expected and not logged.
          if(!done) log.log(Level.SEVERE, "SocketException in LonIpLinkLayer!", e);
        }
        catch(IOException e)
        {
          if(!done) log.log(Level.SEVERE, "Error receiving LonIp packet!", e);
        }

        catch(ThreadDeath t) { done = true; }
        catch(Throwable t)
        {
          // Any other failure is printed and logged, and the loop keeps receiving.
          t.printStackTrace();
          log.log(Level.SEVERE, "LonIpLinkLayer.UdpReceiveDriver error", t);
        }
      } //end while !done
    } //end run

  } //end class UdpReceiveDriver

  //-------------------------------------------------------------------------
  // AppBufferReceive Thread driver;  responsible for passing NAppBuffers to lonComm
  //-------------------------------------------------------------------------

  private class AppBufferReceive implements Runnable
  {
    /**
     * Drains appQueue one buffer at a time and hands each to lonComm, keeping delivery off the
     * socket receive thread.
     */
    public void run()
    {
      while(!done)
      {
        // sleep until we receive a message
        try
        {
          // dequeue waits for work; a null result is skipped.
          NAppBuffer ab = (NAppBuffer)appQueue.dequeue();

          if(ab != null)
            lonComm.receiveLonMessage(ab);
        }
        catch(ThreadDeath t) { done = true; }
        catch(Throwable t)
        {
          t.printStackTrace();
          log.log(Level.SEVERE, "LonIpLinkLayer.AppBufferReceive error", t);
        }
      } //end while !done
    } //end run

    // Send message to lonworks class
    private void receiveLonMessage(NAppBuffer sendMessage)
    {
      // enqueue the received message for delivery to lonComm
      appQueue.enqueue(sendMessage);
    }

    /**
     * Filled by the receive thread through receiveLonMessage and emptied only by this runnable's
     * thread.
     */
    LinkedQueue appQueue = new LinkedQueue();

  } //end class AppBufferReceive

  //-------------------------------------------------------------------------
  // UDP Transmit Thread driver
  //-------------------------------------------------------------------------

  private class UdpTransmitDriver implements Runnable
  {
    /**
     * Single consumer of sendQueue, so all UDP sends in this class come from this one thread.
     */
    public void run()
    {
      // One packet object is reused for every send; address, port, data and length are reset
      // before each send.
      DatagramPacket packOut = new DatagramPacket(new byte[0],0);

      while(!done)
      {
        // sleep until we have work to process
        LonIpMessage msg = (LonIpMessage)sendQueue.dequeue();
        // A null dequeue result just loops back to recheck done.
        if(msg == null) continue;  //will be null if we interrupt the thread to kill it.

        // is this a local message?  
        if(msg.isDataMessage())		
        {
          NAppBuffer appBuf = (NAppBuffer)((DataMessage)msg).getAppBuffer();
          // Buffers addressed to the local device are answered in-process and never reach the
          // socket or sendCompletion.
          if(isLocal(appBuf))
          {
            generateLocalResponse(appBuf);
            continue;
          }
        }

        // process the LonIpMessage for transmission
        try
        {
          // convert message to bytes
          byte[] a = msg.toNetworkBytes();

          // send to list of recipients
          do
          {
	          // Walks the whole recipient chain, and repeats the whole chain each time retry()
	          // returns true.
	          LonIpAddress ip = msg.sendList;
	          while (ip != null)
            {
				      // Counted before the send, so a recipient whose send fails is still counted.
				      stats.sentMsg(msg,ip.inetAdr,a.length);
			        // insure that the sequence number gets incremented
		          int seq = (ip.chanMem != null) ? ip.chanMem.getSequenceAndIncrement() : 1;
		          // Each recipient gets its own sequence number written big-endian into bytes
		          // 12–15; one without a channel member gets 1. For example, seq 258 writes 00 00
		          // 01 02.
		          a[12] = (byte)((seq >> 24) & 0xFF);
		          a[13] = (byte)((seq >> 16) & 0xFF);
		          a[14] = (byte)((seq >>  8) & 0xFF);
		          a[15] = (byte)(seq & 0xFF);

		          // for debugging only
		          if(log.isLoggable(Level.FINE))
              {
		            System.out.println();
		            writeLinkDebug("Send "+ip+":",a,a.length);
              }
		        
		          // Create DatagramPacket
		          packOut.setAddress(ip.inetAdr);
		          // setData is called before setLength so the length applies to the current array.
		          packOut.setPort(ip.port);
		          packOut.setData(a);
		          packOut.setLength(a.length);
		      
		          // Send it
            try
            {
              // A failed send is logged as a warning and the loop moves on to the next address.
              udpPort.send(packOut);
            }
            catch (IOException e)
            {
              // An I/O error for one recipient is only logged, and the loop carries on to the
              // next address.
              log.warning("Can not send to "+ip.inetAdr+":"+ip.port);
            }
		        
              // Advances along the recipient chain.
              ip = ip.next;
            }
          }
          while(msg.retry());
				            
          
          // Send Completion message with completion code if appropriate
          if(msg.isDataMessage())
            sendCompletion((DataMessage)msg);

        } //end try

        catch(ThreadDeath t) { done = true; }
        
        
        catch(Throwable t)
        {
          // Any other failure drops this message; the loop continues with the next one.
          t.printStackTrace();
          log.log(Level.SEVERE, "LonIpLinkLayer.UdpTransmitDriver error", t);
        }
        
        
      } //end while !done
    } //end run

    // Send message to send thread
    private void sendToDriver(LonIpMessage sendMessage)
    {
      // enqueue the Ip message packet for transmission
      sendQueue.enqueue(sendMessage);
    }

    /**
     * Any thread may enqueue through sendToDriver; only the transmit thread dequeues.
     */
    LinkedQueue sendQueue = new LinkedQueue();

  } //end class UdpTransmitDriver

  
  //-------------------------------------------------------------------------
  // Write debug message to stdout
  //-------------------------------------------------------------------------

  public void writeLinkDebug(String prefix,byte[] a,int len)
  {
    // Uses the network's log name as the bracketed tag.
    writeLinkDebug(lonworks.getLogName(),prefix,a,len);
  }

  /**
   * Writes "[logName]prefix<timestamp>|" and then each byte as two hex digits plus a space, with
   * an extra space before every fourth byte. The data after the header starts on an indented new
   * line.
   */
  public void writeLinkDebug(String logName, String prefix,byte[] a,int len)
  {
    StringBuffer sb = new StringBuffer();
    sb.append('[').append(logName).append(']');
    sb.append(prefix).append(NmUtil.timeStamp());
    sb.append("|");
    // never read past the end of the array
    if (len > a.length)
    {
      // Clamps len so the loop never indexes past the array.
      len = a.length;
    }
       // When more than five bytes are present, the header is 20 bytes plus four times byte 4. For
       // example, a[4] = 2 gives 28, so the line break comes before byte 28.
       int hdrLen = 20;
    if(len > 5)
      hdrLen += (int)a[4]*4;

    if(len > 0)
      {
        for(int i=0; i<len; i++)
        {
          if((i!=0) && (i%4 == 0)) sb.append(' ');

          // start the data on a new line after the header
          if( i == hdrLen )  { sb.append("\n                     ");}
          // Pads single-digit values so every byte prints as two hex digits.
          if((a[i] & 0xff) < 16) sb.append('0');
          sb.append(Integer.toString(a[i] & 0xff, 16)).append(' ');
        }
      }
      // The dump goes to stdout, not to a logger.
      System.out.println(sb.toString());
    }


  private boolean isLocal(NAppBuffer appBuf)
  {
    // True only when the destination address is a BLocal.
    return ((BSimple)appBuf.getDestAddress()).getType().is(BLocal.TYPE);
  }

  // answer messages addressed to the local device, which has no neuron
  private void generateLocalResponse(NAppBuffer appBuf)
  {
    // Builds the reply in-process and passes it to lonComm.handleResponseMessage as if it had come
    // from the network.
    byte[] msg = appBuf.toNetworkBytes();
    byte[] resp;

    switch(appBuf.getMessageCode())
    {
      // Replies with one body byte, the code byte only.
      case 102:
        resp = createResponseMsg(msg, 1);
        lonComm.handleResponseMessage(NAppBuffer.makeAppBuffer(resp));
        break;

      case 103:
        // Byte 17 of the request selects the address-table entry, whose first five raw bytes are
        // copied into the reply starting at byte 17.
        int adrNdx = msg[17];
        resp = createResponseMsg(msg, 6);
        BAddressEntry ae = lonworks.getLocalLonDevice().getDeviceData().getAddressTable().getAddressEntry(adrNdx);
        byte[] da = ae.getRawAddress();
        System.arraycopy(da,0,resp,17,5);
        lonComm.handleResponseMessage(NAppBuffer.makeAppBuffer(resp));
        break;

      case 109:
      {
        // A big-endian offset from bytes 18–19 and a length from byte 20 select the span of
        // readOnly returned starting at reply byte 17.
        int offset = (msg[18]<<8) + msg[19];
        int rdLen = msg[20];
        resp = createResponseMsg(msg, rdLen + 1);
        System.arraycopy(readOnly,offset,resp,17,rdLen);
        lonComm.handleResponseMessage(NAppBuffer.makeAppBuffer(resp));
        break;
      }
      default :
        // Any other message code gets a "fails" completion carrying a LonException.
        NAppBuffer cbuf = makeCompletionBuf(appBuf,BLonCompletionCode.fails);
        cbuf.exception = new LonException("No local neuron for lonIp local device.");
        lonComm.handleResponseMessage(cbuf);
    }
  }


  /**
   * length counts the code byte at index 16 plus the data after it. For length 6, the array is 22
   * bytes, byte 1 is 20, and bytes 17–21 hold data. Byte 3 gets its low bit set, and byte 16 has
   * its top two bits cleared and 0x20 set; bytes 5–15 stay zero.
   */
  private byte[] createResponseMsg(byte[] msg, int length)
  {
    byte[] resp = new byte[16+length];
    resp[0] = 22;
    resp[1] = (byte)(14+length);
    resp[2] = msg[2];
    resp[3] = (byte)(msg[3] | 1);
    resp[4] = (byte)length;
    resp[16] = (byte)( (msg[16] & ~0xc0) | 0x20 );
    return resp;
  }

  /**
   * Table served by the 109 case at the offset and length the request asks for.
   */
  private byte[] readOnly = { 0x00,0x10,0x53,0x38,0x37,0x00,0x00,(byte)0xa2,0x40,0x14,
                              0x40,(byte)0xff,(byte)0xff,(byte)0x90,0x00,(byte)0x8e,0x01,
                              0x03,(byte)0x80,0x00,0x03,(byte)0xfc,(byte)0xf0,0x07,0x00,0x00,
                              0x44,0x58,0x58,0x01,(byte)0xff,(byte)0xff,0x00,0x67,0x00,
                              0x04,0x00,0x00,0x00,0x00 };

  /**
   * Shared by the receive and transmit threads; opened in start() and closed in stop().
   */
  private DatagramSocket udpPort;
  private AppBufferReceive appBuffRcv;
  private UdpReceiveDriver rcvDriver;
  private UdpTransmitDriver xmitDriver;
  /**
   * Exposes the registry that gets send and receive notifications for every data buffer.
   */
  public LonLinkListenerRegistry  getLonLinkListenerRegistry() { return lstnrs; }

  private Thread appThread  = null;
  private Thread rcvThread  = null;
  private Thread xmitThread = null;

  private BLonNetwork lonworks;
  private NLonComm lonComm;
  private ChannelMonitor channelMon;
  private ConfigServer configSrv;

  /**
   * Read by all three thread loops; start() clears it, and stop() or a ThreadDeath sets it.
   */
  private boolean done;

  private Logger log;
  private Logger linkLog;

  private NetMangementListener  nmListner;  
  private RouterListener rtrListner;
  
  /**
   * Builds send lists for outgoing data messages and is told of received responses by tag.
   */
  public LonIpAddressManager adrMan;
  public Statistics stats;

  /**
   * Notified of every data buffer sent and of every received buffer addressed to this device.
   */
  private LonLinkListenerRegistry lstnrs = null;


}
