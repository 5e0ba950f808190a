package com.tridium.ndio;

import com.tridium.ndio.point.BNdioPointDeviceExt;
import com.tridium.platNdio.BNdioPlatformService;
import com.tridium.platNdio.NdioPlatformServiceConstants;

import java.util.Properties;

import javax.baja.driver.BDevice;
import javax.baja.log.Log;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BNdioBoard is a board on an ndio network.  A board consists
 * of one or more ndio processors--up to two for a two processor board.
 */
public class BNdioBoard extends BDevice
implements BINdioRebootable, NdioConstants, NdioPlatformServiceConstants
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "ioPort"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ioPort</code> property.
   * @see #getIoPort
   * @see #setIoPort
   */
  public static final Property ioPort = newProperty(0, 0, null);
  
  /**
   * Get the <code>ioPort</code> property.
   * @see #ioPort
   */
  public int getIoPort() { return getInt(ioPort); }
  
  /**
   * Set the <code>ioPort</code> property.
   * @see #ioPort
   */
  public void setIoPort(int v) { setInt(ioPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "previousIoPort"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>previousIoPort</code> property.
   * @see #getPreviousIoPort
   * @see #setPreviousIoPort
   */
  public static final Property previousIoPort = newProperty(71, 0, null);
  
  /**
   * Get the <code>previousIoPort</code> property.
   * @see #previousIoPort
   */
  public int getPreviousIoPort() { return getInt(previousIoPort); }
  
  /**
   * Set the <code>previousIoPort</code> property.
   * @see #previousIoPort
   */
  public void setPreviousIoPort(int v) { setInt(previousIoPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "multipleProcessors"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>multipleProcessors</code> property.
   * @see #getMultipleProcessors
   * @see #setMultipleProcessors
   */
  public static final Property multipleProcessors = newProperty(3, false, null);
  
  /**
   * Get the <code>multipleProcessors</code> property.
   * @see #multipleProcessors
   */
  public boolean getMultipleProcessors() { return getBoolean(multipleProcessors); }
  
  /**
   * Set the <code>multipleProcessors</code> property.
   * @see #multipleProcessors
   */
  public void setMultipleProcessors(boolean v) { setBoolean(multipleProcessors, v, null); }

////////////////////////////////////////////////////////////////
// Property "firmwareVersion"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>firmwareVersion</code> property.
   * @see #getFirmwareVersion
   * @see #setFirmwareVersion
   */
  public static final Property firmwareVersion = newProperty(3, "-", null);
  
  /**
   * Get the <code>firmwareVersion</code> property.
   * @see #firmwareVersion
   */
  public String getFirmwareVersion() { return getString(firmwareVersion); }
  
  /**
   * Set the <code>firmwareVersion</code> property.
   * @see #firmwareVersion
   */
  public void setFirmwareVersion(String v) { setString(firmwareVersion, v, null); }

////////////////////////////////////////////////////////////////
// Property "configCode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>configCode</code> property.
   * @see #getConfigCode
   * @see #setConfigCode
   */
  public static final Property configCode = newProperty(3, "-", null);
  
  /**
   * Get the <code>configCode</code> property.
   * @see #configCode
   */
  public String getConfigCode() { return getString(configCode); }
  
  /**
   * Set the <code>configCode</code> property.
   * @see #configCode
   */
  public void setConfigCode(String v) { setString(configCode, v, null); }

////////////////////////////////////////////////////////////////
// Property "calibrated"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>calibrated</code> property.
   * @see #getCalibrated
   * @see #setCalibrated
   */
  public static final Property calibrated = newProperty(3, false, null);
  
  /**
   * Get the <code>calibrated</code> property.
   * @see #calibrated
   */
  public boolean getCalibrated() { return getBoolean(calibrated); }
  
  /**
   * Set the <code>calibrated</code> property.
   * @see #calibrated
   */
  public void setCalibrated(boolean v) { setBoolean(calibrated, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiCount</code> property.
   * @see #getUiCount
   * @see #setUiCount
   */
  public static final Property uiCount = newProperty(3, 0, null);
  
  /**
   * Get the <code>uiCount</code> property.
   * @see #uiCount
   */
  public int getUiCount() { return getInt(uiCount); }
  
  /**
   * Set the <code>uiCount</code> property.
   * @see #uiCount
   */
  public void setUiCount(int v) { setInt(uiCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "boCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>boCount</code> property.
   * @see #getBoCount
   * @see #setBoCount
   */
  public static final Property boCount = newProperty(3, 0, null);
  
  /**
   * Get the <code>boCount</code> property.
   * @see #boCount
   */
  public int getBoCount() { return getInt(boCount); }
  
  /**
   * Set the <code>boCount</code> property.
   * @see #boCount
   */
  public void setBoCount(int v) { setInt(boCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "aoCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>aoCount</code> property.
   * @see #getAoCount
   * @see #setAoCount
   */
  public static final Property aoCount = newProperty(3, 0, null);
  
  /**
   * Get the <code>aoCount</code> property.
   * @see #aoCount
   */
  public int getAoCount() { return getInt(aoCount); }
  
  /**
   * Set the <code>aoCount</code> property.
   * @see #aoCount
   */
  public void setAoCount(int v) { setInt(aoCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiBiEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiBiEnabled</code> property.
   * @see #getUiBiEnabled
   * @see #setUiBiEnabled
   */
  public static final Property uiBiEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiBiEnabled</code> property.
   * @see #uiBiEnabled
   */
  public boolean getUiBiEnabled() { return getBoolean(uiBiEnabled); }
  
  /**
   * Set the <code>uiBiEnabled</code> property.
   * @see #uiBiEnabled
   */
  public void setUiBiEnabled(boolean v) { setBoolean(uiBiEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiHsEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiHsEnabled</code> property.
   * @see #getUiHsEnabled
   * @see #setUiHsEnabled
   */
  public static final Property uiHsEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiHsEnabled</code> property.
   * @see #uiHsEnabled
   */
  public boolean getUiHsEnabled() { return getBoolean(uiHsEnabled); }
  
  /**
   * Set the <code>uiHsEnabled</code> property.
   * @see #uiHsEnabled
   */
  public void setUiHsEnabled(boolean v) { setBoolean(uiHsEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiThEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiThEnabled</code> property.
   * @see #getUiThEnabled
   * @see #setUiThEnabled
   */
  public static final Property uiThEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiThEnabled</code> property.
   * @see #uiThEnabled
   */
  public boolean getUiThEnabled() { return getBoolean(uiThEnabled); }
  
  /**
   * Set the <code>uiThEnabled</code> property.
   * @see #uiThEnabled
   */
  public void setUiThEnabled(boolean v) { setBoolean(uiThEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiPlEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiPlEnabled</code> property.
   * @see #getUiPlEnabled
   * @see #setUiPlEnabled
   */
  public static final Property uiPlEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiPlEnabled</code> property.
   * @see #uiPlEnabled
   */
  public boolean getUiPlEnabled() { return getBoolean(uiPlEnabled); }
  
  /**
   * Set the <code>uiPlEnabled</code> property.
   * @see #uiPlEnabled
   */
  public void setUiPlEnabled(boolean v) { setBoolean(uiPlEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiVEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiVEnabled</code> property.
   * @see #getUiVEnabled
   * @see #setUiVEnabled
   */
  public static final Property uiVEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiVEnabled</code> property.
   * @see #uiVEnabled
   */
  public boolean getUiVEnabled() { return getBoolean(uiVEnabled); }
  
  /**
   * Set the <code>uiVEnabled</code> property.
   * @see #uiVEnabled
   */
  public void setUiVEnabled(boolean v) { setBoolean(uiVEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "uiMaEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uiMaEnabled</code> property.
   * @see #getUiMaEnabled
   * @see #setUiMaEnabled
   */
  public static final Property uiMaEnabled = newProperty(3, false, null);
  
  /**
   * Get the <code>uiMaEnabled</code> property.
   * @see #uiMaEnabled
   */
  public boolean getUiMaEnabled() { return getBoolean(uiMaEnabled); }
  
  /**
   * Set the <code>uiMaEnabled</code> property.
   * @see #uiMaEnabled
   */
  public void setUiMaEnabled(boolean v) { setBoolean(uiMaEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "points"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>points</code> property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BNdioPointDeviceExt(), null);
  
  /**
   * Get the <code>points</code> property.
   * @see #points
   */
  public BNdioPointDeviceExt getPoints() { return (BNdioPointDeviceExt)get(points); }
  
  /**
   * Set the <code>points</code> property.
   * @see #points
   */
  public void setPoints(BNdioPointDeviceExt v) { set(points, v, null); }

////////////////////////////////////////////////////////////////
// Property "rebootConditionMet"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>rebootConditionMet</code> property.
   * @see #getRebootConditionMet
   * @see #setRebootConditionMet
   */
  public static final Property rebootConditionMet = newProperty(71, false, null);
  
  /**
   * Get the <code>rebootConditionMet</code> property.
   * @see #rebootConditionMet
   */
  public boolean getRebootConditionMet() { return getBoolean(rebootConditionMet); }
  
  /**
   * Set the <code>rebootConditionMet</code> property.
   * @see #rebootConditionMet
   */
  public void setRebootConditionMet(boolean v) { setBoolean(rebootConditionMet, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNdioBoard.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static Properties ndioProps = null;
  private static final Log log = Log.getLog("ndio");
  
  /**
   * These codes record the last logged ping failure; 2 is not used.
   */
  public static int PING_OK =0; 
  public static int PING_FAILED_DAEMON =1; 
  public static int PING_FAILED_EXCEPTION =3; 
  
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();

    // handle board changes at startup
    getNdioNetwork().handleBoardChanged(this);

    setPreviousIoPort(getIoPort());

    // The previous port is recorded after the network has handled the board, so that handler still
    // sees the old port value.
    doPing();
  }

  @Override
  public Type getNetworkType() { return BNdioNetwork.TYPE; }

  /**
   * A BNdioBoard may only be added to a BNdioNetwork or a BNdioBoardFolder.
   * @return true if parent is a BNdioNetwork or a BNdioBoardFolder
   */
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BNdioNetwork) ||
        (parent instanceof BNdioBoardFolder);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) 
    throws Exception
  {
    BNdioPlatformService platSvc = BNdioNetwork.getPlatformService();
    try
    {
      // Only io ports 1 to 3 are used as indexes into the processor address tables; any other port
      // skips the extra properties, and any failure here is dropped so the base spy output still
      // appears.
      if (platSvc.isDaemonOk() && (getIoPort() > 0) && (getIoPort() < 4))
      {
        processorSpyProps(out, IO_PORT_TO_PROC_0[getIoPort()]);

        if (getMultipleProcessors())
          processorSpyProps(out, IO_PORT_TO_PROC_1[getIoPort()]);
      }
    }
    catch(Exception e)
    {
    }
    
    super.spy( out );
  }
  
  private void processorSpyProps(SpyWriter out, int addr) 
    throws Exception
  {
    BNdioPlatformService platSvc = BNdioNetwork.getPlatformService();
    
    out.startProps(); 
    out.trTitle("Ndio Processor "+addr+"Extra Properties", 2);

    int ioType = 0;
    int ioConfigState = 0;
    try
    {
      ioType = platSvc.readIoType(addr);
      ioConfigState = platSvc.readIoConfigState(addr);
    }
    catch(Exception e)
    {
    }

    // A zero io type or a config state of 0 or 1 is reported as "undefined", and none of the
    // register dumps are read for it.
    if ((ioType == 0) ||
        (ioConfigState == 0) ||
        (ioConfigState == 1))
    {
      out.prop("state", "undefined"); 
    }
    else
    {
      out.prop("firstReadTicks", String.valueOf(platSvc.getFirstReadTicks(addr)));
      out.prop("ioBoardType", ioType);
      out.prop("ioFirmware", platSvc.getFirmwareIntfNum(addr) + "." + platSvc.getFirmwareBuildNum(addr));
      out.prop("configCode", platSvc.readConfigCode(addr) & 0xffffff);
      out.prop("ioConfigState", ioConfigState);
      out.prop("calibrated", platSvc.isProcessorCalibrated(addr));
      out.prop("successTicks", String.valueOf(platSvc.getSuccessTicks(addr)));

      StringBuffer buf = new StringBuffer();
      for(int j=0; j < 8; j++)
        buf.append("[")
           .append(platSvc.readUIType(addr, j))
           .append("]");
      out.prop("definitionUIs", buf.toString());
      
      buf = new StringBuffer();
      for(int j=0; j < 8; j++)
        buf.append("[")
           .append(platSvc.readValue(addr, 0, j))
           .append("]");
      out.prop("uiInValues", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 8; j++)
        buf.append("[")
           .append(platSvc.readUICount(addr, j))
           .append("]");
      out.prop("uiInCounts", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 16; j++)
        buf.append("[")
           .append(platSvc.readValue(addr, 1, j))
           .append("]");
      out.prop("ovrInValues", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 16; j++)
        buf.append("[")
           .append(platSvc.readValue(addr, 3, j))
           .append("]");
      out.prop("doInValues", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 16; j++)
        buf.append("[")
           .append(platSvc.readOutValue(addr, 3, j))
           .append("]");
      out.prop("doOutValues", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 4; j++)
        buf.append("[")
           .append(platSvc.readValue(addr, 2, j))
           .append("]");
      out.prop("aoInValues", buf.toString());

      buf = new StringBuffer();
      for(int j=0; j < 4; j++)
        buf.append("[")
           .append(platSvc.readOutValue(addr, 2, j))
           .append("]");
      out.prop("aoOutValues", buf.toString());
    }

    out.endProps();
  }
    
//////////////////////////////////////////////////////////////////////////
// Network
//////////////////////////////////////////////////////////////////////////

 public BNdioNetwork getNdioNetwork()
 {
   return (BNdioNetwork)getNetwork();
 }
 
//////////////////////////////////////////////////////////////////////////
//PING
//////////////////////////////////////////////////////////////////////////
  
  protected IFuture postPing()
  {
    // The ping runs on the calling thread and no future is returned; exceptions only produce a
    // stack trace.
    try {
      doPing();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public synchronized void doPing()
  {
    // Pings are skipped until the station reaches steady state and while the board is in a config
    // or fatal fault.
    if (!Sys.atSteadyState())
      return;
    if (isConfigFault() || isFatalFault())
      return;

    log.trace("pinging board @ " + getIoPort());
    if (BNdioNetwork.getPlatformService() == null)
      return;

    // When the daemon is down after the network has once pinged successfully, a reboot condition
    // is flagged before the ping is failed.
    if (!BNdioNetwork.getPlatformService().isDaemonOk()) 
    {
      if (getNdioNetwork().hadSuccessfulPing())
        setRebootConditionMet(true);
      pingFail("board @ " + getIoPort() + " failed because it couldn't find ndio daemon");
      // The error is logged only on the first failure of this kind, so repeated pings do not flood
      // the log; pingFail still runs every time.
      if (pingState != PING_FAILED_DAEMON) {
        log.error("board @ " + getIoPort() + " failed because it couldn't find ndio daemon");
        pingState = PING_FAILED_DAEMON;
      }
      return;
    }

    try
    {
      // The second processor is pinged only when the board reports multiple processors, and both
      // must succeed before the ping is marked ok.
      proc0.ping();
      if (getMultipleProcessors())
        proc1.ping();
      pingOk();
      pingState = PING_OK;
    }
    catch (NdioRebootException e)
    {
      setRebootConditionMet(true);

      pingFail(e.getMessage());
      if (pingState != PING_FAILED_EXCEPTION) {
        log.error(e.getMessage());
        pingState = PING_FAILED_EXCEPTION;
      }
    }
    catch (Exception e)
    {
      pingFail(e.getMessage());
      if (pingState != PING_FAILED_EXCEPTION) {
        log.error(e.getMessage());
        pingState = PING_FAILED_EXCEPTION;
      }
    }
  }

  /**
   * Return the board's count of the given io type.
   * @param  type is the io type
   * @return the count, or 0 for an unknown type
   */
  public int getCount(int type)
  {
    int count = 0;
    switch (type)
    {
      // Only types 0, 2 and 3 have a count; any other type gives 0.
      case 0:
        count = getUiCount();
        break;
      case 2:
        count = getAoCount();
        break;
      case 3:
        count = getBoCount();
        break;
    }
    return count;
  }
  
  
  /**
   * Return the analog output type for an index
   * @param index is the hardware index
   * @return the type
   */
  public int getAoType(int index)
  {
    int count = proc0.getAoCount();
    if (index > count) {
      index = index - count;
      return proc1.getAoType(index);
    } else
      return proc0.getAoType(index);
  }

  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    if(isRunning()) 
    {
      if ((BNdioNetwork.getPlatformService() != null) && (prop == ioPort))
      {
        // On an io port change the network is told first, then the points are reset, and only then
        // is the previous port updated.
        getNdioNetwork().handleBoardChanged(this);
        getPoints().resetPoints();
        setPreviousIoPort(getIoPort());

        // A board left in a config fault by the port change is not pinged.
        if (!isConfigFault())
        {
          try {
            doPing();
          }
          catch(Exception e) {
            log.error("deviceChanged: " + e.getMessage(), e);
          }
        }
      }
    }
  }
  
  /**
   * Return the universal input type for a register
   * @param index is the hardware index
   * @throws Exception if an error occurs
   */
  public int readUIType(int index) throws Exception
  {
    // indexes past the first processor's count belong to the second processor
    NdioProcessor proc = null;
    if (index > proc0.getUiCount()) {
      index = index - proc0.getUiCount();
      proc = proc1;
    } else
      proc = proc0;
    
    
    return proc.readUIType(index);
  }
  
  /**
   * Set the universal input type in the register
   * @param index is the hardware index
   * @param subtype is the type to set
   * @throws Exception if an error occurs
   */
  public void writeUIType(int index, int subtype) throws Exception
  {
    NdioProcessor proc = null;
    if (index > proc0.getUiCount()) {
      index = index - proc0.getUiCount();
      proc = proc1;
    } else
      proc = proc0;
    proc.writeUIType(index, subtype);
  }
  
  /**
   * Return the value associated with a specific register
   * @param type is the register type
   * @param index is the hardware index
   * @throws Exception if an error occurs
   */
  public int readValue (int type, int index) throws Exception
  {
    NdioProcessor proc = null;
    if (index > proc0.getCount(type)) {
      index = index - proc0.getCount(type);
      proc = proc1;
    } else
      proc = proc0;
    
    
    return proc.readValue(type, index);
    
  }
  
  /**
   * Return the override value associated with an output
   * @param type is the register type
   * @param index is the hardware index
   * @throws Exception if an error occurs
   */
  public boolean readOverrideValue(int type, int index) throws Exception
  {
    NdioProcessor proc = null;
    if (index > proc0.getCount(type)) {
      index = index - proc0.getCount(type);
      proc = proc1;
    } else
      proc = proc0;
    
    int orindex = 0;
    
    switch (type)
    {
      case 2:
        orindex = proc.getAoOverrideMap(index);
        break;
      case 3:
        orindex = proc.getDoOverrideMap(index);
        break;
      // Only types 2 and 3 have an override map; any other type reports no override.
      default:
        return false;
    }
    // The override flag is read as a type 1 register at the mapped override index; a raw value of
    // 0 means the override is active.
    int value = proc.readValue(1, orindex);
    boolean orval = false;
    if (value==0)
      orval = true;
    else
      orval = false;   
    
    return orval;
  }
  
  /**
   * Write the value associated with a specific register
   * @param type is the register type
   * @param index is the hardware index
   * @param value is the value to write
   * @throws Exception if an error occurs
   */
  public void writeValue (int type, int index, int value) throws Exception
  {
    NdioProcessor proc = null;
    if (index > proc0.getCount(type)) {
      index = index - proc0.getCount(type);
      proc = proc1;
    } else
      proc = proc0;
    
    proc.writeValue(type, index, value);
  }
  
  /**
   * Read the pulse accumulator value
   * @param index is the hardware index
   * @throws Exception if an error occurs
   */
  public long readUICount(int index) throws Exception
  {
    NdioProcessor proc;
    
    if (index > proc0.getUiCount()) {
      index = index - proc0.getUiCount();
      proc = proc1;
    } else
      proc = proc0;
    
    return proc.readUICount(index);
  }
  
  /**
   * Read the Delta value
   * @param index is the hardware index
   * @throws Exception if an error occurs
   */
  public long readUICountDelta(int index) throws Exception
  {
    NdioProcessor proc;
    
    if (index > proc0.getUiCount()) {
      index = index - proc0.getUiCount();
      proc = proc1;
    } else
      proc = proc0;
    
    return proc.readUICountDelta(index);
  }
  
  public void initDevice()
  {
    if (BNdioNetwork.getPlatformService() != null)
    {
      boolean calib; 
      try { 
        // The first processor is built with true and the second with false for the same io port.
        proc0 = new NdioProcessor(getIoPort(), true);
        calib = BNdioNetwork.getPlatformService().isProcessorCalibrated(proc0.getHdwrAddress());
        BNdioNetwork.getPlatformService().readConfigCode(proc0.getHdwrAddress());
          
        setMultipleProcessors(proc0.getMultipleProcessors());
        if (getMultipleProcessors())
        {
          proc1 = new NdioProcessor(getIoPort(), false);
          // The board counts as calibrated only if every present processor is calibrated.
          calib &= BNdioNetwork.getPlatformService().isProcessorCalibrated(proc1.getHdwrAddress());
          setFirmwareVersion(proc0.getFirmwareVersion() + "/" + proc1.getFirmwareVersion());
          setConfigCode(String.valueOf(proc0.getConfigCode()) + "/" + String.valueOf(proc1.getConfigCode()));
        }
        else
        {
          // A single-processor board gets an empty second processor so the sums and ORs below can
          // treat both the same.
          proc1 = new NdioProcessor();
          setFirmwareVersion(proc0.getFirmwareVersion());
          setConfigCode(String.valueOf(proc0.getConfigCode()));
        }
        setCalibrated(calib);
      
        // Board totals add the counts of both processors, for example 8 + 8 UIs gives 16; the
        // index routing above relies on proc0's share of these totals.
        setUiCount(proc0.getUiCount() + proc1.getUiCount());
        setBoCount(proc0.getBoCount() + proc1.getBoCount());
        setAoCount(proc0.getAoCount() + proc1.getAoCount());

        // A UI mode is enabled on the board if either processor enables it.
        setUiBiEnabled(proc0.getUiBiEnabled() | proc1.getUiBiEnabled());
        setUiHsEnabled(proc0.getUiHsEnabled() | proc1.getUiHsEnabled());
        setUiThEnabled(proc0.getUiThEnabled() | proc1.getUiThEnabled());
        setUiPlEnabled(proc0.getUiPlEnabled() | proc1.getUiPlEnabled());
        setUiVEnabled (proc0.getUiVEnabled()  | proc1.getUiVEnabled());
        setUiMaEnabled(proc0.getUiMaEnabled() | proc1.getUiMaEnabled());
      } catch (Exception e) { 
        // If init fails, the board properties are reset and the second processor is left empty.
        log.error("Unable to init ndio device at ioPort <" + getIoPort() + ">"); 
        resetDevice();
        proc1 = new NdioProcessor();
      } 
    }
  }  
  
  private void resetDevice()
  {
    setMultipleProcessors(false);
    setFirmwareVersion("-");
    setConfigCode("-");
    setCalibrated(false);

    setUiCount(0);
    setBoCount(0);
    setAoCount(0);

    setUiBiEnabled(false);
    setUiHsEnabled(false);
    setUiThEnabled(false);
    setUiPlEnabled(false);
    setUiVEnabled (false);
    setUiMaEnabled(false);
  }
  
  public boolean isConfigFault()
  {
    // A config fault is a non-fatal fault on this board while its network is not itself in fault.
    return (this.isFault() && !this.isFatalFault() && !this.getNetwork().isFault());
  }
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  
  private NdioProcessor proc0 = new NdioProcessor();
  private NdioProcessor proc1 = new NdioProcessor();
  
  private int pingState = PING_OK;

}
