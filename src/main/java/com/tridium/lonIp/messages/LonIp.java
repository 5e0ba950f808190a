package com.tridium.lonIp.messages;

import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.lonIp.enums.BIpLonRouterTypeEnum;

/**
 * LonIp holds what this station says of itself as a LON/IP channel
 * member: a configured IP channel node reached over UDP, with no
 * channel flags.
 */
public interface LonIp
{
  BIpLonIpFlagsEnum    NIAGARA_IP_FLAG     = BIpLonIpFlagsEnum.Udp;
  BIpLonRouterTypeEnum NIAGARA_ROUTER_TYPE = BIpLonRouterTypeEnum.Configured;
  BIpLonCnFlagsEnum    NIAGARA_FLAG        = BIpLonCnFlagsEnum.none;
  BIpLonNodeTypeEnum   NIAGARA_NODE_TYPE   = BIpLonNodeTypeEnum.IpChannelNode;
}
