/*
 * Models one SNMP agent: it holds the agent's address, port, community, version and SNMPv3 USM
 * credentials, and sends get, get-next and set requests to it. On start the device subscribes to
 * its network's poll scheduler. Each doPoll gathers the subscribed, non-faulted proxy extensions,
 * sends their OIDs in batches through updateInputs, writes the returned values back, and then
 * polls every registered table. For version 3, doPing first runs engine ID discovery and stores a
 * User built from the current credentials in the static userTable. getVersion turns the configured
 * 1–3 setting into the wire version, which decides between SnmpPDU with a sync send and
 * SnmpV3Message through the v3 communicator.
 */
package com.tridium.nSnmp;

import com.tridium.nSnmp.alarm.BSnmpAlarmDeviceExt;
import com.tridium.nSnmp.datatypes.BMibListTable;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.point.BSnmpPointDeviceExt;
import com.tridium.nSnmp.point.BSnmpProxyExt;
import com.tridium.nSnmp.point.agent.BSnmpAgentPointDeviceExt;
import com.tridium.nSnmp.snmptypes.SnmpNull;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.table.BSnmpTable;
import com.tridium.nSnmp.util.BSnmpWalkMibJob;
import com.tridium.nSnmp.version3.BSnmpV3Communicator;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurityLevel;
import com.tridium.nSnmp.version3.securityModel.usm.authentication.BUsmAuthenticationProtocol;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.UsmPrivacyProtocol;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.poll.BINPollable;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.util.ArrayUtil;

import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BSnmpDevice represents a SNMP Device
 */

