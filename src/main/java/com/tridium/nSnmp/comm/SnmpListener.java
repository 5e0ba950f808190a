/*
 * Handles each SNMP message passed to receiveMessage for one network. receiveMessage first works
 * out an access level from the source address and community. It then hands SNMPv3 non-trap
 * messages to the v3 communicator; for everything else it builds a reply with prepareResponse and
 * sends it back through sendResponse. Get, get-next, get-bulk and set requests are answered from
 * the network's MIB, and SNMPv3 bindings are also checked against the VACM. Incoming traps become
 * named facets plus a text description, raised as an alert on the matching device. The only state
 * is the network reference given at construction.
 */
package com.tridium.nSnmp.comm;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.alarm.BTrapType;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.snmptypes.SnmpExceptionVar;
import com.tridium.nSnmp.snmptypes.SnmpInt;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.nSnmp.version3.BSnmpV3Communicator;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;
import com.tridium.nSnmp.version3.vacm.BSnmpVACM;
import com.tridium.nSnmp.version3.vacm.VacmException;
import com.tridium.ndriver.comm.ICommListener;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NMessage;

import java.util.Vector;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;

/**
 * The SnmpListener class receives and processes the SNMP messages
 * received for an SNMP network.
 */
public class SnmpListener implements ICommListener
{
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////

/**
 * Create listener
 */
    public SnmpListener( BSnmpNetwork snmpNetwork )
    {
        // All logging, MIB access, lexicon lookups, community and source settings, device lookup
        // and sending go through this network, so it must be non-null before any message arrives.
        this.snmp = snmpNetwork;
    }

/////////////////////////////////////////////////////////////////
// ICommListener Interface
/////////////////////////////////////////////////////////////////

/**
 * Entry point for receiving and processing messages.
 */
    public void receiveMessage( NMessage nMsg )
    {
        // The cast throws ClassCastException for a message that is not an SnmpPDU; the null check
        // below covers only a null argument.
        SnmpPDU receivedData = (SnmpPDU) nMsg;
        SnmpPDU resp = null;
        if( receivedData != null )
        {
            // The access level is worked out for every message before the version check, but only
            // the non-v3 path (which includes v3 traps) passes it on; messages handed to the v3
            // communicator do not use it.
            int access = checkReceivedRequest( receivedData );

            // special treatment for SNMPv3 Messages (except v2 traps / 167)
            if( receivedData.getVersion() == 3
                    && ( (receivedData.getCommand() & 0xFF) != 167 )
                    )
            {
                // The v3 communicator builds and sends its own reply, so resp stays null here and
                // sendResponse is skipped for these messages.
                BSnmpV3Communicator snmpCommunicator = BSnmpV3Communicator.getBSnmpV3CommunicatorInstance( this.snmp );
                snmpCommunicator.sendResponseMessage( (SnmpV3Message) ( receivedData ), this );
            }
            else
            {
                // Traps, requests refused for their access level and unprocessable commands come
                // back as null, which means no reply is sent.
                resp = prepareResponse( receivedData, access );
            }

            if( resp != null )
            {
                sendResponse( receivedData, resp );
            }
        }
    }

