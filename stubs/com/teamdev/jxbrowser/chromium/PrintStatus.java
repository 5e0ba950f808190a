// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): whether a print job goes on.
package com.teamdev.jxbrowser.chromium;

public enum PrintStatus { CONTINUE, CANCEL }
