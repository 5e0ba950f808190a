// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a host name verifier that
// leaves the check to the trust manager (which validates names and exemptions itself).
package com.tridium.crypto.core.cert;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NoOpHostnameVerifier
  implements HostnameVerifier
{
  public boolean verify(String hostname, SSLSession session) { return true; }
}
