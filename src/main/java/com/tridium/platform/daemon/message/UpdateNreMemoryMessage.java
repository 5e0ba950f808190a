/*
 * Builds the nreconfig request, which either sets the NRE memory sizes or, in the no-argument
 * form, asks for a reset.
 */
package com.tridium.platform.daemon.message;

/**
 * UpdateNreMemoryMessage is a message that causes the NRE to re-config
 * its memory parameters
 */
public class UpdateNreMemoryMessage extends DaemonMessage
{
  public UpdateNreMemoryMessage(int version, int heapSpaceSize, int metaSpaceSize, int ramDiskSize, int codeCacheSize, int systemSize)
  {
    buf = new StringBuffer("nreconfig?update=true");
    buf.append("&heapSpaceSize=").append(heapSpaceSize);
    buf.append("&metaSpaceSize=").append(metaSpaceSize);
    buf.append("&ramDiskSize=").append(ramDiskSize);
    buf.append("&codeCacheSize=").append(codeCacheSize);
    // systemSize is sent only for version 2 or later; with version 1 it is ignored and the request
    // carries four size parameters.
    if (version >= 2)
    {
      buf.append("&systemSize=").append(systemSize);
    }
  }
  
  /**
   * The reset form carries no sizes at all.
   */
  public UpdateNreMemoryMessage()
  {
    buf = new StringBuffer("nreconfig?update=true&reset=true");
  }

  public String getMessageString() { return buf.toString(); }
  public boolean isStateChangeMessage() { return true; }

  private StringBuffer buf;

}
