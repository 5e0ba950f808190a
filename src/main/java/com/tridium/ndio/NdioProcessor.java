/*
 * Models one I/O processor reached through an ioPort, working out its chain address from the port
 * and the master flag and then querying the platform service for its details. Constructing with a
 * port calls initDevice, which resets cached info and recomputes the address. Only when that
 * address is 0..7 and a platform service exists does it read the firmware numbers and config code;
 * NdioProperties.make turns the config code into the object behind the count and enabled getters.
 * The read and write methods take 1-based point indexes. ping checks presence, health and error
 * flags, and throws on any failure.
 */
package com.tridium.ndio;

import javax.baja.log.Log;

////////////////////////////////////////////////////////////////
// ndio base class for embedded and expansion modules
////////////////////////////////////////////////////////////////

public class NdioProcessor
  implements NdioConstants
{
  /**
   * With no port, recalcHdwrAddress leaves the address at -1, so initDevice would skip every
   * platform read.
   */
  public NdioProcessor()
  {
    ioPort = -1;
    master = true;
  }

  public NdioProcessor(int ioPort, boolean master)
  {
    this.ioPort = ioPort;
    this.master = master;
  
    try
    {
      // Any exception from initDevice is swallowed, so the fields keep whatever resetInfo or the
      // partial reads set, such as firmwareVersion "-" and the DEFAULT properties.
      initDevice();
    } catch (Exception e)
    {
      // initialization failures are ignored
    }

  }

  public int getHdwrAddress()
  {
    return hdwrAddress; 
  }
  
  public String getFirmwareVersion()
  {
    return firmwareVersion; 
  }

  public int getConfigCode()
  {
    return configCode;
  }

////////////////////////////////////////////////////////////////
// NDIO
////////////////////////////////////////////////////////////////

  public boolean getMultipleProcessors()     { return ndioProps.getMultipleProcessors(); }
  public int     getUiCount()                { return ndioProps.getUiCount(); }
  public int     getBoCount()                { return ndioProps.getBoCount(); }
  public int     getAoCount()                { return ndioProps.getAoCount(); }
  
  public boolean getUiBiEnabled()            { return ndioProps.getUiBiEnabled(); }
  public boolean getUiHsEnabled()            { return ndioProps.getUiHsEnabled(); }
  public boolean getUiThEnabled()            { return ndioProps.getUiThEnabled(); }
  public boolean getUiPlEnabled()            { return ndioProps.getUiPlEnabled(); }
  public boolean getUiVEnabled()             { return ndioProps.getUiVEnabled(); }
  public boolean getUiMaEnabled()            { return ndioProps.getUiMaEnabled(); }

  public int getCount(int type)              { return ndioProps.getCount(type); }
  
  public int     getAoType(int index)        { return ndioProps.getAoType(index); }
  int            getAoOverrideMap(int index) { return ndioProps.getAoOverrideMap(index); }
  int            getDoOverrideMap(int index) { return ndioProps.getDoOverrideMap(index); }
  
  /**
   * Restores the same values as the field initializers, so a skipped or failed read never leaves
   * stale data from an earlier init.
   */
  public void resetInfo()
  {
    firmwareVersion = "-";
    configCode      = 0;
    hdwrAddress     = -1;
    ndioProps       = NdioProperties.DEFAULT;
  }

  public void initDevice()
  throws Exception
  {
    resetInfo();

    // calc the ndio address in the processor chain
    recalcHdwrAddress();

    // Only addresses 0..7 are looked up; for any other address the reset defaults stay in place.
    if (hdwrAddress < 0 || hdwrAddress > 7)
      return;
    
    if (BNdioNetwork.getPlatformService() != null)
    {
      int intf  = BNdioNetwork.getPlatformService().getFirmwareIntfNum(hdwrAddress);
      int build = BNdioNetwork.getPlatformService().getFirmwareBuildNum(hdwrAddress);

      // For example, interface 3 and build 12 give the version string "3.12".
      firmwareVersion = intf + "." + build;
      configCode = BNdioNetwork.getPlatformService().readConfigCode(hdwrAddress);

      ndioProps = NdioProperties.make(configCode);
    }
  }

  public int readUIType(int index)
    throws Exception
  {
    // Callers use 1-based indexes while the platform calls take 0-based ones, so index 1 reaches
    // slot 0; the other read and write methods do the same.
    return BNdioNetwork.getPlatformService().readUIType(hdwrAddress, index-1);
  }

  public void writeUIType(int index, int subtype)
    throws Exception
  {
    BNdioNetwork.getPlatformService().writeUIType(hdwrAddress, index-1, subtype);
  }

  public int readValue(int type, int index)
    throws Exception
  {
    return BNdioNetwork.getPlatformService().readValue(hdwrAddress, type, index-1);
  }

  public void writeValue(int type, int index, int value)
  throws Exception
  {
    BNdioNetwork.getPlatformService().writeValue(hdwrAddress, type, index-1, value);
  }
  
  public long readUICount(int index)
    throws Exception
  {
    return BNdioNetwork.getPlatformService().readUICount(hdwrAddress, index-1); 
  }
  
  public long readUICountDelta(int index)
    throws Exception
  {
    return BNdioNetwork.getPlatformService().readUICountDelta(hdwrAddress, index-1); 
  }

////////////////////////////////////////////////////////////////
// Address
////////////////////////////////////////////////////////////////

  public void recalcHdwrAddress()
  {
    // Example: port 2 gives IO_PORT_TO_PROC_0[2] = 4 for the master and 5 for the other processor,
    // which matches IO_PORT_TO_PROC_1[2]. Port 0 maps to -1, and the -1 is kept without
    // incrementing.
    int addr = -1;
    if (ioPort >= 0) 
    {
      addr = IO_PORT_TO_PROC_0[ioPort];
      if (!master && addr >= 0) 
        addr++;
    }
    
    hdwrAddress = addr;
  }

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////

  public void ping()
  throws Exception
  {
    int ioType = BNdioNetwork.getPlatformService().readIoType(hdwrAddress);
    int ioConfigState = BNdioNetwork.getPlatformService().readIoConfigState(hdwrAddress);

    // An ioType of 0, or a config state of 0 or 1, means no processor is present, and the health
    // checks are not reached.
    if (ioType == 0 || ioConfigState == 0 || ioConfigState == 1)
    {
      // Processor does not exist
      
      throw new NdioException("processor @ " + hdwrAddress + " was not found");      
    }

    boolean ok = BNdioNetwork.getPlatformService().isProcessorOk(hdwrAddress);
    if (!ok)
    {
      log.error("processor " + hdwrAddress + " is not 'ok'");
      // An unhealthy processor raises NdioRebootException, a different type from the not-found and
      // error-flag failures.
      throw new NdioRebootException("processor " + hdwrAddress + " is not 'ok'");
    }
    
    // Check for errorFlag failures
    
    
    if (BNdioNetwork.getPlatformService().getErrorFlags(hdwrAddress) != 0)
    {
      // The error flags are read again for the log line and for the exception, so the two messages
      // come from separate reads and may differ.
      log.error("processor " + hdwrAddress + " failed with error flags " + BNdioNetwork.getPlatformService().getErrorFlags(hdwrAddress));
      throw new NdioException("processor " + hdwrAddress + " failed with error flags " + BNdioNetwork.getPlatformService().getErrorFlags(hdwrAddress));
    }
        
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("ndio");

  private int                      ioPort;                // ndio port number 0..4
  private boolean                  master;                // This is the single processor, or the master processor
  /**
   * Holds 0..7 once resolved; -1 means there is no port or the port maps to no processor.
   */
  private int                      hdwrAddress     = -1;  // Address in the processor chain
  private String                   firmwareVersion = "-";
  private int                      configCode      = 0;
  /**
   * Replaced by NdioProperties.make(configCode) after a successful platform read; every capability
   * getter delegates to it.
   */
  private NdioProperties           ndioProps       = NdioProperties.DEFAULT;
  private long                     firstReadTicks  = -1L;
}
