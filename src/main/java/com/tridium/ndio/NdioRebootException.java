/*
 * Marks a processor ping failure that is reported as a reboot case.
 */
package com.tridium.ndio;

public class NdioRebootException  extends NdioException
{
  public NdioRebootException()
  {
  }
  
  public NdioRebootException(String msg)
  {
    super(msg);
  }
}
