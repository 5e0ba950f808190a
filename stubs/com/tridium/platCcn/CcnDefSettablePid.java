// Stand-in for the platform CCN service's request definitions (com.tridium.platCcn): a definition
// whose packet id the driver resets between retries.
package com.tridium.platCcn;

public interface CcnDefSettablePid
{
  void setPid(byte pid);
}
