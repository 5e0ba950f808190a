/*
 * Runs the configuration-server side of a LonWorks/IP channel when the network config marks this
 * node as config server. start binds a UDP socket on the config-server port and starts two
 * threads. The receive thread (run) splits each datagram into messages and dispatches them by
 * packet type to handlers that answer registrations and membership, send-list, routing and
 * statistics requests. The service thread (ConfigService) registers the local member and requests
 * configuration from every remote member. After that, once a second, it either pushes new
 * timestamps to all remote members when newTime is set, or resends whatever step each lagging
 * member is still waiting on. Channel callbacks such as addMember and routeChanged refresh the
 * list timestamps and set newTime, and replies move each member's state to SentDR, SentCRReq and
 * UpToDate.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.ChannelMembership;
import com.tridium.lonIp.messages.ChannelRouting;
import com.tridium.lonIp.messages.DeviceRegistration;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.lonIp.messages.SendList;
import com.tridium.lonIp.messages.StatisticsResp;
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
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.sys.Context;

/**
 * ConfigServer is the service for maintaining the configServer state for an
 * external IP network.
 */
public class ConfigServer implements Runnable, LonIp
{

  /**
   * Construct a config server.
   *
   * @param lonworks the lon network
   * @param link the LonIp link layer
   */
  public ConfigServer(BLonNetwork lonworks, LonIpLinkLayer link)
  {
    this.lonworks = lonworks;
    this.link = link;
    // The channel is fetched by the fixed slot name "ipChannel", and its network config and member
    // table are captured once here; networkConfigChanged rereads its flags from this same netCfg
    // object.
    this.ipChan = (BIpChannel)lonworks.get("ipChannel");
    this.netCfg = ipChan.getNetworkConfig();
    this.memTab = ipChan.getMemberTable();
    this.log = Logger.getLogger(lonworks.getLogName() + ".configServer");
    ipChan.registerConfigServer(this);
    stats = new Statistics();
  }

//////////////////////////////////////////////////////////////////
//Lifecycle
//////////////////////////////////////////////////////////////////


  /**
   * Start the listen threads
   */
  public void start()
    throws Exception
  {
    // update timestamps
    updateListTime(true);
    // updateListTime just set newTime, so it is cleared here; the service loop's first pass then
    // scans devices instead of immediately repeating the configuration push that configDevices
    // already does.
    newTime = false;

    // Both flags are read before the early return, so processIpMessage and the member callbacks
    // see the current setting even when this node is not the config server.
    isConfigServer = netCfg.getIsConfigServer();
    useExtendedNat = netCfg.getUseExtendedNat();
    if (!isConfigServer) return;

    InetAddress hostIp = netCfg.getMyIpAddress().getInetAddress();
    // Binds to the configured local IP and port; a bind failure throws out of start, and
    // networkConfigChanged turns any such throw into configFail.
    udpPort = new DatagramSocket(netCfg.getConfigServerPort(), hostIp);

    if (udpPort == null)
    {
      String err = "DatagramSocket is null!  Socket " + netCfg.getConfigServerPort()
                 + " may be in use by another process.";
      log.severe(err);
      throw new LonException(err);
    }

    // Must be set before the threads start, because both thread loops exit as soon as enabled is
    // false.
    enabled = true;

    // start priority 5 threads
    rcvThread = new Thread(this, lonworks.getLogName() + ".LonIpConfigSvrRcv");
    // run only loops when the current thread is rcvThread, so calling run from any other thread
    // returns at once; ConfigService checks srvThread the same way.
    rcvThread.start();
    rcvThread.setPriority(Thread.NORM_PRIORITY);
    srvThread = new Thread(new ConfigService(), lonworks.getLogName() + ".LonIpConfigSvr");
    srvThread.start();
    srvThread.setPriority(Thread.NORM_PRIORITY);
  }

  /**
   * Update the modification time of the channel membership table
   * and sendlist.
   */
  void updateListTime(boolean updateSendList)
  {
    // The membership timestamp is always refreshed; the send-list timestamp only when asked, and
    // then it reuses the same instant, so both dates match. routeChanged passes false, so only the
    // membership time moves.
    chanMembershipDt = BDateTime.make();
    if (updateSendList)
    {
      sendlistDt = chanMembershipDt;
    }
    memTab.setTimeStamp(chanMembershipDt);
    // Set under this object's monitor, the same lock updateDevices holds while clearing the flag.
    synchronized(this)
    {
      newTime = true;
    }
  }