    /**
     * Copies the SNMPv3 header of a request into a fresh response, so the reply carries the same
     * message ID, maximum size, flags, security model, engine ID, boots, time, user and context as
     * the request. The security level is the two low bits of msgFlags, which in SNMPv3 are the
     * authentication and privacy flags: flags 0x07 give level 3 and 0x05 give level 1, and the
     * reportable bit 0x04 is dropped.
     */
    private void fetchPduData( SnmpV3Message pdu, SnmpV3Message resp )
    {
        int msgID = pdu.getMsgID();
        int msgMaxSize = pdu.getMsgMaxSize();
        byte msgFlags = pdu.getMsgFlag();
        int msgSecurityModel = pdu.getMsgSecurityModel();
        byte[] msgAuthoritativeEngineID = pdu.getMsgAuthoritativeEngineID();
        int msgAuthoritativeEngineBoots = pdu.getMsgAuthoritativeEngineBoots();
        int msgAuthoritativeEngineTime = pdu.getMsgAuthoritativeEngineTime();
        String userName = pdu.getUserSecurityName();
        byte[] contextId = pdu.getContextId();
        String contextName = pdu.getContextName();

        resp.setMsgID( msgID );
        resp.setMsgMaxSize( msgMaxSize );
        resp.setMsgFlag( msgFlags );
        resp.setSecurityLevel( msgFlags & 0x03 );
        resp.setMsgSecurityModel( msgSecurityModel );
        resp.setMsgAuthoritativeEngineID( msgAuthoritativeEngineID );
        resp.setMsgAuthoritativeEngineBoots( msgAuthoritativeEngineBoots );
        resp.setMsgAuthoritativeEngineTime( msgAuthoritativeEngineTime );
        resp.setUserSecurityName( userName );
        resp.setContextId( contextId );
        resp.setContextName( contextName );
    }

/**
 * Builds the response for a received PDU, or null if none is to be sent.
 */
    public SnmpPDU prepareResponse( SnmpPDU receivedData, int access )
    {
        // resp stays null on every path that should not answer: traps, requests refused for their
        // access level, unknown commands and exceptions.
        SnmpPDU resp = null;
        // A request flagged as full is answered at once with error status 1 and index 0, without
        // looking at its bindings; see the else branch at the end.
        if( !receivedData.isFull() )
        {
            try
            {
                int version = receivedData.getVersion();
                // A v3 message with no variable bindings is answered by reusing the received
                // object itself. Its engine ID, boots, time and authentication and privacy
                // parameters are cleared, and one usmStatsUnknownEngineIDs binding with the
                // integer value 7 is added. No access check is made and the command is not
                // examined for this case.
                if( version == 3
                        && receivedData.getVariableBindings().size() == 0
                        )
                {
                    // process a submitted version 3 message header
                    SnmpV3Message received_v3_data = (SnmpV3Message) receivedData;
                    received_v3_data.setMsgID( ( (SnmpV3Message) receivedData ).getMsgID() );
                    received_v3_data.setMsgAuthoritativeEngineID( null );
                    received_v3_data.setMsgAuthoritativeEngineBoots( 0 );
                    received_v3_data.setMsgAuthoritativeEngineTime( 0 );
                    received_v3_data.setMsgAuthenticationParameters( null );
                    received_v3_data.setMsgPrivacyParameter( null );
                    // report usmStatsUnknownEngineIDs
                    received_v3_data.addVariableBinding(
                            new SnmpVarBind(
                                    new SnmpOID( "1.3.6.1.6.3.15.1.1.4.0" ), new SnmpInt( 7 ) )
                    );
                    // Returning here bypasses the command switch; when called from receiveMessage,
                    // this object is then sent back through sendResponse, which sets command 162
                    // on it.
                    return received_v3_data;
                }

                // Masking keeps only the low eight bits, so a tag held as a negative signed byte
                // value such as -96 compares as 160.
                int command = receivedData.getCommand() & 0xFF;
                switch( command )
                {
                    case 160: // get request
                    {
                        // Get, get-next and get-bulk need any access level other than NO_ACCESS; a
                        // refused request gets no reply at all rather than an error PDU.
                        if( access != NO_ACCESS )
                        {
                            resp = processGet( receivedData );
                        }
                        break;
                    }
                    case 161: // get next request
                    {
                        if( access != NO_ACCESS )
                        {
                            resp = processGetNext( receivedData );
                        }
                        break;
                    }
                    case 163: // set request
                    {
                        // Set needs READ_WRITE, so a set sent with the read-only community is
                        // dropped without a reply.
                        if( access == READ_WRITE )
                        {
                            resp = processSet( receivedData );
                        }
                        break;
                    }
                    case 164: // v1 trap
                    {
                        // Version 1 traps always pass 0 as the version, whatever getVersion
                        // reports, so processTrap takes its v1 branch. Traps are processed
                        // regardless of the access level and never produce a reply.
                        processTrap( receivedData, 0 );
                        break;
                    }
                    case 165: // get bulk request
                    {
                        if( access != NO_ACCESS )
                        {
                            resp = processBulkRequest( receivedData );
                        }
                        break;
                    }
                    case 167: // v2 trap
                    {
                        // v2 traps pass the PDU's own version: 0 would select the v1 branch, 1 the
                        // v2c branch, and any other value, such as 3, the v3 branch of
                        // processTrap.
                        processTrap( receivedData, receivedData.getVersion() );
                        break;
                    }
                    default:
                    {
                        // Any other tag, including responses such as 162, is only logged and left
                        // unanswered.
                        snmp.getSnmpLog().info(
                                "Received Unprocessable SNMP request (Command: " +
                                        receivedData.getCommand() + ")" );
                    }
                }
            }
            catch( Throwable e )
            {
                // Any failure while processing is logged and leaves resp null, since each case
                // assigns resp only after its process call returns, so the request gets no reply.
                e.printStackTrace();
                snmp.getSnmpLog().severe(
                        "Exception processing pdu:" + e.getMessage() );
            }
        }
        else
        {
            // The empty response has the request's class, and for v3 requests it carries a copy of
            // the request header.
            resp = createSnmpResponseObject( receivedData );
            resp.setErrstat( 1 ); // too big
            resp.setErrindex( 0 );
        }
        return resp;
    }

