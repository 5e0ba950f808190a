// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): one printing of the page.
package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.List;

public class PrintJob
{
  public PrintSettings getPrintSettings() { return settings; }
  public void addPrintJobListener(PrintJobListener listener) { listeners.add(listener); }
  void finished() { for (PrintJobListener l : listeners) l.onPrintingDone(this); }

  private final PrintSettings settings = new PrintSettings();
  private final List<PrintJobListener> listeners = new ArrayList<>();
}
