// Stand-in for the station's crypto module (com.tridium.crypto.core.io): a part that gives trusted
// client certificates (trust anchors) to the station's TLS servers.
package com.tridium.crypto.core.io;

import java.security.cert.TrustAnchor;
import java.util.Set;

public interface TrustAnchorProvider
{
  Set<TrustAnchor> getTrustAnchors();
}
