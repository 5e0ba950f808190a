// Stand-in for the platform CCN service's data wrapper contract (com.tridium.platCcn): the reply
// command and data of a bus message.
package com.tridium.platCcn;

public interface CcnDataWrapper
{
  byte getResponseCommand();
  byte[] getData();
}
