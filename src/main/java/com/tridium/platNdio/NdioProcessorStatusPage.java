/*
 * Renders one processor's spy page. It always shows the address; when the board reports a type and
 * a configured state, it adds firmware, config code, calibration, tick counters and bracketed
 * lists of point definitions, inputs and outputs. Every read goes through the shared service, so
 * each page view issues many synchronized native calls. A daemon that is not OK, or any read
 * failure after the type check, ends in error text with a stack trace.
 */
package com.tridium.platNdio;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * NdioProcessorStatusPage displays I/O definition information
 * for a specific ndio processor.
 *
  */
public class NdioProcessorStatusPage
  extends Spy
  implements NdioPlatformServiceConstants
{
  public NdioProcessorStatusPage(BNdioPlatformService service, int addr)
  {
    this.service = service;
    this.addr = addr;
  }

  @Override
  public void write(SpyWriter out)
    throws Exception
  {
    try
    {
      // Throwing lets the catch below report a stopped network the same way as any other failure.
      if (!service.isDaemonOk())
        throw new NdioPlatformServiceException("network is not running");

      out.startProps();
      out.trTitle("processor", 2);      

      out.prop("address", addr);

      int ioType = 0;
      int ioConfigState = 0;
      // A failed type or state read leaves the state at 0 (unknown), so the page shows state
      // undefined instead of failing.
      try
      {
        ioType = service.readIoType(addr);
        ioConfigState = service.readIoConfigState(addr);
      }
      catch(Exception ignore) {}

      if( ioType != 0                           &&
           ioConfigState != NDIO_UNKNOWN_STATE  &&
           ioConfigState != NDIO_UNCONFIGURED_STATE)
      {
        out.prop("firstReadTicks", String.valueOf(service.getFirstReadTicks(addr)));
        out.prop("ioBoardType", ioType);
        // Printed as interface.build; for example, 3 and 12 give 3.12.
        out.prop("ioFirmware", service.getFirmwareIntfNum(addr) + "." +
          service.getFirmwareBuildNum(addr));
        // The mask keeps only the low 24 bits, whatever the service implementation returns.
        out.prop("configCode", (service.readConfigCode(addr) & CONFIG_CODE_MASK));
        out.prop("ioConfigState", ioConfigState);
        
        out.prop("calibrated", service.isProcessorCalibrated(addr));
        out.prop("successTicks", String.valueOf(service.getSuccessTicks(addr)));
        StringBuffer buf = new StringBuffer();
        // Each list prints one bracketed value per point, such as [0][1][0]; the bounds 8, 16 and
        // 4 match NDIO_MAX_UI_COUNT, NDIO_MAX_DI_COUNT, NDIO_MAX_DO_COUNT and NDIO_MAX_AO_COUNT.
        for(int j=0; j<8; ++j)
          buf.append("[").append(service.readUIType(addr, j)).append("]");
        out.prop("definitionUIs", buf.toString());

        buf = new StringBuffer();
        for(int j=0; j<8; ++j)
          buf.append("[").append(service.readValue(addr, NDIO_TYPE_UNIVERSAL_INPUT, j)).append("]");
        out.prop("uiInValues", buf.toString());

        buf = new StringBuffer();
        for (int j=0; j<8; ++j)
          buf.append("[").append(service.readUICount(addr, j)).append("]");
        out.prop("uiInCounts", buf.toString());
        
        buf = new StringBuffer();
        for(int j=0; j<16; ++j)
          buf.append("[").append(service.readValue(addr, NDIO_TYPE_DIGITAL_INPUT, j)).append("]");
        out.prop("ovrInValues", buf.toString());

        buf = new StringBuffer();
        // For the same output points, readValue fills the In list and readOutValue fills the Out
        // list.
        for(int j=0; j<16; ++j)
          buf.append("[").append(service.readValue(addr, NDIO_TYPE_DIGITAL_OUTPUT, j)).append("]");
        out.prop("doInValues", buf.toString());
        
        buf = new StringBuffer();
        for(int j=0; j<16; ++j)
          buf.append("[").append(service.readOutValue(addr, NDIO_TYPE_DIGITAL_OUTPUT, j)).append("]");
        out.prop("doOutValues", buf.toString());
        
        buf = new StringBuffer();
        for(int j=0; j<4; ++j)
          buf.append("[").append(service.readValue(addr, NDIO_TYPE_ANALOG_OUTPUT, j)).append("]");
        out.prop("aoInValues", buf.toString());

        buf = new StringBuffer();
        for(int j=0; j<4; ++j)
          buf.append("[").append(service.readOutValue(addr, NDIO_TYPE_ANALOG_OUTPUT, j)).append("]");
        out.prop("aoOutValues", buf.toString());
      }
      else
      {
        out.prop("state", "undefined");
      }
      out.endProps();
    }
    catch(Exception e)
    {
      // Props are closed before the error text so the page layout stays well formed.
      out.endProps();
      out.println("error getting ndio processor status:<br>");
      e.printStackTrace(out);
    }
  }
  
  private BNdioPlatformService service;
  private int addr;
}
