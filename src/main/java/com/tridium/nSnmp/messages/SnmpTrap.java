/*
 * Builds an outgoing SNMP trap addressed to a network manager, taking destination, port, version
 * and community from the network's defaults or from a recipient's configuration. Both constructors
 * finish in init. For configured versions 2 and 3, init first adds the uptime and trap OID
 * bindings, then sets the wire version, the PDU type and the v1 header fields. Callers may add
 * more bindings before send, which stamps the port and uptime and hands the trap to the network.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.datatypes.BNetworkManagerConfiguration;
import com.tridium.nSnmp.services.BSnmpRecipient;
import com.tridium.nSnmp.snmptypes.SnmpInt;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;

import java.net.InetAddress;

import javax.baja.sys.Sys;

public class SnmpTrap extends SnmpPDU {

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
	/** Construct from snmpNet and genericType and specific type*/
	public SnmpTrap(BSnmpNetwork snmp, int genericType, int specificType) {
		this.genericType = genericType;
		// Assigns this class's private specificType, which hides the inherited field; init copies
		// it into the PDU through setSpecificType.
		this.specificType = specificType;
		this.snmp = snmp;

		// use the network's default manager properties
		managerIp = snmp.getManagerIp();
		port = snmp.getDefaultNetworkManagerTrapsPort();
		snmpVersion = snmp.getDefaultNetworkManagerSnmpVersion();
		community = snmp.getDefaultNetworkManagerTrapsCommunity();
		init();
	}

	/** Construct from recipient and generic type and and specific type*/
	public SnmpTrap(BSnmpRecipient recipient, int genericType, int specificType) {
		this.genericType = genericType;
		this.specificType = specificType;
		snmp = recipient.snmp();
		BNetworkManagerConfiguration cnfig = recipient.getNetworkManagerConfig();
		managerIp = cnfig.getManagerIp();
		port = cnfig.getNetworkManagerTrapsPort();
		snmpVersion = cnfig.getNetworkManagerSnmpVersion();
		community = cnfig.getNetworkManagerTrapsCommunity();
		init();
	}

///////////////////////////////////////////////////////////////////////////
// Initialization
///////////////////////////////////////////////////////////////////////////
	/** Initialization method */
	private void init() {
		// These two bindings are added before any caller variables, so they always lead the list.
		if ((snmpVersion == 2) ||
			(snmpVersion == 3)) {
			// Add a string Variable for SysUpTime
			addStringVariable("1.3.6.1.2.1.1.3.0", "" + snmp.getTimeTick());
			if (genericType != SnmpTrap.ENTERPRISE_SPECIFIC) {
				// Generic types map to an OID suffix one higher: LINK_DOWN (2) gives
				// 1.3.6.1.6.3.1.1.5.3.
				addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.6.3.1.1.4.1.0"), new SnmpOID("1.3.6.1.6.3.1.1.5." + (genericType + 1))));
			}
			else {
				addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.6.3.1.1.4.1.0"), new SnmpOID("1.3.6.1.4.1.4131.1.8.1")));
			}
		}

		// Configured version 2 is written as version number 1; anything other than 2 or 3 becomes
		// a v1 trap (164) with version 0.
		switch (snmpVersion) {
		case 2:
			setVersion(1);
			setCommand(167);
			break;
		case 3:
			setVersion(3);
			setCommand(167);
			break;
		default:
			setVersion(0);
			setCommand(164);
		}
		setCommunity(community);

		try {
			// Generic types from COLD_START to EGP_NEIGHBOR_LOSS use the first enterprise OID;
			// ENTERPRISE_SPECIFIC and out-of-range values use the second.
			setEnterprise(new SnmpOID((genericType < SnmpTrap.ENTERPRISE_SPECIFIC && genericType >= SnmpTrap.COLD_START) ?
						  "1.3.6.1.2.1.11" : "1.3.6.1.4.1.4131.1"));
			setSourceIp(Sys.getLocalHost(managerIp));
			setDestinationIp(managerIp);

			setTrapType(genericType);
			setSpecificType(specificType);
		} catch (Exception e) {
			// A failure is only logged, so the trap may be left without enterprise, addresses or
			// trap types.
			if (snmp != null) {
				snmp.log().severe("Unable to create SnmpTrap - " + e.toString());
			}
		}
	}
///////////////////////////////////////////////////////////////////////////
// Sending
///////////////////////////////////////////////////////////////////////////
	/** send this trap packet */
	public synchronized void send() {
		try {
			// Port and uptime are set at send time, so upTime reflects the moment of sending,
			// while the uptime binding keeps the value taken in init.
			setRemotePort(port);
			setUpTime(snmp.getTimeTick());
			snmp.sendTraps(this);
		} catch (Exception e) {
			if (snmp != null) {
				snmp.log().severe("Unable to send SnmpTrap - " + e.toString());
			}
		}
	}

///////////////////////////////////////////////////////////////////////////
// Managing Variables
///////////////////////////////////////////////////////////////////////////
	/** add a string variable */
	public void addStringVariable(String sOid, String value) {
		SnmpOID oid = new SnmpOID(sOid);
		SnmpVar var = new SnmpString(value);
		addVariableBinding(new SnmpVarBind(oid, var));
	}

	/** add an int variable */
	public void addIntegerVariable(String sOid, int value) {
		SnmpOID oid = new SnmpOID(sOid);
		SnmpVar var = new SnmpInt(value);
		addVariableBinding(new SnmpVarBind(oid, var));
	}

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
	/** Port */
	private int port = 162;

	/** Destination IP */
	private InetAddress managerIp;

	/** Snmp version */
	private int snmpVersion;

	/** Generic Type */
	protected int genericType;

	/** Specifc Type */
	private int specificType;

	/** Community */
	private String community;

	protected BSnmpNetwork snmp;


	/**
	 * Generic trap numbers; LINK_UP is 3 and AUTHENTICATION_FAILURE 4 despite the declaration
	 * order. init relies on 0 to 6 both for the OID suffix and for the enterprise choice.
	 */
	public static final int COLD_START =  0;
    public static final int WARM_START = 1;
    public static final int LINK_DOWN = 2;
    public static final int AUTHENTICATION_FAILURE = 4;
    public static final int LINK_UP = 3;
    public static final int EGP_NEIGHBOR_LOSS = 5;
    public static final  int ENTERPRISE_SPECIFIC = 6;
}