  /**
   * Stop all the listen threads
   */
  public void stop()
  {
    // Cleared first so that the SocketException raised when the socket closes is not logged as
    // severe by run.
    enabled = false;
    if (rcvThread != null) rcvThread.interrupt();
    if (srvThread != null) srvThread.interrupt();
    // Closing the socket is what ends a blocked DatagramSocket.receive; interrupting the thread
    // alone does not wake it.
    if (udpPort   != null) udpPort.close();
  }

//////////////////////////////////////////////////////////////////
//Loop
//////////////////////////////////////////////////////////////////


  /**
   * Loop to receive IP messages
   */
  public void run()
  {
    while(enabled && Thread.currentThread() == rcvThread)
    {
      byte[] packBuf = null;
      try
      {
        // Datagrams longer than 1600 bytes are truncated to this buffer by DatagramPacket.
        packBuf = new byte[1600];
        DatagramPacket packIn = new DatagramPacket(packBuf, 1600);
        try
        {
          udpPort.receive(packIn);
        }
        catch(InterruptedIOException e) // timeout
        {
          // A timeout only re-tests enabled and the thread check before waiting again.
          continue;
        }

        if (log.isLoggable(Level.FINE))
          link.writeLinkDebug("CS Rcvd:" + packIn.getAddress()+":"+packIn.getPort() + "  ", packBuf, packIn.getLength());
        int rcvLen = packIn.getLength();
        int offset = 0;
        byte[] msgBuf = packBuf;
        // A datagram may carry several messages back to back. The first is parsed in place from
        // packBuf and later ones are copied out. For example, rcvLen 100 with a first message of
        // 40 gives offset 40, a next length of 60 copies bytes 40 to 99, and offset 100 ends the
        // loop.
        while (offset < rcvLen)
        {
          LonIpMessage newMsg = LonIpMessage.make(msgBuf);
          newMsg.setSrcAddress(packIn.getAddress());
          newMsg.setSrcPort(packIn.getPort());
          processIpMessage(newMsg);
          stats.receivedMsg(newMsg, newMsg.getSrcAddress(),newMsg.packetLength);


          // A non-positive length would never advance offset and would loop forever, so parsing of
          // this datagram stops.
          if (newMsg.packetLength <= 0)
            break;
          offset += newMsg.packetLength;
          if (offset<rcvLen)
          {
            // At least two bytes are needed to read the next length.
            if (offset + 1 >= rcvLen)
              break;
            // The next message's length is read big-endian from its first two bytes; bytes 0x00
            // 0x2C give 44.
            int nxtLen = ((packBuf[offset]&0xff)<<8) + (packBuf[offset+1]&0xff);
            // Stops on a zero length or on a length that would run past the received data.
            if (nxtLen <= 0 || nxtLen + offset > rcvLen)
              break;
            msgBuf = new byte[nxtLen];
            System.arraycopy(packBuf, offset, msgBuf, 0, nxtLen);
          }
        }
      }
      catch(SocketException e)
      {
        // After stop closes the socket this exception is expected, so it is only logged while the
        // server is still enabled.
        if (enabled)
          log.log(Level.SEVERE, "SocketException in ConfigServer!", e);
      }
      catch(IOException e)
      {
        log.log(Level.SEVERE, "Error receiving LonIp packet!", e);
      }
      catch(ThreadDeath e)
      {
        enabled = false;
      }
      catch(Throwable e)
      {
        // Any other error, including a failed cast in processIpMessage, is logged and the loop
        // goes on to the next datagram.
        e.printStackTrace();
        log.log(Level.SEVERE, "LonIpConfigSvr error", e);
      }
    }
  }

