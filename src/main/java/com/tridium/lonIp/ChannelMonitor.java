/*
 * Runs a background thread that brings this node into an IP channel and keeps it there. It
 * registers the local device with a configuration server, learns the channel's member list, and
 * fetches configuration and routing from each member. receiveMessage queues incoming packets, and
 * the thread hands them one at a time to processIpMessage, which dispatches on packet type. A
 * one-second periodic clock ticket drives channelTimerCallback, which retries whatever step
 * monitorState (WAIT_DR, WAIT_CM, WAIT_CR, IDLE) is waiting on. The packet thread and the timer
 * share monitorState, curCnfg and curRoute, and monitorState transitions are guarded by
 * synchronized blocks on this; start must follow construction, and stop ends both the thread and
 * the timer.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.link.LonIpAddress;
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
import com.tridium.lonIp.util.LonIpAddressManager;
import com.tridium.lonworks.loncomm.LinkedQueue;
import com.tridium.lonworks.util.NmUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * Acts either as a plain channel member or, when the network config says so, as its own config
 * server, in which case it refuses the member-side packets and stops the registration timer.
 */
public class ChannelMonitor implements Runnable, LonIp
{
	/**
	 * Needs a child named "ipChannel" on the network that is a BIpChannel, because its config,
	 * member table and monitor registration are all reached through it.
	 */
	public ChannelMonitor(BLonNetwork lonworks, LonIpLinkLayer link)
	{
		this.lonworks = lonworks;
		this.link = link;
		this.ipChan = (BIpChannel)lonworks.get("ipChannel");
		this.netCfg = ipChan.getNetworkConfig();
		this.memTab = ipChan.getMemberTable();
		this.adrMan = link.adrMan;
		this.log = Logger.getLogger(lonworks.getLogName()+".channelMonitor");
		ipChan.registerChannelMonitor(this);
	}
	
	public void start()
	{
		// These flags are snapshots; networkConfigChanged re-reads them, but nothing else does.
		this.isConfigServer = netCfg.getIsConfigServer();
		this.useExtendedNat = netCfg.getUseExtendedNat();
		// configServerIp must be set before the thread starts, because registration sends go to
		// it.
		setConfigServerIp();
		// Resetting done lets a stopped monitor be started again with a new thread.
		done = false;
		t = new Thread(this, lonworks.getLogName()+".LonIpChannelMon");
		t.start();
		t.setPriority(Thread.NORM_PRIORITY);
	}
	
	public void stop()
	{
		done = true;
		// Cancelling the ticket stops channelTimerCallback retries, and the interrupt wakes the
		// thread if it is blocked waiting for a packet.
		stopTimer();
		if (t != null)
			t.interrupt();
	}
	

	/**
	 *  run() method. Reads packets from the recvQueue 
	 */       
	@Override
	public void run()
	{
		while(!ipChan.isRunning()) NmUtil.wait(1000);
		// Builds both messages only once the channel is running. curCnfg must exist before
		// registration starts, since every registration send uses it. curRoute stays null while
		// the member table has no entry for our own ip and port.
		curCnfg = createDeviceRegistration();
		curRoute = createChannelRouting();
		startDeviceRegistration();
		while(!done)
		{
			try
			{
				// A null result is skipped, so the loop just checks done again.
				LonIpMessage msg = (LonIpMessage)recvQueue.dequeue();
				if (msg != null)
					processIpMessage(msg);
			}
			catch(Throwable e)
			{
				// Catches everything, including bad casts in the dispatch below, so one malformed
				// packet cannot end the monitor thread.
				log.log(Level.SEVERE, "Error in ChannelMonitor:", e);
			}		
		}
	}   

