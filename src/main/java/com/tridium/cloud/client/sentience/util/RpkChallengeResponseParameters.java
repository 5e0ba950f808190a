package com.tridium.cloud.client.sentience.util;

/**
 * RpkChallengeResponseParameters holds the answer to an RPK challenge: the system id and type, the
 * client's random bytes and the signature over the challenge followed by those bytes.
 */
public class RpkChallengeResponseParameters
{
  public RpkChallengeResponseParameters(String systemId, String systemType, byte[] clientRandom, byte[] clientRandomSignature)
  {
    this.systemId = systemId;
    this.systemType = systemType;
    this.clientRandom = clientRandom;
    this.clientRandomSignature = clientRandomSignature;
  }

  public String getSystemId()                { return systemId;              }
  public String getSystemType()              { return systemType;            }
  public byte[] getClientRandom()            { return clientRandom;          }
  public byte[] getClientRandomSignature()   { return clientRandomSignature; }

  private final String systemId;
  private final String systemType;
  private final byte[] clientRandom;
  private final byte[] clientRandomSignature;
}
