// Stand-in for the station's crypto module (com.tridium.crypto.core.io): a part that wants to know when
// the trusted client certificates change.
package com.tridium.crypto.core.io;

public interface TrustAnchorConsumer
{
  void updateTrustAnchors();
}