  /**
   * Process the incoming IP message.
   */
  private void processIpMessage(LonIpMessage msg)
  {
    // Every message is dropped unless this node is the config server and running.
    if (!isConfigServer| !enabled)
      return;
    switch (msg.packetType)
    {
      // Both codes are handled as registrations; 113 is also the type createDeviceRegistration
      // builds.
      case 3:
      case 113:
        rcvDeviceRegistration((DeviceRegistration) msg);
        break;
      // These types are not served here, only answered with acknowledge type 5; 99 is the request
      // code this server itself sends as DEVICE_CONFIGURATION_REQUEST.
      case 4:
      case 6:
      case 99:
      case 112:
        sendAck(msg, 5);
        break;
      case 7:
        // Each cast relies on LonIpMessage.make having built the subclass that matches the packet
        // type.
        rcvAcknowledge((Acknowledge) msg);
        break;
      case 8:
        rcvChannelRouting((ChannelRouting) msg);
        break;

      case 96:
        rcvStatusRequest((RequestMessage) msg);
        break;

      case 100:
        rcvChannelMembershipRequest((RequestMessage) msg);
        break;

      case 102:
        rcvSendListRequest((RequestMessage) msg);
        break;

      case 104:
        rcvChannelRoutingRequest((RequestMessage) msg);
        break;

      default:
        if (log.isLoggable(Level.FINE))
          log.fine("cs Packet type not implemented:" + Integer.toString(msg.packetType,16));
        break;
    }
  }

//////////////////////////////////////////////////////////////////
//BLonIp -> ConfigServer
//////////////////////////////////////////////////////////////////

  /**
   * Reset if the network config was reloaded
   */
  public void networkConfigChanged(Context cx)
  {
    // Changes are ignored while the network is not running.
    if (!lonworks.isRunning())
      return;
    boolean wasConfigServer = isConfigServer;
    isConfigServer = netCfg.getIsConfigServer();
    useExtendedNat = netCfg.getUseExtendedNat();
    // Only a change of the flag acts: turning it on runs start (which also resets the list times),
    // turning it off runs stop; a start failure is reported through configFail rather than thrown.
    if (isConfigServer && !wasConfigServer)
    {
      if (log.isLoggable(Level.FINE)) log.fine("cs enabled");
      try
      {
        start();
      }
      catch(Throwable e) { lonworks.configFail(e.toString()); }
    }
    else if (!isConfigServer && wasConfigServer)
    {
      stop();
    }

  }

  /**
   * ChannelMember added - send the DEVICE_CONFIGURATION_REQUEST message to it.
   */
  public void addMember(BChannelMember cm)
  {
    if (!isConfigServer || !enabled)
      return;
    if (log.isLoggable(Level.FINE))
      log.fine("cs add member " + cm.getCnName());


    // update timestamps
    updateListTime(true);

    // A local member gets its configuration written directly and is marked UpToDate. A remote
    // member is only sent request 99, and its state is not changed here.
    if (netCfg.isLocal(cm))
    {
      cm.storeLocalConfiguration(netCfg, lonworks);
      cm.setIState(BMemberStateEnum.UpToDate);
    }
    else
    {
      if (log.isLoggable(Level.FINE))
        log.fine("cs new member " + cm.getCnName() +
                ": send DEVICE_CONFIGURATION_REQUEST ");
      RequestMessage rm = new RequestMessage(99);
      send(rm, cm.getSegmentIp(netCfg).getInetAddress(), cm.getIpUcPort(), cm.getSequence());
    }
  }

  /**
   * ChannelMember removed - update the list times.
   */
  public void removeMember(BChannelMember cm)
  {
    if (!isConfigServer || !enabled)
      return;
    if (log.isLoggable(Level.FINE)) log.fine("cs remove member " + cm.getCnName());
    // update timestamps
    updateListTime(true);
  }

  /**
   * ChannelMember property changed - update the list times.
   */
  public void updateMember(BChannelMember cm, boolean changeSL)
  {
    if (!isConfigServer || !enabled)
      return;
    if (log.isLoggable(Level.FINE))
      log.fine("cs update member " + cm.getCnName());
    // update time stamps
    updateListTime(changeSL);
  }

  /**
   * ChannelMember route changed
   */
  public void routeChanged(BChannelMember cm)
  {
    if (!isConfigServer || !enabled)
      return;
    if (log.isLoggable(Level.FINE))
      log.fine("cs routeChanged on " + cm.getCnName());
    // update the local times
    updateListTime(false);
  }

