package com.tridium.nSnmp;

import com.tridium.nSnmp.comm.BSnmpUdpCommConfig;
import com.tridium.nSnmp.comm.SnmpListener;
import com.tridium.nSnmp.datatypes.BNetworkManagerList;
import com.tridium.nSnmp.messages.GenericTrap;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.messages.SnmpV3AlarmTrap;
import com.tridium.nSnmp.mib.TridiumMib;
import com.tridium.nSnmp.mib.table.AlarmTable;
import com.tridium.nSnmp.mib.table.PointContainer;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.mib.table.PointTable;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.ndriver.poll.BNPollScheduler;
import com.tridium.nre.firewall.IpProtocol;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.firewall.BServerPort;
import javax.baja.license.Feature;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * NiagaraDriver Snmp Network
 *
 */
@NiagaraType

@NiagaraProperties(
{
		// Base Snmp Network Properties
		@NiagaraProperty(name="pollScheduler", type="BNPollScheduler", defaultValue="new BNPollScheduler()"),

		// Snmp Configurations
		@NiagaraProperty(name="enterprise", type="String", defaultValue="1.3.6.1.4.1.4131", flags=1),
		@NiagaraProperty(name="contact", type="String", defaultValue="new lex.getText(\"network.strings.contact\")"),
		@NiagaraProperty(name="systemName", type="String", defaultValue="new lex.getText(\"network.strings.name\")"),
		@NiagaraProperty(name="location", type="String", defaultValue="new lex.getText(\"network.strings.location\")"),

		// Request Handling Configuration Group
		@NiagaraProperty(name="snmpReceiveRequests", type="boolean", defaultValue="false"),
		@NiagaraProperty(name="receiveConfig", type="BSnmpUdpCommConfig", defaultValue="new BSnmpUdpCommConfig(initSnmpPort(\"req\"))"),
		@NiagaraProperty(name="sendConfig", type="BSnmpUdpCommConfig", defaultValue="new new BSnmpUdpCommConfig(initSnmpPort(\"send\"))"),
		@NiagaraProperty(name="ignoreRequestsFromUnrecognizedSources", type="boolean", defaultValue="false"),
		@NiagaraProperty(name="recognizedSources", type="BNetworkManagerList", defaultValue=" new BNetworkManagerList()"),
		@NiagaraProperty(name="checkCommunityOnRequests", type="boolean", defaultValue="true"),
		@NiagaraProperty(name="readOnlyCommunity", type="String", defaultValue="public"),
		@NiagaraProperty(name="readWriteCommunity", type="String", defaultValue="public"),

		// Trap Receipt Configuration Group
		@NiagaraProperty(name="snmpReceiveTraps", type="boolean", defaultValue="false"),
		@NiagaraProperty(name="trapConfig", type="BSnmpUdpCommConfig", defaultValue="new BSnmpUdpCommConfig(initSnmpPort(\"traps\"))"),

		// Trap Transmit Configuration Group
		@NiagaraProperty(name="defaultNetworkManagerIpAddress", type="String", defaultValue=""),
		@NiagaraProperty(name="defaultNetworkManagerTrapsPort", type="int", defaultValue = "SnmpConst.DEFAULT_SNMP_TRAP_PORT"),
		@NiagaraProperty(name="defaultNetworkManagerSnmpVersion", type="int", defaultValue="1"),
		@NiagaraProperty(name="defaultNetworkManagerTrapsCommunity", type="String", defaultValue="public"),

		// Alarm Table Configuration
		@NiagaraProperty(name="snmpAlarmTableCapacity", type="int", defaultValue="500"),

		// Local "Virtual" Device
		@NiagaraProperty(name="localDevice", type="BSnmpAgent", defaultValue="new BSnmpAgent()")
})
public class BSnmpNetwork 
	extends BNNetwork
	implements BIService, PointContainer
{

  // Lexicon for this module's display text; the contact, systemName and location slot defaults
  // below read from it, so it must be initialised before those slots.
  public static final Lexicon lex = Lexicon.make("nSnmp");

  /**
   * Slot for the {@code pollScheduler} property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BNPollScheduler(), null);

  /**
   * Get the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public BNPollScheduler getPollScheduler() { return (BNPollScheduler)get(pollScheduler); }
  
  /**
   * Set the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BNPollScheduler v) { set(pollScheduler, v, null); }

  /**
   * Slot for the {@code enterprise} property.
   * @see #getEnterprise
   * @see #setEnterprise
   */
  public static final Property enterprise = newProperty(1, "1.3.6.1.4.1.4131", null);

  /**
   * Get the {@code enterprise} property.
   * @see #enterprise
   */
  public String getEnterprise() { return getString(enterprise); }
  
  /**
   * Set the {@code enterprise} property.
   * @see #enterprise
   */
  public void setEnterprise(String v) { setString(enterprise, v, null); }

  /**
   * Slot for the {@code contact} property.
   * @see #getContact
   * @see #setContact
   */
  public static final Property contact = newProperty(0, lex.getText("network.strings.contact"), null);

  /**
   * Get the {@code contact} property.
   * @see #contact
   */
  public String getContact() { return getString(contact); }
  
  /**
   * Set the {@code contact} property.
   * @see #contact
   */
  public void setContact(String v) { setString(contact, v, null); }

  /**
   * Slot for the {@code systemName} property.
   * @see #getSystemName
   * @see #setSystemName
   */
  public static final Property systemName = newProperty(0, lex.getText("network.strings.name"), null);

  /**
   * Get the {@code systemName} property.
   * @see #systemName
   */
  public String getSystemName() { return getString(systemName); }
  
  /**
   * Set the {@code systemName} property.
   * @see #systemName
   */
  public void setSystemName(String v) { setString(systemName, v, null); }

  /**
   * Slot for the {@code location} property.
   * @see #getLocation
   * @see #setLocation
   */
  public static final Property location = newProperty(0, lex.getText("network.strings.location"), null);

  /**
   * Get the {@code location} property.
   * @see #location
   */
  public String getLocation() { return getString(location); }
  
  /**
   * Set the {@code location} property.
   * @see #location
   */
  public void setLocation(String v) { setString(location, v, null); }

  /**
   * Slot for the {@code snmpReceiveRequests} property.
   * @see #getSnmpReceiveRequests 
   * @see #setSnmpReceiveRequests 
   */
  public static final Property snmpReceiveRequests = newProperty(0, false, 
			BFacets.makeBoolean(lex.getText("network.enableReceive"),lex.getText("network.disableReceive")));

/**
   * Get the {@code snmpReceiveRequests} property.
   * @see #snmpReceiveRequests
   */
  public boolean getSnmpReceiveRequests() { return getBoolean(snmpReceiveRequests); }
  
  /**
   * Set the {@code snmpReceiveRequests} property.
   * @see #snmpReceiveRequests
   */
  public void setSnmpReceiveRequests(boolean v) { setBoolean(snmpReceiveRequests, v, null); }

  /**
   * Slot for the {@code receiveConfig} property.
   * @see #getReceiveConfig()
   * @see #setReceiveConfig(BSnmpUdpCommConfig)
   */
  public static final Property receiveConfig = newProperty(0, new BSnmpUdpCommConfig(initSnmpPort("req")), null);

  /**
   * Get the {@code receiveConfig} property.
   * @see #receiveConfig
   */
  public BSnmpUdpCommConfig getReceiveConfig() { return (BSnmpUdpCommConfig)get(receiveConfig); }
  
  /**
   * Set the {@code receiveConfig} property.
   * @see #receiveConfig
   */
  public void setReceiveConfig(BSnmpUdpCommConfig v) { set(receiveConfig, v, null); }

    /**
   * Slot for the {@code sendConfig} property.
   * @see #getSendConfig
   * @see #setSendConfig
   */
  public static final Property sendConfig = newProperty(0, 
		  new BSnmpUdpCommConfig(initSnmpPort("send")), null);

  /**
   * Get the {@code sendConfig} property.
   * @see #sendConfig
   */
  public BSnmpUdpCommConfig getSendConfig() { return (BSnmpUdpCommConfig)get(sendConfig); }
  
  /**
   * Set the {@code sendConfig} property.
   * @see #sendConfig
   */
  public void setSendConfig(BSnmpUdpCommConfig v) { set(sendConfig, v, null); }

  /**
   * Slot for the {@code ignoreRequestsFromUnrecognizedSources} property.
   * @see #getIgnoreRequestsFromUnrecognizedSources 
   * @see #setIgnoreRequestsFromUnrecognizedSources
   */
  public static final Property ignoreRequestsFromUnrecognizedSources = newProperty(0, false, null);

  /**
   * Get the {@code ignoreRequestsFromUnrecognizedSources} property.
   * @see #ignoreRequestsFromUnrecognizedSources 
   */
  public boolean getIgnoreRequestsFromUnrecognizedSources() { return getBoolean(ignoreRequestsFromUnrecognizedSources); }
  
  /**
   * Set the {@code ignoreRequestsFromUnrecognizedSources} property.
   * @see #ignoreRequestsFromUnrecognizedSources 
   */
  public void setIgnoreRequestsFromUnrecognizedSources(boolean v) { setBoolean(ignoreRequestsFromUnrecognizedSources, v, null); }

  /**
   * Slot for the {@code recognizedSources} property.
   * @see #getRecognizedSources
   * @see #setRecognizedSources
   */
  public static final Property recognizedSources = newProperty(0, new BNetworkManagerList(), null);

  /**
   * Get the {@code recognizedSources} property.
   * @see #recognizedSources
   */
  public BNetworkManagerList getRecognizedSources() { return (BNetworkManagerList)get(recognizedSources); }
  
  /**
   * Set the {@code recognizedSources} property.
   * @see #recognizedSources
   */
  public void setRecognizedSources(BNetworkManagerList v) { set(recognizedSources, v, null); }

  /**
   * Slot for the {@code checkCommunityOnRequests} property.
   * @see #getCheckCommunityOnRequests 
   * @see #setCheckCommunityOnRequests
   */
  public static final Property checkCommunityOnRequests = newProperty(0, true, null);

/**
   * Get the {@code checkCommunityOnRequests} property.
   * @see #checkCommunityOnRequests 
   */
  public boolean getCheckCommunityOnRequests() { return getBoolean(checkCommunityOnRequests); }
  
  /**
   * Set the {@code checkCommunityOnRequests} property.
   * @see #checkCommunityOnRequests 
   */
  public void setCheckCommunityOnRequests(boolean v) { setBoolean(checkCommunityOnRequests, v, null); }

  /**
   * Slot for the {@code readOnlyCommunity} property.
   * @see #getReadOnlyCommunity
   * @see #setReadOnlyCommunity
   */
  public static final Property readOnlyCommunity = newProperty(0, "public", null);

  /**
   * Get the {@code readOnlyCommunity} property.
   * @see #readOnlyCommunity
   */
  public String getReadOnlyCommunity() { return getString(readOnlyCommunity); }
  
  /**
   * Set the {@code readOnlyCommunity} property.
   * @see #readOnlyCommunity
   */
  public void setReadOnlyCommunity(String v) { setString(readOnlyCommunity, v, null); }

  /**
   * Slot for the {@code readWriteCommunity} property.
   * @see #getReadWriteCommunity
   * @see #setReadWriteCommunity
   */
  public static final Property readWriteCommunity = newProperty(0, "public", null);

  /**
   * Get the {@code readWriteCommunity} property.
   * @see #readWriteCommunity
   */
  public String getReadWriteCommunity() { return getString(readWriteCommunity); }
  
  /**
   * Set the {@code readWriteCommunity} property.
   * @see #readWriteCommunity
   */
  public void setReadWriteCommunity(String v) { setString(readWriteCommunity, v, null); }

  /**
   * Slot for the {@code snmpReceiveTraps} property.
   * @see #getSnmpReceiveTraps 
   * @see #setSnmpReceiveTraps 
   */
  public static final Property snmpReceiveTraps = newProperty(0, false, null);

  /**
   * Get the {@code snmpReceiveTraps} property.
   * @see #snmpReceiveTraps 
   */
  public boolean getSnmpReceiveTraps() { return getBoolean(snmpReceiveTraps); }
  
  /**
   * Set the {@code snmpReceiveTraps} property.
   * @see #snmpReceiveTraps 
   */
  public void setSnmpReceiveTraps(boolean v) { setBoolean(snmpReceiveTraps, v, null); }

  /**
   * Slot for the {@code trapConfig} property.
   * @see #getTrapConfig 
   * @see #setTrapConfig
   */
  public static final Property trapConfig = newProperty(0, new BSnmpUdpCommConfig(initSnmpPort("traps")), null);

  /**
   * Get the {@code trapConfig} property.
   * @see #trapConfig 
   */
  public BSnmpUdpCommConfig getTrapConfig() { return (BSnmpUdpCommConfig)get(trapConfig); }
  
  /**
   * Set the {@code trapConfig} property.
   * @see #trapConfig 
   */
  public void setTrapConfig(BSnmpUdpCommConfig v) { set(trapConfig, v, null); }

  /**
   * Slot for the {@code defaultNetworkManagerIpAddress} property.
   * @see #getDefaultNetworkManagerIpAddress
   * @see #setDefaultNetworkManagerIpAddress
   */
  public static final Property defaultNetworkManagerIpAddress = newProperty(0, "", null);

  /**
   * Get the {@code defaultNetworkManagerIpAddress} property.
   * @see #defaultNetworkManagerIpAddress
   */
  public String getDefaultNetworkManagerIpAddress() { return getString(defaultNetworkManagerIpAddress); }
  
  /**
   * Set the {@code defaultNetworkManagerIpAddress} property.
   * @see #defaultNetworkManagerIpAddress
   */
  public void setDefaultNetworkManagerIpAddress(String v) { setString(defaultNetworkManagerIpAddress, v, null); }

  /**
   * Slot for the {@code defaultNetworkManagerTrapsPort} property.
   * @see #getDefaultNetworkManagerTrapsPort 
   * @see #setDefaultNetworkManagerTrapsPort
   */
  public static final Property defaultNetworkManagerTrapsPort = newProperty(0, 162, BFacets.makeInt(null, 0, 4999));

  /**
   * Get the {@code defaultNetworkManagerTrapsPort} property.
   * @see #defaultNetworkManagerTrapsPort 
   */
  public int getDefaultNetworkManagerTrapsPort() { return getInt(defaultNetworkManagerTrapsPort); }
  
  /**
   * Set the {@code defaultNetworkManagerTrapsPort} property.
   * @see #defaultNetworkManagerTrapsPort
   */
  public void setDefaultNetworkManagerTrapsPort(int v) { setInt(defaultNetworkManagerTrapsPort, v, null); }

  /**
   * Slot for the {@code defaultNetworkManagerSnmpVersion} property.
   * @see #getDefaultNetworkManagerSnmpVersion 
   * @see #setDefaultNetworkManagerSnmpVersion
   */
  public static final Property defaultNetworkManagerSnmpVersion = newProperty(0, 1, BFacets.makeInt(null, 1, 3));

  /**
   * Get the {@code defaultNetworkManagerSnmpVersion} property.
   * @see #defaultNetworkManagerSnmpVersion 
   */
  public int getDefaultNetworkManagerSnmpVersion() { return getInt(defaultNetworkManagerSnmpVersion); }
  
  /**
   * Set the {@code defaultNetworkManagerSnmpVersion} property.
   * @see #defaultNetworkManagerSnmpVersion
   */
  public void setDefaultNetworkManagerSnmpVersion(int v) { setInt(defaultNetworkManagerSnmpVersion, v, null); }

  /**
   * Slot for the {@code defaultNetworkManagerTrapsCommunity} property.
   * @see #getDefaultNetworkManagerTrapsCommunity
   * @see #setDefaultNetworkManagerTrapsCommunity
   */
  public static final Property defaultNetworkManagerTrapsCommunity = newProperty(0, "public", null);

  /**
   * Get the {@code defaultNetworkManagerTrapsCommunity} property.
   * @see #defaultNetworkManagerTrapsCommunity
   */
  public String getDefaultNetworkManagerTrapsCommunity() { return getString(defaultNetworkManagerTrapsCommunity); }
  
  /**
   * Set the {@code defaultNetworkManagerTrapsCommunity} property.
   * @see #defaultNetworkManagerTrapsCommunity
   */
  public void setDefaultNetworkManagerTrapsCommunity(String v) { setString(defaultNetworkManagerTrapsCommunity, v, null); }

  /**
   * Slot for the {@code snmpAlarmTableCapacity} property.
   * @see #getSnmpAlarmTableCapacity 
   * @see #setSnmpAlarmTableCapacity
   */
  public static final Property snmpAlarmTableCapacity = newProperty(0, 500, 
		  BFacets.makeInt(BUnit.make("records", BDimension.DEFAULT), 0, 250000));

  /**
   * Get the {@code snmpAlarmTableCapacity} property.
   * @see #snmpAlarmTableCapacity 
   */
  public int getSnmpAlarmTableCapacity() { return getInt(snmpAlarmTableCapacity); }
  
  /**
   * Set the {@code snmpAlarmTableCapacity} property.
   * @see #snmpAlarmTableCapacity
   */
  public void setSnmpAlarmTableCapacity(int v) { setInt(snmpAlarmTableCapacity, v, null); }

  /**
   * Slot for the {@code localDevice} property.
   * @see #getLocalDevice 
   * @see #setLocalDevice
   */
  public static final Property localDevice = newProperty(0, new BSnmpAgent(), null);

  /**
   * Get the {@code localDevice} property.
   * @see #localDevice 
   */
  public BSnmpAgent getLocalDevice() { return (BSnmpAgent)get(localDevice); }
  
  /**
   * Set the {@code localDevice} property.
   * @see #localDevice
   */
  public void setLocalDevice(BSnmpAgent v) { set(localDevice, v, null); }

  /**
	 * @return BSnmpNetwork.TYPE;
   */
  public Type getType() { return TYPE; }
  
  /**
   * Get the type
   */
  public static final Type TYPE = Sys.loadType(BSnmpNetwork.class);

////////////////////////////////////////////////////////////////
// Override methods
////////////////////////////////////////////////////////////////  
/**
 * Network has started: set up the comm configs and start the point tables.
 */
  @Override 
public void started() throws Exception 
  {
		// The base network must start first so that status flags such as disabled, down and fatal
		// fault are settled before the checks further down.
		super.started();

		// Initialize Receive and Trap Configs with Ip and Snmp Listener
		getReceiveConfig().setAddress(new BIpAddress("local", getReceiveConfig().getReceivePort().getBindingPort()));
		// Each listener is bound to the address built from the port actually configured on the
		// slot, not to the default ports 161 and 162.
		getReceiveConfig().setDefaultListener(new SnmpListener(this));

		// Traps use their own config and comm, so switching requests on or off leaves trap receipt
		// untouched.
		getTrapConfig().setAddress(new BIpAddress("local", getTrapConfig().getReceivePort().getBindingPort()));
		getTrapConfig().setDefaultListener(new SnmpListener(this));

		// If not receiving requests, stop the receiver comm
		if(getSnmpReceiveRequests()) { resUcomm(); }
		else { getReceiveConfig().comm().stop(); }
		
		// If not receiving traps, stop the trap listener comm
		if(getSnmpReceiveTraps()) { trapUcomm(); }
		else { getTrapConfig().comm().stop(); }

		// There can be only one snmp network - check for duplicates
		BComponent [] networks = Sys.getServices(TYPE);
		// When duplicates exist, every network is marked fatal, including this one, and the tables
		// are then not started because of the fault check below.
		if (networks.length > 1)
			for (int i = 0; i < networks.length; i++)
				((BSnmpNetwork)networks[i])
					.configFatal("Only one SNMP Network is allowed per station. Remove duplicate SNMP network(s) and restart station.");
		
		// Start the supporting tables
		if (!isDisabled())
			if (!isDown())
				if (!isFatalFault()) {
	  		  // The point tables are created in serviceStarted; starting them here assumes that
	  		  // call has already run, or these calls throw NullPointerException.
	  		  if (log().isLoggable(Level.FINE)) log().fine(this + " *** Starting SNMP communication ***");
	  		  inputs.start();
	  		  outputs.start();
	  		  objects.start();
				}
  		 
  }
  /**
   *  SERVICE Started
   *  Creates and initialized alarm and point tables.  
   */
 public void serviceStarted() throws Exception
 {
	  // Alarm and point tables are rebuilt from scratch on every service start, so anything
	  // registered earlier is dropped.
	  alarms = new AlarmTable(this);
  
	  inputs = new PointTable();
	  outputs = new PointTable();
	  objects = new PointTable();
 }
  /**
   * Cannot add a LocalDevice
   */
public void checkAdd(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    // Rejects any attempt to add an agent as a child, since the single local agent lives in the
    // localDevice slot.
    if( v instanceof BSnmpAgent ) {
      throw new LocalizableRuntimeException("snmp", "addLocalDeviceError");
    }
  }

/**
 * Lists the local device first among the nav children.
 */  
    public BINavNode[] getNavChildren()
    {
      // The local device is listed once, at index 0, followed by the other base children.
      BINavNode[] kids = super.getNavChildren();
      Array<BINavNode> acc = new Array<BINavNode>(BINavNode.class);
      acc.add(getLocalDevice());
      for(int i=0; i<kids.length; ++i) if (kids[i] != getLocalDevice()) acc.add(kids[i]);
      return acc.trim();
    }
  
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////  
  /**
   * Send a runnable job to the async queue 
   * @param req
   */
  public void postRequest(Runnable req)
  {
    // Jobs run on the network's async queue rather than on the caller's thread.
    getAsync().post(req);
  }

////////////////////////////////////////////////////////////////
// BINetwork
//////////////////////////////////////////////////////////////// 

public String getNetworkName()
{
	// Network name reported to the driver framework.
	return "snmp";
}

// Type used for folders that group devices under this network.
public Type getDeviceFolderType()
{
	return BSnmpDeviceFolder.TYPE;
}

/**
 * Device Type 
 */
public Type getDeviceType()
{
	return BSnmpDevice.TYPE;
}

// Looks up the licensed snmp feature for this station.
public final Feature getLicenseFeature()
{ 
	return Sys.getLicenseManager().getFeature("tridium", "snmp");
}
  
////////////////////////////////////////////////////////////////
// Property Requests
//////////////////////////////////////////////////////////////// 
  
/**
 * If the network is not running, changes are not processed.
 * 
 * Status changed: update the comm configs.
 * Receive requests or traps changed: start/stop the listeners.
 * Alarm table capacity changed: resize the table. 
 */
	public void changed(Property property, Context context) 
	{
		super.changed(property, context);
		
		// Changes made before start or after stop are ignored, which also keeps the null alarms
		// table from being touched.
		if(!isRunning()) return;
		
		if (property == status) {
			getReceiveConfig().statusUpdate();
			getTrapConfig().statusUpdate();
		}
		
		// start/stop snmp requests listener
		if (property == snmpReceiveRequests) {
			// Failures starting or stopping the listener are only printed; the property keeps its
			// new value whatever happens.
			if(getSnmpReceiveRequests()) 
				try { getReceiveConfig().comm().start(); } catch (Exception e) {e.printStackTrace(); }
			else try { getReceiveConfig().comm().stop(); } catch (Exception e) {e.printStackTrace(); }
		}
		
		// start/stop snmp traps listener
		if (property == snmpReceiveTraps) {
			if(getSnmpReceiveTraps()) 
				try { getTrapConfig().comm().start(); } catch (Exception e) {e.printStackTrace(); }
			else try { getTrapConfig().comm().stop(); } catch (Exception e) {e.printStackTrace(); }
		}
		
		// set alarm table capacity
		if (property == snmpAlarmTableCapacity)
			alarms.setCapacity(getSnmpAlarmTableCapacity());
	}



////////////////////////////////////////////////////////////////
// BNetwork
//////////////////////////////////////////////////////////////// 
  /**
   * Find if Device by Ip Address exists.    
   */
  public BSnmpDevice findDevice(InetAddress address)
  {
	    // Returns the first SNMP device whose address equals the given one, or null when the
	    // address is null or nothing matches.
	    if (address==null) return null;
	    BDevice[] devices = getDevices();
	    if (devices==null) return null;
	    for (int i = 0; i < devices.length; i++)
	      if (devices[i]!=null && ((Object)devices[i] instanceof BSnmpDevice))
	      {
	        InetAddress devAddr = ((BSnmpDevice)(Object)devices[i]).getInetAddress();
	        if (devAddr != null && devAddr.equals(address))
	          return (BSnmpDevice)(Object)devices[i];
	      }
	    return null;
}

  ////////////////////////////////////////////////////////////////
  // PointContainer Table
  ////////////////////////////////////////////////////////////////
  
  public AlarmTable alarms()
  {
    // Null until serviceStarted has run.
    return alarms;
  }
  
  public PointTable inputs()
  {
    return inputs;
  }
  
  public PointTable outputs()
  {
    return outputs;
  }
  
  /**
   * Returns the objects table.
   */
  public PointTable objects()
  {
  	return objects;
  }
  
  /**
   * Returns the {@code TridiumMib} representation of
   * this station.  If it does not exist it is created.
   */
  public synchronized TridiumMib getMib()
  {
  	// The MIB is held in a static field, so the cached copy is shared by every network instance in
  	// the VM.
  	if (mib == null)
  	{
  		mib = new TridiumMib(this);
  	}
  	return mib;
  }
  
  /**
   * This is called to invalidate the the {@code TridiumMib} 
   * representation of the station.
   * 
   * The copy will be re-created from scratch when the method
   * {@code getMib} is called.
   */
  public synchronized void mibChanged()
  {
  	// Drops the cached MIB so that the next getMib builds it again.
  	mib = null;
  }

	// true selects the inputs table, false the outputs table.
	public PointTable getTable(boolean input)
	{
		return input ? inputs() : outputs();
	}

/**
 * Network MIB
 */
  public String getObjectIdentifier() {  return "1.3.6.1.4.1.4131.1"; }

  // The address argument is ignored; ids come from one counter shared by every destination. The
  // counter is an int and wraps past Integer.MAX_VALUE to negative values.
  public int getNextReqid(InetAddress reqGenDeviceAddr) {
    int id;
    synchronized(reqIdSync) { id = reqId++; }
    return id;
  }

  
  public InetAddress getManagerIp() {
    // An empty address or one that cannot be resolved returns null.
    try {return InetAddress.getByName(getDefaultNetworkManagerIpAddress());}
    catch(Exception e) {return null;}
  }
  
  public boolean isCommActive() 
  {
  	// True whenever the send config has a comm object, whether or not that comm is started.
  	return getSendConfig().comm() != null;
  }

////////////////////////////////////////////////////////////////
// PointTable Interface
////////////////////////////////////////////////////////////////  
  public void registerIoObject(PointEntry ioObj) {
    // Settable points go into the inputs table and all others into outputs; unregister follows the
    // same rule so that an entry is removed from the table it was added to.
    if(ioObj.isSettablePoint()) {
      inputs.registerIoObject(ioObj);
    } else
      outputs.registerIoObject(ioObj);
  }
  
  public void unregisterIoObject(PointEntry ioObj) {
    if(ioObj.isSettablePoint()) {
      inputs.unregisterIoObject(ioObj);
    } else
      outputs.unregisterIoObject(ioObj);
   }

////////////////////////////////////////////////////////////////
// Snmp
////////////////////////////////////////////////////////////////

  /**
   * Return time since steady state in hundredths of a second
   */
  public long getTimeTick() {
    // Clock.ticks is in milliseconds, so dividing by 10 gives hundredths of a second; 12345 ms
    // after steady state gives 1234.
    long elapsedTime = (Clock.ticks() - startupTime) / 10; // convert to hundredths of a second
    if(elapsedTime < 0)
      elapsedTime = Clock.ticks(); // We rolled over, restart - possible clock change
    // Keeps the value within unsigned 32 bits. Note that subtracting 0xFFFFFFFF rather than 2^32
    // shifts the value by one at each wrap.
    while(elapsedTime > 0xFFFFFFFFL) {
      elapsedTime -= 0xFFFFFFFFL;
    }
    return elapsedTime;
  }

  // Requests and traps go out through the send comm; the receive and trap comms only listen.
  private NComm reqUcomm() { return (NComm) getSendConfig().comm(); }
  private NComm resUcomm() { return (NComm) getReceiveConfig().comm();  }
  private NComm trapUcomm() { return (NComm) getTrapConfig().comm(); }

////////////////////////////////////////////////////////////////
// Messaging
////////////////////////////////////////////////////////////////  
/**
   * Send a sync message through the comm layer.
   * This method blocks until a reply is returned.
   * 
   * @param requestMessage The NMessage to send
   * @return the Response as BNmessage 
   * @throws Exception
   */
  public NMessage sendSyncMessage(SnmpPDU requestMessage) throws Exception {
    // The destination is set from the PDU's own IP and port before sending.
    requestMessage.setAddress(new BIpAddress(requestMessage.getDestinationIp(), requestMessage.getRemotePort()));
    SnmpPDU respMessage = (SnmpPDU)reqUcomm().sendRequest(requestMessage);
    // The reply is stamped with the address it was sent to, so callers see the device as its
    // source.
    respMessage.setSourceIp(requestMessage.getDestinationIp());
    return respMessage;
  }

  public void sendAsyncMessage(SnmpPDU requestMessage) throws Exception {
    requestMessage.setAddress(new BIpAddress(requestMessage.getDestinationIp(), requestMessage.getRemotePort()));
    reqUcomm().sendMessage(requestMessage);
  }


/**
 * @param trapMessage
 */
public void sendTraps(SnmpPDU trapMessage) {
  try {
    // Traps go out only when request receiving is enabled; send errors are printed and swallowed.
    if(getSnmpReceiveRequests()) {
      trapMessage.setAddress(new BIpAddress(trapMessage.getDestinationIp(), trapMessage.getRemotePort()));
      reqUcomm().sendMessage(trapMessage);
    }
  } catch(Exception e) {e.printStackTrace();}
}

  public void atSteadyState()
  {
    // Uptime is counted from steady state, not from when the station started.
    startupTime = Clock.ticks();
    // A cold-start trap is sent only when a manager address is set; version 3 uses the v3 alarm
    // trap and any other version uses the generic trap.
    if(isCommActive() && getDefaultNetworkManagerIpAddress().length() > 0)
      if(getDefaultNetworkManagerSnmpVersion() != 3) GenericTrap.sendColdStart(this);
      else SnmpV3AlarmTrap.sendColdStart(this);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////  
	/**
	 * Show the MIB.  
	 * Export this and children using PointContainer interface
	 */
	public void spy(SpyWriter out) throws Exception
	{
		super.spy(out);
		
		// The tables are only shown while running, because they may be null before the service has
		// started.
		if (!isRunning()) return;

		out.startProps();
		out.trTitle("Snmp Alarm Table " + getEnterprise() + ".1.3", 2);
		out.endProps();
		alarms.spy(out);
		
		out.startProps();
		out.trTitle("Snmp Input Table" + getEnterprise() + ".1.4", 2);
		out.endProps();
		inputs.spy(out);

		out.startProps();
		out.trTitle("Snmp Output Table" + getEnterprise() + ".1.5", 2);
		out.endProps();
		outputs.spy(out);
		
		// Export all containers to SNMP
		PointContainer[] pcs = (PointContainer[])SnmpUtil.getDecendantsByClass(this, PointContainer.class);
		for(int i = 0; i < pcs.length; i++) 
			spyExport(out, pcs[i]);

		// Objects last
		if(objects.getArray().length > 0) {
			out.startProps();
			out.trTitle("Snmp Objects 1.3.6.1.4.1.4131.1.7", 2);
			out.endProps();
			objects.spy(out);
		}

		// MIB snapshot
		out.startProps();
		out.trTitle("Current Mib representation for this station", 4);
		out.endProps();
		getMib().spy(out);
	}
	
	public void spyExport(SpyWriter out, PointContainer pc) throws Exception {
		String name = ((BComponent)pc).getName();
		out.startProps();
		out.trTitle(name + " Input Table " + pc.getObjectIdentifier() + ".1", 2);
		out.endProps();
		pc.getTable(true).spy(out);
	
		out.startProps();
		out.trTitle(name + " Output Table" + pc.getObjectIdentifier() + ".2", 2);
		out.endProps();
		pc.getTable(false).spy(out);
	}
	
	////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  public static Lexicon  LEX = Lexicon.make(BSnmpNetwork.class);
	private AlarmTable alarms;
	private PointTable inputs;
	private PointTable outputs;
	private PointTable objects;
	private Object reqIdSync = new Object();
	
	private long startupTime = 0;

	// Static, so mibChanged on any instance clears the cache for all of them.
	private static TridiumMib mib = null;

	private int reqId = 0;
	

  // "req" gives UDP 161, "traps" gives 162, and anything else gives 0. Both port slots are then
  // limited to 0 through 4999.
  private static BServerPort initSnmpPort(String type)
	{
  	BServerPort port;
  	switch(type)
  	{
  		case "req":
  			port = new BServerPort(161, IpProtocol.UDP);
  			break;
  		case "traps":
  			port = new BServerPort(162, IpProtocol.UDP);
				break;
			default:
  			port = new BServerPort(0, IpProtocol.UDP);
				break;
		}
		Property slot = port.getProperty("publicServerPort"); 
  	port.setFacets(slot, BFacets.makeInt(null, 0, 4999, 10));
  	
  	slot = port.getProperty("localServerPort"); 
  	port.setFacets(slot, BFacets.makeInt(null, 0, 4999, 10));
  	
		return port;
	}

	public Logger getSnmpLog() {
		return log();
	}
	
}