	private void processIpMessage(LonIpMessage msg)
	{
	    // we have to spot nat devices early so we use extended nat (even if
	    // we are a config server!)
        if (msg.hasExtendedNat)
            netCfg.setUseExtendedNat(true);

		// As config server, these five types (the ones dispatched below to membership, routing,
		// send list, registration and configuration handlers) get ack type 3 and go no further.
		if (isConfigServer)
		{
		
			// we are our own config server: reject registrations, memberships,
			// send lists, routings and configurations
			
			switch (msg.packetType)
			{
				case 4:
				case 8:
				case 6:
				case 3:
				case 113:
					sendAck(msg, 3);
					return;
				default:
					break;
			}
		}
		
		// Request types (96, 100, 99, 104) are cast to RequestMessage; a packet whose class does
		// not match throws here and is logged by run.
		switch(msg.packetType)
		{
			case 96:
                    rcvStatusRequest((RequestMessage)msg);
                    break;
            
			case 100:  
                    rcvChannelMembershipRequest((RequestMessage)msg);
                    break;
            
			case 99:
                    rcvDeviceConfigurationRequest((RequestMessage)msg);
                    break;
            
			case 104: 
                    rcvChannelRoutingRequest((RequestMessage)msg);
                    break;

			case 113:
                    rcvDeviceConfiguration((DeviceRegistration)msg);
                    break;
                     
			case 8:
                    rcvChannelRouting((ChannelRouting)msg);
                    break;
                    
			case 4: 
                    rcvChannelMembership((ChannelMembership)msg);
                    break;

			case 7:   
                    rcvAcknowledge((Acknowledge)msg);
                    break;

			case 6:      
                    rcvSendList((SendList)msg);
                    break;
 
			case 3:
                    rcvDeviceRegistration((DeviceRegistration)msg);
                    break;

            case 102:
                    // The type is logged in hex, so type 102 appears as "66".
                    log.log(Level.INFO, "Packet type not processed:"+Integer.toString(msg.packetType,16));
                    break;

			default:
                    log.log(Level.INFO, "Packet type not implemented:"+Integer.toString(msg.packetType,16));
                    break;
		}
	}
	
	// queues a received packet for the monitor thread
	public void receiveMessage(LonIpMessage sendMessage)
	{
		// Called from the receiving side; only the monitor thread dequeues, so packets are handled
		// in arrival order.
		recvQueue.enqueue(sendMessage);
	}
	
	// Members
	LinkedQueue recvQueue = new LinkedQueue(); // received packets from the network
	BChannelMember[] sendList = null;

	// reconfiguring ownself
	public void networkConfigChanged(Context cx)
	{
        // Changes are ignored while the network is disabled.
        if (!lonworks.getEnabled())
            return;

		// Flags are refreshed before the check below, so switching to config-server mode takes
		// effect even when no server ip is set.
		isConfigServer = netCfg.getIsConfigServer();
		useExtendedNat = netCfg.getUseExtendedNat();
		// Without a server ip, the registration and config server address are left as they were.
		if (netCfg.getConfigServerIp().equals(BIpAddress.DEFAULT))
			return;
		setConfigServerIp();
		curCnfg = createDeviceRegistration();

        // A fault on the network is cleared here because a valid config server address is now
        // present.
        if (lonworks.isFault()) // local config fixed
        {
            lonworks.configOk();
            if (!lonworks.isServiceRunning())
            {
                // if the service is stopped, stop the link layer
                link.stop();
                lonworks.serviceStarted();
            }
        }
    	// Restarts registration from WAIT_DR with the back-off reset to one second.
    	startDeviceRegistration();
	}

	
	// Config of local device was changed, maybe we were moved to a new 
	// domain or the neuronId was changed. 
	public void localDataChanged(boolean newConfig, boolean newRoute)
	{
		// A route change alone does not re-register; only a new device configuration does.
		if (newConfig)
			curCnfg = createDeviceRegistration();
		if (newRoute)
			curRoute = createChannelRouting();
		if (newConfig)
			startDeviceRegistration();
	}
	

	/**
	 * A config server keeps its own member table, so edits are not applied here. Only the entry
	 * for the local node is copied into the network config, which then rebuilds both messages and
	 * re-registers.
	 */
	public void doUpdateMember(BChannelMember cm)
	{
		if (isConfigServer)
			return;
		if (log.isLoggable(Level.FINE))
			log.fine("doUpdate member "+cm.getCnName());
			
		if (netCfg.isLocal(cm))
		{
			cm.storeLocalConfiguration(netCfg, lonworks);
			localDataChanged(true, true);
		}
	}
	