    /**
     * Builds the trap data and text and issues a trap alert on the source device.
     */
    private void processTrap( SnmpPDU pdu, int version )
    {
        // map collects the name and value pairs that become the alert's facets, and sb collects
        // the human-readable text; both are filled side by side so the text and the facets
        // describe the same fields.
        TrapData map = new TrapData();
        StringBuffer sb = new StringBuffer();
        SnmpVarBind[] vbs = pdu.getVaribleBindingArray();
        // In every branch the device is looked up by source IP, and a trap from an address with no
        // matching device returns before anything is issued.
        BSnmpDevice dev = null;
        if( version == 0 )
        {
            dev = snmp.findDevice( pdu.getSourceIp() );
            if( null == dev )
            {
                return; // ignore messages from unrecognized devices
            }
            // A v1 trap is matched by its enterprise OID together with its generic and specific
            // trap numbers.
            BTrapType trap =
                    dev.getTraps().getTrapTypeByGenericSpecific(
                            pdu.getTrapEnterprise(), pdu.getGenericTrapAsInt(), pdu.getSpecificTrapAsInt() );
            if( trap != null )
            {
                map.put( makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make( insertLineFeeds(
                                localizeText( "rcvTraps.strings.recognizedV1" ) + " " + dev.getName()
                                        + "(" + pdu.getSourceIp() + ")" ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.name" ) ),
                        BString.make( insertLineFeeds( trap.getTrapName() ) ) );

                sb.append( insertLineFeeds(
                        localizeText( "rcvTraps.strings.recognizedV1" ) + " " + dev.getName()
                                + "(" + pdu.getSourceIp() + "): " ) + "\n" );
                sb.append( localizeText( "rcvTraps.strings.name" ) + "= "
                        + insertLineFeeds( trap.getTrapName() ) + "; " + "\n" );
                sb.append( localizeText( "rcvTraps.strings.variables" ) + "=" + " " + "\n" );
                // Variables are named by position: binding i takes the i-th name of the trap type,
                // and bindings past the end of that list are keyed by the localized variables text
                // plus _i, with the OID added to the facet value. For example, with names {a, b}
                // and three bindings, the facets are a, b and the variables text followed by _2.
                String[] variables = trap.getVariables();

                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    // Each binding after the first is separated from the previous one in the text
                    // by a comma and a line feed.
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }

                    SnmpOID oid = vbs[i].getObjectID();
                    SnmpVar var = vbs[i].getVariable();
                    if( i < variables.length )
                    {
                        sb.append( variables[i] );
                        sb.append( insertLineFeeds(
                                "= " + var.toStringValue() + " (" +
                                        localizeText( "rcvTraps.strings.oid" ) + ": " +
                                        oid.toString() + ")" ) );
                        // TrapData.put does not look for an existing key, so two bindings given
                        // the same name add that key twice.
                        map.put( makeValidName( variables[i] ),
                                BString.make( insertLineFeeds( var.toStringValue() ) ) );
                    }
                    else
                    {
                        sb.append( localizeText( "rcvTraps.strings.variables" ) + "_" + i );
                        sb.append( insertLineFeeds(
                                "= " + var.toStringValue() + " (" +
                                        localizeText( "rcvTraps.strings.oid" ) + ": " +
                                        oid.toString() + ")" ) );
                        map.put( makeValidName( localizeText( "rcvTraps.strings.variables" ) + "_" + i ),
                                BString.make( insertLineFeeds( var.toStringValue() + " (" +
                                        localizeText( "rcvTraps.strings.oid" ) + ": " +
                                        oid.toString() + ")" ) ) );
                    }
                }

                // The header facets (description, reference, enterprise, agent address, generic,
                // specific, timestamp) follow the variables; the text repeats them, with the
                // details part enclosed in brackets.
                map.put( makeValidName( localizeText( "rcvTraps.strings.description" ) ),
                        BString.make( insertLineFeeds( trap.getDescription() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.reference" ) ),
                        BString.make( insertLineFeeds( trap.getReference() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.enterprise" ) ),
                        BString.make( insertLineFeeds( pdu.getTrapEnterprise() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.agentAddr" ) ),
                        BString.make( insertLineFeeds( pdu.getAgentAddr() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.generic" ) ),
                        BString.make( insertLineFeeds( pdu.getGenericTrap() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.specific" ) ),
                        BString.make( insertLineFeeds( pdu.getSpecificTrap() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.timestamp" ) ),
                        BString.make( insertLineFeeds( pdu.getTrapTimeStamp() ) ) );

                sb.append( "; " + "\n" + localizeText( "rcvTraps.strings.description" ) + "= "
                        + insertLineFeeds( trap.getDescription() ) + "; " + "\n" );
                sb.append( localizeText( "rcvTraps.strings.reference" ) + "="
                        + insertLineFeeds( trap.getReference() ) + "; " + "\n" );
                sb.append( "[" + localizeText( "rcvTraps.strings.details" ) + "= " + "\n" );
                sb.append( localizeText( "rcvTraps.strings.enterprise" ) + ": "
                        + insertLineFeeds( pdu.getTrapEnterprise() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.agentAddr" ) + ": "
                        + insertLineFeeds( pdu.getAgentAddr() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.generic" ) + ": "
                        + insertLineFeeds( pdu.getGenericTrap() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.specific" ) + ": "
                        + insertLineFeeds( pdu.getSpecificTrap() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.timestamp" ) + ": "
                        + insertLineFeeds( pdu.getTrapTimeStamp() ) + "]" );
            }
            else // unrecognized trap
            {
                // For an unrecognized trap, the device's ignore setting ends processing without an
                // alert. Otherwise the trap is reported with its raw header fields, and its
                // bindings are keyed by the localized varbinds text and their index.
                if( dev.getTraps().getIgnoreUnrecognizedTraps() )
                {
                    return;
                }

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make(
                                insertLineFeeds(
                                        localizeText( "rcvTraps.strings.unrecognizedV1" ) + " " +
                                                dev.getName() + "(" + pdu.getSourceIp() + ")" ) ) );

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.enterprise" ) ),
                        BString.make( insertLineFeeds( pdu.getTrapEnterprise() ) ) );

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.agentAddr" ) ),
                        BString.make( insertLineFeeds( pdu.getAgentAddr() ) ) );

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.generic" ) ),
                        BString.make( insertLineFeeds( pdu.getGenericTrap() ) ) );

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.specific" ) ),
                        BString.make( insertLineFeeds( pdu.getSpecificTrap() ) ) );

                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.timestamp" ) ),
                        BString.make( insertLineFeeds( pdu.getTrapTimeStamp() ) ) );

                sb.append(
                        insertLineFeeds(
                                localizeText( "rcvTraps.strings.unrecognizedV1" ) + " " +
                                        dev.getName() + "(" + pdu.getSourceIp() + "): " ) + "\n" );

                sb.append( localizeText( "rcvTraps.strings.details" ) + "= " + "\n" );
                sb.append(
                        localizeText( "rcvTraps.strings.enterprise" ) + ": " +
                                insertLineFeeds( pdu.getTrapEnterprise() ) + "; " + "\n" );

                sb.append(
                        localizeText( "rcvTraps.strings.agentAddr" ) + ": " +
                                insertLineFeeds( pdu.getAgentAddr() ) + "; " + "\n" );

                sb.append(
                        localizeText( "rcvTraps.strings.generic" ) + ": " +
                                insertLineFeeds( pdu.getGenericTrap() ) + "; " + "\n" );

                sb.append(
                        localizeText( "rcvTraps.strings.specific" ) + ": " +
                                insertLineFeeds( pdu.getSpecificTrap() ) + "; " + "\n" );

                sb.append(
                        localizeText( "rcvTraps.strings.timestamp" ) + ": " +
                                insertLineFeeds( pdu.getTrapTimeStamp() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.varbinds" ) + ": " + "\n" );
                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }

                    SnmpOID oid = vbs[i].getObjectID();
                    SnmpVar var = vbs[i].getVariable();
                    sb.append( localizeText( "rcvTraps.strings.varbinds" ) + "_" + i );
                    sb.append( insertLineFeeds( "= " + var.toStringValue() + " (" +
                            localizeText( "rcvTraps.strings.oid" ) + ": " + oid.toString() + ")" ) );
                    map.put(
                            makeValidName( localizeText( "rcvTraps.strings.varbinds" ) + "_" + i ),
                            BString.make( insertLineFeeds( var.toStringValue() + " (" +
                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                    oid.toString() + ")" ) ) );
                }
            } // end unrecognized trap
        }
        else if( version == 1 )
        {
            dev = snmp.findDevice( pdu.getSourceIp() );
            if( dev == null )
            {
                return; // ignore messages from unrecognized devices
            }

            BTrapType trap = null;

            //find the notification OID (snmpTrapOID.0)
            for( int i = 0; i < vbs.length; i++ )
            {
                // The notification OID is the value of the snmpTrapOID.0 binding, and only a value
                // of type SnmpOID is used. The loop does not stop at a match, so when several such
                // bindings occur, the last one decides the trap type. trap stays null when no such
                // binding is present.
                if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.6.3.1.1.4.1.0" ) ) )
                {
                    if( vbs[i].getVariable() instanceof SnmpOID )
                    {
                        trap = dev.getTraps().getTrapTypeByOID( (SnmpOID) vbs[i].getVariable() );
                    }
                }
            }

            if( trap != null )
            {
                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make( insertLineFeeds( localizeText(
                                "rcvTraps.strings.recognizedV2" ) + " " + dev.getName()
                                + "(" + pdu.getSourceIp() + ")" ) ) );

                // For v2c and v3 the name facet appends the trap type's OID in brackets, rendered
                // by SnmpUtil.longArrayToString.
                map.put( makeValidName( localizeText( "rcvTraps.strings.name" ) ),
                        BString.make( insertLineFeeds( trap.getTrapName() + "(" +
                                SnmpUtil.longArrayToString( trap.getOid() ) + ")" ) ) );

                sb.append( insertLineFeeds( localizeText( "rcvTraps.strings.recognizedV2" ) + " "
                        + dev.getName() + "(" + pdu.getSourceIp() + "): " ) + "\n" );

                sb.append(
                        insertLineFeeds(
                                localizeText( "rcvTraps.strings.name" ) + "= " + trap.getTrapName()
                                        + "(" + SnmpUtil.longArrayToString( trap.getOid() ) + ")" + "; " ) + "\n" );

                sb.append( localizeText( "rcvTraps.strings.objects" ) + "= " + "\n" );
                String[] variables = trap.getVariables();
                // count indexes the trap type's variable names separately from i, because the
                // snmpTrapOID.0 binding is skipped. It is also advanced for sysUpTime.0, so that
                // binding uses up a name position. With bindings {sysUpTime.0, snmpTrapOID.0, x,
                // y} and names {a, b}, x is named b, and y falls back to the objects text with
                // index 3.
                int count = 0;
                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    // The skip comes before the separator is written, so a skipped binding adds no
                    // comma to the text.
                    if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.6.3.1.1.4.1.0" ) ) )
                    {
                        if( vbs[i].getVariable() instanceof SnmpOID )
                        {
                            continue; // dont report the trap oid, its been processed above
                        }
                    }
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }
                    // sysUpTime.0
                    if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.2.1.1.3.0" ) ) )
                    {
                        SnmpOID oid = vbs[i].getObjectID();
                        SnmpVar var = vbs[i].getVariable();
                        sb.append( insertLineFeeds(
                                localizeText( "rcvTraps.strings.sysUpTime" ) + "= " + var.toStringValue()
                                        + " (" + localizeText( "rcvTraps.strings.oid" ) + ": " + oid.toString() + ")" ) );

                        map.put( makeValidName( localizeText( "rcvTraps.strings.sysUpTime" ) ),
                                BString.make( insertLineFeeds( var.toStringValue() ) ) );
                        count++;
                    }
                    else
                    {
                        SnmpOID oid = vbs[i].getObjectID();
                        SnmpVar var = vbs[i].getVariable();
                        if( count < variables.length )
                        {
                            sb.append( variables[count] );
                            count++;
                            sb.append( insertLineFeeds(
                                    "= " + var.toStringValue() + " (" +
                                            localizeText( "rcvTraps.strings.oid" ) + ": " +
                                            oid.toString() + ")" ) );
                            // count was advanced a few lines above, so count - 1 is the name just
                            // written to the text.
                            map.put( makeValidName( variables[count - 1] ),
                                    BString.make( insertLineFeeds( var.toStringValue() ) ) );
                        }
                        else
                        {
                            sb.append( localizeText( "rcvTraps.strings.objects" ) + "_" + i );
                            sb.append(
                                    insertLineFeeds(
                                            "= " + var.toStringValue() + " (" +
                                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                                    oid.toString() + ")" ) );

                            map.put(
                                    makeValidName( localizeText( "rcvTraps.strings.objects" ) + "_" + i ),
                                    BString.make( insertLineFeeds( var.toStringValue() + " (" +
                                            localizeText( "rcvTraps.strings.oid" ) + ": " +
                                            oid.toString() + ")" ) ) );
                        }
                    }
                }

                map.put( makeValidName( localizeText( "rcvTraps.strings.description" ) ),
                        BString.make( insertLineFeeds( trap.getDescription() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.reference" ) ),
                    BString.make( insertLineFeeds( trap.getReference() ) ) );

                sb.append( "; " + "\n" +
                        localizeText( "rcvTraps.strings.description" ) + "= " +
                        insertLineFeeds( trap.getDescription() ) + "; " + "\n" );

                sb.append(
                        localizeText( "rcvTraps.strings.reference" ) + "= " +
                                insertLineFeeds( trap.getReference() ) );
            }
            else // unrecognized trap
            {
                // Unrecognized v2c traps list every binding, including snmpTrapOID.0 and
                // sysUpTime.0, under the objects text with their index, since there is no name
                // list to apply.
                if( dev.getTraps().getIgnoreUnrecognizedTraps() )
                {
                    return;
                }
                map.put(
                        makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make(
                                insertLineFeeds(
                                        localizeText( "rcvTraps.strings.unrecognizedV2" ) + " " +
                                                dev.getName() + "(" + pdu.getSourceIp() + ")" ) ) );

                sb.append(
                        insertLineFeeds(
                                localizeText( "rcvTraps.strings.unrecognizedV2" ) + " " +
                                        dev.getName() + "(" + pdu.getSourceIp() + "): " ) + "\n" );

                sb.append( localizeText( "rcvTraps.strings.objects" ) + "= " + "\n" );
                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }

                    SnmpOID oid = vbs[i].getObjectID();
                    SnmpVar var = vbs[i].getVariable();
                    sb.append( localizeText( "rcvTraps.strings.objects" ) + "_" + i );

                    sb.append( insertLineFeeds(
                            "= " + var.toStringValue() + " (" +
                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                    oid.toString() + ")" ) );

                    map.put(
                            makeValidName( localizeText( "rcvTraps.strings.objects" ) + "_" + i ),
                            BString.make(
                                    insertLineFeeds(
                                            var.toStringValue() + " (" +
                                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                                    oid.toString() + ")" ) ) );
                }
            } // end unrecognized trap
        }
        else
        {
            // Every version other than 0 and 1 lands here. It is handled like the v2c branch, with
            // the recognizedV3 and unrecognizedV3 texts in place of the v2 ones.
            dev = snmp.findDevice( pdu.getSourceIp() );
            if( dev == null )
            {
                return; // ignore messages from unrecognized devices
            }

            BTrapType trap = null;

            //find the notification OID (snmpTrapOID.0)
            for( int i = 0; i < vbs.length; i++ )
            {
                if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.6.3.1.1.4.1.0" ) ) )
                {
                    if( vbs[i].getVariable() instanceof SnmpOID )
                    {
                        trap = dev.getTraps().getTrapTypeByOID( (SnmpOID) vbs[i].getVariable() );
                    }
                }
            }
            if( trap != null )
            {
                map.put( makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make(
                                insertLineFeeds(
                                        localizeText( "rcvTraps.strings.recognizedV3" ) + " "
                                                + dev.getName()
                                                + "(" + pdu.getSourceIp() + ")" ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.name" ) ),
                        BString.make( insertLineFeeds( trap.getTrapName() + "(" +
                                SnmpUtil.longArrayToString( trap.getOid() ) + ")" ) ) );

                sb.append( insertLineFeeds( localizeText( "rcvTraps.strings.recognizedV3" ) +
                        " " + dev.getName() + "(" + pdu.getSourceIp() + "): " ) + "\n" );

                sb.append(
                        insertLineFeeds(
                                localizeText( "rcvTraps.strings.name" ) + "= " + trap.getTrapName()
                                        + "(" + SnmpUtil.longArrayToString( trap.getOid() ) + ")" + "; " ) + "\n" );

                sb.append( localizeText( "rcvTraps.strings.objects" ) + "=" + " " + "\n" );
                String[] variables = trap.getVariables();
                // As in the v2c branch, count passes over the snmpTrapOID.0 binding and is
                // advanced by sysUpTime.0.
                int count = 0;
                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.6.3.1.1.4.1.0" ) ) )
                    {
                        if( vbs[i].getVariable() instanceof SnmpOID )
                        {
                            continue; // dont report the trap oid, its been processed above
                        }
                    }
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }
                    // sysUpTime.0
                    if( vbs[i].getObjectID().equals( new SnmpOID( "1.3.6.1.2.1.1.3.0" ) ) )
                    {
                        SnmpOID oid = vbs[i].getObjectID();
                        SnmpVar var = vbs[i].getVariable();

                        sb.append( insertLineFeeds( localizeText( "rcvTraps.strings.sysUpTime" ) + "= " +
                                var.toStringValue() + " (" + localizeText( "rcvTraps.strings.oid" ) + ": " + oid.toString() + ")" ) );

                        map.put(
                                makeValidName( localizeText( "rcvTraps.strings.sysUpTime" ) ),
                                BString.make( insertLineFeeds( var.toStringValue() ) ) );
                        count++;
                    }
                    else
                    {
                        SnmpOID oid = vbs[i].getObjectID();
                        SnmpVar var = vbs[i].getVariable();
                        if( count < variables.length )
                        {
                            sb.append( variables[count] );
                            count++;
                            sb.append(
                                    insertLineFeeds(
                                            "= " + var.toStringValue() + " (" +
                                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                                    oid.toString() + ")" ) );

                            map.put( makeValidName( variables[count - 1] ),
                                    BString.make( insertLineFeeds( var.toStringValue() ) ) );
                        }
                        else
                        {
                            sb.append(
                                    localizeText( "rcvTraps.strings.objects" ) + "_" + i );

                            sb.append( insertLineFeeds(
                                    "= " + var.toStringValue() + " (" +
                                            localizeText( "rcvTraps.strings.oid" ) + ": " +
                                            oid.toString() + ")" ) );

                            map.put(
                                    makeValidName( localizeText( "rcvTraps.strings.objects" ) + "_" + i ),
                                    BString.make(
                                            insertLineFeeds(
                                                    var.toStringValue() + " (" +
                                                            localizeText( "rcvTraps.strings.oid" ) + ": " +
                                                            oid.toString() + ")" ) ) );

                        }
                    }
                }

                map.put( makeValidName( localizeText( "rcvTraps.strings.description" ) ),
                        BString.make( insertLineFeeds( trap.getDescription() ) ) );

                map.put( makeValidName( localizeText( "rcvTraps.strings.reference" ) ),
                        BString.make( insertLineFeeds( trap.getReference() ) ) );

                sb.append( "; " + "\n" + localizeText( "rcvTraps.strings.description" ) + "= "
                        + insertLineFeeds( trap.getDescription() ) + "; " + "\n" );

                sb.append( localizeText( "rcvTraps.strings.reference" ) +
                        "= " + insertLineFeeds( trap.getReference() ) );
            }
            else // unrecognized trap
            {
                if( dev.getTraps().getIgnoreUnrecognizedTraps() )
                {
                    return;
                }

                map.put( makeValidName( localizeText( "rcvTraps.strings.trapData" ) ),
                        BString.make(
                                insertLineFeeds(
                                        localizeText( "rcvTraps.strings.unrecognizedV3" ) + " " +
                                                dev.getName() + "(" + pdu.getSourceIp() + ")" ) ) );

                sb.append( insertLineFeeds( localizeText( "rcvTraps.strings.unrecognizedV3" ) + " " +
                        dev.getName() + "(" + pdu.getSourceIp() + "): " ) + "\n" );

                sb.append( localizeText( "rcvTraps.strings.objects" ) + "= " + "\n" );
                for( int i = 0; i < vbs.length; i++ )
                {
                    snmp.getSnmpLog().info( "trap var " + vbs[i].toString() );
                    if( i > 0 )
                    {
                        sb.append( ", " + "\n" );
                    }
                    SnmpOID oid = vbs[i].getObjectID();
                    SnmpVar var = vbs[i].getVariable();
                    sb.append( localizeText( "rcvTraps.strings.objects" ) + "_" + i );
                    sb.append( insertLineFeeds(
                            "= " + var.toStringValue() + " (" +
                                    localizeText( "rcvTraps.strings.oid" ) + ": " + oid.toString() + ")" ) );

                    map.put(
                            makeValidName( localizeText( "rcvTraps.strings.objects" ) + "_" + i ),
                            BString.make( insertLineFeeds( var.toStringValue() + " (" +
                                    localizeText( "rcvTraps.strings.oid" ) + ": " +
                                    oid.toString() + ")" ) ) );
                }
            } // end unrecognized trap
        }
        // This line is reached only when a device was found and the trap was not ignored, so dev
        // is non-null and map holds at least the trap data entry. The parallel key and value
        // arrays become the alert's facets, with the text as its message.
        dev.getTraps().issueTrapAlert( BFacets.make( map.getKeys(), map.getValues() ), sb.toString() );
    }

/**
 * Escapes the name if it is not a valid slot name.
 */
    private static String makeValidName( String name )
    {
        // Names that already pass SlotPath.isValidName are returned unchanged; only localized
        // texts or trap variable names that are not valid slot names are escaped.
        if( !SlotPath.isValidName( name ) )
        {
            name = SlotPath.escape( name );
        }

        return name;
    }

    /**
     * Looks up the lexicon text for the given key.
     */
    private String localizeText( String key )
    {
        // Because facet keys are built from these texts, the alert's facet names as well as its
        // message depend on the network's lexicon.
        return snmp.getLexicon().getText( key );
    }

    private void sendResponse( SnmpPDU pdu, SnmpPDU resp )
    {
        try
        {
            // The reply takes its version, request ID and community from the request, and goes to
            // the request's source IP and remote port. Command 162 is set here for every reply,
            // including the too-big reply and the usmStatsUnknownEngineIDs reply from
            // prepareResponse.
            resp.setVersion( pdu.getVersion() );
            resp.setReqid( pdu.getReqid() );
            resp.setCommunity( pdu.getCommunity() );
            resp.setCommand( 162 ); // get response
            resp.setRemotePort( pdu.getRemotePort() );
            resp.setDestinationIp( pdu.getSourceIp() );
            snmp.getSnmpLog().info( "Sending response " + resp );
            // Sending is asynchronous; a failure while preparing or sending the reply is printed
            // and logged, and the reply is not retried.
            snmp.sendAsyncMessage( resp );
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            snmp.getSnmpLog().severe( "Exception while sending response: " + e.getMessage() );
        }
    }

    /**
     * Sets run in two passes. Every binding is validated first, with a write check against the
     * VACM for v3, and the sets are applied only when all bindings pass, so one invalid binding
     * leaves the MIB untouched. The first failing validation is reported with its 1-based index; a
     * failure on the third binding gives errindex 3. A VacmException counts as noAccess (6).
     */
    private SnmpPDU processSet( SnmpPDU pdu )
    {
        int ver = pdu.getVersion();
        SnmpVarBind[] vbs = pdu.getVaribleBindingArray();
        SnmpPDU resp = createSnmpResponseObject( pdu );

        // Check if all varBinds are valid
        for( int i = 0; i < vbs.length; i++ )
        {
            SnmpOID oid = vbs[i].getObjectID();
            int err = 0;
            try
            {
                // For non-v3 requests the cast is never reached, because || stops after the
                // version test; processGet and processGetNextIfAllowed use the same pattern.
                if( !( pdu.getVersion() == 3 )
                        || checkAccessControlFor( (SnmpV3Message) pdu, oid, true ) )
                {
                    err = snmp.getMib().validateForSet( vbs[i], resp, ver );
                }
                else
                {
                    err = 6; // noAccess
                }
            }
            catch( VacmException e )
            {
                err = 6; // noAccess
                e.printStackTrace();
            }

            if( err != 0 )
            {
                resp.setErrstat( err );
                resp.setErrindex( i + 1 );
                return resp;
            }
        }

        // Now process the sets
        for( int i = 0; i < vbs.length; i++ )
        {
            // A failure in this second pass stops the remaining sets, and sets applied before it
            // stay in place. v1 (version 0) reports the MIB's own error code and index. v2c and v3
            // report commitFailed (14) when the first set fails and undoFailed (15) when a later
            // one does, with index 0. For example, a failure on binding 3 of a v2c request gives
            // status 15 and index 0.
            int err = snmp.getMib().processSet( vbs[i], resp, ver );
            if( err != 0 )
            {
                // Clear the varbinds in the response
                resp.clearVariableBindings();
                if( ver == 0 )
                {
                    resp.setErrstat( err );
                    resp.setErrindex( i + 1 );
                }
                else
                {
                    resp.setErrstat( i == 0 ? 14 : 15 ); // commitFailed : undoFailed
                    resp.setErrindex( 0 );
                }
                break;

            }
        }
        return resp;
    }

    /**
     * Creates an empty response of the same class as the pdu,
     * copying the v3 header data for v3 messages.
     */
    private SnmpPDU createSnmpResponseObject( SnmpPDU pdu )
    {
        // The reply is created by reflection from the request's runtime class, which needs an
        // accessible no-argument constructor; if instantiation fails, the error is printed and
        // null is returned.
        SnmpPDU resp = null;
        try
        {
            resp = (SnmpPDU) ( pdu.getClass().newInstance() );

            // Only v3 replies get the request header copied; for other versions, sendResponse
            // later fills in the version, request ID and community.
            if( resp instanceof SnmpV3Message )
            {
                fetchPduData( (SnmpV3Message) pdu, (SnmpV3Message) resp );
            }
        }
        catch( InstantiationException | IllegalAccessException e )
        {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Each OID is read from the MIB into resp in request order. For v1 (version 0), the first
     * error clears the bindings and returns that error with its 1-based index. For v2c and v3, a
     * non-zero result sets no error status and processing continues with the next OID. When a v3
     * access check returns false, that OID is passed over with no binding and no error.
     */
    private SnmpPDU processGet( SnmpPDU pdu )
    {
        int ver = pdu.getVersion();
        SnmpVarBind[] vbs = pdu.getVaribleBindingArray();
        SnmpPDU resp = createSnmpResponseObject( pdu );

        for( int i = 0; i < vbs.length; i++ )
        {
            SnmpOID oid = vbs[i].getObjectID();
            int err = 0;
            try
            {
                if( !( pdu.getVersion() == 3 )
                        || checkAccessControlFor( (SnmpV3Message) pdu, oid, false ) )
                {
                    err = snmp.getMib().processGet( oid, resp, ver );
                    if( err != 0 )
                    {
                        if( ver == 0 )
                        {
                            resp.clearVariableBindings(); // Clear the varbinds
                            resp.setErrstat( err );
                            resp.setErrindex( i + 1 );
                            return resp;
                        }
                    }
                }
            }
            catch( VacmException e )
            {
                // A VacmException ends the request with noAccess at that index for any version,
                // not only for v1.
                resp.clearVariableBindings(); // Clear the varbinds
                resp.setErrstat( 6 ); // noAccess
                resp.setErrindex( i + 1 );
                e.printStackTrace();
                return resp;
            }
        }
        return resp;
    }

    /**
     * Each requested OID is replaced by its successor from the MIB. When there is none or v3
     * access is refused, v1 returns noSuchName (2) with cleared bindings for that 1-based index.
     * v2c and v3 instead bind endOfMibView to the requested OID and carry on, so a v2c request for
     * {x, last} yields {next of x, last = endOfMibView}.
     */
    private SnmpPDU processGetNext( SnmpPDU pdu )
    {
        int ver = pdu.getVersion();
        SnmpVarBind[] vbs = pdu.getVaribleBindingArray();
        SnmpPDU resp = createSnmpResponseObject( pdu );

        for( int i = 0; i < vbs.length; i++ )
        {
            SnmpOID oid = vbs[i].getObjectID();
            SnmpVarBind varBind = processGetNextIfAllowed( pdu, oid );

            if( varBind == null )
            {
                if( ver == 0 )
                {
                    resp.clearVariableBindings();
                    resp.setErrstat( 2 ); // noSuchName
                    resp.setErrindex( i + 1 );
                    return resp;
                }
                varBind = new SnmpVarBind( oid, new SnmpExceptionVar( 130 ) ); // endOfMibView
            }
            resp.addVariableBinding( varBind );
        }
        return resp;
    }

    /** The next binding after oid, or null when there is none or a v3 user may not read it. */
    private SnmpVarBind processGetNextIfAllowed( SnmpPDU pdu, SnmpOID oid )
    {
        try
        {
            if( !( pdu.getVersion() == 3 )
                    || checkAccessControlFor( (SnmpV3Message) pdu, oid, false ) )
            {
                return snmp.getMib().processGetNext( oid );
            }
        }
        catch( VacmException e )
        {
            // The exception is only printed, so the caller sees null, the same as for a refused
            // read or the end of the MIB.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Answers get-bulk: each of the first nonRptCnt bindings gets one get-next, then the remaining
     * repeaters are walked maxRpt times, each round appending one successor per repeater. For
     * example, three bindings with non-repeaters 1 and max-repetitions 2 give 1 + 2 × 2 = 5
     * bindings, ordered n1, r1, r2, r1', r2'.
     */
    private SnmpPDU processBulkRequest( SnmpPDU pdu )
    {
        SnmpVarBind[] vbs = pdu.getVaribleBindingArray();
        int nonRptCnt = pdu.getNonRepeaters();
        // Out-of-range counts are clamped: non-repeaters to between 0 and the number of bindings,
        // and max-repetitions to at least 0. A negative max-repetitions therefore returns only the
        // non-repeaters.
        if( nonRptCnt < 0 )
        {
            nonRptCnt = 0;
        }
        if( nonRptCnt > vbs.length )
        {
            nonRptCnt = vbs.length;
        }

        int maxRpt = pdu.getMaxRepetitions();
        if( maxRpt < 0 )
        {
            maxRpt = 0;
        }

        SnmpPDU resp = createSnmpResponseObject( pdu );

        for( int i = 0; i < nonRptCnt; i++ )
        {
            SnmpOID oid = vbs[i].getObjectID();
            SnmpVarBind varBind = processGetNextIfAllowed( pdu, oid );

            if( varBind == null )
            {
                // No error status is used here; a missing successor becomes an endOfMibView value
                // (130) at the requested OID.
                varBind = new SnmpVarBind( oid, new SnmpExceptionVar( 130 ) );
            }
            resp.addVariableBinding( varBind );
        }

        int rptCnt = vbs.length - nonRptCnt;
        SnmpOID[] oids = new SnmpOID[rptCnt];
        for( int i = 0; i < rptCnt; i++ )
        {
            oids[i] = vbs[i + nonRptCnt].getObjectID();
        }

        for( int n = 0; n < maxRpt; n++ )
        {
            for( int i = 0; i < rptCnt; i++ )
            {
                SnmpVarBind varBind = processGetNextIfAllowed( pdu, oids[i] );
                if( varBind == null )
                {
                    varBind = new SnmpVarBind( oids[i], new SnmpExceptionVar( 130 ) );
                }
                // Each repeater advances to the OID just returned. After an endOfMibView the OID
                // stays the same, so later rounds keep producing endOfMibView for that repeater,
                // and a trailing run of these is trimmed below.
                oids[i] = varBind.getObjectID();
                resp.addVariableBinding( varBind );
            }
        }

        //remove excessive trailing endOfMibView Variable-Bindings, keeping one
        Vector<SnmpVarBind> v = resp.getVariableBindings();
        // Walks back from the end while bindings hold endOfMibView (type 130). Each such binding
        // found after the first removes the one just after it, so of a trailing run only the
        // earliest stays: [A, E, E, E] becomes [A, E]. The removals act on the vector obtained
        // from resp.
        boolean first = false;
        for( int i = v.size() - 1; i >= 0; i-- )
        {
            SnmpVarBind varBind = ( v.elementAt( i ) );
            SnmpVar var = varBind.getVariable();
            if( var.type != 130 )
            {
                break;
            }
            else
            {
                if( !first )
                {
                    first = true;
                }
                else
                {
                    v.removeElementAt( i + 1 );
                }
            }
        }
        return resp;
    }

    /**
     * Determines the access level granted to the received request.
     */
    private int checkReceivedRequest( SnmpPDU pdu )
    {
        // The checks run in a fixed order. An unrecognized source is refused first, even when
        // community checking is off. With community checking off, everything else is read-write.
        // Otherwise the read-write community is tried before the read-only one, so if both are set
        // to the same string the request gets READ_WRITE. A community matching only the read-only
        // setting gets READ_ONLY, which allows get, get-next and get-bulk but not set.
        if( snmp.getIgnoreRequestsFromUnrecognizedSources() && !sourceIpRecognized( pdu.getSourceIp().getHostAddress() ) )
        {
            return NO_ACCESS;
        }
        if( !snmp.getCheckCommunityOnRequests() ) // Bypass authorisation procedure
        {
            return READ_WRITE;
        }
        if( pdu.getCommunity().equals( snmp.getReadWriteCommunity() ) )
        {
            return READ_WRITE;
        }

        if( pdu.getCommunity().equals( snmp.getReadOnlyCommunity() ) )
        {
            return READ_ONLY; // Retrieval request only, change requests will be ignored
        }

        return NO_ACCESS;
    }

    private boolean sourceIpRecognized( String source )
    {
        // The source's textual host address must equal a list entry exactly. An empty or null list
        // recognizes nothing, so with the ignore setting on and no addresses configured, every
        // request is refused.
        String[] addressList = snmp.getRecognizedSources().getAddressList();
        if( ( addressList != null ) && ( addressList.length > 0 ) )
        {
            for( int i = 0; i < addressList.length; i++ )
            {
                if( source.equals( addressList[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

/////////////////////////////////////////////////////////////////
// TrapData
/////////////////////////////////////////////////////////////////

    private class TrapData
    {
        /**
         * Collects facet names and values in two parallel arrays of equal length, kept in
         * insertion order; getKeys and getValues return null until the first put.
         */
        public TrapData()
        {
        }

        /**
         * Each put copies both arrays into new ones longer by one and stores the new pair at the
         * end; after three puts both arrays have length 3, with the third key at index 2. The
         * value is cast to BIDataValue, and in this file only BString values are passed.
         */
        public void put( String key, BObject value )
        {
            int nextIndex = 0;

            if( keys != null && values != null ) // not the first item
            {
                nextIndex = keys.length;
                String[] temp1 = new String[nextIndex + 1];
                System.arraycopy( keys, 0, temp1, 0, nextIndex );
                temp1[nextIndex] = key;
                keys = temp1;

                BIDataValue[] temp2 = new BIDataValue[nextIndex + 1];
                System.arraycopy( values, 0, temp2, 0, nextIndex );
                temp2[nextIndex] = (BIDataValue) value;
                values = temp2;
            }
            else // first item
            {
                keys = new String[1];
                values = new BIDataValue[1];
                keys[nextIndex] = key;
                values[nextIndex] = (BIDataValue) value;
            }
        }

        public String[] getKeys()
        {
            // The stored arrays themselves are returned, so their order matches getValues index
            // for index.
            return keys;
        }

        public BIDataValue[] getValues()
        {
            return values;
        }

        private String[] keys = null;
        private BIDataValue[] values = null;
    }

/////////////////////////////////////////////////////////////////
// Util
/////////////////////////////////////////////////////////////////

    public static String insertLineFeeds( String data )
    {
        // Text of at most 75 characters is returned unchanged. Longer text is broken after the
        // first space at or beyond index 75, keeping the space at the end of the line. An
        // 80-character string whose first such space is at index 77 becomes 78 characters, a line
        // feed and the last 2. Line feeds already in the text are not counted, and a null argument
        // throws NullPointerException from length().
        if( data.length() <= 75 )
        {
            return data;
        }

        StringBuffer sbuf = new StringBuffer();

        String str = new String( data );
        String line;

        int finishIndex;
        while( str.length() > 75 )
        {
            finishIndex = str.indexOf( " ", 75 );
            // With no space from index 75 on, the cut is forced at index 100, giving lines of 101
            // characters. A 250-character string with no spaces becomes lines of 101 and 101
            // characters and a last one of 48.
            if( finishIndex < 0 )
            {
                finishIndex = 100;
            }
            // Only the forced index can reach past the end, since indexOf returns positions inside
            // the string; a remainder of at most 100 characters with no late space is then
            // appended whole.
            if( finishIndex >= str.length() )
            {
                sbuf.append( str );
                return sbuf.toString();
            }

            line = str.substring( 0, finishIndex + 1 );

            sbuf.append( line );
            sbuf.append( "\n" );
            str = str.substring( finishIndex + 1, str.length() );
        }

        if( str.length() > 0 )
        {
            sbuf.append( str );
        }
        return sbuf.toString();
    }

    /**
     * Delegates to the shared VACM instance; accessToSet is true only for processSet's validation
     * pass and false for the read paths. A VacmException propagates to the caller: processGet and
     * processSet treat it as noAccess, while get-next and get-bulk treat it as no result.
     */
    private boolean checkAccessControlFor(
            SnmpV3Message message, SnmpOID oid, boolean accessToSet )
            throws VacmException

    {
        boolean status = false;

        BSnmpVACM vacm = BSnmpVACM.getBSnmpVACMinstance();
        status = vacm.isAccessAllowed( message, oid, accessToSet );

        return status;
    }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

    private BSnmpNetwork snmp = null;
    private NComm comm = null;
    /**
     * These are the access levels returned by checkReceivedRequest; prepareResponse only tests
     * them for equality, so their numeric order carries no meaning in this file.
     */
    private static final int NO_ACCESS = 0;
    private static final int READ_ONLY = 1;
    private static final int READ_WRITE = 2;

}