  /**
   * Update member now
   */
  public void doUpdateMember(BChannelMember cm)
  {
    if (!isConfigServer || !enabled)
      return;
    if (log.isLoggable(Level.FINE))
      log.fine("cs doUpdate member " + cm.getCnName());
    // The new config timestamp must move forward. If the stored one is later than now, stored plus
    // one second is used: stored 1000 s and now 990 s give 1001 s.
    BDateTime nextTime = BDateTime.make();
    if (cm.getConfigTimeStamp().isLaterThan(nextTime))
      nextTime = BDateTime.make(cm.getConfigTimeStamp().getSeconds()+1);
    cm.setConfigTimeStamp(nextTime);
    // SentDR makes the device's acknowledge move it on to SentCRReq and a channel routing request.
    cm.setIState(BMemberStateEnum.SentDR);
    sendDeviceConfig(cm);
  }

//////////////////////////////////////////////////////////////////
//Server Servicing
//////////////////////////////////////////////////////////////////

  /**
   * ConfigService is the running server.  It runs at priority 5.
   */
  private class ConfigService
    implements Runnable
  {
    public void run()
    {
      // The local member is brought up to date before any remote member is contacted.
      updateLocal();
      configDevices();

      while (enabled && Thread.currentThread() == srvThread)
      {
        // A pending timestamp change takes priority; retries are resent only on passes with no new
        // time.
        if (newTime)
          updateDevices();
        else
          scanDevices();
        // Each pass also spends 50 ms for each remote member it sends to, so one pass takes longer
        // than one second on large tables.
        NmUtil.wait(1000); // wait 1 sec
      }
    }
  }

  /**
   * Add the local node to the member list or update
   * its configuration.
   */
  private void updateLocal()
  {
    BChannelMember cm = ipChan.getLocalMember();
    // When the table has no local member, one is built from the network config and added as an
    // internal change.
    if (cm==null)
    {
      cm = new BChannelMember();
      cm.storeLocalConfiguration(netCfg, lonworks);
      cm.setIState(BMemberStateEnum.UpToDate);
      memTab.addMember(cm, BMemberTable.internalChange);
    }
    if (cm.getIState() != BMemberStateEnum.UpToDate)
    {
      cm.storeLocalConfiguration(netCfg, lonworks);
      cm.setIState(BMemberStateEnum.UpToDate);
    }
  }
//////////////////////////////////////////////////////////////////
//Device Software
//////////////////////////////////////////////////////////////////

  /**
   * Send the DEVICE_CONFIGURATION_REQUEST message to all non-local
   * devices in the member table.
   */
  private void configDevices()
  {
    BChannelMember[] members = memTab.getChannelMembers();
    for(int i=0; i < members.length; i++)
    {
      BChannelMember cm = members[i];
      if (!netCfg.isLocal(cm))
      {
        // Member state is changed under the member's monitor, matching the receive-thread handlers
        // that read and change it.
        synchronized(cm)
        {
          cm.setIState(BMemberStateEnum.SentDRReq);
        }
        sendDeviceConfigReq(cm);
        // Spaces out the requests, 50 ms apart.
        NmUtil.wait(50);
      }
    }
  }

  /**
   * Send the device registration message (new time stamps)
   * to all non-local nodes.
   */
  private void updateDevices()
  {
    // Cleared before the pass, so a change made during the pass sets newTime again and
    // triggers another full pass.
    synchronized(this)
    {
       newTime = false;
    }
    // A snapshot of the table; members added during the pass wait for the next one.
    BChannelMember[] members = memTab.getChannelMembers();

    if (log.isLoggable(Level.FINE))
      log.fine("cs updateDevices");

    for(int i=0; i < members.length; i++)
    {
      BChannelMember cm = members[i];
      if (!netCfg.isLocal(cm))
      {
        synchronized(cm)
        {
          cm.setIState(BMemberStateEnum.SentDR);
        }
        sendDeviceConfig(cm);
        NmUtil.wait(50);
      }
    }
  }

  /**
   * Resend the pending request to devices that are
   * in some state other than uptodate.
   */
  private void scanDevices()
  {
    BChannelMember[] members = memTab.getChannelMembers();
    if (log.isLoggable(Level.FINEST)) log.fine(".");
    for(int i=0; i < members.length; i++)
    {
      BChannelMember cm = members[i];
      if (!netCfg.isLocal(cm))
      {
        BMemberStateEnum istate;
        synchronized(cm)
        {
          istate = cm.getIState();
        }
        // Dispatches on the state ordinal: 0 and 1 resend the configuration request, 2 resends the
        // configuration, 3 resends the channel routing request, and any other state sends nothing.
        // Each resend goes through the member's retry count.
        switch(istate.getOrdinal())
        {
          case 0:
          case 1:
            sendDeviceConfigReq(cm);
            NmUtil.wait(50);
            break;

          case 2:
            sendDeviceConfig(cm);
            NmUtil.wait(50);
            break;

          case 3:
            sendChannelRouteReq(cm);
            NmUtil.wait(50);
            break;

          default:
            break;

        }
      }
    }
  }