    private synchronized void setConfigServerIp()
    {
        // Synchronized so the timer and the packet thread never see a half-updated server address.
        configServerIp = LonIpAddress.make(netCfg.getConfigServerIp().getInetAddress(), 
                                           netCfg.getConfigServerPort());
    }

	// start the process that leads up to being a functioning ip node. 
	// if there is a configuration server out there, we register ourself
	private void startDeviceRegistration()
	{
		// With no server to register with, monitorState is left unchanged.
		if (isConfigServer || netCfg.getConfigServerIp().equals(BIpAddress.DEFAULT))
			return;
			
		// The state is set before the first send, so an early reply from the server finds WAIT_DR
		// and triggers the route send.
		monitorState = WAIT_DR;
		sendDeviceRegistration();
		startTimer();
		// The first retry comes on the next tick; after that, resends occur at about 1, 3, 7, 15,
		// 31 and 63 seconds, then every 32 seconds.
		currentDelay = 1; delay = 1;
	}

    private synchronized void startTimer()
    {
        // Idempotent, so repeated registrations share one periodic ticket.
        if (ticket != null)
            return; // already running....

        // One-second period; delay and currentDelay count in these ticks.
        ticket = Clock.schedulePeriodically(ipChan, BRelTime.makeSeconds(1), BIpChannel.channelMonitorTimeout, null);
    }

    private synchronized void stopTimer()
    {
        if (ticket != null)
            ticket.cancel();
        // Cleared so that a later startTimer can schedule again.
        ticket = null;
    }

    /**
     * Runs on the clock's thread, concurrently with packet handling. In config-server mode the
     * first tick cancels the timer.
     */
    public void channelTimerCallback()
	{
		if (isConfigServer)
		{
			stopTimer();
			return;
		}
		
		switch (monitorState)
		{
			case WAIT_DR:
				// Counts down ticks and resends the registration only when the current back-off
				// expires.
				if (--delay == 0)
				{
					sendDeviceRegistration();
					if (currentDelay < 30)  // so 1 2 4 8 16 32 32 32....
						currentDelay *= 2;
					delay = currentDelay;
				}
				break;
			// Asks for membership on every tick until rcvChannelMembership moves the state on.
			case WAIT_CM:
				sendChannelMembershipRequest();
				break;
			case WAIT_CR:
				// Leaves WAIT_CR only when no member is still pending. The state is checked again
				// under the lock because the packet thread may have moved it, for example back to
				// WAIT_CM, in the meantime.
				if (updateDevices())
					synchronized(this)
					{
						if (monitorState == WAIT_CR)
							monitorState = IDLE;
					}
				break;
			case IDLE:
				// IDLE still re-sends requests for any member left pending; the result does not
				// change the state.
				updateDevices();
				break;
		}
	}
    
    // periodic timer driving channelTimerCallback
    Clock.Ticket ticket = null;

	// members for the device registration process
	private int delay;
	private int currentDelay;
	/**
	 * Stays IDLE until startDeviceRegistration moves it to WAIT_DR.
	 */
	private int monitorState = IDLE;
	private static final int WAIT_DR = 1; // sent device reg
	private static final int WAIT_CM = 2; // sent chan mem req
	private static final int WAIT_CR = 3; // sent dev and chan route reqs
	private static final int IDLE = 4;    // all is up to date
	
	/**
	 * Used only for the spy page.
	 */
	private String stateToString()
	{
		switch (monitorState)
		{
			case WAIT_DR:
				return "WAIT_DR";
		
			case WAIT_CM:
				return "WAIT_CM";
		
			case WAIT_CR:
				return "WAIT_CR";
		
			case IDLE:
				return "IDLE";
				
			default:
				return "undefined state {"+Integer.toString(monitorState)+"}";
		}
	}

	
	// send the current device registration to the config server
	private void sendDeviceRegistration()
	{
		if (log.isLoggable(Level.FINE))
			log.fine("send device registration to config server\n"+curCnfg.toString());
				
		// Reset every time because curCnfg may be the server's reply, stored with type 113 by
		// processMyDeviceConfiguration.
		curCnfg.packetType = 3;
		
		sendToConfigServer(curCnfg);
	}

