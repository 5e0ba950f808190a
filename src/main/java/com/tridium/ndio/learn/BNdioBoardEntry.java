/*
 * A discovery entry describing one board at a given I/O port, filled in at construction from the
 * platform service: firmware version and config code of each processor, plus channel counts and
 * enabled input modes decoded from the config codes. For a board with a second processor the
 * strings join both processors' values with a slash, the counts add up and each mode flag is set
 * if either processor enables it. is() links the entry to an existing BNdioBoard on the same port.
 */
package com.tridium.ndio.learn;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.NdioConstants;
import com.tridium.ndio.NdioProperties;
import com.tridium.platNdio.BNdioPlatformService;

import java.util.Properties;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Description representing an ndio board.
 *
 */
public class BNdioBoardEntry extends BComponent implements NdioConstants
{

  public int getIoPort() { return getInt(ioPort); }
  public void setIoPort(int v) { setInt(ioPort, v, null); }
  /**
   * Defaults to -1 until the constructor sets it; readInfo uses it as an index into the
   * port-to-processor tables.
   */
  public static final Property ioPort = newProperty(3, -1, null);

  public boolean getMultipleProcessors() { return getBoolean(multipleProcessors); }
  public void setMultipleProcessors(boolean v) { setBoolean(multipleProcessors, v, null); }
  public static final Property multipleProcessors = newProperty(3, false, null);

  public String getFirmwareVersion() { return getString(firmwareVersion); }
  public void setFirmwareVersion(String v) { setString(firmwareVersion, v, null); }
  /**
   * The firmware version and the config code hold "-" until readInfo succeeds, and are set back to
   * "-" if any platform read throws.
   */
  public static final Property firmwareVersion = newProperty(3, "-", null);

  public String getConfigCode() { return getString(configCode); }
  public void setConfigCode(String v) { setString(configCode, v, null); }
  public static final Property configCode = newProperty(3, "-", null);

  public int getUiCount() { return getInt(uiCount); }
  public void setUiCount(int v) { setInt(uiCount, v, null); }
  public static final Property uiCount = newProperty(3, 0, null);

  public int getBoCount() { return getInt(boCount); }
  public void setBoCount(int v) { setInt(boCount, v, null); }
  public static final Property boCount = newProperty(3, 0, null);

  public int getAoCount() { return getInt(aoCount); }
  public void setAoCount(int v) { setInt(aoCount, v, null); }
  public static final Property aoCount = newProperty(3, 0, null);

  public boolean getUiBiEnabled() { return getBoolean(uiBiEnabled); }
  public void setUiBiEnabled(boolean v) { setBoolean(uiBiEnabled, v, null); }
  public static final Property uiBiEnabled = newProperty(3, false, null);

  public boolean getUiHsEnabled() { return getBoolean(uiHsEnabled); }
  public void setUiHsEnabled(boolean v) { setBoolean(uiHsEnabled, v, null); }
  public static final Property uiHsEnabled = newProperty(3, false, null);

  public boolean getUiThEnabled() { return getBoolean(uiThEnabled); }
  public void setUiThEnabled(boolean v) { setBoolean(uiThEnabled, v, null); }
  public static final Property uiThEnabled = newProperty(3, false, null);

  public boolean getUiPlEnabled() { return getBoolean(uiPlEnabled); }
  public void setUiPlEnabled(boolean v) { setBoolean(uiPlEnabled, v, null); }
  public static final Property uiPlEnabled = newProperty(3, false, null);

  public boolean getUiVEnabled() { return getBoolean(uiVEnabled); }
  public void setUiVEnabled(boolean v) { setBoolean(uiVEnabled, v, null); }
  public static final Property uiVEnabled = newProperty(3, false, null);

