// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): asks whether (and where) a download is saved.
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface DownloadHandler
{
  boolean allowDownload(DownloadItem download);
}
