/*
 * Holds counters for a LonIP channel and renders them as a flat, comma-separated list of names and
 * values. The instance initializer sets each counter to 0 if sentMsg or receivedMsg increments it,
 * and to -1 otherwise; toString skips any counter still at -1. sentMsg and receivedMsg classify
 * each UDP message as either data or router configuration. updateGlobalStats copies in the member
 * count from a BIpChannel. All fields are public, so other code can read or set them directly.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.messages.LonIpMessage;

import java.net.InetAddress;

import javax.baja.sys.BRelTime;

public class Statistics
{

  /**
   * The field initializers and the instance initializer block run before this empty body, so a new
   * object already has its 0 and -1 starting values and a fresh TimeOfLastCounterReset.
   */
  public Statistics()
  {
  }

  /**
   * Each call counts one sent UDP packet. A data message also increments the three IP-channel data
   * counters, and any other message counts as router configuration. Starting from zero, and with
   * only this method changing them, NumOfUDPPacketsSent equals LonPacketsSentToIpChan plus
   * RouterConfigMsgSent.
   */
  public void sentMsg(LonIpMessage msg, InetAddress ip, int len)
  {
    NumOfUDPPacketsSent++;
    if(msg.isDataMessage())
    {
      LonPacketsSentToIpChan++;
      // len is added as given, so data messages of 20 and 30 bytes leave LonBytesSentToIpChan at
      // 50 and LonPacketsSentToIpChan at 2.
      LonBytesSentToIpChan += len;
      IPPacketsWithLonToIpChan++;
    } else
    {
      RouterConfigMsgSent++;
    }
  }

  /**
   * Mirrors sentMsg for the receive direction: NumOfUDPPacketsRcvd counts every call, and the
   * message then goes to either the three from-IP data counters or RouterConfigMsgRcvd.
   */
  public void receivedMsg(LonIpMessage msg, InetAddress ip, int len)
  {
    NumOfUDPPacketsRcvd++;
    if(msg.isDataMessage())
    {
      LonPacketsFromIpChan++;
      LonBytesFromIpChan += len;
      IPPacketsWithLonFromIp++;
    } else
    {
      RouterConfigMsgRcvd++;
    }
  }

  public void updateGlobalStats(BIpChannel chan)
  {
    // Overwrites the -1 starting value, so the count appears in toString from then on; an empty
    // member table gives 0, which is still printed. The value is a snapshot taken at the time of
    // this call.
    NumberOfChannelMembers = chan.getMemberTable().getChannelMembers().length;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // TimeSinceCounterReset holds seconds and is scaled to milliseconds for BRelTime, so 90
    // becomes 90000. Its entry ends with a comma because the next entry is written without a
    // leading one.
    if(TimeSinceCounterReset != -1L)
      sb.append("TimeSinceCounterReset").append(',').append(BRelTime.toString(TimeSinceCounterReset * 1000L)).append(',');
    // Appended without a check, so it is the first entry whenever TimeSinceCounterReset is -1;
    // each later entry starts with its own comma to keep the list well formed.
    sb.append("TimeOfLastCounterReset").append(',').append(TimeOfLastCounterReset.toString());
    if(NumberOfChannelMembers != -1L)
      sb.append(",NumberOfChannelMembers").append(',').append(String.valueOf(NumberOfChannelMembers));
    if(NumberOfMembersSentTo != -1L)
      sb.append(",NumberOfMembersSentTo").append(',').append(String.valueOf(NumberOfMembersSentTo));
    if(LonPacketsRcvdFromLonChan != -1L)
      sb.append(",LonPacketsRcvdFromLonChan").append(',').append(String.valueOf(LonPacketsRcvdFromLonChan));
    if(LonPacketsRcvdAndDiscarded != -1L)
      sb.append(",LonPacketsRcvdAndDiscarded").append(',').append(String.valueOf(LonPacketsRcvdAndDiscarded));
    if(LonTotalBytesReceived != -1L)
      sb.append(",LonTotalBytesReceived").append(',').append(String.valueOf(LonTotalBytesReceived));
    if(LonPacktsSentOnLonChan != -1L)
      sb.append(",LonPacktsSentOnLonChan").append(',').append(String.valueOf(LonPacktsSentOnLonChan));
    if(LonTotalBytesSent != -1L)
      sb.append(",LonTotalBytesSent").append(',').append(String.valueOf(LonTotalBytesSent));
    if(LonPacketsSentToIpChan != -1L)
      sb.append(",LonPacketsSentToIpChan").append(',').append(String.valueOf(LonPacketsSentToIpChan));
    if(LonBytesSentToIpChan != -1L)
      sb.append(",LonBytesSentToIpChan").append(',').append(String.valueOf(LonBytesSentToIpChan));
    if(LonPacketsFromIpChan != -1L)
      sb.append(",LonPacketsFromIpChan").append(',').append(String.valueOf(LonPacketsFromIpChan));
    if(LonBytesFromIpChan != -1L)
      sb.append(",LonBytesFromIpChan").append(',').append(String.valueOf(LonBytesFromIpChan));
    if(IPPacketsWithLonToIpChan != -1L)
      sb.append(",IPPacketsWithLonToIpChan").append(',').append(String.valueOf(IPPacketsWithLonToIpChan));
    if(IPPacketsWithLonFromIp != -1L)
      sb.append(",IPPacketsWithLonFromIp").append(',').append(String.valueOf(IPPacketsWithLonFromIp));
    if(AverageAggregateToIpChan != -1L)
      sb.append(",AverageAggregateToIpChan").append(',').append(String.valueOf(AverageAggregateToIpChan));
    if(AverageAggregateFromIp != -1L)
      sb.append(",AverageAggregateFromIp").append(',').append(String.valueOf(AverageAggregateFromIp));
    if(NumOfUDPPacketsSent != -1L)
      sb.append(",NumOfUDPPacketsSent").append(',').append(String.valueOf(NumOfUDPPacketsSent));
    if(NumOfTCPPacketsSent != -1L)
      sb.append(",NumOfTCPPacketsSent").append(',').append(String.valueOf(NumOfTCPPacketsSent));
    if(NumOfMcastPacketsSent != -1L)
      sb.append(",NumOfMcastPacketsSent").append(',').append(String.valueOf(NumOfMcastPacketsSent));
    if(StaleIpDropped != -1L)
      sb.append(",StaleIpDropped").append(',').append(String.valueOf(StaleIpDropped));
    if(TCPConnectionFailures != -1L)
      sb.append(",TCPConnectionFailures").append(',').append(String.valueOf(TCPConnectionFailures));
    if(TCPHostFailures != -1L)
      sb.append(",TCPHostFailures").append(',').append(String.valueOf(TCPHostFailures));
    if(RouterConfigMsgSent != -1L)
      sb.append(",RouterConfigMsgSent").append(',').append(String.valueOf(RouterConfigMsgSent));
    if(RouterConfigMsgRcvd != -1L)
      sb.append(",RouterConfigMsgRcvd").append(',').append(String.valueOf(RouterConfigMsgRcvd));
    if(ConfigurationChanges != -1L)
      sb.append(",ConfigurationChanges").append(',').append(String.valueOf(ConfigurationChanges));
    if(AverageUdpPerSecSent != -1L)
      sb.append(",AverageUdpPerSecSent").append(',').append(String.valueOf(AverageUdpPerSecSent));
    if(AverageUdpPerSecRcvd != -1L)
      sb.append(",AverageUdpPerSecRcvd").append(',').append(String.valueOf(AverageUdpPerSecRcvd));
    if(AverageTcpPerSecSent != -1L)
      sb.append(",AverageTcpPerSecSent").append(',').append(String.valueOf(AverageTcpPerSecSent));
    if(AverageTcpPerSecRcvd != -1L)
      sb.append(",AverageTcpPerSecRcvd").append(',').append(String.valueOf(AverageTcpPerSecRcvd));
    // From the initial values plus one sent data message of 20 bytes, the output is
    // TimeOfLastCounterReset and its time, then LonPacketsSentToIpChan,1,LonBytesSentToIpChan,20,
    // then the remaining counters that started at 0.
    return sb.toString();
  }

  /**
   * Starts at -1 here rather than in the initializer block, with the same effect: it is left out
   * of toString until something assigns it.
   */
  public long TimeSinceCounterReset = -1L;
  public BDateTime TimeOfLastCounterReset;
  public long NumberOfChannelMembers;
  public long NumberOfMembersSentTo;
  public long LonPacketsRcvdFromLonChan;
  public long LonPacketsRcvdAndDiscarded;
  public long LonTotalBytesReceived;
  public long LonPacktsSentOnLonChan;
  public long LonTotalBytesSent;
  public long LonPacketsSentToIpChan;
  public long LonBytesSentToIpChan;
  public long LonPacketsFromIpChan;
  public long LonBytesFromIpChan;
  public long IPPacketsWithLonToIpChan;
  public long IPPacketsWithLonFromIp;
  public long AverageAggregateToIpChan;
  public long AverageAggregateFromIp;
  public long NumOfUDPPacketsSent;
  public long NumOfTCPPacketsSent;
  public long NumOfMcastPacketsSent;
  public long StaleIpDropped;
  public long TCPConnectionFailures;
  public long TCPHostFailures;
  public long RouterConfigMsgSent;
  public long RouterConfigMsgRcvd;
  public long ConfigurationChanges;
  public long AverageUdpPerSecSent;
  public long AverageUdpPerSecRcvd;
  public long AverageTcpPerSecSent;
  public long AverageTcpPerSecRcvd;
  public long NumOfUDPPacketsRcvd;

  // -1 marks a statistic that is not tracked and is left out of toString()
  {
    TimeOfLastCounterReset = BDateTime.make();
    NumberOfChannelMembers = -1L;
    NumberOfMembersSentTo = -1L;
    LonPacketsRcvdFromLonChan = -1L;
    LonPacketsRcvdAndDiscarded = -1L;
    LonTotalBytesReceived = -1L;
    LonPacktsSentOnLonChan = -1L;
    LonTotalBytesSent = -1L;
    // These counters start at 0 because sentMsg and receivedMsg increment them; a -1 left here
    // would become 0 after one increment and would then be printed.
    LonPacketsSentToIpChan = 0L;
    LonBytesSentToIpChan = 0L;
    LonPacketsFromIpChan = 0L;
    LonBytesFromIpChan = 0L;
    IPPacketsWithLonToIpChan = 0L;
    IPPacketsWithLonFromIp = 0L;
    AverageAggregateToIpChan = -1L;
    AverageAggregateFromIp = -1L;
    NumOfUDPPacketsSent = 0L;
    NumOfTCPPacketsSent = -1L;
    NumOfMcastPacketsSent = -1L;
    StaleIpDropped = -1L;
    TCPConnectionFailures = -1L;
    TCPHostFailures = -1L;
    RouterConfigMsgSent = 0L;
    RouterConfigMsgRcvd = 0L;
    ConfigurationChanges = -1L;
    AverageUdpPerSecSent = -1L;
    AverageUdpPerSecRcvd = -1L;
    AverageTcpPerSecSent = -1L;
    AverageTcpPerSecRcvd = -1L;
    NumOfUDPPacketsRcvd = 0L;
  }
}
