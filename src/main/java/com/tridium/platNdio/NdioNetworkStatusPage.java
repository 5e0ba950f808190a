/*
 * Builds the spy directory for the ndio network: one child status page for each possible processor
 * address, plus a summary. The summary shows whether the daemon runs, its tick counters, and one
 * line per processor marked ok, not calibrated or not found.
 */
package com.tridium.platNdio;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * NdioNetworkStatusPage is the spy page which lists all
 * the processor child spy pages.
 *
  */
public class NdioNetworkStatusPage
  extends SpyDir
  implements NdioPlatformServiceConstants
{
  public NdioNetworkStatusPage(BNdioPlatformService service)
  {
    this.service = service;    
    // Children are named processor0 through processor7, since NDIO_MAX_PROC_COUNT is 8.
    for(int i=0; i<NDIO_MAX_PROC_COUNT; ++i)
      add("processor" + i, new NdioProcessorStatusPage(service, i));
  }

  @Override
  public void write(SpyWriter out)
    throws Exception
  {
    try
    {
      if (service.isDaemonOk())
      {
        out.startProps();
        out.trTitle("network", 2);
        out.prop("running", "true");
        out.prop("initTicks", String.valueOf(service.getInitTicks()));
        out.prop("heartbeatTicks", String.valueOf(service.getHeartbeatTicks()));
        out.endProps();

        out.w("<ul>");
        String[] list = list();
        for (int i=0; i<list.length; ++i)
        {

          // If either read throws, the config state stays 0 (unknown), so the processor is listed
          // as not found.
          int ioType = 0;
          int ioConfigState = 0;
          try
          {
            // The position in list() is used as the processor address.
            ioType = service.readIoType(i);
            ioConfigState = service.readIoConfigState(i);
          }
          catch(Exception ignore) {}
          
          if( ioType != 0                           &&
               ioConfigState != NDIO_UNKNOWN_STATE  &&
               ioConfigState != NDIO_UNCONFIGURED_STATE)
          {
            String name = list[i];
            String title = find(name).getTitle();
            if (title == null) title = name;
            // An exception here is not caught per processor; it ends the list and goes to the
            // outer handler.
            if( service.isProcessorCalibrated(i) )
            {
              out.w("<li>").a(list[i], title).w(" - <b>ok</b></li>\n");
            }
            else
            {
              out.w("<li>").a(list[i], title).w(" - <i>not calibrated</i></li>\n");
            }
          }
          else
          {
            String name = list[i];
            String title = find(name).getTitle();
            if (title == null) title = name;
            out.w("<li>").w(title).w(" - <i>not found</i></li>\n");
          }
        }
        out.w("</ul>");
      }

      else
      {
        out.startProps();
        out.trTitle("network", 2);
        out.prop("running", "false");
        out.endProps();
      }
    }
    catch(Exception e)
    {
      // Props are closed before the stack trace is printed into the page.
      out.endProps();
      out.println("error getting ndio network status:<br>");
      e.printStackTrace(out);
    }

  }
  
  private BNdioPlatformService service;
}
