// Stand-in for the LonWorks driver framework's link listener support: a link layer with a registry of link listeners (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

public interface ListenerSupport
{
  LonLinkListenerRegistry getLonLinkListenerRegistry();
}

