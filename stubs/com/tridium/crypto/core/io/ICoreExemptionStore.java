// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the exemptions the users
// granted to hosts whose certificates failed validation, by host.
package com.tridium.crypto.core.io;

import java.util.Enumeration;

import com.tridium.crypto.core.cert.NHostExemption;

public interface ICoreExemptionStore
  extends ICoreStore
{
  Enumeration<NHostExemption> exemptions() throws Exception;
  NHostExemption getExemption(String host) throws Exception;
  void setExemption(NHostExemption exemption) throws Exception;
  void deleteExemption(String host) throws Exception;
}