public class BSnmpDevice extends BNDevice
  implements BINPollable, IAccessNetwork
{
  public BSnmpDevice()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  public static final Property status = newProperty(
      75, BStatus.ok, SfUtil.incl("ed.ro"));
  public static final Property pollFrequency            = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency()              { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v)        { set(pollFrequency, v, null); }
  
  public static final Property points                   = newProperty(0, new BSnmpPointDeviceExt(), null);
  public BSnmpPointDeviceExt getPoints()                { return (BSnmpPointDeviceExt)get(points); }
  public void setPoints(BSnmpPointDeviceExt v)          { set(points, v, null); }
    
  public static final Property traps                    = newProperty(0, new BSnmpAlarmDeviceExt(), null);
  public BSnmpAlarmDeviceExt getTraps()                 { return (BSnmpAlarmDeviceExt)get(traps); } 
  public void setTraps(BSnmpAlarmDeviceExt v)           { set(traps, v, null); }
  
  /**
   * The facets allow 1 to 3, with 2 as the default. getVersion maps this user-facing value to the
   * wire version, and a change to it toggles the visibility flags of the v3 properties in changed.
   */
  public static final Property snmpVersion = newProperty (    
     0,
     2,
     BFacets.makeInt (
     null,
     1,
     3));
  public int getSnmpVersion()                           { return getInt(snmpVersion); }
  public void setSnmpVersion(int v)                     { setInt(snmpVersion, v, null); }  
  
  /**
   * Copied onto each outgoing message by doPing, updateInputs, updateGetNext and setVar.
   */
  public static final Property retryCount = newProperty (    
     0,
     2,
     null);
  public int getRetryCount()                            { return getInt(retryCount); }
  public void setRetryCount(int v)                      { setInt(retryCount, v, null); }
  
  /**
   * The default is 2000 ms. Messages receive it as whole milliseconds cast to int, so a value
   * above Integer.MAX_VALUE ms would not fit.
   */
  public static final Property responseTimeout = newProperty(
      0,
      BRelTime.make(2000L),
      BFacets.make("showMilliseconds",BBoolean.TRUE));
  public BRelTime getResponseTimeout()                    { return (BRelTime)get(responseTimeout); }
  public void setResponseTimeout(BRelTime v)              { set(responseTimeout, v, null); }

  /**
   * This is the batch size used by updateInputs. A value of 0 is treated as 1.
   */
  public static final Property maxVariableBindingsPerRequest = newProperty (    
     0,
     Integer.valueOf("10").intValue(),
     BFacets.makeInt (
     null,
     0,
     Integer.MAX_VALUE));
  
  public int getMaxVariableBindingsPerRequest()         { return getInt(maxVariableBindingsPerRequest); }
  public void setMaxVariableBindingsPerRequest(int v)   { setInt(maxVariableBindingsPerRequest, v, null); } 
  
  /**
   * Not resolved here; getInetAddress looks it up on every call, and a blank or unresolvable value
   * gives null.
   */
  public static final Property ipAddress =
    newProperty(0, "", null);
  public String getIpAddress()                          { return getString(ipAddress); }
  public void setIpAddress(String v)                    { setString(ipAddress, v, null); }
  
  /**
   * The default is 161 and the facets bound it to 0..4999. updateGet, updateGetNext and setVar set
   * it as the remote port of their messages.
   */
  public static final Property port = newProperty (
          0,
          161,
          BFacets.makeInt (
            null,
            0,
            4999
          )
    );
  public int getPort()                                  { return getInt(port); }
  public void setPort(int v)                            { setInt(port, v, null); }

  /**
   * Set on each message built by updateGet, updateGetNext and setVar.
   */
  public static final Property community =
    newProperty(0, "public", null);
  public String getCommunity()                          { return getString(community); }
  public void setCommunity(String v)                    { setString(community, v, null); }

  public static final Property mib =
    newProperty(0, "", null);
  public String getMib()                                { return getString(mib); }
  public void setMib(String v)                          { setString(mib, v, null); }
  
  /**
   * The v3 properties start with flags 4 (engineID with 5), the same values changed applies when
   * the version is 2 or lower. They therefore stay hidden until snmpVersion is raised above 2.
   */
  public static final Property userName =
	    newProperty(4, "", null);
  public String getUserName()                                { return getString(userName); }
  public void setUserName(String v)                          { setString(userName, v, null); }
  
  public static final Property securityLevel =
	    newProperty(4, BUsmSecurityLevel.noAuthNoPriv, null);
  public BUsmSecurityLevel getSecurityLevel()                         { return (BUsmSecurityLevel)get(securityLevel); }
  public void setSecurityLevel(BUsmSecurityLevel v)                   { set(securityLevel, v, null); }
  
  public static final Property authenticationProtocol =
	    newProperty(4, BUsmAuthenticationProtocol.sha, null);
  public BUsmAuthenticationProtocol getAuthenticationProtocol()               { return (BUsmAuthenticationProtocol)get(authenticationProtocol); }
  public void setAuthenticationProtocol(BUsmAuthenticationProtocol v)         { set(authenticationProtocol, v, null); }
  
  /**
   * Read as plain text only inside User, through a privileged action, when doPing builds a User.
   */
  public static final Property authenticationPassphrase =
	    newProperty(4, BPassword.DEFAULT, null);
  public BPassword getAuthenticationPassphrase()                               { return (BPassword)get(authenticationPassphrase); }
  public void setAuthenticationPassphrase(BPassword v)                         { set(authenticationPassphrase, v, null); }
  
  public static final Property privacyProtocol =
	    newProperty(4, UsmPrivacyProtocol.aes128, null);
  public UsmPrivacyProtocol getPrivacyProtocol()                           { return (UsmPrivacyProtocol)get(privacyProtocol); }
  public void setPrivacyProtocol(UsmPrivacyProtocol v)                     { set(privacyProtocol, v, null); }
  
  public static final Property privacyPassphrase =
	    newProperty(4, BPassword.DEFAULT, null);
  public BPassword getPrivacyPassphrase()                                   { return (BPassword)get(privacyPassphrase); }
  public void setPrivacyPassphrase(BPassword v)                             { set(privacyPassphrase, v, null); }
  
  public static final Property contextName =
		    newProperty(4, "", null);
  public  String getContextName()                                        { return getString(contextName); }
  public  void setContextName(String v)                                  { setString(contextName, v, null); }
  
  /**
   * Filled by doPing with the discovered engine ID as uppercase hex. The same string is the key
   * into userTable.
   */
  public static final Property engineID =
		    newProperty(5, "", null);
  public  String getEngineID()                                        { return getString(engineID); }
  public  void setEngineID(String v)                                  { setString(engineID, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public static final Action walkMib = newAction(4, new BMibListTable(), null);
  /**
   * Runs the walkMib action, which ends in doWalkMib and returns the ord of the submitted walk
   * job.
   */
  public BOrd walkMib(BMibListTable mibList)            { return (BOrd)invoke(walkMib, mibList, null); }


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpDevice.class);
  public Type getNetworkType() { return BSnmpNetwork.TYPE; }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // The base start runs first, and only then does the device join the scheduler that drives
    // doPoll.
    super.started();
    getSnmpNetwork().getPollScheduler().subscribe(this);
  }

  public void stopped() throws Exception
  {
    // The reverse of started: polling stops before the base class stops the device.
    getSnmpNetwork().getPollScheduler().unsubscribe(this);
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p,cx);

    // A change of device status is passed on so that every registered table can refresh its own
    // status.
    if (p == status)
      updateMyStatus();

    // For versions above 2 the basic v3 fields are shown, plus the auth and privacy fields that the
    // current security level needs. For lower versions every v3 field is hidden again.
    if (p == snmpVersion)
      {
    	if (getSnmpVersion() > 2)
          {
    		setFlags(userName, 0, cx);
    		setFlags(securityLevel, 0, cx);
    		setFlags(contextName, 0, cx);
    		//show engine id read-only in studio for version 3
    		setFlags(engineID, 1, cx);
    		// The auth fields are hidden only for noAuthNoPriv, and the privacy fields are shown
    		// only for authPriv. For example, authNoPriv gives authFlags 0 and privFlags 4.
    		int authFlags = getSecurityLevel() == BUsmSecurityLevel.noAuthNoPriv ? 4 : 0;
    		int privFlags = getSecurityLevel() == BUsmSecurityLevel.authPriv ? 0 : 4;
    		setFlags(authenticationProtocol, authFlags, cx);
    		setFlags(authenticationPassphrase, authFlags, cx);
    		setFlags(privacyProtocol, privFlags, cx);
    		setFlags(privacyPassphrase, privFlags, cx);
          }
    	else
    	  {
    		setFlags(userName, 4, cx);
    		setFlags(securityLevel, 4, cx);
    		setFlags(contextName, 4, cx);
    		setFlags(engineID, 5, cx);
    		setFlags(authenticationProtocol, 4, cx);
    		setFlags(authenticationPassphrase, 4, cx);
    		setFlags(privacyProtocol, 4, cx);
    		setFlags(privacyPassphrase, 4, cx);
          }
      }
    
    // These flags are applied whatever the version, so changing the level on a v1/v2 device can
    // show auth fields that the version branch had hidden.
    if (p==securityLevel)
    {
      // noAuthNoPriv only hides the four fields and leaves the stored passphrases as they are.
      if( getSecurityLevel() == BUsmSecurityLevel.noAuthNoPriv )
      {
	  	setFlags(authenticationProtocol, 4, cx);
	    setFlags(authenticationPassphrase, 4, cx);
	    setFlags(privacyProtocol, 4, cx);
	    setFlags(privacyPassphrase, 4, cx);
      }
      if( getSecurityLevel() == BUsmSecurityLevel.authNoPriv )
        {
     	  setFlags(authenticationProtocol, 0, cx);
     	  setFlags(authenticationPassphrase, 0, cx);
     	  setFlags(privacyProtocol, 4, cx);
     	  setFlags(privacyPassphrase, 4, cx);
     	  
     	  // Moving to authNoPriv clears both passphrases back to the default, so they have to be
     	  // entered again after any change of level.
     	  this.setPrivacyPassphrase(BPassword.DEFAULT);
     	  this.setAuthenticationPassphrase(BPassword.DEFAULT);
        }
      if( getSecurityLevel() == BUsmSecurityLevel.authPriv )
      {
   	  	setFlags(authenticationProtocol, 0, cx);
   	  	setFlags(authenticationPassphrase, 0, cx);
   	  	setFlags(privacyProtocol, 0, cx);
   	  	setFlags(privacyPassphrase, 0, cx);
   	  	
   	  	// authPriv clears both passphrases the same way, so credentials typed before the level
   	  	// change are lost.
   	  	this.setPrivacyPassphrase(BPassword.DEFAULT);
   	  	this.setAuthenticationPassphrase(BPassword.DEFAULT);
      }
    }
    
  }

  /**
   * Does nothing until a table has registered through registerTable.
   */
  private void updateMyStatus()
  {
    if (tables != null) 
    {
      for (int i = 0; i < tables.size(); i++) 
      {
        tables.elementAt(i).updateStatus();
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Ping
  ////////////////////////////////////////////////////////////////

  protected IFuture postPing()
  {
    // Queues an Invocation of the ping action on the network's request queue. It returns null, so
    // callers get no future to wait on, and nothing is queued when no network ancestor exists.
    if (snmpNet() != null)
      snmpNet().postRequest(new Invocation(this, ping, null, null));
    
    return null;
  }

  // SNMPv3 engine id discovery: unauthenticated request without variable bindings
  private String discoveryEngineId(SnmpV3Message message) {
		// The discovery request goes out with message and request IDs of 0, discovery mode on, the
		// security name "initial", message flags of 0 and no variable bindings. The reply's
		// authoritative engine ID bytes are turned into hex by engineIdDisplay. A null reply or an
		// exception leaves the result as the initial empty string.
		message.setMsgID(0);
        message.setReqid(0);
        message.setDiscoveryMode(true);
        message.setUserSecurityName("initial");
    	message.setMsgFlag((byte) 0);
		message.setVariableBindings( new Vector<SnmpVarBind>() );
		SnmpV3Message returnedMessage = null;
		String engineId = "";
		try {
			returnedMessage = (SnmpV3Message) snmpNet().sendSyncMessage(message);
			if(returnedMessage!=null)engineId = engineIdDisplay(returnedMessage.getMsgAuthoritativeEngineID());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return engineId ;
	}
		
  public void doPing()
  {
		
    // A disabled or faulted device is skipped without recording either a ping success or a ping
    // failure.
    if (isDisabled() || isFault()) return;

    if (snmpNet() == null) { pingFail("No snmp network found"); return; }

    SnmpPDU msg = null;
    
    if( getVersion() != 3 )
    	msg = new SnmpPDU(this, 160);
    else
    {
    	SnmpV3Message  discoveryMsg = new SnmpV3Message(this, 160);
    	// For v3, discovery runs before the real request so that the engine ID, and the User
    	// stored under it, exist before the authenticated send.
    	String enginId = discoveryEngineId(discoveryMsg);
    	setEngineID(enginId);
    	// Each v3 ping replaces the entry for this engine ID with a new User taken from the
    	// current credentials, so credential edits take effect on the next ping. Because the table
    	// is static, devices that report the same engine ID overwrite each other's entry.
    	if(getEngineID()!=null)userTable.put(getEngineID() , new User());
    	msg = new SnmpV3Message(this, 160);
    }
    
    // One fixed OID with a null value makes up the whole probe, and any reply counts as proof that
    // the agent is reachable.
    SnmpOID oid = new SnmpOID("1.3.6.1.2.1.1.1.0");
    SnmpVarBind varBind = new SnmpVarBind(oid, new SnmpNull());

    msg.addVariableBinding(varBind);
    // The timeout is passed in whole milliseconds.
    msg.setResponseTimeOut((int) getResponseTimeout().getMillis());
    msg.setRetryCount(getRetryCount());

    SnmpPDU pdu = null;
    try
    {
      if( getVersion() != 3)
    	pdu = (SnmpPDU) snmpNet().sendSyncMessage(msg);
      else
      {
    	BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(snmpNet());
    	pdu = (SnmpPDU) snmpCommunicator.sendMessage((SnmpV3Message)msg);
    	
      	// For v3 only, a reply with a nonzero error index is treated as no reply and leads to
      	// pingFail. For v1/v2 only a missing reply fails.
      	if(pdu!=null && pdu.getErrindex()!=0)
      		pdu = null;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      pingFail(getLexicon().getText("pingFail"));
    }
    snmpNet().getSnmpLog().info("ping(): SnmpDevice " + getName()
        + "[" + getIpAddress() + "] is " + (pdu==null?"down":"up"));

    // The up or down state rests only on whether a usable PDU came back, which is also what the
    // log line above reports.
    if (pdu != null) pingOk(); else pingFail(getLexicon().getText("pingFail"));
  }

  ////////////////////////////////////////////////////////////////
  // Poll
  ////////////////////////////////////////////////////////////////

  public void doPoll()
  {
    // Both guards return quietly, so polling waits until the station reaches steady state and the
    // device and network are usable.
    if (!isActive()) return;
    if (!Sys.atSteadyState()) return;

    BControlPoint[] points = getPoints().getPoints();
    Array<BSnmpProxyExt> proxies = new Array<>(BSnmpProxyExt.class);
    for (int i = 0; i < points.length; i++)
    {
      if (points[i].getProxyExt() instanceof BSnmpProxyExt)
      {
        BSnmpProxyExt pext = (BSnmpProxyExt)points[i].getProxyExt();
        // Points that are unsubscribed or have a configuration fault are left out, so their OIDs
        // are never requested.
        if (pext.isCurrentlySubscribed() && !pext.isConfigFault())
          proxies.add(pext);
      }
    }

    if (proxies.size() > 0)
    {
      // The Array is trimmed to a plain array of exactly the collected proxies before it is
      // batched.
      updateInputs(proxies.trim());
    }

    // Tables are polled even when updateInputs gave up early on a failure.
    if (tables != null)
    {
      for (int i = 0; i < tables.size(); i++)
      {
        tables.elementAt(i).poll();
      }
    }
  }

  public boolean isActive()
  {
    // Apart from the device's own state, this also needs the network to report active
    // communication. snmpNet() resolves and caches the network on first use.
    return !isDisabled() && !isDown() && !isFault() && snmpNet().isCommActive();
  }

  public final BSnmpNetwork getSnmpNetwork()
  {
    // Reads the network from the base class on each call, unlike snmpNet, which caches the first
    // BSnmpNetwork ancestor.
    return (BSnmpNetwork)getNetwork();
  }
  
  public void registerTable(BSnmpTable tab)
  {
    if (tables == null)
    {
      tables = new Vector<BSnmpTable>();
    }
    // Vector.contains uses equals, so registering a table twice leaves a single entry and the
    // table is polled once per cycle.
    if (tables.contains(tab)) return;

    tables.add(tab);
  }

  public void unregisterTable(BSnmpTable tab)
  {
    if (tables == null) return;
    tables.removeElement(tab);
  }

  public BDevice getAssociatedDevice(BSnmpAgentPointDeviceExt pointDeviceExt)
  {
    // The result comes from the point extension itself, and no state of this device is used.
    return pointDeviceExt.getDevice();
  }

  /**
   * Stays null until the first registerTable. doPoll, updateMyStatus and unregisterTable all check
   * for null before use.
   */
  Vector<BSnmpTable> tables = null;
  
  

  private void updateInputs(BSnmpProxyExt[] proxies)
  {
    int maxBindings = Math.max(1, getMaxVariableBindingsPerRequest());
    int curNdx = 0;
    while (curNdx < proxies.length)
    {
    	
      SnmpPDU msg = null;
      if(getVersion()!=3)
    	  msg = new SnmpPDU(this, 160);
      else msg =	new SnmpV3Message(this, 160);
      // Marks where this batch starts in proxies, so that response bindings and error indexes can
      // be mapped back by position.
      int firstNdx = curNdx;
      // Up to maxBindings OIDs go in each request. With maxBindings 10 and 25 proxies this sends
      // batches of 10, 10 and 5. A configured value of 0 is treated as 1.
      for (int i = 0; i < maxBindings && curNdx < proxies.length; i++)
      {
        BSnmpProxyExt proxy = proxies[curNdx++];
        SnmpOID oid = new SnmpOID(proxy.getObjectIdentifier());
        SnmpVarBind varBind = new SnmpVarBind(oid, new SnmpNull());
        msg.addVariableBinding(varBind);
      }
      msg.setRetryCount(getRetryCount());
      msg.setResponseTimeOut((int) getResponseTimeout().getMillis());
      
      SnmpPDU pdu = null;
      try
      {
        if(getVersion()!=3)
          pdu = (SnmpPDU) snmpNet().sendSyncMessage(msg);
        else
        {
          BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(snmpNet());
          pdu = (SnmpPDU) snmpCommunicator.sendMessage((SnmpV3Message)msg);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        snmpNet().log().severe("poll failed in " + getName()); return;
      }
      // A missing reply stops the whole update, and later batches are not sent in this cycle.
      if (pdu == null) { snmpNet().log().severe("poll failed in " + getName()); return;  }

      int errorStatus = pdu.getErrstat();
      int errorIndex = pdu.getErrindex();
      // The number of bindings placed in this request. It can be smaller than maxBindings for the
      // last batch.
      int batchSize = curNdx - firstNdx;
      if (errorIndex != 0)
      {
          // The error index counts from 1 within the batch. A value outside 1..batchSize cannot be
          // mapped to a proxy, so the update stops.
          if (errorIndex < 0 || errorIndex > batchSize)
          {
            snmpNet().log().severe("poll failed in " + getName()); return;
          }
          // drop the failing binding and resend the rest of this batch
          int ndx = firstNdx + errorIndex - 1;
          proxies[ndx].readFail(SnmpPDU.translateErrorStatus(errorStatus));
          proxies = (BSnmpProxyExt[]) ArrayUtil.removeOne(proxies, ndx);
          curNdx = firstNdx;
          continue;
        
      }
      Vector<SnmpVarBind> vars = pdu.getVariableBindings();
      // Response bindings are matched to proxies by position, and any extra bindings beyond
      // batchSize are ignored.
      for (int i = 0; i < vars.size() && i < batchSize; i++)
      {
        BSnmpProxyExt proxy = proxies[firstNdx + i];
        SnmpVarBind varBind = vars.elementAt(i);            
          String oid = varBind.getObjectID().toString();
          // The response OID only needs to contain the configured OID string somewhere. On a
          // mismatch the error is logged and that proxy keeps its old value.
          if (oid.lastIndexOf(proxy.getObjectIdentifier()) == -1)
          {
            snmpNet().log().severe("poll error: " + oid +
              "!=" + proxy.getObjectIdentifier());
          }
          else proxy.setValue(varBind.getVariable());
      }
    }
  }

  /**
   * Unlike updateGet and setVar, this method is not synchronized and lets send exceptions reach
   * the caller. It returns null when the address cannot be resolved, and for v3 when the reply has
   * a nonzero error index.
   */
  public SnmpPDU updateGetNext(String oidEntry) throws Exception {
	
    InetAddress inetAddr = null;
    if( (inetAddr = getInetAddress())== null)
      return null;
    SnmpPDU msg = null;
    if( getVersion() != 3)
       msg = new SnmpPDU(this, 161);
    else
      msg =	new SnmpV3Message(this, 161);
    msg.setVersion(getVersion());
    // The network hands out request IDs per destination address, so each call takes a fresh ID for
    // this agent.
    msg.setReqid(snmpNet().getNextReqid(inetAddr));

    msg.setCommand(161);    
    msg.setRemotePort(getPort());
    msg.setDestinationIp(inetAddr);
    msg.setCommunity(getCommunity());
    msg.setRetryCount(getRetryCount());
    msg.setResponseTimeOut((int) getResponseTimeout().getMillis());
    
    SnmpOID oid = new SnmpOID(oidEntry);
    SnmpVarBind varBind = new SnmpVarBind(oid,new SnmpNull());
    msg.addVariableBinding(varBind);

    SnmpPDU pdu = null;
    if( getVersion() != 3)
   	  pdu = (SnmpPDU) snmpNet().sendSyncMessage(msg);
    else
    {
      BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(snmpNet());
   	  pdu = (SnmpPDU) snmpCommunicator.sendMessage((SnmpV3Message)msg);
   	
      if(pdu!=null && pdu.getErrindex()!=0)
   	    pdu = null;
    }

    return pdu;
  } 
  
  /**
   * Synchronized on the device, which serialises this call with setVar on the same device. Send
   * exceptions are printed and turn into a null result, as do an unresolvable address and a v3
   * reply with an error index.
   */
  public synchronized SnmpPDU updateGet(String oidEntry)
  {
	InetAddress inetAddr = null;
	if( (inetAddr = getInetAddress())== null)
		return null;
		
    SnmpPDU msg = null;
    if( getVersion() != 3)
    	msg = new SnmpPDU(this, 160);
    else
    	msg =	new SnmpV3Message(this, 160);
    
    msg.setVersion(getVersion());
    msg.setReqid(snmpNet().getNextReqid(inetAddr));
    msg.setCommand(160);
    msg.setRemotePort(getPort());
    msg.setDestinationIp(inetAddr);
    msg.setCommunity(getCommunity());

    SnmpOID oid = new SnmpOID(oidEntry);
    SnmpVarBind varBind = new SnmpVarBind(oid, new SnmpNull());
    msg.addVariableBinding(varBind);

    SnmpPDU pdu = null;
    try
    {
    	if( getVersion() != 3)
    	  pdu = (SnmpPDU) snmpNet().sendSyncMessage(msg);
    	else
    	{
    	  BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(snmpNet());
    	  pdu = (SnmpPDU) snmpCommunicator.sendMessage((SnmpV3Message)msg);
    	  
    	  if(pdu!=null && pdu.getErrindex()!=0)
    		  pdu = null;
    	}
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return pdu;
  }


  /**
   * Returns the agent's error status, or -1 when no reply arrives, the send throws, or a v3 reply
   * carries a nonzero error index.
   */
  public synchronized int setVar(SnmpVar var, String oid)
  {
    BSnmpNetwork network = snmpNet();

    SnmpPDU msg = null;
    
    if( getVersion() != 3)
       msg = new SnmpPDU(this, 163);
    else
       msg =	new SnmpV3Message(this, 163);
    
    msg.setVersion(getVersion());
    // getInetAddress is called here and again for the destination, so the host name is resolved
    // twice for each set.
    msg.setReqid(network.getNextReqid(getInetAddress()));
    msg.setCommand(163);
    msg.setRemotePort(getPort());
    msg.setDestinationIp(getInetAddress());
    msg.setCommunity(getCommunity());

    SnmpVarBind varBind =
      new SnmpVarBind(new SnmpOID(oid), var);
    msg.addVariableBinding(varBind);
    msg.setResponseTimeOut((int) getResponseTimeout().getMillis());
    msg.setRetryCount(getRetryCount());

    SnmpPDU pdu = null;
    try
    {
    	if( getVersion() != 3)
           pdu = (SnmpPDU) snmpNet().sendSyncMessage(msg);
    	else
    	{
    	   BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(snmpNet());
    	   pdu = (SnmpPDU) snmpCommunicator.sendMessage((SnmpV3Message)msg);
    	
    	   if(pdu!=null && pdu.getErrindex()!=0)
			  pdu = null;
    	}
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if (pdu == null) return -1;
    return pdu.getErrstat();
  }

  public BSnmpNetwork snmpNet()
  {
    // The first call walks up the parent chain to the nearest BSnmpNetwork and stores it in net.
    // Later calls reuse that value without checking the parent again.
    if (net == null) 
    {
      BComplex ancestor = getParent();
      while (!(ancestor instanceof BSnmpNetwork))
      {
        ancestor = ancestor.getParent();
      }
      net = (BSnmpNetwork) ancestor;           
    }
    return net;
  }

  BSnmpNetwork net = null;

  public InetAddress getInetAddress()
  {
    try
    {
      // The lookup runs on every call with no caching. Any failure, including an unknown host, is
      // turned into null for the caller to check.
      return InetAddress.getByName(getIpAddress());
    }
    catch(Exception e) { return null; }
  }

  public int getVersion()
  {
      // For example, a setting of 1 gives 0, 2 gives 1 and 3 gives 3. Any other value is written
      // back as 2, which triggers changed and hides the v3 fields, and 1 is returned.
      if( getSnmpVersion() == 1)
         return 0;   
      if( getSnmpVersion() == 2)
         return 1;   
      if( getSnmpVersion() == 3)
         return 3;
      setSnmpVersion(2);
      return 1;        // default value for snmp application
  }

  public BOrd doWalkMib(BMibListTable mibList)
  {
    // A new walk job over the given MIB list is created and submitted, and the caller receives the
    // job's ord.
    return (new BSnmpWalkMibJob(this, mibList)).submit(null);
  }
  
  /**
   * A snapshot of the device's v3 credentials taken at construction. Later edits to the device
   * properties do not change an existing User.
   */
  public class User
  {
	  User()
	  {
		authProtocol = getAuthenticationProtocol().getTag();
		// The passphrases are read inside a privileged action and kept as plain strings in this
		// object.
		authPass = AccessController.doPrivileged((PrivilegedAction<String>)
				getAuthenticationPassphrase()::getValue );
		privProtocol = getPrivacyProtocol().getTag();
		privPass = AccessController.doPrivileged((PrivilegedAction<String>)
				getPrivacyPassphrase()::getValue );
	  }
	  public String  getUserName()
	  {
		  return userName;
	  }
	  
	  public String getAuthProtocol()
	  {
		  return this.authProtocol;
	  }
	  
	  public String getPrivProtocol()
	  {
		  return this.privProtocol;
	  }
	  
	  public String getAuthPass()
	  {
		  return this.authPass;
	  }
	  
	  public String getPrivPass()
	  {
		  return this.privPass;
	  }

	  /**
	   * Equality ignores case and the hash is built from case-folded characters, so two users that
	   * differ only by case hash the same.
	   */
	  @Override
	public int hashCode() {
		// For example, for userName "Ab" the characters fold to 'a' (97) and 'b' (98). That gives
		// h = 31*97 + 98 = 3105 and result = 31*7 + 3105 = 3322.
		int result = 31;
		int h = 0;
		for (int i = 0; i < userName.length(); i++)
			h = 31*h + Character.toLowerCase(Character.toUpperCase(userName.charAt(i)));
		result = result*7 + h;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof User)) return false;

		User other = (User) obj;
		// Only the user name is compared, ignoring case, so Users with different protocols or
		// passphrases still count as equal.
		if(other.userName.equalsIgnoreCase(this.userName)) return true;

		else return false;

	}

	/**
	 * This field initializer runs before the constructor body and captures the device's user name
	 * when the User is created.
	 */
	private String userName = BSnmpDevice.this.getUserName();
	private String authProtocol;
	private String privProtocol;
	private String authPass;
	private String privPass;
  }

  private static String engineIdDisplay(byte[] bytes)
  {
	  // Each byte becomes two uppercase hex digits, so the bytes 0x80 and 0x0A give "800A". The &
	  // 0xFF mask stops a negative byte from being printed as a sign-extended int such as
	  // FFFFFF80.
	  StringBuilder sb = new StringBuilder("");
	    for (int i = 0; i < bytes.length; i++) {
	      sb.append(String.format("%02X",(bytes[i] & 0xFF)));
	    }
	    return sb.toString().trim();
   }
  
  /**
   * Static, so one map is shared by every BSnmpDevice in the VM. doPing adds or replaces entries
   * keyed by engine ID string, and no code here removes them.
   */
  public static Map<String,User > userTable = new HashMap<String,User>();
}
