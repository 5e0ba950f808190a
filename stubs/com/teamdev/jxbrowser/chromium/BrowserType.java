// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): how a browser view draws: in a Java component (lightweight) or a native window.
package com.teamdev.jxbrowser.chromium;

public enum BrowserType { HEAVYWEIGHT, LIGHTWEIGHT }
