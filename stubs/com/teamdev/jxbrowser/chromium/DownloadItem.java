// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a file the page downloads.
package com.teamdev.jxbrowser.chromium;

import java.io.File;

public class DownloadItem
{
  public DownloadItem(String url, File destination) { this.url = url; this.destination = destination; }

  public String getURL() { return url; }
  public File getDestinationFile() { return destination; }
  public void setDestinationFile(File file) { destination = file; }
  public boolean isCompleted() { return completed || canceled; }
  public boolean isCanceled() { return canceled; }
  public int getPercentComplete() { return completed ? 100 : 0; }
  public void cancel() { canceled = true; }
  void complete() { completed = true; }

  private final String url;
  private volatile File destination;
  private volatile boolean completed, canceled;
}