	private void sendRoute()
	{
		if (log.isLoggable(Level.FINE))
			log.fine("send channel route to config server\n"+curRoute);
		if (curRoute == null)
			System.out.println("****\n*****\ncurRoute==null\n");
		if (netCfg == null)
			System.out.println("****\n*****\n netCfg==null\n");
		sendToConfigServer(curRoute);
	}

	private void sendChannelMembershipRequest()
	{
		if (log.isLoggable(Level.FINE))
			log.fine("request channel membership from config server");
			
		// Type 100 is the same packet type this monitor answers in rcvChannelMembershipRequest.
		RequestMessage rm = new RequestMessage(100);
		sendToConfigServer(rm);
	}
	
	// a device requests our configuration
	private void rcvDeviceConfigurationRequest(RequestMessage req)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("receive device configuration request from "+req.getSrcAddress());
				
		// a copy of its own: the registration may still wait in the send queue as type 3
		sendResponse(req, curCnfg.copy(113));
	}
	
	private void sendResponse(RequestMessage req, LonIpMessage resp)
	{
		// The reply echoes the request's sequence number and goes back to the requester's address.
		resp.sequenceNumber = req.sequenceNumber;
		send(resp, LonIpAddress.make(req));
	}
	
	// request from some device for channel membership
	private void rcvChannelMembershipRequest(RequestMessage req)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("send channel membership on request to "+req.getSrcAddress());
				
		// Built fresh and stamped with the current time. Unlike sendResponse, no sequence number
		// is copied.
		ChannelMembership cm = createChannelMembership();
		send(cm, LonIpAddress.make(req));
	}
	
	// request from some device for channel routing
	private void rcvChannelRoutingRequest(RequestMessage req)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("rcvChannelRoutingRequest from "+
			                 req.getSrcAddress()+" for "+req.ipAddress);

		// we may only be asked for our own routing info
		BIpAddress reqIp = req.ipAddress;
		// Answers only when a specific ip was asked for and it is our own or our NAT address;
		// anything else gets ack type 4.
		if (!reqIp.equals(BIpAddress.DEFAULT) && 
			(reqIp.equals(netCfg.getMyIpAddress()) || reqIp.equals(netCfg.getNatIpAddress())))
		{
			// Rebuilt on each request so the reply carries the current route timestamp from the
			// member table.
			curRoute = createChannelRouting();
			if (log.isLoggable(Level.FINE))
				log.fine("send channel routing on request to "+req.getSrcAddress()+"\n"+curRoute.toString());
			send(curRoute, LonIpAddress.make(req));
		}
		else
			sendAck(req, 4);
	}
	

	
	// helper routines
	
	private BIpAddress getMyNetworkIp()
	{
		return netCfg.getMyNetworkIp();
	}
	
	private int getMyPort()
	{
		return netCfg.getRcvPort();
	}
	
	private ChannelRouting createChannelRouting()
	{
		// Returns null when the member table has no entry for our own ip and port;
		// processMyDeviceConfiguration checks curRoute for null before sending it.
		BChannelMember cm = memTab.findEntry(getMyNetworkIp(), getMyPort());
		if (cm == null)
			return null;
		BDeviceData dd = lonworks.getLocalLonDevice().getDeviceData();
		ChannelRouting cr = new ChannelRouting();
		cr.dateTime = cm.getRouteTimeStamp();
		cr.ucIpPort = netCfg.getRcvPort();
		cr.ucIpAdr = getMyNetworkIp();
		
		// one neuron id
		cr.nids = new BNeuronId[1];
		cr.nids[0] = dd.getNeuronId();
		 
		// one subnet node record
		cr.snRec = new ChannelRouting.SubnetNodeRecord[1];
		cr.snRec[0] = new ChannelRouting.SubnetNodeRecord();
		cr.snRec[0].sn = dd.getSubnetNodeId();
		// Index 0 points at the single domain record and neuron id built here.
		cr.snRec[0].domainNdx = 0;
		cr.snRec[0].nidNdx = 0;
		
		// one domain record
		cr.domRec = new ChannelRouting.DomainRecord[1];
		cr.domRec[0] = new ChannelRouting.DomainRecord();
		// Masks are byte copies, so the message does not share arrays with the member entry.
		cr.domRec[0].subnetMask = cm.getSubnetMask().getByteArrayCopy();
		cr.domRec[0].groupMask = cm.getGroupMask().getByteArrayCopy();
		cr.domRec[0].domainId = lonworks.getLonNetmgmt().getDomainId();
		return cr;
	}
	
	private ChannelMembership createChannelMembership()
	{
		ChannelMembership cm = new ChannelMembership();
		cm.dateTime = BDateTime.make();
		
		BChannelMember[] a = memTab.getChannelMembers();
		cm.ips = new BIpAddress[a.length];
		cm.ports = new int[a.length];
		cm.chanRouteTime = new BDateTime[a.length];
		for (int i=0; i<a.length; i++)
		{
			// The three arrays run in parallel: index i describes member a[i].
			cm.ips[i] = a[i].getSegmentIp(netCfg);
			cm.ports[i] = a[i].getIpUcPort();
			cm.chanRouteTime[i] = a[i].getRouteTimeStamp();
		}
		return cm;
	}

	
	
	private DeviceRegistration createDeviceRegistration()
	{		
		DeviceRegistration dr = new DeviceRegistration();
		dr.dateTime = BDateTime.make();
		dr.ucIpPort = netCfg.getRcvPort();
		dr.ucIpAdr = getMyNetworkIp();
		// The server echoes this date back. processMyDeviceConfiguration compares it with
		// curCnfg's to decide whether membership must be requested again.
		dr.chanMembershipDt = dr.dateTime;	// identify set
		dr.sendlistDt = sendlistDt;
		// A config server advertises its own network ip as the server address.
		dr.configServerIp = netCfg.getIsConfigServer() ? getMyNetworkIp() :
                                                     netCfg.getConfigServerIp();
		dr.configServerPort = netCfg.getConfigServerPort();
		// No multicast addresses are registered.
		dr.mcIps = new BIpAddress[0];
		dr.mcPorts = new int[0];
		dr.id = lonworks.getLocalLonDevice().getNeuronIdAddress().getByteArray();
		dr.name = netCfg.getNetName();
		return dr;
	}
	
	private void rcvDeviceConfiguration(DeviceRegistration msg)
	{
	    // A configuration for our own ip and port is the server's answer to our registration;
	    // anything else is the answer to a request we sent to another member.
	    if (msg.ucIpAdr.equals(getMyNetworkIp()) && msg.ucIpPort == netCfg.getRcvPort())
	        processMyDeviceConfiguration(msg);
	    else // requested by some other device
	        processDeviceConfiguration(msg);
	}
	
	private void processMyDeviceConfiguration(DeviceRegistration msg)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("receive device configuration :\n"+msg.toString());

		// follow the config server if it answered from another ip/port
		if (!msg.getSrcAddress().equals(configServerIp.inetAdr) || msg.getSrcPort() != configServerIp.port)
		{
			if (log.isLoggable(Level.FINE))
				log.fine("config server ip/port changed");
			// Saved into the network config so later registrations follow the server's actual
			// address.
			netCfg.setConfigServerIp(BIpAddress.make(msg.getSrcAddress()));
			netCfg.setConfigServerPort(msg.getSrcPort());
		}
				
        boolean sendRoute = false;
        synchronized(this)
        {
            // The first reply after registering always moves to WAIT_CM and sends the route once.
            // Later replies move to WAIT_CM only if the membership date differs; for example, a
            // date of T1 against a current T0 makes the monitor request membership again.
            if (monitorState == WAIT_DR)
                sendRoute = true;
    		if (monitorState == WAIT_DR || !msg.chanMembershipDt.equals(curCnfg.chanMembershipDt))
    			monitorState = WAIT_CM;
        }
        
		// The server's copy becomes the current registration; sendDeviceRegistration resets its
		// packet type before resending it.
		curCnfg = msg;
		sendAck(msg, 0);
		if (sendRoute && curRoute != null)
			sendRoute(); // so that the configserver knows where we are
	}
	
	private void processDeviceConfiguration(DeviceRegistration msg)
	{
	    // Looks the member up by its advertised ip and port first. Failing that, with extended NAT
	    // it uses the packet's ipAdr, and otherwise it uses the packet's source address when that
	    // differs from the advertised ip.
	    BIpAddress ip = msg.ucIpAdr;
	    BChannelMember cm = memTab.findEntry(ip, msg.ucIpPort);
        if (cm == null)
        {
            // if we are connected to a nat, the adr the packet was sent from may
            // have changed!
            if (msg.hasExtendedNat)
            {
                cm = memTab.findEntry(msg.ipAdr, msg.ucIpPort);
            }
            else if (!msg.getSrcAddress().equals(ip.getInetAddress()))
            {                    
                cm = memTab.findEntry(msg.getSrcAddress(), msg.ucIpPort);
                if (cm != null)
                    if (ip.equals(netCfg.getNatIpAddress()))
                        // behind a trunk nat
                        cm.setNatIpAddress(ip);
            }
	    
            if (cm == null)
            {
                log.warning("receive device configuration for unknown member\n"+msg.toString());
                sendAck(msg, 4);
                return;
            }
            
            // NAT details are refreshed only when the member was found through a fallback address.
            cm.updateNat(msg);
        }
        
        // Acked even when the member is not waiting, so repeated replies are still acknowledged.
        sendAck(msg, 0);

	    if (log.isLoggable(Level.FINE))
	        log.fine("receive device configuration for "+cm.getCnName()+" \n"+msg.toString());
    
        // Acts only when this configuration was requested. It stores the configuration, then asks
        // the member's advertised address for routing (type 104) with a default timestamp. The
        // port is included only when another member shares the same segment ip.
        if (cm.getIState() == BMemberStateEnum.SentDRReq)
	    {
            cm.storeDeviceConfiguration(msg);
            RequestMessage rm = new RequestMessage(104, BDateTime.DEFAULT);
            // it is possible, though very unlikely, that the ip is not a unique segment ip
            rm.ipAddress = cm.getSegmentIp(netCfg);
            if (memTab.hasDuplicateSegmentIp(rm.ipAddress, netCfg))
                rm.ipUcPort = cm.getIpUcPort();
            send(rm, LonIpAddress.make(ip.getInetAddress(), msg.ucIpPort));
            // updateDevices keeps re-sending the routing request while the member stays SentCRReq.
            cm.setIState(BMemberStateEnum.SentCRReq);  
	    }
	}
	
	
	// Process packets
	
	private void rcvDeviceRegistration(DeviceRegistration msg)
	{
		// Only a config server should receive registrations; this one still acks with type 0.
		log.severe("receive device registration - not config server");		
		sendAck(msg, 0);
	}
	
	/**
	 * Reconciles the member table with the server's list. A working copy is taken, and each entry
	 * is nulled when matched by segment ip and port, so duplicate list entries match different
	 * members. Unmatched list entries are added, and whatever stays non-null at the end is
	 * removed.
	 */
	private void rcvChannelMembership(ChannelMembership msg)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("receive channel membership:\n"+msg.toString());

		boolean anyCRs = false; // set when device configurations were requested
		// Create local working copy of our channel member table
		BChannelMember[] mems = memTab.getChannelMembers();
		// find members in the new list
	loop:
		for(int i=0; i<msg.ips.length; i++)
		{
			BIpAddress ip = msg.ips[i];
			int port = msg.ports[i];

			BChannelMember chanMem = null;
			for (int n=0; n<mems.length; n++)
			{
				if (mems[n] == null)  // flag that this this member has been found
					continue;
				BIpAddress chanMemIp = mems[n].getSegmentIp(netCfg);
				if (mems[n]!= null && chanMemIp.equals(ip) && mems[n].getIpUcPort()==port)
				{
					// the member exists in the new list as well
					chanMem = mems[n];
					mems[n] = null;  // flag that this this member has been found
					break;
				}
			}
			
			// Our own entry is filled from local config and marked UpToDate, so no request is ever
			// sent to ourselves.
			boolean forSelf = ip.equals(getMyNetworkIp());
			if (chanMem == null)
			{
				// we need to add this member, add and continue
				chanMem = new BChannelMember();
				chanMem.setIpUcAddress(ip);
				chanMem.setIpUcPort(port);
				if (forSelf)
				{
					chanMem.storeLocalConfiguration(netCfg, lonworks);
					chanMem.setIState(BMemberStateEnum.UpToDate);
				}
				memTab.addMember(chanMem, BMemberTable.internalChange);
			}
			
			if (forSelf)
				continue loop; // we know our own configuration. Channel membership was correctly set in memTab
				
			// New or still-unanswered members get a configuration request (type 99), which puts
			// the monitor into WAIT_CR.
			if (chanMem.getIState() == BMemberStateEnum.NewMember || chanMem.getIState() == BMemberStateEnum.SentDRReq)
			{
				// we need to request info on newly added members....
 				chanMem.setIState(BMemberStateEnum.SentDRReq);
				RequestMessage rm = new RequestMessage(99, BDateTime.DEFAULT);
				rm.ipAddress = ip;
				send(rm, LonIpAddress.make(ip.getInetAddress(), port));
				anyCRs = true;
			}
			else
				if (msg.chanRouteTime[i].isLaterThan(chanMem.getConfigTimeStamp()))
				{
					chanMem.setIState(BMemberStateEnum.SentCRReq);
					RequestMessage rm = new RequestMessage(104, chanMem.getConfigTimeStamp());
					rm.ipAddress = ip;
					send(rm, LonIpAddress.make(ip.getInetAddress(), port));
				}
				else
				{
					// this member is up to date
					chanMem.setIState(BMemberStateEnum.UpToDate);
				}
		}
		// now we walk through the working list and remove all not marked members
		synchronized(this)
        {
            // Routing-only requests do not set anyCRs, so the state can go IDLE with members still
            // SentCRReq; the IDLE tick keeps retrying them.
            monitorState = anyCRs ? WAIT_CR : IDLE;
        }
		for(int n=0; n<mems.length; n++)
		{
			if (mems[n] != null)
			{
				memTab.removeMember(mems[n], BMemberTable.internalChange);
			}
		}
		// The table is stamped with the server's membership time.
		memTab.setTimeStamp(msg.dateTime);
	}
	
	/**
	 * Re-sends the outstanding request for each pending member to its segment ip and port, and
	 * returns true only if no member was pending.
	 */
	private boolean updateDevices()
	{
		boolean upToDate = true;
		BChannelMember[] mems = memTab.getChannelMembers();
		for (int i=0; i<mems.length;i++)
		{
			BChannelMember chanMem = mems[i];
			LonIpAddress lip = LonIpAddress.make(chanMem.getSegmentIp(netCfg).getInetAddress(), chanMem.getIpUcPort());
			if (chanMem.getIState() == BMemberStateEnum.SentDRReq)
			{
 				RequestMessage rm = new RequestMessage(99, BDateTime.DEFAULT);
				rm.ipAddress = chanMem.getSegmentIp(netCfg);
				send(rm, lip);
				upToDate = false;
			}
			else if (chanMem.getIState() == BMemberStateEnum.SentCRReq)
			{
 				RequestMessage rm = new RequestMessage(104, chanMem.getConfigTimeStamp());
				rm.ipAddress = chanMem.getSegmentIp(netCfg);
				send(rm, lip);
				upToDate = false;
			}
		}
		return upToDate;
	}

    public Object foo()
    {
        return new byte[0];
    }

    private void sendToConfigServer(LonIpMessage msg)
	{
		// Uses the address captured by setConfigServerIp.
		send(msg, configServerIp);
	}
	
	private void rcvSendList(SendList msg)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("receive send list - not implemented");
	}

	private void rcvChannelRouting(ChannelRouting msg)
	{
		if (log.isLoggable(Level.FINE))
			log.fine("received channel routing:\n"+msg);
		// Routing without subnet or neuron id records is dropped; extra subnet records are only
		// logged, and the message is still stored.
		if (msg.snRec.length == 0)
		{
			log.fine("ChannelRouting message has no subnet records");
			return;
		}
		if (msg.snRec.length > 1)
			log.fine("ChannelRouting message has "+msg.snRec.length+" subnet records");
		if (msg.nids.length == 0)
		{
			log.fine("ChannelRouting message has no neuronId records");
			return;
		}

		BIpAddress ip = msg.ucIpAdr;

		BChannelMember cm = memTab.findEntry(ip, msg.ucIpPort);
	
		if (cm == null)
		{
			log.fine("received ChannelRouting msg for unknown ip "+ip);
			return;
		}

		// Only a member waiting in SentCRReq becomes UpToDate; other states are left alone.
		cm.updateNat(msg);
		cm.storeChannelRoute(msg, log);
		if (cm.getIState() == BMemberStateEnum.SentCRReq)
			cm.setIState(BMemberStateEnum.UpToDate);
	}
	
	// acknowledgements need no handling
	private void rcvAcknowledge(Acknowledge msg)
	{
	}

	private void rcvStatusRequest(RequestMessage req)
	{
	    // Global stats are refreshed before the response is built. With clear set, a new
	    // Statistics object replaces the current one after the response has been made from it.
	    link.stats.updateGlobalStats(ipChan);
		StatisticsResp sr = new StatisticsResp(link.stats);
		if (req.clear)
			link.stats = new Statistics();
		send(sr, LonIpAddress.make(req));
	}

	private void sendAck(LonIpMessage msg, int ackType)
	{
		Acknowledge ack = new Acknowledge();
		ack.dateTime = BDateTime.make();
		ack.ackType = ackType;
		// Only request packets carry a request id to echo.
		if (msg instanceof RequestMessage)
			ack.requestId = ((RequestMessage)msg).requestId;
		// Acks go to the packet's source address and port, not to any address advertised inside
		// the packet.
		send(ack, LonIpAddress.make(msg.getSrcAddress(), msg.getSrcPort()));
	}


	
	private void send(LonIpMessage ipMsg, LonIpAddress ip)
	{
        // Reads the field copied at start or in networkConfigChanged, not the network config flag
        // that processIpMessage sets.
        if (useExtendedNat)
          ipMsg.addExtendedNat(netCfg, false);
		link.sendIpMessage(ipMsg, ip);
	}	
	
	// Members
	
	private boolean isConfigServer = false;
	private boolean useExtendedNat = false;
	private DeviceRegistration curCnfg;
	private ChannelRouting curRoute;
	/**
	 * Stays at its default and is copied into every registration.
	 */
	private BDateTime sendlistDt = BDateTime.DEFAULT;
	
	private BLonNetwork lonworks;
	private BIpChannel ipChan;
	public BIpLonNetworkConfig netCfg;
	private BMemberTable memTab;

	private LonIpLinkLayer link;                
	private LonIpAddressManager adrMan;
	private Thread t = null;
	private boolean done;
	/**
	 * Written under the lock in setConfigServerIp; it is read without the lock when sending.
	 */
	LonIpAddress configServerIp;
	private Logger log;
    
    public void spy(SpyWriter out) throws Exception
    {
      // The address manager's own section comes first, followed by this monitor's properties.
      adrMan.spy(out);
      out.startProps();
      out.trTitle("misc", 1);
      out.prop("isConfigServer", isConfigServer);
      out.prop("useExtendedNat", useExtendedNat);
      out.prop("state",stateToString());
      out.endProps();
    }
}