  /**
   * Process the rcvDeviceRegistration request
   */
  private void rcvDeviceRegistration(DeviceRegistration msg)
  {
    BChannelMember cm = findChannelMember(msg);
    // Registrations from a source address and port not in the member table are ignored without any
    // reply.
    if (cm==null) return;

    if (log.isLoggable(Level.FINE))
      log.fine("cs rcvDeviceRegistration from " + cm.getCnName() + "\n" + msg.toString());

    // change the state
    cm.storeDeviceConfiguration(msg);
    // SentDR means the device's acknowledge of the reply below triggers the channel routing
    // request.
    synchronized(cm)
    {
      cm.setIState(BMemberStateEnum.SentDR);
    }

    // send node the device registration with current time stamps
    DeviceRegistration dr = createDeviceRegistration(cm);
    if (log.isLoggable(Level.FINE))
      log.fine("cs send DEVICE_CONFIGURATION to " + cm.getCnName() + "\n" + dr.toString());
    // The reply goes to the datagram's source address and port with the sender's sequence number,
    // not the member's stored one.
    sendResponse(dr, msg);
  }

  /**
   * Create the device registration message.
   */
  private DeviceRegistration createDeviceRegistration(BChannelMember cm)
  {
    DeviceRegistration dr = new DeviceRegistration(113);
    dr.dateTime = cm.getConfigTimeStamp();
    dr.ipFlags = cm.getIpFlags();
    dr.routerType = cm.getRouterType();
    dr.cnFlags = cm.getCnFlags();
    dr.nodeType = cm.getNodeType();
    dr.ucIpPort = cm.getIpUcPort();
    dr.ucIpAdr = cm.getSegmentIp(netCfg);
    // Both list timestamps are the server's current ones.
    dr.chanMembershipDt = chanMembershipDt;
    dr.sendlistDt = sendlistDt;
    dr.configServerIp = netCfg.getSegmentConfigServerIp(cm);
    // The port is taken from the bound socket, so this needs start to have run.
    dr.configServerPort = udpPort.getLocalPort();
    // No multicast addresses are announced.
    dr.mcIps = new BIpAddress[0];
    dr.mcPorts = new int[0];
    dr.id = cm.getNeuronId().getByteArray();
    dr.name = cm.getCnName();
    return dr;
  }

  /**
   * Send a DEVICE_CONFIGURATION_REQUEST to a device.
   */
  private void sendDeviceConfigReq(BChannelMember cm)
  {
    // Once the count returned exceeds 5, the member is flagged with an error and nothing more is
    // sent; sendDeviceConfig and sendChannelRouteReq apply the same limit.
    if (cm.incrementRetryCount()>5)
    {
      cm.error("Device will not respond to DEVICE_CONFIGURATION_REQUEST ");
      return;
    }

    if (log.isLoggable(Level.FINE))
      log.fine("cs send DEVICE_CONFIGURATION_REQUEST to "+ cm.getCnName());

    RequestMessage rm = new RequestMessage(99);
    // Uses the member's own sequence number, unlike replies, which echo the request's.
    send(rm, cm.getSegmentIp(netCfg).getInetAddress(), cm.getIpUcPort(), cm.getSequence());
  }

  /**
   * Send a DEVICE_CONFIGURATION message to a device.
   */
  private void sendDeviceConfig(BChannelMember cm)
  {
    if (cm.incrementRetryCount()>5)
    {
      cm.error("Device will not ack DEVICE_CONFIGURATION ");
      return;
    }
    if (log.isLoggable(Level.FINE))
      log.fine("cs send DEVICE_CONFIGURATION to " + cm.getCnName());
    DeviceRegistration dr = createDeviceRegistration(cm);
    send(dr, cm.getSegmentIp(netCfg).getInetAddress(), cm.getIpUcPort(), cm.getSequence());
  }

//////////////////////////////////////////////////////////////////
//Member Table Management
//////////////////////////////////////////////////////////////////


