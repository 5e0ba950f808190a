/*
 * Pairs an InetAddress and port with an optional channel member, and chains instances through next
 * into a singly linked list of destinations. Instances are built from a channel member and network
 * config, from a received message's source, or from a raw address and port. copyToNext appends
 * repeat destinations and skips any address and port pair already in the list.
 */
package com.tridium.lonIp.link;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.messages.LonIpMessage;

import java.net.InetAddress;

/**
 * Used to associate channel members to inetaddress and port.
 * Also used as a node in a linked list when expanding group
 * messages into repeat messages.
 *
 */
public class LonIpAddress
{
  public LonIpAddress()
  {
  }
  
  public LonIpAddress(BChannelMember member, BIpLonNetworkConfig cfg)
  {
    inetAdr = member.getSegmentIp(cfg).getInetAddress();
    port    = member.getIpUcPort();
    chanMem = member;
  }

  public LonIpAddress copy()
  {
    // Copies only the head node, so the result's next stays null.
    LonIpAddress result = new LonIpAddress();
    result.inetAdr = inetAdr;
    result.port = port;
    result.chanMem = chanMem;
    return result;
  }
  
  public LonIpAddress copy( LonIpAddress repeats )
  {
    LonIpAddress result = new LonIpAddress();
    result.inetAdr = inetAdr;
    result.port = port;
    result.chanMem = chanMem;
    result.copyToNext( repeats );
    return result;
  }
  /**
   * Append a linked list of repeat ip addresses to this list member.
   */
  public void copyToNext( LonIpAddress repeats )
  {
    LonIpAddress rpts = repeats; 
    LonIpAddress nxt = this;
    
    while( rpts != null )
    {
      boolean dup = false;
      // Scans the whole list from this node, including copies appended earlier in this loop, so
      // duplicates inside repeats are also dropped; e.g. A:1 with repeats B:2, A:1, B:2 ends as
      // A:1, B:2.
      for( LonIpAddress chk = this; chk != null; chk = chk.next )
        if( chk.inetAdr.equals(rpts.inetAdr) && 
            chk.port == rpts.port )
        {
          dup = true;
          break;
        }
      if( !dup )
      {
        nxt.next = rpts.copy();
        nxt = nxt.next;
      }
      rpts = rpts.next;
    }
  }
  
  public static LonIpAddress make (LonIpMessage message)
  {
    LonIpAddress result = new LonIpAddress();
    // No channel member is set here, so getSequence on this address returns 0.
    result.inetAdr = message.getSrcAddress();
    result.port    = message.getSrcPort();
    return result;
  }
  
  public static LonIpAddress make(InetAddress adr, int port)
  {
    LonIpAddress result = new LonIpAddress();
    result.inetAdr = adr;
    result.port = port;
    return result;
  }
 
  public String toString()
  {
    return inetAdr + ":" +  port;
  }
  
  public int getSequence()
  {
    return (chanMem == null) ? 0: chanMem.getSequenceAndIncrement();
  }
  
  public InetAddress inetAdr;
  public int port;
  public LonIpAddress next = null;
  public BChannelMember chanMem;
}
