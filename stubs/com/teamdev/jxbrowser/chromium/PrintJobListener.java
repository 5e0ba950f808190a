// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears that a print job is done.
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface PrintJobListener
{
  void onPrintingDone(PrintJob job);
}
