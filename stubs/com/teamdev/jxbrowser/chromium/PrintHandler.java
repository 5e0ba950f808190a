// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): sets a print job up (or cancels it).
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface PrintHandler
{
  PrintStatus onPrint(PrintJob job);
}
