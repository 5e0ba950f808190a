// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): watches the network requests of a browser context.
package com.teamdev.jxbrowser.chromium;

public interface NetworkDelegate
{
}
