/*
 * Carries a client random value and its signature as plain strings through paired getters and
 * setters with no checks, so either stays null until it is set.
 */
package com.tridium.cloud.client.sentience.util;

public class RpkChallengeClientResponse
{
  private String clientRandom;
  private String clientRandomSignature;
  
  public String getClientRandom()                                      { return clientRandom;                                         }
  public void   setClientRandom(String clientRandom)                   { this.clientRandom = clientRandom;                            }
  public String getClientRandomSignature()                             { return clientRandomSignature;                                }
  public void   setClientRandomSignature(String clientRandomSignature) { this.clientRandomSignature = clientRandomSignature;          }
}
