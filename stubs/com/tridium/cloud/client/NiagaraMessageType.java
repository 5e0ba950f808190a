// Stand-in for the cloud connector module (com.tridium.cloud.client): the kinds of message the
// station sends the cloud.
package com.tridium.cloud.client;

public enum NiagaraMessageType
{
  point, history, alarm, command, event, cmdResp
}