  /**
   * Lookup the member entry in the table from a received msg
   */
  BChannelMember findChannelMember(LonIpMessage msg)
  {
    // Matches on the datagram's source IP and port.
    return memTab.findEntry(BIpAddress.make(msg.getSrcAddress()), msg.getSrcPort());
  }

  /**
   * Used where the address comes from the message body or from a name lookup rather than from a
   * datagram.
   */
  BChannelMember findChannelMember(BIpAddress ipAdr, int port)
  {
    return memTab.findEntry(ipAdr, port);
  }


//////////////////////////////////////////////////////////////////
//Config Service
//////////////////////////////////////////////////////////////////

  /**
   * Receive the Channel Membership Request
   */
  private void rcvChannelMembershipRequest(RequestMessage req)
  {
    String name = getName(req.getSrcAddress(), req.getSrcPort());
    if (log.isLoggable(Level.FINE))
      log.fine("cs rcvChannelMembershipRequest from " +name);

    BChannelMember cm = findChannelMember(req);
    if (cm==null)
    {
      // Requesters not in the table get acknowledge type 4 instead of data.
      sendAck(req, 4);
      return;
    }

    ChannelMembership cmMsg = createChannelMembership(cm);
    if (log.isLoggable(Level.FINE))
      log.fine("cs send CHANNEL_MEMBERSHIP to " + name + "\n" + cmMsg.toString());
    sendResponse(cmMsg, req);
  }

  /**
   * Create a ChannelMembership table for the device
   */
  private ChannelMembership createChannelMembership(BChannelMember cm)
  {
    ChannelMembership cms = new ChannelMembership();
    cms.dateTime = chanMembershipDt;
    cms.sendlistDt = sendlistDt;

    BChannelMember[] members = memTab.getChannelMembers();
    // Three parallel arrays with one slot for each member, the requester and the local node
    // included.
    cms.ips = new BIpAddress[members.length];
    cms.ports = new int[members.length];
    cms.chanRouteTime = new BDateTime[members.length];
    for (int i=0; i<members.length; i++)
    {
      // Each address is the one that member has as seen from the requesting member's segment.
      cms.ips[i] = members[i].getSegmentIp(cm);
      cms.ports[i] = members[i].getIpUcPort();
      cms.chanRouteTime[i] = members[i].getRouteTimeStamp();
    }
    return cms;
  }

  /**
   * Receive the SendList Request
   */
  private void rcvSendListRequest(RequestMessage req)
  {
    if (log.isLoggable(Level.FINE))
      log.fine("cs rcvSendListRequest from " +
             getName(req.getSrcAddress(), req.getSrcPort()));

    BChannelMember cm = findChannelMember(req);
    if (cm==null)
    {
      sendAck(req, 4);
      return;
    }

    SendList sl = createSendList(cm);
    if (log.isLoggable(Level.FINE))
      log.fine("cs send SEND_LIST\n" + sl.toString());
    sendResponse(sl, req);
  }

  /**
   * Create a SendList table for the device
   */
  private SendList createSendList(BChannelMember cm)
  {
    SendList sl = new SendList();
    // Carries only the send-list timestamp, with addresses again as seen from the requester's
    // segment.
    sl.dateTime = sendlistDt;
    BChannelMember[] members = memTab.getChannelMembers();
    sl.ips = new BIpAddress[members.length];
    sl.ports = new int[members.length];
    for (int i=0; i<members.length; i++)
    {
      sl.ips[i] = members[i].getSegmentIp(cm);
      sl.ports[i] = members[i].getIpUcPort();
    }
    return sl;
  }

  /**
   * Receive a channel routing record from a device.
   */
  private void rcvChannelRouting(ChannelRouting msg)
  {
    // The member is found by the address and port inside the record, not by the datagram's source.
    BChannelMember cm = findChannelMember(msg.ucIpAdr, msg.ucIpPort);
    if (cm==null)
    {
      log.warning("cs received ChannelRouting msg for unknown ip " + msg.ucIpAdr);
      return;
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("cs rcvChannelRouting from " + cm.getCnName() + "\n" + msg);
    }

    // store the record
    if (cm.storeChannelRoute(msg, log))
    {
      // new route - tell world
      routeChanged(cm);
    }

    // no ack if the record answers our own routing request
    boolean sendAck = true;
    // Checked and set under the member's lock; the state becomes UpToDate whatever it was before.
    synchronized(cm)
    {
      if (cm.getIState() == BMemberStateEnum.SentCRReq)
        sendAck = false;
      cm.setIState(BMemberStateEnum.UpToDate);
    }
    if (sendAck)
      sendAck(msg, 0);
  }

