/*
 * Serializes a Statistics object as a response payload of 32-bit counters, with one date after the
 * first counter. fromInputStream and toOutputStream use the same order. Every counter passes
 * through readStat or writeStat, which reserve the two highest unsigned values as the markers -1
 * and -2. When writing, the elapsed time and the two UDP per-second rates are computed on the spot
 * instead of being taken from their stored fields.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.Statistics;
import com.tridium.lonIp.datatypes.BDateTime;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * StatisticsResp carries the LonIp statistics
 */
public class StatisticsResp extends LonIpMessage
{

  public StatisticsResp()
 {
    // Starts with an empty Statistics so fromInputStream has an object to fill, as
    // LonIpMessage.make does for type 112.
    stats = new Statistics();
    packetType = 112;
  }

  public StatisticsResp(Statistics stats)
 {
    // Keeps the caller's object rather than a copy, so later counter changes show up in what
    // toOutputStream writes.
    this.stats = stats;
    packetType = 112;
  }


  public void fromInputStream( LonInputStream in )
     throws LonException
  {
    // This order must match toOutputStream exactly: 29 counters plus one date.
    stats.TimeSinceCounterReset         = readStat(in);
    stats.TimeOfLastCounterReset        = BDateTime.fromInputStream(in);
    stats.NumberOfChannelMembers        = readStat(in);
    stats.NumberOfMembersSentTo         = readStat(in);
    stats.LonPacketsRcvdFromLonChan     = readStat(in);
    stats.LonPacketsRcvdAndDiscarded    = readStat(in);
    stats.LonTotalBytesReceived         = readStat(in);
    stats.LonPacktsSentOnLonChan        = readStat(in);
    stats.LonTotalBytesSent             = readStat(in);
    stats.LonPacketsSentToIpChan        = readStat(in);
    stats.LonBytesSentToIpChan          = readStat(in);
    stats.LonPacketsFromIpChan          = readStat(in);
    stats.LonBytesFromIpChan            = readStat(in);
    stats.IPPacketsWithLonToIpChan      = readStat(in);
    stats.IPPacketsWithLonFromIp        = readStat(in);
    stats.AverageAggregateToIpChan      = readStat(in);
    stats.AverageAggregateFromIp        = readStat(in);
    stats.NumOfUDPPacketsSent           = readStat(in);
    stats.NumOfTCPPacketsSent           = readStat(in);
    stats.NumOfMcastPacketsSent         = readStat(in);
    stats.StaleIpDropped                = readStat(in);
    stats.TCPConnectionFailures         = readStat(in);
    stats.TCPHostFailures               = readStat(in);
    stats.RouterConfigMsgSent           = readStat(in);
    stats.RouterConfigMsgRcvd           = readStat(in);
    stats.ConfigurationChanges          = readStat(in);
    stats.AverageUdpPerSecSent          = readStat(in);
    // The received UDP rate is stored in AverageUdpPerSecRcvd, while toOutputStream derives it
    // from NumOfUDPPacketsRcvd.
    stats.AverageUdpPerSecRcvd          = readStat(in);
    stats.AverageTcpPerSecSent          = readStat(in);
    stats.AverageTcpPerSecRcvd          = readStat(in);
  }

  public void toOutputStream( LonOutputStream out )
  {
    // Seconds from TimeOfLastCounterReset to BDateTime.make(); this value is sent in place of the
    // stored TimeSinceCounterReset.
    long totalSecs=BDateTime.make().getSeconds() - stats.TimeOfLastCounterReset.getSeconds();
    writeStat( out, totalSecs );
    stats.TimeOfLastCounterReset.toOutputStream( out );
    writeStat( out, stats.NumberOfChannelMembers );
    writeStat( out, stats.NumberOfMembersSentTo );
    writeStat( out, stats.LonPacketsRcvdFromLonChan );
    writeStat( out, stats.LonPacketsRcvdAndDiscarded );
    writeStat( out, stats.LonTotalBytesReceived );
    writeStat( out, stats.LonPacktsSentOnLonChan );
    writeStat( out, stats.LonTotalBytesSent );
    writeStat( out, stats.LonPacketsSentToIpChan );
    writeStat( out, stats.LonBytesSentToIpChan );
    writeStat( out, stats.LonPacketsFromIpChan );
    writeStat( out, stats.LonBytesFromIpChan );
    writeStat( out, stats.IPPacketsWithLonToIpChan );
    writeStat( out, stats.IPPacketsWithLonFromIp );
    writeStat( out, stats.AverageAggregateToIpChan );
    writeStat( out, stats.AverageAggregateFromIp );
    writeStat( out, stats.NumOfUDPPacketsSent );
    writeStat( out, stats.NumOfTCPPacketsSent );
    writeStat( out, stats.NumOfMcastPacketsSent );
    writeStat( out, stats.StaleIpDropped );
    writeStat( out, stats.TCPConnectionFailures );
    writeStat( out, stats.TCPHostFailures );
    writeStat( out, stats.RouterConfigMsgSent );
    writeStat( out, stats.RouterConfigMsgRcvd );
    writeStat( out, stats.ConfigurationChanges );
    // Integer division, so 600 packets over 120 seconds gives 5; a zero or negative elapsed time
    // sends 0 instead of dividing.
    writeStat( out, totalSecs > 0 ?  (stats.NumOfUDPPacketsSent / totalSecs ) : 0 );
    writeStat( out, totalSecs > 0 ?  (stats.NumOfUDPPacketsRcvd / totalSecs ) : 0 );
    // The TCP rates are sent as stored, unlike the UDP rates above.
    writeStat( out, stats.AverageTcpPerSecSent );
    writeStat( out, stats.AverageTcpPerSecRcvd );
  }


  ///////////////////////////////////////////////////////////////////////////
// private
///////////////////////////////////////////////////////////////////////////

  long readStat( LonInputStream in )
  {
    // 0xffffffff becomes -1 and 0xfffffffe becomes -2; every other value comes back unchanged as a
    // non-negative long.
    long val =  in.readUnsigned32();
    if( val == 0xffffffffL )
      val = -1;
    else if( val == 0xfffffffeL )
      val = -2;
    return val;
  }

  void writeStat( LonOutputStream out, long val )
  {
    // -1 goes back out as 0xffffffff, and anything above 0xfffffffd is clamped to 0xfffffffe, so
    // 0x100000000 is sent as 0xfffffffe.
    if( val == -1 )
      out.writeUnsigned32( 0xffffffffL );
    else if( val > 0xfffffffdL )
      out.writeUnsigned32( 0xfffffffeL );
    else
      out.writeUnsigned32( val );
  }

  ///////////////////////////////////////////////////////////////////////////
// members
///////////////////////////////////////////////////////////////////////////

  public Statistics stats;
}
