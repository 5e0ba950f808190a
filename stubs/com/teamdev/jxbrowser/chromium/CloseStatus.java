// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): how a dialog of the page was closed.
package com.teamdev.jxbrowser.chromium;

public enum CloseStatus { OK, CANCEL }