  /**
   * Receive the request for a channel record.
   */
  private void rcvChannelRoutingRequest(RequestMessage req)
  {
    // The target device is named in the request body, the same field sendChannelRouteReq fills.
    BIpAddress ipAddress = req.ipAddress;
    int ipPort =  req.ipUcPort;

    BChannelMember clientCm = findChannelMember(req);
    if (clientCm==null)
    {
      sendAck(req, 4);
      return;
    }

    // A request that names the default address gets acknowledge type 5.
    if (ipAddress.equals(BIpAddress.DEFAULT))
    {
      sendAck(req, 5);
      return;
    }

    // The target is looked up relative to the requesting member's segment.
    BChannelMember cm = memTab.findSegmentMember(ipAddress, ipPort, clientCm);

    if (log.isLoggable(Level.FINE))
      log.fine("cs rcvChannelRoutingRequest for " + cm.getCnName() +
             " from " + clientCm.getCnName());



    ChannelRouting cr = createChannelRouting(cm, clientCm);
    if (log.isLoggable(Level.FINE))
      log.fine("cs send CHANNEL_ROUTING to " + clientCm.getCnName() + "\n" + cr.toString());
    sendResponse(cr, req);
  }

  /**
   * Create the channel routing record for the client
   */
  private ChannelRouting createChannelRouting(BChannelMember cm, BChannelMember clientCm)
  {
    ChannelRouting cr = new ChannelRouting();

    // Describes one node: single neuron-ID, subnet/node and domain records, each referenced by
    // index 0. The domain ID comes from the network's management object, and the subnet and group
    // masks are copied.
    cr.dateTime = cm.getRouteTimeStamp();
    cr.ucIpPort = cm.getIpUcPort();
    cr.ucIpAdr = cm.getSegmentIp(clientCm);
    cr.nids = new BNeuronId[1];
    cr.nids[0] = cm.getNeuronId();
    cr.ipFlags = cm.getIpFlags();
    cr.routerType = cm.getRouterType();
    cr.cnFlags = cm.getCnFlags();
    cr.nodeType = cm.getNodeType();

    ChannelRouting.SubnetNodeRecord snr = new ChannelRouting.SubnetNodeRecord();
    snr.sn = cm.getSubnetNode();
    snr.domainNdx = 0;
    snr.nidNdx = 0;
    cr.snRec = new ChannelRouting.SubnetNodeRecord[1];
    cr.snRec[0] = snr;

    ChannelRouting.DomainRecord dmr = new ChannelRouting.DomainRecord();
    dmr.domainId = lonworks.getLonNetmgmt().getDomainId();
    dmr.subnetMask = cm.getSubnetMask().getByteArrayCopy();
    dmr.groupMask = cm.getGroupMask().getByteArrayCopy();
    cr.domRec = new ChannelRouting.DomainRecord[1];
    cr.domRec[0] = dmr;
    return cr;
  }

  /**
   * Send the channel routing request
   */
  private void sendChannelRouteReq(BChannelMember cm)
  {
    if (cm.incrementRetryCount()>5)
    {
      cm.error("Device will not respond to CHANNEL_ROUTING_REQUEST ");
      return;
    }

    if (log.isLoggable(Level.FINE))
      log.fine("cs send CHANNEL_ROUTING_REQUEST to " + cm.getCnName());

    RequestMessage rm = new RequestMessage(104);
    // The body carries the target's own segment address, so the device replies with a routing
    // record about itself.
    rm.ipAddress = cm.getSegmentIp(netCfg);
    send(rm, cm);

  }

  /**
   * Receive an ack; after a DEVICE_CONFIGURATION request the channel routing
   */
  private void rcvAcknowledge(Acknowledge msg)
  {
    BChannelMember cm = findChannelMember(msg);
    if (cm==null) return;


    boolean sendCRReq = false;
    synchronized(cm)
    {
      // Only an acknowledge received in SentDR moves the member on; acks in any other state are
      // ignored.
      if (cm.getIState() == BMemberStateEnum.SentDR)
      {
        cm.setIState(BMemberStateEnum.SentCRReq);
        sendCRReq = true;
      }
    }
    if (sendCRReq)
    {
      sendChannelRouteReq(cm);
    }
  }

