package com.tridium.nSnmp.version3.securityModel.usmUser;

import com.tridium.nSnmp.BSnmpAgent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * The BUsmUserTable is the container of all USM users.
 */
public class BUsmUserTable extends BComponent {   

	//region Type
	@Override
	public Type getType() { return TYPE; } 

	public static final Type TYPE = Sys.loadType(BUsmUserTable.class);
	//endregion Type
 
	@Override
	public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
		// Each added user is stamped with an engine ID built from this host's current address, in
		// uppercase hex, before the add goes through.
		if (value instanceof BUsmUser) 
			((BUsmUser)value).setEngineID(BUsmUserTable.engineIdDisplay(createLocalEngineID()));
		super.checkAdd(name, value, flags, facets, cx);
	}

	public void added(Property p, Context cx) {
		super.added(p, cx);
	}

	public void renamed(Property p, String oldName, Context cx)
	{
		super.renamed(p, oldName, cx);
	}

	public void removed(Property property, BValue value, Context context) {
		super.removed(property, value, context);
	}

	/**
	 * The match ignores case, and the last matching child wins if several names differ only in
	 * case. Returns null when none match.
	 */
	public BUsmUser getUser(String userName) {
		BUsmUser usmUser = null;
		BUsmUser user;
		BComponent[] usmUsers = getChildComponents();
		for (int j=0; j < usmUsers.length; j++) {
			if (usmUsers[j] instanceof BUsmUser) {
				user = (BUsmUser)usmUsers[j];
				if (user.getName().equalsIgnoreCase(userName))
					usmUser = user;
			} 
		}
		return usmUser;
	}

	//Only legal under an SNMP agent.
	public boolean isParentLegal(BComponent parent) {
		return (parent instanceof BSnmpAgent);
	}
	/**
	 * Looks up the static table that BUsmUser.changed fills; returns null for an address that was
	 * never registered.
	 */
	public static BUsmUser getUserforTrap(String ipAddress) {
		return usmUsersTablewithIpAddress.get(ipAddress);
		
	}
	
	public static Map<String, BUsmUser> getUsmUserForTrapTable() {
		return usmUsersTablewithIpAddress;
	}

	
	public static BUsmUserTable getUsmUserTable() {
		return usmUsersTable;
	}

	public static void setUsmUserTable(BUsmUserTable usmUserTable) {
		BUsmUserTable.usmUsersTable = usmUserTable;
	}
	
	/**
	 * Builds a local engineID from the enterprise identifier and the current IPv4 address.
	 * 
	 * @return A byte array representing a local engineId.
	 */
	public byte[] createLocalEngineID() {
		// Layout: 4 enterprise bytes with the top bit set, a format byte, then 4 address bytes.
		// Bytes 9 to 11 stay zero, so an IPv4 address fills 5 to 8 and the loop stops when j
		// reaches 4.
		byte[] engineID = new byte[12];

		int enterpriseID = 4131;

		engineID[0] = (byte) (0x80 | ((enterpriseID >> 24) & 0xFF));
		engineID[1] = (byte) ((enterpriseID >> 16 ) & 0xFF);
		engineID[2] = (byte) ((enterpriseID >> 8 ) & 0xFF);
		engineID[3] = (byte) (enterpriseID & 0xFF);

		// format marker; bytes 5-8 hold the current IPv4 address
		engineID[4] = (byte) 0x80;

		byte[] address = null; 
		
		address = getCurrentIp().getAddress();
		
		int i,j;
		for (i = 5, j = 0; i < 12 && j < 4; i++, j++)
			engineID[i] = address[j];

		return engineID;
	}

	/**
	 * Creates a hex string representation of engineID byte array.
	 *
	 * @param engineIdBytes byte array representation of the serialized engineID.
	 * @return A string representation of the engineID.
	 */
	private static String engineIdDisplay(byte[] engineIdBytes) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < engineIdBytes.length; i++) {
			// Masking with 0xFF keeps negative bytes to two digits, so 0x80 prints as "80" and not
			// as a sign-extended value.
			sb.append(String.format("%02X", 0xFF & engineIdBytes[i]));
		}

		return sb.toString().trim();
	}

	/**
	 * Obtains the first IPv4 address of the host system that is neither link-local nor loopback.
	 * 
	 * @return {@link java.net.InetAddress} object representing the current IP address, or the
	 *         loopback address if none is found, as in SnmpV3Message, so that users and messages
	 *         carry the same engine ID.
	 */
	private InetAddress getCurrentIp() {
		try {
			// Interfaces are scanned in the order the platform reports them, so on a multi-homed
			// host the chosen address depends on that order.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();
				for (Enumeration<java.net.InetAddress> nias = ni.getInetAddresses(); nias.hasMoreElements();) {
					InetAddress ia = nias.nextElement();
					if (!ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && ia instanceof Inet4Address)
						return ia;
				}
			}
		} catch (SocketException e) {
			throw new RuntimeException("unable to get current IP " + e.getMessage());
		}
		return InetAddress.getLoopbackAddress();
	}


	private static BUsmUserTable usmUsersTable ;
	/**
	 * Static, so it is shared by every table and agent in the VM, and Hashtable rejects null keys
	 * and values.
	 */
	private static Map<String, BUsmUser> usmUsersTablewithIpAddress = new Hashtable<String, BUsmUser>();
}
