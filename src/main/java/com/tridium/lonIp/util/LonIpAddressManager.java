package com.tridium.lonIp.util;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.datatypes.BMemberTable;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;
import com.tridium.lonIp.link.LonIpAddress;
import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonIp.messages.LonIp;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonworks.datatypes.BLonRouteTable;
import com.tridium.lonworks.loncomm.NAppBuffer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonRepeatTimer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;

/**
 * <pre>
 *  Sets up the send list for a request.  Each address must be translated
 *  to a list of one or more IP/port numbers.  A hash is used to save these
 *  addresses.  If there is no entry in the hash for an address, the
 *  request must be sent to all members of the channel.  A response
 *  updates the hash.
 * </pre>
 */
public class LonIpAddressManager
    implements LonIp
{
  /**
   * Caches the channel, its network config and member table, and registers so member changes reach
   * memberChanged. Send lists are built lazily, because staleSend starts true.
   */
  public LonIpAddressManager( BLonNetwork lonworks, LonIpLinkLayer link )
  {
    this.lonworks = lonworks;

    ipChan = (BIpChannel)lonworks.get( "ipChannel" );
    netCfg = ipChan.getNetworkConfig();
    memTab = ipChan.getMemberTable();

    ( (BIpChannel)lonworks.get( "ipChannel" ) ).registerAddressManager( this );
  }

  public synchronized void receivedResponseMessage( LonIpMessage ipMsg, int tag )
  {
    // A hash entry is learned only when the response carries the tag of the last request that went
    // to all members. Responses to other requests never add entries.
    if ( state == USED_BCAST && this.tag == tag )
    {
      // we just got the address for a broadcast request
      // create a new hash entry
      BChannelMember cm = memTab.findEntry( ipMsg.getSrcAddress(), ipMsg.getSrcPort() );
      LonIpAddress adr = new LonIpAddress( cm, netCfg );
      // The learned entry gets the repeater chain appended, matching the entries that
      // updateSendLists builds with copy(rptList).
      adr.copyToNext( repeats );
      adrHash.put( sndAdr, adr );
    }
    // The held message is released only for the matching tag. An unrelated response leaves it
    // waiting.
    if ( ( this.tag == tag ) && ( ipMsgHold != null ) )
    {
      ipMsgHold.responseReceived();
      ipMsgHold = null;
    }

    // Any response sets RCV_RESP, even on a tag mismatch. The next getSendList then keeps the last
    // hashed address instead of dropping it.
    state = RCV_RESP;
  }

  int state = 0;
  int tag;  // request tag
  LonAddress sndAdr;
  private static final int WAIT      = 0;
  private static final int USED_HASH = 1;
  private static final int USED_BCAST = 2;
  private static final int RCV_RESP = 3;

  public synchronized void getSendList( LonIpMessage ipMsg, NAppBuffer appBuf )
  {
    // Rebuild before bcast and adrHash are read. The first call always builds them, since
    // staleSend starts true.
    if ( staleSend )
    {
      updateSendLists();
    }

    // USED_HASH still being set means no response arrived since the last hashed send that expected
    // a reply. Removing the entry forces the next send to all members, so the address is learned
    // again.
    if ( state == USED_HASH )
    {  // no response came from the last hashed address, drop it
      adrHash.remove(sndAdr);
    }

    LonAddress adr = appBuf.getDestAddress();
    switch ( adr.getAddressType() )
    {
      case 0:
      case 0x03:
      case 0x7e:  // these address types are sent to all members
        // WAIT means a response to this send never creates a hash entry.
        state = WAIT;
        ipMsg.sendList = bcast;
        break;
      default:
        tag = appBuf.getTag();
        boolean expectReply = false;

        // Outgoing responses keep their default retries and repeatTime.
        if ( !appBuf.isResp() )
        {
          BLonRepeatTimer tmr = null;
          switch ( appBuf.getServiceType().getOrdinal() )
          {
            case 0:  // expects a reply
              expectReply = true;
              tmr = appBuf.getTransmitTimer();
              break;
            case 1:  // unack repeat
              tmr = appBuf.getRepeatTimer();
              break;
            case 3:  // expects a reply
              expectReply = true;
              tmr = appBuf.getTransmitTimer();
              break;
          }
          // Service types other than 0, 1 and 3 leave retries and repeatTime unchanged.
          if ( tmr != null )
          {
            ipMsg.retries = appBuf.getRetryCount();
            ipMsg.repeatTime = tmr.getTime();
          }
        }

        LonIpAddress ip = adrHash.get( adr );
        sndAdr = adr;
        if ( ip != null )
        {
          // USED_HASH is used only when a reply is expected. Otherwise no reply would ever clear
          // it, and the entry would be dropped on the next send.
          state = expectReply ? USED_HASH : WAIT;
          ipMsg.sendList = ip;
        }
        else
        {
          // An unknown destination goes to every member. A matching response then adds its hash
          // entry.
          state = USED_BCAST;
          ipMsg.sendList = bcast;
        }

        if ( expectReply )
        {
          // Held until receivedResponseMessage calls responseReceived for the same tag.
          ipMsgHold = ipMsg;
        }

        break;
    }
  }

  LonIpMessage ipMsgHold = null;

  LonIpAddress bcast;  // ip sendlist, created in updateSendLists()
  LonIpAddress repeats; // ip list of repeaters
  Hashtable<LonAddress,LonIpAddress> adrHash;

  /**
   * This only marks the lists stale. The rebuild happens on the next getSendList, under the lock.
   */
  public void memberChanged( Context cx )
  {
    staleSend = true;
  }

  private void updateSendLists()
  {
    staleSend = false;
    BChannelMember[] mems = memTab.getChannelMembers();
    int maxSubnet = 1;
    int maxGroup = 0;

    // create lists for broadcast, hash of unique addresses, and routers
    LonIpAddress list = null;
    LonIpAddress rptList = null;
    Hashtable<LonAddress,LonIpAddress> hash = new Hashtable<>(64);

    // collect bridges and repeaters first, they are added to each hashed entry
    for ( int i = 0; i < mems.length; i++ )
    {
      // Bridges and repeaters are gathered first so that every hashed entry can carry the full
      // repeater chain.
      BIpLonRouterTypeEnum t = mems[i].getRouterType();
      if ( t == BIpLonRouterTypeEnum.Bridge || t == BIpLonRouterTypeEnum.Repeater )
      {
        LonIpAddress ip = new LonIpAddress( mems[i], netCfg );
        ip.next = rptList;
        rptList = ip;
      }
    }
    for ( int i = 0; i < mems.length; i++ )
    {
      // The local member is never put in the broadcast list or the hash.
      if ( netCfg.isLocal( mems[i] ) ) // skip our channel address
      {
        continue;
      }

      // find max subnet and group
      maxSubnet = findMax( mems[i].getSubnetMask(), maxSubnet );
      maxGroup = findMax( mems[i].getGroupMask(), maxGroup );

      // Each member is hashed under both its subnet/node and its Neuron ID, each with its own copy
      // plus the repeaters. The broadcast list is prepended, so it runs in reverse table order.
      LonIpAddress ip = new LonIpAddress( mems[i], netCfg );
      ip.next = list;
      list = ip;

      // hash for subnet address
      hash.put( mems[i].getSubnetNode(), ip.copy( rptList ) );
      // hash for neuronid
      ( (Hashtable)hash ).put( mems[i].getNeuronId(), ip.copy( rptList ) );
    }
    // The lists are built in locals and swapped in one synchronized block, so senders never see a
    // half-built set.
    synchronized ( this )
    {
      bcast = list;
      adrHash = hash;
      repeats = rptList;
    }
  }

  /**
   * <pre>
   * Return the highest index from max up to 254 whose route table
   * flag is clear, or max if there is none.
   * </pre>
   */
  private int findMax( BLonRouteTable rt, int max )
  {
    // Starts at the current max, so the result never decreases. For example, with max=1 and flags
    // clear only at 5 and 9, the result is 9.
    for ( int i = max; i < 255; i++ )
    {
      if ( !rt.getFlag( i ) )
      {
        max = i;
      }
    }
    return max;
  }

  public void spy( SpyWriter out )
    throws Exception
  {
    out.startProps();
    out.trTitle( "sendlist", 1 );
    out.prop( "bcast", ipToString(bcast) );
    out.prop( "repeats", ipToString(repeats) );
    out.endProps();

    out.startProps();
    out.trTitle( "adrHash", 1 );
    // Spy builds the lists if no send has built them yet.
    if ( adrHash == null )
    {
      updateSendLists();
    }
    Enumeration<LonAddress> e = adrHash.keys();
    while ( e.hasMoreElements() )
    {
      LonAddress adr = e.nextElement();
      LonIpAddress ipAdr = adrHash.get( adr );
      out.prop( adr, ipToString( ipAdr ) );
    }
    out.endProps();

  }
  private String ipToString(LonIpAddress ip)
  {
    StringBuffer sb = new StringBuffer();
    while (ip != null)
    {
      sb.append(ip).append(", ");
      ip = ip.next;
    }
    return sb.toString();
  }

  volatile boolean staleSend = true;
  private BLonNetwork lonworks;
  private BIpChannel ipChan;
  private BIpLonNetworkConfig netCfg;
  private BMemberTable memTab;
}