  private void sendAck(LonIpMessage msg, int ackType)
  {
    // The acknowledge is stamped with the current time, echoes requestId for request messages, and
    // reuses the original sequence number.
    Acknowledge ack = new Acknowledge();
    ack.dateTime = BDateTime.make();
    ack.ackType = ackType;
    if (msg instanceof RequestMessage)
      ack.requestId = ((RequestMessage)msg).requestId;
    send(ack, msg.getSrcAddress(), msg.getSrcPort(), msg.sequenceNumber);
  }

  /**
   * Receive the Stats request
   */
  private void rcvStatusRequest(RequestMessage req)
  {
    if (log.isLoggable(Level.FINE))
      log.fine("cs rcvStatusRequest : "  + getName(req.getSrcAddress(), req.getSrcPort()));

    stats.updateGlobalStats(ipChan);
    // The response is built before any clear, so the reply carries the counts gathered up to now.
    StatisticsResp sr = new StatisticsResp(stats);

    if (req.clear)
      stats = new Statistics();

    sendResponse(sr, req);


  }

//////////////////////////////////////////////////////////////////
//Send
//////////////////////////////////////////////////////////////////

  private void sendResponse(LonIpMessage rspMsg, LonIpMessage origMsg)
  {
    send(rspMsg, origMsg.getSrcAddress(), origMsg.getSrcPort(), origMsg.sequenceNumber);
  }

  private void send(LonIpMessage msg, BChannelMember cm)
  {
    send(msg, cm.getSegmentIp(netCfg).getInetAddress(), cm.getIpUcPort(), cm.getSequence());
  }

  private void send(LonIpMessage msg, InetAddress ip, int port, int seq)
  {
    // Extended NAT data is added to the message when the config asks for it.
    if (useExtendedNat)
      msg.addExtendedNat(netCfg, true);
    // The sequence number is written into the message object itself before it is serialized.
    msg.sequenceNumber = seq;
    byte[] bytes = msg.toNetworkBytes();
    if (log.isLoggable(Level.FINE))
    {
      System.out.println();
      link.writeLinkDebug("CS Send " + ip + ":" + port + ":", bytes, bytes.length);
    }

    DatagramPacket packOut = new DatagramPacket(bytes, bytes.length, ip , port);
    try {
      // A failed send is only logged as a warning and is not counted in the statistics; received
      // messages are counted in run.
      udpPort.send(packOut);
      stats.sentMsg(msg, ip, bytes.length);
    }
    catch(Exception e)
    {
      log.warning("Can not send to " + ip + ":" + port);
    }
  }

  private String getName(InetAddress in, int port)
  {
    BChannelMember cm = findChannelMember(BIpAddress.make(in), port);
    // Falls back to the address text when the sender is not in the table.
    return cm!=null ? cm.getCnName() : in.toString();
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private boolean isConfigServer = false;

  /**
   * Read from the network config in start and networkConfigChanged; send adds extended NAT data
   * when it is set.
   */
  private boolean useExtendedNat = false;

  /** Time and date of the send list. */
  private BDateTime sendlistDt = BDateTime.DEFAULT;
  /** Time and date of the channel membership table. */
  private BDateTime chanMembershipDt = BDateTime.DEFAULT;

  /** If new time */
  private boolean newTime = false;

  // Program objects
  private BLonNetwork lonworks;
  private LonIpLinkLayer link;
  private BIpChannel ipChan;
  private BIpLonNetworkConfig netCfg;
  private BMemberTable memTab;  // channel membership table

  /** Thread for receiving IP packets from external IP net. */
  private volatile Thread rcvThread = null;

  /** Server's thread for processing received packets. */
  private volatile Thread srvThread = null;

  // Misc

  /** Enable flag to force thread exit. */
  private volatile boolean enabled = false;

  /** log for logging errors and debug information. */
  private Logger log = null;

  /**
   * Null until start binds it; stop tolerates null.
   */
  private DatagramSocket udpPort;

  /**
   * Counts sent and received messages; replaced by a new instance when a statistics request asks
   * for a clear.
   */
  private Statistics stats;

}
