package com.tridium.cloud.client.sentience.util;

/**
 * RpkChallengeParameters holds the system id and system type that ask the cloud for an RPK
 * challenge.
 */
public class RpkChallengeParameters
{
  public RpkChallengeParameters(String systemId, String systemType)
  {
    this.systemId = systemId;
    this.systemType = systemType;
  }

  public String getSystemId()   { return systemId;   }
  public String getSystemType() { return systemType; }

  private final String systemId;
  private final String systemType;
}
