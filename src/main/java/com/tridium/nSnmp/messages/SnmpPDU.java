/*
 * Holds one SNMP message as an NMessage and converts it to and from its ASN.1 bytes. Outgoing
 * messages are built with the device constructor or the setters. encodeData then writes the
 * version, the community, the type-specific header and the binding list, recording a position
 * before each enclosed part and inserting its tag afterwards. Incoming messages go through
 * fromInputStream, which reads no version number, so version must already be set; it decides
 * whether a community string is read. v1 traps are decoded into the trap* fields but encoded from
 * enterprise, srcAddr, trapType, specificType and upTime, so the two sets are separate.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.snmptypes.ASNException;
import com.tridium.nSnmp.snmptypes.ASNInput;
import com.tridium.nSnmp.snmptypes.ASNOutput;
import com.tridium.nSnmp.snmptypes.SnmpConst;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.nSnmp.version3.vacm.BSnmpVACM;
import com.tridium.ndriver.comm.NMessage;

import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Vector;

import javax.baja.sys.BAbsTime;

public class SnmpPDU extends NMessage implements SnmpConst {
	 /** Parameterless constructor */
	public SnmpPDU() {   vars = new Vector<>(); }
	/**
	 * Leaves vars unset, so the binding list stays null until setVariableBindings or a decode
	 * fills it; scanVarBinds allows for that null.
	 */
	public SnmpPDU(int version) {
		this.version = version;
	}
	/**
	 * Prepares a request to the device: version, port, address and community come from the device.
	 * The request id is drawn from the network for that device address, so getTag can pair the
	 * reply with this request.
	 */
	public SnmpPDU(BSnmpDevice dev, int cmd) {

		snmpNet = dev.snmpNet();

		setVersion(dev.getVersion());
		int reqId = dev.snmpNet().getNextReqid(dev.getInetAddress());
		setReqid(reqId);
		setCommand(cmd);
		setRemotePort(dev.getPort());
		setDestinationIp(dev.getInetAddress());
		setCommunity(dev.getCommunity());
		vars = new Vector<>();

	}

	public void setFull(boolean full) {
			this.full = full;
	}

	public boolean isFull() {
			return full;
	}
	public void setVersion(int version) { this.version = version; }
	public void setCommand(int command) {  pduType = command; }
	public void setCommunity(String community) {   this.community = community; }
	public void setReqid(int reqId) {  this.reqId = reqId; }
	public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
	public void setErrindex(int errIndex) { this.errIndex = errIndex; }
	public void setErrstat(int errStat) { this.errStat = errStat; }
	public void setNonRepeaters(int nonRepeaters) { this.nonRepeaters = nonRepeaters; }
	public void setMaxRepetitions(int maxRepetitions) { this.maxRepetitions = maxRepetitions; }
	public void setTrapType(int trapType) { this.trapType = trapType; }
	public int getTrapType() { return trapType; }
	public void setSpecificType(int specificType) { this.specificType = specificType; }
	public int getSpecificType() { return specificType; }
	public void setUpTime(long upTime) { this.upTime = upTime; }
	public long getUpTime() { return upTime; }
	public void setEnterprise(SnmpOID enterprise) { this.enterprise = enterprise; }
	public SnmpOID getEnterprise() { return enterprise; }
	public void setDestinationIp(InetAddress destAddr) { this.destAddr = destAddr; }
	public void setSourceIp(InetAddress srcAddr) { this.srcAddr = srcAddr; }

	public int getRemotePort() {   return remotePort; }
	public int getCommand() {   return pduType; }
	public int getVersion() {   return version;  }
	public int getReqid() {  return reqId;  }
	public int getErrstat() {  return errStat; }
	public int getNonRepeaters() {  return nonRepeaters; }
	public int getMaxRepetitions() {  return maxRepetitions; }
	public int getErrindex(){  return errIndex; }
	public InetAddress getSourceIp() {  return srcAddr; }
	public InetAddress getDestinationIp() {   return destAddr; }
	/**
	 * Falls back to "public" when no community is set; encodeData reads the field directly and
	 * does not apply this default.
	 */
	public String getCommunity() {
		return (community != null) ? community : "public";
	}
	public byte[] getData() {  return encodeData(); }
	public Vector<SnmpVarBind> getVariableBindings() {   return vars;  }
	public void setVariableBindings(Vector<SnmpVarBind> v) {  vars = v; }
	public void clearVariableBindings() { vars.clear(); }
	public void addVariableBinding(SnmpVarBind varBind) {vars.addElement(varBind);}
	public String getTrapEnterprise() {
		if (trapEnterprise == null) return "null";
		return SnmpUtil.longArrayToString(trapEnterprise);
	}
	public void setTrapEnterprise(long[] trapEnterprise) { this.trapEnterprise = trapEnterprise; }
	public long[] getToSetTrapEnterprise() { return trapEnterprise; }
	public String getAgentAddr() {
		if (trapAgentAddr == null) return "null";
		return SnmpUtil.byteArrayToString(trapAgentAddr);
	}
	public byte[] getTrapAgentAddr() { return trapAgentAddr; }
	public void setTrapAgentAddr(byte[] trapAgentAddr) { this.trapAgentAddr = trapAgentAddr; }

	public String getGenericTrap() { return Integer.toString(trapGeneric); }

	public int getTrapGeneric() {   return trapGeneric;  }
	public void setTrapGeneric(int trapGeneric) {  this.trapGeneric = trapGeneric;  }

	public String getSpecificTrap() {   return Integer.toString(trapSpecific);  }
	public int getTrapSpecific() {   return trapSpecific;  }
	public void setTrapSpecific(int trapSpecific) {   this.trapSpecific = trapSpecific;  }

	public int getGenericTrapAsInt() {   return trapGeneric;  }
	public int getSpecificTrapAsInt() { return trapSpecific; }

	/**
	 * Shows the raw value followed by its BAbsTime rendering; until a v1 trap is decoded, the
	 * value is the object's creation time in milliseconds.
	 */
	public String getTrapTimeStamp() {  return Long.toString(trapTimeStamp) + "(" + BAbsTime.make(trapTimeStamp)+ ")"; }
	public long getRawTrapTimeStamp() { return trapTimeStamp; }
	public void setTrapTimeStamp(long trapTimeStamp) {  this.trapTimeStamp = trapTimeStamp; }

	/** Gets a unique key for the connection */
	public Object getTag() {
		// For example, a request sent to address A with reqId 7 and its response arriving from A
		// with reqId 7 produce equal TagObjects, because TagObject compares address and request id
		// only.
		TagObject tagObj =null;
		// responses are keyed by the source, requests by the destination
		if (isResponse()){
			tagObj = new TagObject(getSourceIp(), reqId);

		} else {
			tagObj = new TagObject(getDestinationIp(), reqId);
		}
		return tagObj;
	}

	/** Writes the encoded PDU to the stream */
	public boolean toOutputStream(OutputStream out) throws Exception {
		byte [] data = encodeData();
		out.write(data);

		// Always reports false after the write; binding encoding failures surface as
		// IllegalStateException from insertVariableBindings.
		return false;
	}

	public void fromInputStream(ASNInput in)
	{
		decodeData(in);
	}

	/**
	 * ASN exceptions are printed and swallowed, so a malformed message leaves the fields only
	 * partly filled and the caller gets no error.
	 */
	protected void decodeData(ASNInput in) {

		try {
			if (version != 3) {
				community = in.getString();
			}
			pduType = in.getCommand();
			decodeCommandBasedData(in);

			decodeVariableBindingList(in);
		} catch (ASNException e) {
			e.printStackTrace();
		}
	}

	/** decode command based attributes */
	private void decodeCommandBasedData(ASNInput in) throws ASNException {
		// Consumes the PDU length without using it; the fields that follow are read in a fixed
		// order that depends on pduType.
		in.readLength();		// Read the length of the pdu-data
		// determine pdu-type

		if (pduType == 164)	{

			// 164 is TRAP_V1 per translatePduType; its header carries enterprise, agent address,
			// generic and specific types and a timestamp instead of a request id.
			trapEnterprise = in.getObjectID();
			trapAgentAddr = in.getIpAddress();
			trapGeneric = in.getInt();
			trapSpecific = in.getInt();
			trapTimeStamp = in.getTimetick();
		} else { // non-v1 trap

			reqId = in.getInt();
			// 165 (GET_BULK_REQUEST) replaces error status and index with non-repeaters and
			// max-repetitions; every other non-trap type reads status and index.
			if (pduType == 165) {
				nonRepeaters = in.getInt();
				// negative non-repeaters are treated as zero
				 if (nonRepeaters < 0) {
					 nonRepeaters = 0;
				 }
				 maxRepetitions = in.getInt();
			} else {
				errStat = in.getInt();
				errIndex = in.getInt();
			}
		}
	}

	/** Decode the variable binding list */
	private void decodeVariableBindingList(ASNInput in) throws ASNException {
		int varLen = in.getSequenceLength();
		// maxPos marks the end of the binding list: with a list length of 20 and the position then
		// at 30, the loop stops once the position reaches 50.
		int maxPos = varLen + in.getPosition();
		vars = new Vector<>();

		while(maxPos >  in.getPosition()) {
			in.getSequenceLength(); // to update the position of ASNInput

			// Each binding's own sequence header has already been consumed, so SnmpVarBind parses
			// from the start of the OID.
			vars.addElement(new SnmpVarBind(in));
		}
	}
	/** Create packet from PDU data */
	protected byte [] encodeData()
	{
		ASNOutput out = new ASNOutput();

		//insert SNMP version
		out.addInt(version);

		//insert SNMP community
		out.addString(community);

		//skip the pdu tag position
		int pduPos = out.getPosition();

		// decide the command based portion of the pdu
		insertCommandBasedData(out);

		// The PDU tag is inserted at pduPos before the outer tag at position 0, so the outer tag
		// encloses version, community and the already tagged PDU.
		insertEndTags(out, pduPos);
		return out.getBytes();
	}

	public boolean isDiscoveryMode () {
		return false;
	}

	/** check the command and insert finally */
	protected void insertCommandBasedData(ASNOutput out) {

		if (pduType == 164)	{
			// For a v1 trap, enterprise and srcAddr must be set before encoding; the decoded
			// trapEnterprise and trapAgentAddr are not used here.
			out.addObjectId(enterprise.toValue());
			out.addIpAddress(srcAddr.getAddress());
			out.addInt(trapType);
			out.addInt(specificType);
			out.addTimeticks(upTime);
		} else {
			out.addInt(reqId);
			if (pduType == 165) {
				out.addInt(nonRepeaters);
				out.addInt(maxRepetitions);
			} else {
				out.addInt(errStat);
				out.addInt(errIndex);
			}
		}
		// Bindings follow the header for every PDU type, including v1 traps.
		insertVariableBindings(out);
	}

	/** insert the tags for pdu and message */
	private void insertEndTags(ASNOutput out, int pduPos) {
		out.insertTag(pduType, pduPos);
		out.insertTag(48, 0);
	}
	/** insert all variable bindings */
	protected void insertVariableBindings(ASNOutput out) {

		// Any failure while encoding bindings is rethrown, so no partly encoded message is sent.
		boolean hasAtleastOneVariableBinding = false;
		try {
			// The list position is captured before any binding is written, so the list tag
			// encloses them all, even when every binding is skipped or denied.
			int varBindListPos = out.getPosition();
			SnmpVarBind[] varBinds = new SnmpVarBind[vars.size()];
			// Encoding works on a snapshot array of the bindings rather than on the vector itself.
			vars.copyInto(varBinds);
			BSnmpVACM vacm = BSnmpVACM.getBSnmpVACMinstance();
			boolean access;
			for (int i = 0; i < varBinds.length; i++) {
				access = true;
				// For version 3, PDU types 167 and 169 pass each binding's OID through the VACM
				// check; a binding that is denied is left out of the encoding entirely.
				if ((version == 3) &&
					((pduType == 167) || (pduType == 169))) {
					access = vacm.isAccessAllowed(this, varBinds[i].getObjectID(), false);
				}

				if (access) {
					// Each binding records its own start, so it gets its own tag inside the list
					// tag.
					int varBindPos = out.getPosition();
					// skip incomplete variable bindings
					if ((varBinds[i] == null) || (varBinds[i].getObjectID() == null) || (varBinds[i].getVariable() == null)) {
						// A skipped binding writes nothing and gets no tag, so the list simply has
						// one entry fewer.
						continue;
					}
					out.addObjectId(varBinds[i].getObjectID().toValue());
					varBinds[i].getVariable().encode(out);
					// add tag for a single variable binding
					out.insertTag(48, varBindPos);
				}
			}
			// add tag for the variable binding list
			out.insertTag(48, varBindListPos);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns as string somthing that represents the object
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("version: ").append(version);
		sb.append("\ncommunity: ").append(community);
		sb.append("\npdu type: ").append(translatePduType(pduType));

		if (pduType == 164) {
			sb.append("\nenterprise: ").append(enterprise);
			sb.append("\nsrcAddr: ").append(srcAddr);
			sb.append("\ntrapType: ").append(trapType);
			sb.append("\nspecificType: ").append(specificType);
			sb.append("\nupTime: ").append(upTime);
		} else {
			sb.append("\nreqId: ").append(reqId);

			if (pduType == 165) {
				 sb.append("\nnonRepeaters: ").append(nonRepeaters);
				 sb.append("\nmaxRepetitions: ").append(maxRepetitions);
			} else {
				 // Error status and index are printed only when errStat is non-zero.
				 if (errStat != 0) {
					 sb.append("\nerrStat: ").append(translateErrorStatus(errStat));
					 sb.append("\nerrIndex: ").append(errIndex);
				 }
			}
		}
		sb.append("\nvariables:\n");
		scanVarBinds(sb);
		return sb.toString();
	}

	/** The handy debug method */
	public String printVarBinds() {
		StringBuffer sb = new StringBuffer();
		scanVarBinds(sb);
		return sb.toString();
	}

	public SnmpVarBind[] getVaribleBindingArray() {
		SnmpVarBind[] vbs = new SnmpVarBind[vars.size()];
		vars.copyInto(vbs);
		return vbs;
	}

	public boolean isResponse() {
		// 162 and 168 map to GET_RESPONSE and REPORT in translatePduType; getTag uses this to
		// decide between the source and destination address.
		return (pduType == 162 || pduType == 168);
	}

	private void scanVarBinds(StringBuffer sb) {
		// vars can be null here when the PDU was built with the version-only constructor and
		// nothing has set the list.
		if (vars != null) {
			for (int i = 0; i < vars.size(); i++) {
				if (vars.elementAt(i) != null) {
					sb.append(vars.elementAt(i)).append("\n");
				}
			}

		}

	}

	/** Translates the pduType to a string*/
	public static String translatePduType(int typ) {
		switch(typ) {
			case 160:      return "GET_REQUEST";
			case 161:      return "GET_NEXT_REQUEST";
			case 162:      return "GET_RESPONSE";
			case 163:      return "SET_REQUEST";
			case 164:      return "TRAP_V1";
			case 165:      return "GET_BULK_REQUEST";
			case 166:      return "INFORM_REQUEST";
			case 167:      return "TRAP_V2";
			case 168:      return "REPORT";
			// Only the low byte is shown for unknown types: 300 gives 300 & 0xff = 44, printed as
			// "Unknown 0x2c".
			default: return "Unknown 0x" + Integer.toString(typ&0xff, 16);
		}
	}

	public String toTraceString() {
			String pduData = "\n ReqID ==> " + reqId;
			pduData += "\n Var Bind ==> " + getVariableBindings();
			pduData += "\n pduType ==> " + getCommand();
			pduData += "\n isResponse ==> " + isResponse();
			pduData += "\n source IP ==> " + getSourceIp();
			pduData += "\n destination IP ==> " + getDestinationIp();
			pduData += "\n Remote Port ==> " + getRemotePort();
			pduData += "\n Remote Port ==> ";

			return pduData;
	}

	/** Translates the errorStatus to a string*/
	public static String translateErrorStatus(int errStat) {
		switch(errStat) {
			case 0:			return "no error";
			case 1:			return "too big";
			case 2:			return "no such name";
			case 3:			return "bad value";
			case 4:			return "readonly";
			case 5:	 		return "general error";
			case 6:			return "no access";
			case 7:			return "wrong type";
			case 8:			return "wrong length";
			case 9:			return "wrong encoding";
			case 10:		return "wrong value";
			case 11:		return "no creation";
			case 12:		return "inconsistent value";
			case 13:		return "resource unavailable";
			case 14:		return "commit failed";
			case 15:		return "undo failed";
			case 16:		return "authorization error";
			case 17:		return "not writable";
			case 18:		return "inconsistent name";
			case 128:		return "no such object";
			case 129:		return "no such instance";
			case 130:		return "end of mib view";
			default: return "unknown";
		}
	}

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////


	/** The IP address of the destination */
	private InetAddress destAddr = null;

	/** The IP address of the soucre */
	protected InetAddress srcAddr = null;

	/** The SNMP version number */
	protected int version = -1;

	/** The SNMP community string */
	private String community = null;

	/** The PDU type */
	protected int	pduType = 0;

	//Defaults

	/** Non-Repeaters **/
	protected int	nonRepeaters = 0;

	/** Max-Repetitions **/
	protected  int	maxRepetitions = 0;

	/** The error index */
	protected int	errIndex = 0;

	/** The error status */
	protected int	errStat = 0;

	/** remote port  of the destination */
	private int remotePort = 0;

	/** The request ID */
	protected int	reqId = 0;

	/** a place holder for uptime */
	protected long upTime = 0L;

	/** The trap type */
	protected int trapType = 0;

	/** the specific trap type */
	protected int 	specificType = 0;

	protected SnmpOID	 enterprise;

	/** The variables within this PDU */
	private Vector<SnmpVarBind> vars;

	/**
	 * Set and read only through setFull and isFull in this class.
	 */
	private boolean full = false;

	/**
	 * Filled when a v1 trap is decoded; encoding uses enterprise instead.
	 */
	private long trapEnterprise [] =  null ;

	private byte[]  trapAgentAddr =  null ;

	private int 	trapGeneric = 0;

	private int 	trapSpecific = 0;

	/**
	 * Holds the construction time in milliseconds until a v1 trap decode overwrites it with the
	 * timetick value.
	 */
	private long	trapTimeStamp = System.currentTimeMillis();

	/**
	 * Set only by the device constructor.
	 */
	private  BSnmpNetwork snmpNet = null;

	/**
	 * Key returned by getTag; the hash is the address hash plus reqId, consistent with equals
	 * comparing both.
	 */
	private static class TagObject {
			public TagObject(InetAddress address, int reqId) {
				this.address = address;
				this.reqId = reqId;
		}

		@Override
		public boolean equals(Object obj) {
			if ((address.equals(((TagObject) obj).address)) &&
				(reqId == ((TagObject) obj).reqId)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return address.hashCode() + reqId;
		}

		@Override
		public String toString() {
			return "IPAddress ==> " + address.toString() + ", ReqId ==> " + reqId;
		}

		private InetAddress address;
		private int reqId;
	}
}