  public boolean getUiMaEnabled() { return getBoolean(uiMaEnabled); }
  public void setUiMaEnabled(boolean v) { setBoolean(uiMaEnabled, v, null); }
  public static final Property uiMaEnabled = newProperty(3, false, null);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioBoardEntry.class);

  public BNdioBoardEntry()
  {
  }  
  
  public BNdioBoardEntry(int ioPort)
  {
    // The port must be set before readInfo, which reads it back through getIoPort to find the
    // processor addresses.
    setIoPort(ioPort);
    readInfo();
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////
  
  private void readInfo()
  {
    String firmware = "";
    String config = "";

    int code0 = 0;
    int code1 = 0;
    
    BNdioPlatformService platSvc = BNdioNetwork.getPlatformService();
    // Just in case...
    if(platSvc==null)
    {
      // Without the platform service every property keeps its default.
      log.error("Unable to find NdioPlatformService.");
      return;
    }
    
    int port = getIoPort();
    // IO_PORT_TO_PROC_0 gives the hardware address of the board's first processor;
    // IO_PORT_TO_PROC_1 is used below for the second.
    int hdwrAddr = IO_PORT_TO_PROC_0[port];
    NdioProperties props = NdioProperties.DEFAULT;
    
    try
    {
      int intf = platSvc.getFirmwareIntfNum(hdwrAddr);
      int build = platSvc.getFirmwareBuildNum(hdwrAddr);
      // Each processor's version is interface number, a dot, then build number, so interface 2
      // build 15 gives 2.15, and a second processor with build 16 makes it 2.15/2.16.
      firmware = intf+"."+build;
  
      // decode config code
      code0 = platSvc.readConfigCode(hdwrAddr);             
      config = Integer.toString(code0);
      // props starts as NdioProperties.DEFAULT, so if a read throws before this line the counts
      // and flags below come from the default.
      props = NdioProperties.make(code0);
      
      // check to see if this board has multiple processors
      setMultipleProcessors(props.getMultipleProcessors());
      if(getMultipleProcessors())
      {
        hdwrAddr = IO_PORT_TO_PROC_1[port];
        intf = platSvc.getFirmwareIntfNum(hdwrAddr);
        build = platSvc.getFirmwareBuildNum(hdwrAddr);
        firmware = firmware + "/"+intf+"."+build;
        code1 = platSvc.readConfigCode(hdwrAddr);     
        config = config + "/"+Integer.toString(code1);
      }
      
      setFirmwareVersion(firmware);
      setConfigCode(config);
    }
    catch(Exception e)
    {
      // A failure after props was decoded still keeps those decoded counts below; only the two
      // strings are reset.
      log.error("Unable to readInfo for board entry",e);
      setFirmwareVersion("-");
      setConfigCode("-");
    }
    
      // The counts and flags are first taken from the first processor's properties (or DEFAULT),
      // then merged with those decoded from code1.
      setUiCount(props.getUiCount());
      setAoCount(props.getAoCount());
      setBoCount(props.getBoCount());
      setUiBiEnabled(props.getUiBiEnabled());
      setUiHsEnabled(props.getUiHsEnabled());
      setUiThEnabled(props.getUiThEnabled());
      setUiPlEnabled(props.getUiPlEnabled());
      setUiVEnabled(props.getUiVEnabled());
      setUiMaEnabled(props.getUiMaEnabled());
      
      // code1 stays 0 unless a second processor was read, so for a single-processor board this
      // merges in whatever NdioProperties.make(0) yields.
      props = NdioProperties.make(code1);    

      // Counts add across processors and flags combine with OR, so a mode counts as enabled if
      // either processor enables it.
      setUiCount(props.getUiCount()+getUiCount());
      setAoCount(props.getAoCount()+getAoCount());
      setBoCount(props.getBoCount()+getBoCount());
      setUiBiEnabled(props.getUiBiEnabled() || getUiBiEnabled());
      setUiHsEnabled(props.getUiHsEnabled() || getUiHsEnabled());
      setUiThEnabled(props.getUiThEnabled() || getUiThEnabled());
      setUiPlEnabled(props.getUiPlEnabled() || getUiPlEnabled());
      setUiVEnabled(props.getUiVEnabled() || getUiVEnabled());
      setUiMaEnabled(props.getUiMaEnabled() || getUiMaEnabled());

  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  public boolean is(BComponent comp)
  {
    if (comp instanceof BNdioBoard)
    {
      BNdioBoard board = (BNdioBoard)comp;
      // A board matches this entry when it sits on the same I/O port; no other property is
      // compared.
      if (board.getIoPort() == getIoPort())
      {
        return true;
      }
    }
      
    return false;
  } 
  
    public static Log log = Log.getLog("ndio");
   private static Properties ndioProps = null;
}
