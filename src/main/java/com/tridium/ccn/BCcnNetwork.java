package com.tridium.ccn;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.comm.Comm;
import com.tridium.ccn.comm.BCcnUnsolicitedReceive;
import com.tridium.ccn.comm.CcnComm;
import com.tridium.ccn.comm.CcnCommReceiver;
import com.tridium.ccn.components.BCcnBridgesEntry;
import com.tridium.ccn.components.BCcnBridgesList;
import com.tridium.ccn.components.BCcnControllerList;
import com.tridium.ccn.enums.BCcnBaudRateEnum;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.job.BCcnAddDevicesJob;
import com.tridium.ccn.job.BCcnLearnDevicesJob;
import com.tridium.ccn.messages.CcnBroadcastDateTimeRequest;
import com.tridium.ccn.point.BCcnPointTuningPolicy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.ccn.util.CcnRspDTUtil;
import com.tridium.platCcn.BCcnPlatformService;
import com.tridium.platCcn.CcnCommProps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BUuid;

/**
 * Network for CCN protocol. Manages comm resources for things below it
 * (devices & points).
 */
public class BCcnNetwork
    extends BBasicNetwork
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "debugOn"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code debugOn} property.
   * @see com.tridium.ccn.BCcnNetwork#getDebugOn 
   * @see com.tridium.ccn.BCcnNetwork#setDebugOn 
   */
  public static final Property debugOn = newProperty(0, false,null);
  
  /**
   * Get the {@code debugOn} property.
   * @see com.tridium.ccn.BCcnNetwork#debugOn
   */
  public boolean getDebugOn() { return getBoolean(debugOn); }
  
  /**
   * Set the {@code debugOn} property.
   * @see com.tridium.ccn.BCcnNetwork#debugOn
   */
  public void setDebugOn(boolean v) { setBoolean(debugOn,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "clearBridgeList"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code clearBridgeList} property.
   * @see com.tridium.ccn.BCcnNetwork#getClearBridgeList 
   * @see com.tridium.ccn.BCcnNetwork#setClearBridgeList 
   */
  public static final Property clearBridgeList = newProperty(2, false,null);
  
  /**
   * Get the {@code clearBridgeList} property.
   * @see com.tridium.ccn.BCcnNetwork#clearBridgeList
   */
  public boolean getClearBridgeList() { return getBoolean(clearBridgeList); }
  
  /**
   * Set the {@code clearBridgeList} property.
   * @see com.tridium.ccn.BCcnNetwork#clearBridgeList
   */
  public void setClearBridgeList(boolean v) { setBoolean(clearBridgeList,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "createTables"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code createTables} property.
   * @see com.tridium.ccn.BCcnNetwork#getCreateTables 
   * @see com.tridium.ccn.BCcnNetwork#setCreateTables 
   */
  public static final Property createTables = newProperty(0, false,null);
  
  /**
   * Get the {@code createTables} property.
   * @see com.tridium.ccn.BCcnNetwork#createTables
   */
  public boolean getCreateTables() { return getBoolean(createTables); }
  
  /**
   * Set the {@code createTables} property.
   * @see com.tridium.ccn.BCcnNetwork#createTables
   */
  public void setCreateTables(boolean v) { setBoolean(createTables,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "autoCreatePoints"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code autoCreatePoints} property.
   * @see com.tridium.ccn.BCcnNetwork#getAutoCreatePoints 
   * @see com.tridium.ccn.BCcnNetwork#setAutoCreatePoints 
   */
  public static final Property autoCreatePoints = newProperty(0, false,null);
  
  /**
   * Get the {@code autoCreatePoints} property.
   * @see com.tridium.ccn.BCcnNetwork#autoCreatePoints
   */
  public boolean getAutoCreatePoints() { return getBoolean(autoCreatePoints); }
  
  /**
   * Set the {@code autoCreatePoints} property.
   * @see com.tridium.ccn.BCcnNetwork#autoCreatePoints
   */
  public void setAutoCreatePoints(boolean v) { setBoolean(autoCreatePoints,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "bridges"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code bridges} property.
   * @see com.tridium.ccn.BCcnNetwork#getBridges 
   * @see com.tridium.ccn.BCcnNetwork#setBridges 
   */
  public static final Property bridges = newProperty(1, new BCcnBridgesList(),null);
  
  /**
   * Get the {@code bridges} property.
   * @see com.tridium.ccn.BCcnNetwork#bridges
   */
  public BCcnBridgesList getBridges() { return (BCcnBridgesList)get(bridges); }
  
  /**
   * Set the {@code bridges} property.
   * @see com.tridium.ccn.BCcnNetwork#bridges
   */
  public void setBridges(BCcnBridgesList v) { set(bridges,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "controllerList"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code controllerList} property.
   * @see com.tridium.ccn.BCcnNetwork#getControllerList 
   * @see com.tridium.ccn.BCcnNetwork#setControllerList 
   */
  public static final Property controllerList = newProperty(4, new BCcnControllerList(),null);
  
  /**
   * Get the {@code controllerList} property.
   * @see com.tridium.ccn.BCcnNetwork#controllerList
   */
  public BCcnControllerList getControllerList() { return (BCcnControllerList)get(controllerList); }
  
  /**
   * Set the {@code controllerList} property.
   * @see com.tridium.ccn.BCcnNetwork#controllerList
   */
  public void setControllerList(BCcnControllerList v) { set(controllerList,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "learnStatus"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code learnStatus} property.
   * @see com.tridium.ccn.BCcnNetwork#getLearnStatus 
   * @see com.tridium.ccn.BCcnNetwork#setLearnStatus 
   */
  public static final Property learnStatus = newProperty(3, "Idle",null);
  
  /**
   * Get the {@code learnStatus} property.
   * @see com.tridium.ccn.BCcnNetwork#learnStatus
   */
  public String getLearnStatus() { return getString(learnStatus); }
  
  /**
   * Set the {@code learnStatus} property.
   * @see com.tridium.ccn.BCcnNetwork#learnStatus
   */
  public void setLearnStatus(String v) { setString(learnStatus,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "firstBusNo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code firstBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#getFirstBusNo 
   * @see com.tridium.ccn.BCcnNetwork#setFirstBusNo 
   */
  public static final Property firstBusNo = newProperty(0, 0,BFacets.makeInt(0, 239));
  
  /**
   * Get the {@code firstBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#firstBusNo
   */
  public int getFirstBusNo() { return getInt(firstBusNo); }
  
  /**
   * Set the {@code firstBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#firstBusNo
   */
  public void setFirstBusNo(int v) { setInt(firstBusNo,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastBusNo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#getLastBusNo 
   * @see com.tridium.ccn.BCcnNetwork#setLastBusNo 
   */
  public static final Property lastBusNo = newProperty(0, 0,BFacets.makeInt(0, 239));
  
  /**
   * Get the {@code lastBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#lastBusNo
   */
  public int getLastBusNo() { return getInt(lastBusNo); }
  
  /**
   * Set the {@code lastBusNo} property.
   * @see com.tridium.ccn.BCcnNetwork#lastBusNo
   */
  public void setLastBusNo(int v) { setInt(lastBusNo,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lowElemNo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lowElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#getLowElemNo 
   * @see com.tridium.ccn.BCcnNetwork#setLowElemNo 
   */
  public static final Property lowElemNo = newProperty(0, 1,BFacets.makeInt(1, 239));
  
  /**
   * Get the {@code lowElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#lowElemNo
   */
  public int getLowElemNo() { return getInt(lowElemNo); }
  
  /**
   * Set the {@code lowElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#lowElemNo
   */
  public void setLowElemNo(int v) { setInt(lowElemNo,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "highElemNo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code highElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#getHighElemNo 
   * @see com.tridium.ccn.BCcnNetwork#setHighElemNo 
   */
  public static final Property highElemNo = newProperty(0, 1,BFacets.makeInt(1, 239));
  
  /**
   * Get the {@code highElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#highElemNo
   */
  public int getHighElemNo() { return getInt(highElemNo); }
  
  /**
   * Set the {@code highElemNo} property.
   * @see com.tridium.ccn.BCcnNetwork#highElemNo
   */
  public void setHighElemNo(int v) { setInt(highElemNo,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "deviceLearnCount"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code deviceLearnCount} property.
   * @see com.tridium.ccn.BCcnNetwork#getDeviceLearnCount 
   * @see com.tridium.ccn.BCcnNetwork#setDeviceLearnCount 
   */
  public static final Property deviceLearnCount = newProperty(1, 0,null);
  
  /**
   * Get the {@code deviceLearnCount} property.
   * @see com.tridium.ccn.BCcnNetwork#deviceLearnCount
   */
  public int getDeviceLearnCount() { return getInt(deviceLearnCount); }
  
  /**
   * Set the {@code deviceLearnCount} property.
   * @see com.tridium.ccn.BCcnNetwork#deviceLearnCount
   */
  public void setDeviceLearnCount(int v) { setInt(deviceLearnCount,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "displayMetric"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code displayMetric} property.
   * @see com.tridium.ccn.BCcnNetwork#getDisplayMetric 
   * @see com.tridium.ccn.BCcnNetwork#setDisplayMetric 
   */
  public static final Property displayMetric = newProperty(0, false,null);
  
  /**
   * Get the {@code displayMetric} property.
   * @see com.tridium.ccn.BCcnNetwork#displayMetric
   */
  public boolean getDisplayMetric() { return getBoolean(displayMetric); }
  
  /**
   * Set the {@code displayMetric} property.
   * @see com.tridium.ccn.BCcnNetwork#displayMetric
   */
  public void setDisplayMetric(boolean v) { setBoolean(displayMetric,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "unsolicitedReceiveHandler"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code unsolicitedReceiveHandler} property.
   * @see com.tridium.ccn.BCcnNetwork#getUnsolicitedReceiveHandler 
   * @see com.tridium.ccn.BCcnNetwork#setUnsolicitedReceiveHandler 
   */
  public static final Property unsolicitedReceiveHandler = newProperty(0, new BCcnUnsolicitedReceive(),null);
  
  /**
   * Get the {@code unsolicitedReceiveHandler} property.
   * @see com.tridium.ccn.BCcnNetwork#unsolicitedReceiveHandler
   */
  public BCcnUnsolicitedReceive getUnsolicitedReceiveHandler() { return (BCcnUnsolicitedReceive)get(unsolicitedReceiveHandler); }
  
  /**
   * Set the {@code unsolicitedReceiveHandler} property.
   * @see com.tridium.ccn.BCcnNetwork#unsolicitedReceiveHandler
   */
  public void setUnsolicitedReceiveHandler(BCcnUnsolicitedReceive v) { set(unsolicitedReceiveHandler,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "retryCount"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code retryCount} property.
   * @see com.tridium.ccn.BCcnNetwork#getRetryCount 
   * @see com.tridium.ccn.BCcnNetwork#setRetryCount 
   */
  public static final Property retryCount = newProperty(0, 3,BFacets.makeInt(0, 24));
  
  /**
   * Get the {@code retryCount} property.
   * @see com.tridium.ccn.BCcnNetwork#retryCount
   */
  public int getRetryCount() { return getInt(retryCount); }
  
  /**
   * Set the {@code retryCount} property.
   * @see com.tridium.ccn.BCcnNetwork#retryCount
   */
  public void setRetryCount(int v) { setInt(retryCount,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "alarmAcknowledger"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#getAlarmAcknowledger 
   * @see com.tridium.ccn.BCcnNetwork#setAlarmAcknowledger 
   */
  public static final Property alarmAcknowledger = newProperty(0, false,null);
  
  /**
   * Get the {@code alarmAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#alarmAcknowledger
   */
  public boolean getAlarmAcknowledger() { return getBoolean(alarmAcknowledger); }
  
  /**
   * Set the {@code alarmAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#alarmAcknowledger
   */
  public void setAlarmAcknowledger(boolean v) { setBoolean(alarmAcknowledger,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "broadcastAcknowledger"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code broadcastAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#getBroadcastAcknowledger 
   * @see com.tridium.ccn.BCcnNetwork#setBroadcastAcknowledger 
   */
  public static final Property broadcastAcknowledger = newProperty(0, false,null);
  
  /**
   * Get the {@code broadcastAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#broadcastAcknowledger
   */
  public boolean getBroadcastAcknowledger() { return getBoolean(broadcastAcknowledger); }
  
  /**
   * Set the {@code broadcastAcknowledger} property.
   * @see com.tridium.ccn.BCcnNetwork#broadcastAcknowledger
   */
  public void setBroadcastAcknowledger(boolean v) { setBoolean(broadcastAcknowledger,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "timeSyncStat"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeSyncStat} property.
   * @see com.tridium.ccn.BCcnNetwork#getTimeSyncStat 
   * @see com.tridium.ccn.BCcnNetwork#setTimeSyncStat 
   */
  public static final Property timeSyncStat = newProperty(1, "Stopped",null);
  
  /**
   * Get the {@code timeSyncStat} property.
   * @see com.tridium.ccn.BCcnNetwork#timeSyncStat
   */
  public String getTimeSyncStat() { return getString(timeSyncStat); }
  
  /**
   * Set the {@code timeSyncStat} property.
   * @see com.tridium.ccn.BCcnNetwork#timeSyncStat
   */
  public void setTimeSyncStat(String v) { setString(timeSyncStat,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "timeBroadcaster"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeBroadcaster} property.
   * @see com.tridium.ccn.BCcnNetwork#getTimeBroadcaster 
   * @see com.tridium.ccn.BCcnNetwork#setTimeBroadcaster 
   */
  public static final Property timeBroadcaster = newProperty(0, false,null);
  
  /**
   * Get the {@code timeBroadcaster} property.
   * @see com.tridium.ccn.BCcnNetwork#timeBroadcaster
   */
  public boolean getTimeBroadcaster() { return getBoolean(timeBroadcaster); }
  
  /**
   * Set the {@code timeBroadcaster} property.
   * @see com.tridium.ccn.BCcnNetwork#timeBroadcaster
   */
  public void setTimeBroadcaster(boolean v) { setBoolean(timeBroadcaster,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "timeSyncDisplayDots"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeSyncDisplayDots} property.
   * @see com.tridium.ccn.BCcnNetwork#getTimeSyncDisplayDots 
   * @see com.tridium.ccn.BCcnNetwork#setTimeSyncDisplayDots 
   */
  public static final Property timeSyncDisplayDots = newProperty(0, false,null);
  
  /**
   * Get the {@code timeSyncDisplayDots} property.
   * @see com.tridium.ccn.BCcnNetwork#timeSyncDisplayDots
   */
  public boolean getTimeSyncDisplayDots() { return getBoolean(timeSyncDisplayDots); }
  
  /**
   * Set the {@code timeSyncDisplayDots} property.
   * @see com.tridium.ccn.BCcnNetwork#timeSyncDisplayDots
   */
  public void setTimeSyncDisplayDots(boolean v) { setBoolean(timeSyncDisplayDots,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "busAddress"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code busAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#getBusAddress 
   * @see com.tridium.ccn.BCcnNetwork#setBusAddress 
   */
  public static final Property busAddress = newProperty(0, 0,BFacets.makeInt(0, 239));
  
  /**
   * Get the {@code busAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#busAddress
   */
  public int getBusAddress() { return getInt(busAddress); }
  
  /**
   * Set the {@code busAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#busAddress
   */
  public void setBusAddress(int v) { setInt(busAddress,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "elemAddress"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code elemAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#getElemAddress 
   * @see com.tridium.ccn.BCcnNetwork#setElemAddress 
   */
  public static final Property elemAddress = newProperty(0, 0,BFacets.makeInt(1, 239));
  
  /**
   * Get the {@code elemAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#elemAddress
   */
  public int getElemAddress() { return getInt(elemAddress); }
  
  /**
   * Set the {@code elemAddress} property.
   * @see com.tridium.ccn.BCcnNetwork#elemAddress
   */
  public void setElemAddress(int v) { setInt(elemAddress,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "tunnelEnable"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code tunnelEnable} property.
   * @see com.tridium.ccn.BCcnNetwork#getTunnelEnable 
   * @see com.tridium.ccn.BCcnNetwork#setTunnelEnable 
   */
  public static final Property tunnelEnable = newProperty(0, false,null);
  
  /**
   * Get the {@code tunnelEnable} property.
   * @see com.tridium.ccn.BCcnNetwork#tunnelEnable
   */
  public boolean getTunnelEnable() { return getBoolean(tunnelEnable); }
  
  /**
   * Set the {@code tunnelEnable} property.
   * @see com.tridium.ccn.BCcnNetwork#tunnelEnable
   */
  public void setTunnelEnable(boolean v) { setBoolean(tunnelEnable,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "tunnelHelper"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code tunnelHelper} property.
   * @see com.tridium.ccn.BCcnNetwork#getTunnelHelper 
   * @see com.tridium.ccn.BCcnNetwork#setTunnelHelper 
   */
  public static final Property tunnelHelper = newProperty(0, new BCcnTunnelHelper(),null);
  
  /**
   * Get the {@code tunnelHelper} property.
   * @see com.tridium.ccn.BCcnNetwork#tunnelHelper
   */
  public BCcnTunnelHelper getTunnelHelper() { return (BCcnTunnelHelper)get(tunnelHelper); }
  
  /**
   * Set the {@code tunnelHelper} property.
   * @see com.tridium.ccn.BCcnNetwork#tunnelHelper
   */
  public void setTunnelHelper(BCcnTunnelHelper v) { set(tunnelHelper,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lowLevelDebug"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lowLevelDebug} property.
   * @see com.tridium.ccn.BCcnNetwork#getLowLevelDebug 
   * @see com.tridium.ccn.BCcnNetwork#setLowLevelDebug 
   */
  public static final Property lowLevelDebug = newProperty(0, false,null);
  
  /**
   * Get the {@code lowLevelDebug} property.
   * @see com.tridium.ccn.BCcnNetwork#lowLevelDebug
   */
  public boolean getLowLevelDebug() { return getBoolean(lowLevelDebug); }
  
  /**
   * Set the {@code lowLevelDebug} property.
   * @see com.tridium.ccn.BCcnNetwork#lowLevelDebug
   */
  public void setLowLevelDebug(boolean v) { setBoolean(lowLevelDebug,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lowLevelDebugMask"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lowLevelDebugMask} property.
   * @see com.tridium.ccn.BCcnNetwork#getLowLevelDebugMask 
   * @see com.tridium.ccn.BCcnNetwork#setLowLevelDebugMask 
   */
  public static final Property lowLevelDebugMask = newProperty(0, 0,BFacets.make(BFacets.MIN,BInteger.make(0)));
  
  /**
   * Get the {@code lowLevelDebugMask} property.
   * @see com.tridium.ccn.BCcnNetwork#lowLevelDebugMask
   */
  public int getLowLevelDebugMask() { return getInt(lowLevelDebugMask); }
  
  /**
   * Set the {@code lowLevelDebugMask} property.
   * @see com.tridium.ccn.BCcnNetwork#lowLevelDebugMask
   */
  public void setLowLevelDebugMask(int v) { setInt(lowLevelDebugMask,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "commPort"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code commPort} property.
   * @see com.tridium.ccn.BCcnNetwork#getCommPort 
   * @see com.tridium.ccn.BCcnNetwork#setCommPort 
   */
  public static final Property commPort = newProperty(64, "COM2",null);
  
  /**
   * Get the {@code commPort} property.
   * @see com.tridium.ccn.BCcnNetwork#commPort
   */
  public String getCommPort() { return getString(commPort); }
  
  /**
   * Set the {@code commPort} property.
   * @see com.tridium.ccn.BCcnNetwork#commPort
   */
  public void setCommPort(String v) { setString(commPort,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "hostBaudRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code hostBaudRate} property.
   * @see com.tridium.ccn.BCcnNetwork#getHostBaudRate 
   * @see com.tridium.ccn.BCcnNetwork#setHostBaudRate 
   */
  public static final Property hostBaudRate = newProperty(0, BCcnBaudRateEnum.Baud9600,null);
  
  /**
   * Get the {@code hostBaudRate} property.
   * @see com.tridium.ccn.BCcnNetwork#hostBaudRate
   */
  public BCcnBaudRateEnum getHostBaudRate() { return (BCcnBaudRateEnum)get(hostBaudRate); }
  
  /**
   * Set the {@code hostBaudRate} property.
   * @see com.tridium.ccn.BCcnNetwork#hostBaudRate
   */
  public void setHostBaudRate(BCcnBaudRateEnum v) { set(hostBaudRate,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "learnedDevices"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code learnedDevices} property.
   * @see com.tridium.ccn.BCcnNetwork#getLearnedDevices 
   * @see com.tridium.ccn.BCcnNetwork#setLearnedDevices 
   */
  public static final Property learnedDevices = newProperty(7, new BFolder(),null);
  
  /**
   * Get the {@code learnedDevices} property.
   * @see com.tridium.ccn.BCcnNetwork#learnedDevices
   */
  public BFolder getLearnedDevices() { return (BFolder)get(learnedDevices); }
  
  /**
   * Set the {@code learnedDevices} property.
   * @see com.tridium.ccn.BCcnNetwork#learnedDevices
   */
  public void setLearnedDevices(BFolder v) { set(learnedDevices,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "isFullyLicensed"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code isFullyLicensed} property.
   * @see com.tridium.ccn.BCcnNetwork#getIsFullyLicensed 
   * @see com.tridium.ccn.BCcnNetwork#setIsFullyLicensed 
   */
  public static final Property isFullyLicensed = newProperty(4, true,null);
  
  /**
   * Get the {@code isFullyLicensed} property.
   * @see com.tridium.ccn.BCcnNetwork#isFullyLicensed
   */
  public boolean getIsFullyLicensed() { return getBoolean(isFullyLicensed); }
  
  /**
   * Set the {@code isFullyLicensed} property.
   * @see com.tridium.ccn.BCcnNetwork#isFullyLicensed
   */
  public void setIsFullyLicensed(boolean v) { setBoolean(isFullyLicensed,v,null); }

  ////////////////////////////////////////////////////////////////
  // Action "submitDeviceDiscoveryJob"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code submitDeviceDiscoveryJob} action.
   * @see com.tridium.ccn.BCcnNetwork#submitDeviceDiscoveryJob() 
   */
  public static final Action submitDeviceDiscoveryJob = newAction(4,null);
  
  /**
   * Invoke the {@code submitDeviceDiscoveryJob} action.
   * @see com.tridium.ccn.BCcnNetwork#submitDeviceDiscoveryJob
   */
  public BOrd submitDeviceDiscoveryJob() { return (BOrd)invoke(submitDeviceDiscoveryJob,null,null); }

  ////////////////////////////////////////////////////////////////
  // Action "submitAddDevicesJob"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code submitAddDevicesJob} action.
   * @see com.tridium.ccn.BCcnNetwork#submitAddDevicesJob(BCcnControllerList parameter) 
   */
  public static final Action submitAddDevicesJob = newAction(4,new BCcnControllerList(),null);
  
  /**
   * Invoke the {@code submitAddDevicesJob} action.
   * @see com.tridium.ccn.BCcnNetwork#submitAddDevicesJob
   */
  public BOrd submitAddDevicesJob(BCcnControllerList parameters) { return (BOrd)invoke(submitAddDevicesJob,parameters,null); }

  ////////////////////////////////////////////////////////////////
  // Action "getStationSideComponents"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code getStationSideComponents} action.
   * @see com.tridium.ccn.BCcnNetwork#getStationSideComponents() 
   */
  public static final Action getStationSideComponents = newAction(4,null);
  
  /**
   * Invoke the {@code getStationSideComponents} action.
   * @see com.tridium.ccn.BCcnNetwork#getStationSideComponents
   */
  public BCcnNetwork getStationSideComponents() { return (BCcnNetwork)invoke(getStationSideComponents,null,null); }

  ////////////////////////////////////////////////////////////////
  // Action "timeBroadCasting"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeBroadCasting} action.
   * @see com.tridium.ccn.BCcnNetwork#timeBroadCasting() 
   */
  public static final Action timeBroadCasting = newAction(0,null);
  
  /**
   * Invoke the {@code timeBroadCasting} action.
   * @see com.tridium.ccn.BCcnNetwork#timeBroadCasting
   */
  public void timeBroadCasting() { invoke(timeBroadCasting,null,null); }

  ////////////////////////////////////////////////////////////////
  // Action "periodicTimeBroadCasting"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code periodicTimeBroadCasting} action.
   * @see com.tridium.ccn.BCcnNetwork#periodicTimeBroadCasting() 
   */
  public static final Action periodicTimeBroadCasting = newAction(4,null);
  
  /**
   * Invoke the {@code periodicTimeBroadCasting} action.
   * @see com.tridium.ccn.BCcnNetwork#periodicTimeBroadCasting
   */
  public void periodicTimeBroadCasting() { invoke(periodicTimeBroadCasting,null,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BCcnNetwork.class);

  ///////////////////////////////////////////////////////////////////////
  // BDeviceNetwork overrides
  ///////////////////////////////////////////////////////////////////////

  public Type getDeviceType() { return BCcnDevice.TYPE; }

  public Type getDeviceFolderType() { return BCcnDeviceFolder.TYPE; }

  /**
   * Prefers the full ccn feature and marks the network fully licensed; if that feature is not
   * licensed, falls back to the limited ccnl feature and clears the flag.
   */
  public final Feature getLicenseFeature()
  {
    try
    {
       if (Sys.getLicenseManager().getFeature("Tridium","ccn").getFeatureName().equalsIgnoreCase("ccn"))  {
             
          this.setIsFullyLicensed(true);
       }
        return Sys.getLicenseManager().getFeature("Tridium","ccn");
    }
    catch (FeatureNotLicensedException exp)
    {
        if (Sys.getLicenseManager().getFeature("Tridium","ccnl").getFeatureName().equalsIgnoreCase("ccnl"))  {
            
           this.setIsFullyLicensed(false);
           return Sys.getLicenseManager().getFeature("Tridium","ccnl");
        }
        else exp.printStackTrace();
    }
    // Reached only when neither feature name matches, and then null is returned as the license
    // feature.
    return null;
  }

  /**
   * PING
   */
  public void pingOk()
  {
    super.pingOk();
    // Each child device is pinged after the network ping succeeds, so device status follows
    // network recovery.
    BCcnDevice[] devices = (BCcnDevice[])getChildren(BCcnDevice.class);
    
    if(null != devices && devices.length > 0) {
      for(int i = 0; i < devices.length; i++) {
        devices[i].doPing();
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Work
  ///////////////////////////////////////////////////////////////////////

  public void started() throws Exception 
  {
    super.started();

	networkType = Sys.loadType(BCcnNetwork.class);
	
	//Only allow one CCN network per station
    if(Sys.getService(networkType) != this) {
    	this.configFail("Duplicate CCN network");
       throw new IllegalStateException("Only one CCN Network allowed per station.");
   }

    //Look for CCN specific tuning policy. If not found, add it.
    boolean ccnTuningFound = false;
    BTuningPolicy[] policies = this.getTuningPolicies().getPolicies();
    if (policies != null && policies.length > 0) {
     for (int i = 0; i < policies.length; i++) {
       // The policy is matched by slot name, not by type, so a policy of another type under this
       // name also counts as found.
       if (policies[i].getName().equalsIgnoreCase("BCcnPointTuningPolicy")) {
          ccnTuningFound = true;
          break;
       }
     }
    }

    // Ensures the CCN point tuning policy exists before any points use it.
    if (!ccnTuningFound) this.getTuningPolicies().add("BCcnPointTuningPolicy", new BCcnPointTuningPolicy());


    unsolicitRx = getUnsolicitedReceiveHandler();
	//Init the Comm Driver to the CCN Network properties.
	ccnPlatSrvc = (BCcnPlatformService)Sys.getService(BCcnPlatformService.TYPE);
    
	// The response timeout is narrowed to a short, so values above 32767 ms wrap; addresses are
	// narrowed to bytes, and their facets cap them at 239.
	CcnCommProps commProps = new CcnCommProps(
           getCommPort(),
           getHostBaudRate().getOrdinal(),
           (byte)getElemAddress(),
           (byte)getBusAddress(),
           (short)getResponseTimeout().getMillis(),
           getAlarmAcknowledger(),
           getBroadcastAcknowledger());

	// The listener is registered before the comm is opened, so unsolicited messages arriving right
	// after opening already have a handler.
	ccnPlatSrvc.registerUnsolMsgListener(unsolicitRx);
    ccnPlatSrvc.openDriverComm(commProps);
    // The flag controls whether stopped() closes the driver and whether changeExtendedSettings and
    // setLowLevelDebug reach the platform service.
    driverStarted = true;

    if (getTimeBroadcaster()) {  //We don't want timebroadcast if not enabled
       //Schedule the periodic time broadcast check
       ticket = Clock.schedulePeriodically(this, BRelTime.make(180000L),
       periodicTimeBroadCasting, null);
    }

    if (this.getTunnelEnable()) this.getTunnelHelper().tunnelStart(this);
  }

  public void stopped() throws Exception {
    super.stopped();
    if (ticket != null) ticket.cancel();
    ticket = null;
    
    // The close only runs after a completed start, so stopping a network that failed startup does
    // not close a driver it never opened.
    if( driverStarted ) {
      driverStarted = false;
      this.getTunnelHelper().tunnelStop();
      ccnPlatSrvc.closeDriver();
    }
  }

  /**
   * A CCN network may only be placed directly under a driver container.
   */
  public boolean isParentLegal(BComponent parent) throws LocalizableRuntimeException
  {
    super.isParentLegal(parent);
    if(!(parent instanceof BDriverContainer)) {
      throw new LocalizableRuntimeException("ccn", "CcnNetwork.Drop");
    }
    return true;
  }

  public boolean isChildLegal(BComponent child) throws LocalizableRuntimeException
  {
    // Nesting one CCN network inside another is rejected.
    if (child instanceof BCcnNetwork) {
      throw new LocalizableRuntimeException("ccn", "CcnNetwork.ChildDrop");
    }
    return true;
  }

   protected Comm makeComm()
   {
      return new CcnComm(this,new CcnCommReceiver());
   }

   public CcnComm getCcnComm()
   {
      return (CcnComm)getComm();
   }

   public BOrd doSubmitDeviceDiscoveryJob()
   {
      BCcnLearnDevicesJob job = new BCcnLearnDevicesJob(this);
      return job.submit(null);
   }

   public BCcnNetwork doGetStationSideComponents()
   {
      return this;
   }
   public BOrd doSubmitAddDevicesJob(BCcnControllerList controllerList)
   {
     BCcnAddDevicesJob job = new BCcnAddDevicesJob(this,controllerList);
     return job.submit(null);
   }

   /**
    * Sends a single date and time broadcast through the async request queue right away.
    */
   public void doTimeBroadCasting()
   {
      // The ccnAsyncRequest result is fetched twice, once to submit and once as the request's
      // constructor argument.
      this.getCcnComm().ccnAsyncRequest().submitRequest(
      new CcnBroadcastDateTimeRequest(this.getCcnComm().ccnAsyncRequest(), true));
   }

   public void doPeriodicTimeBroadCasting()
   {

     try
     {
       //Broadcast the time when 1 AM or 1 PM has just passed
        checkOneOclockTimeBroadCast();
     }

     catch(Exception ie)
     {
       ie.printStackTrace();
     }

     // The status is set to running even when the check threw.
     setTimeSyncStat("Running.");
   }


   public void changed(Property changedProperty, Context cx)
   {
     super.changed(changedProperty, cx);
     // Property changes made while the component is not running, such as during load, are not
     // pushed to the driver.
     if (!this.isRunning()) return;

     //For Metric display toggle
     if (changedProperty.getName().equalsIgnoreCase("displaymetric"))
     {
       changingDisplay = true;
       // The flag is raised around the update so that code reacting to point changes can check
       // isChangingDisplay and tell a unit switch apart from a value change.
       updateTables(this,((BBoolean)get("displayMetric")).getBoolean());
       changingDisplay = false;
     }

     if (changedProperty.getName().equalsIgnoreCase("timeBroadcaster"))
     {
       toggleTimeBroadcaster();
     }
     else if ((changedProperty.getName().equalsIgnoreCase("broadcastAcknowledger")) ||
         (changedProperty.getName().equalsIgnoreCase("alarmAcknowledger")) ||
         (changedProperty.getName().equalsIgnoreCase("hostBaudRate")) ||
         (changedProperty.getName().equalsIgnoreCase("responseTimeout")) ||
         (changedProperty.getName().equalsIgnoreCase("busAddress")) ||
         (changedProperty.getName().equalsIgnoreCase("elemAddress")))
     {
       // Any of these settings pushes the full extended parameter set to the driver, and then
       // every device is pinged to refresh its status under the new settings.
       ccnPlatSrvc.changeExtendedParams(this.isBcastAck(),this.isAlarmAck(),
                                       (short)getResponseTimeout().getMillis(),
                                        (byte)getElemAddress() ,(byte)getBusAddress(),
                                        getHostBaudRate().getOrdinal());
       BCcnDevice[] ccndevices = (BCcnDevice[]) getChildren(BCcnDevice.class);
       for (int i = 0 ; i < ccndevices.length ; i ++)
       {
            ccndevices[i].doPing();
        }
     }
     else if (changedProperty.getName().equalsIgnoreCase("lowLevelDebug") ||
              changedProperty.getName().equalsIgnoreCase("lowLevelDebugMask"))
     {
        ccnPlatSrvc.setLowLevelDebug(((BBoolean)get("lowLevelDebug")).getBoolean(),getLowLevelDebugMask());
     }
     else if (changedProperty.getName().equalsIgnoreCase("commPort"))
     {

        // Changing the port needs a full close and reopen with rebuilt comm properties, since the
        // port is only passed when the comm is opened.
        ccnPlatSrvc.closeDriver();
        CcnCommProps commProps = new CcnCommProps(
        getCommPort(),
        getHostBaudRate().getOrdinal(),
        (byte)getElemAddress(),
        (byte)getBusAddress(),
        (short)getResponseTimeout().getMillis(),
          getAlarmAcknowledger(),
          getBroadcastAcknowledger());
        ccnPlatSrvc.openDriverComm(commProps);
        BCcnDevice[] ccndevices = (BCcnDevice[]) getChildren(BCcnDevice.class);
        for (int i = 0 ; i < ccndevices.length ; i ++)
        {
             ccndevices[i].doPing();
        }
      }
     else if (changedProperty.getName().equalsIgnoreCase("tunnelEnable"))
      {
        // The tunnel starts only when comm is active; otherwise any change to this property stops
        // it.
        if (this.getTunnelEnable() && this.isCommActive())
          this.getTunnelHelper().tunnelStart(this);
        else this.getTunnelHelper().tunnelStop();
      }

     return;
   }

   /**
    * Switch the metric display of all CCN tables of this network
    * and of their created points.
    */
   public final void updateTables(BComponent network, boolean displayMetric)
   {
      ArrayList<BCcnTable> childNodes = this.getCcnTables();
      if (null != childNodes)
      {
         for (int i=0; i<childNodes.size(); i++)
         {
            // ccnTable is a shared field, so each iteration overwrites it and the last table
            // visited stays referenced after the loop.
            ccnTable = childNodes.get(i);
            //Handle Data Table here
            if (ccnTable instanceof BCcnDataTable)
            {
              changingDisplay = true;
              BCcnDataTable ccnDataTable = (BCcnDataTable)childNodes.get(i);
              // The previous unit setting is saved before the new one is applied, so the table can
              // tell which direction the display is switching.
              ccnDataTable.setPreMetricDisplay(ccnTable.getCurMetricDisplay());
              ccnDataTable.setCurMetricDisplay(displayMetric);
              BCcnProxyExt[] createdPoints = ccnDataTable.getCreatedPoints();

              // The continue skips the reset below, so changingDisplay stays true when a table has
              // no created points; changed() resets it after updateTables returns.
              if (ccnDataTable.getPointCreateCount() == 0 || null == createdPoints || 0 == createdPoints.length)  continue;
              ccnDataTable.changePointsDisplay(createdPoints);
              changingDisplay = false;
            }

            //Handle PIC Table here
            if (ccnTable instanceof BCcnPicTable)
            {
             changingDisplay = true;
             BCcnPicTable picTable = (BCcnPicTable)childNodes.get(i);
             picTable.setPreMetricDisplay(ccnTable.getCurMetricDisplay());
             picTable.setCurMetricDisplay(displayMetric);
             BCcnProxyExt[] createdPoints = picTable.getCreatedPoints();

             if (picTable.getPointCreateCount() == 0 || null == createdPoints || 0 == createdPoints.length)  continue;
             picTable.changePointsDisplay(createdPoints);
             changingDisplay = false;
            }

            //Handle FID Table here
            if (ccnTable instanceof BCcnFidTable)
            {
              changingDisplay = true;
              BCcnFidTable fidTable = (BCcnFidTable)childNodes.get(i);
              fidTable.setPreMetricDisplay(ccnTable.getCurMetricDisplay());
              fidTable.setCurMetricDisplay(displayMetric);
              BCcnProxyExt[] createdPoints = fidTable.getCreatedPoints();

              if (fidTable.getPointCreateCount() == 0 || null == createdPoints || 0 == createdPoints.length)  continue;
              fidTable.changePointsDisplay(createdPoints);
              changingDisplay = false;
            }
          }
       }
   }



   /**
    * Collects every CCN table under the devices that are direct children of this network, walking
    * points, table groups and tables; devices inside folders are not visited here.
    */
   public ArrayList<BCcnTable> getCcnTables()
   {
      ArrayList<BCcnTable> ccnTables = new ArrayList<BCcnTable>();
      BCcnDevice[] ccnDevices = (BCcnDevice[])this.getChildren(BCcnDevice.class);
 
      if (null != ccnDevices)
      {
         for (int i=0; i<ccnDevices.length; i++)
         {
             BCcnTableGroup[] tableGroups = (BCcnTableGroup[])ccnDevices[i].getPoints().getChildren(BCcnTableGroup.class);
             if (null != tableGroups)
             {
                for (int j=0; j<tableGroups.length; j++)
                {
                   BCcnTable[] tables = (BCcnTable[])tableGroups[j].getChildren(BCcnTable.class);
                   if (null != tables)
                   {
                      for (int k=0; k<tables.length; k++)
                      {
                        // A POC table contributes its nested data tables first and then itself, so
                        // both levels get their metric display switched.
                        if (tables[k] instanceof BCcnPocTable) {
                          BCcnDataTable[] dataTables = (BCcnDataTable[])tables[k].getChildren(BCcnDataTable.class);
                          if (null != dataTables)
                          {
                            for(int dt = 0;dt < dataTables.length;dt++) 
                              ccnTables.add((BCcnTable)dataTables[dt]);
                            }
                       } 
                        ccnTables.add(tables[k]);
                      }
                   }
                }
             }
          }
       }
      return ccnTables;
   }

   public void setLowLevelDebug(boolean bHow, int mask)
   {
     // Before the driver starts, the request is only stored in the pending fields; nothing in this
     // class applies them later.
     if(driverStarted) {
       lowLevelDebugPending = false;
       ccnPlatSrvc.setLowLevelDebug(bHow, mask);
     }
     else {
       lowLevelDebugPending = true;
       lowLevelDebugPendingValue = bHow;
       lowLevelDebugPendingMask = mask;
     }
   }

   private void toggleTimeBroadcaster()
   {
    if (this.isTimeBroadCaster())
    {
      setTimeSyncStat("Running...");
      // A ticket already scheduled is not cancelled first, so a second enable while broadcasting
      // could leave two periodic schedules running.
      ticket = Clock.schedulePeriodically(this, BRelTime.make(180000L),
					 periodicTimeBroadCasting, null);
    }

   else
   {
     // Cancelling and then nulling the ticket lets a later enable schedule a fresh one.
     if (ticket != null) ticket.cancel();
     ticket = null;
     setTimeSyncStat("Stopped...");
   }
   }

   public boolean isTimeBroadCaster()
   {
        return ((BBoolean)get("timeBroadcaster")).getBoolean();
   }

   public boolean isBcastAck()
   {
       return ((BBoolean)get("broadcastAcknowledger")).getBoolean();
   }

   public boolean isAlarmAck()
   {
       return ((BBoolean)get("alarmAcknowledger")).getBoolean();
   }

   //Support methods for Discovery
   public boolean isDiscoveryInProgress()
   {
      // Reading the flag clears it: a true result is returned once and later calls return false
      // until setDiscoveryInProgress(true) is called again.
      if (!discoveryInProgress) return false;
      
      discoveryInProgress = false;
      return true;
   }

   public void setDiscoveryInProgress(boolean dip)
   {
      discoveryInProgress = dip;
   }


  public  Vector<BCcnDevice> getCcnDevices()
  {
    // Each call replaces the devs field with a new vector, so callers holding an earlier result
    // keep a list that is no longer updated.
    devs = new Vector<BCcnDevice>(50);
    getDevices(this,devs);
    return devs;
  }

  /**
   * Recursively gathers every BCcnDevice under objComp, including devices in nested folders, but
   * does not descend into a device once it is found.
   */
  public static void getDevices(BComponent objComp,Vector<BCcnDevice> devs)
  {    
    if ((objComp==null))
    {
      return;
    }

    // The vector is emptied on every call, so it holds only the devices found under objComp;
    // each recursive call gathers into its own vector, which is then appended here.
    devs.removeAllElements();
 
    BComponent[] childrenHandles = objComp.getChildComponents();
    
     if (childrenHandles==null || childrenHandles.length<1) return;
     for (int i = 0; i< childrenHandles.length; i++)
     {
       if (childrenHandles[i] instanceof BCcnDevice)
       {
         devs.addElement((BCcnDevice)childrenHandles[i]);
       }
       else
       {
         Vector<BCcnDevice> subDevs = new Vector<BCcnDevice>();
         getDevices(childrenHandles[i], subDevs);
         devs.addAll(subDevs);
        }
     }
  }

    public boolean isBridge(int address)
    {
    // Address 0 is never treated as a bridge bus.
    if (address == 0) return false;
    BCcnBridgesEntry[] bridges = (BCcnBridgesEntry[])this.getBridges().getChildren(BCcnBridgesEntry.class);

    if (null == bridges) return false;
    if (null == bridges) return false;

    if (address != 0)
        {
          for(int bc = 0;bc < bridges.length;bc++)
             if (bridges[bc].getBridgeBus() == address) return true;
        }

     return false;
    }

  public boolean isAbort()
  {
    return abort;
  }

  public void setAbort(boolean abort)
  {
    this.abort = abort;
  }

  public boolean isChangingDisplay()
  {
    return changingDisplay;
  }

  //Method finds Ccn Device Objects in the Ccn Network Tree
  public BCcnDevice findCcnDevice(BComponent ccnNetwork)
  {
    //Retrive the array of child component handles
    BComponent[] childrenHandles = this.getChildComponents();

    //loop through the list to find a reference that we can use
    for(int i = 0; i < childrenHandles.length; i++)
    {
      //Retrieve the next child handle
      BComponent nextChild = childrenHandles[i];

      //IF type is CcnDevice, this call is kosher
      if (nextChild instanceof BCcnDevice)  {
        return (BCcnDevice)nextChild;
      }
    }
    return null;
  }

   //Utility method to change the network's settings dynamically
  public void changeExtendedSettings(boolean broadcastAck, boolean alarmAck, short rxTimeOut, byte rxAddr, byte rxBus, int baudRate)
  {
    int    retCode = 0;
    int    ccnCode = 0;
    Object o       = null;

    // Return code 0 means success; any other result, or a driver that is not yet started, ends in
    // a CcnRuntimeException.
    if(this.driverStarted) {
      retCode = ccnPlatSrvc.changeExtendedParams(broadcastAck, alarmAck, rxTimeOut, rxAddr, rxBus, baudRate);
      if(retCode == 0) return;
      ccnCode = convertChangeExtendedSettingReturnValToCcnErrorCode(retCode);
      // ccnCode stays 0 when the driver has not started, since no native call was made.
      o       = new String("Unable to change native settings.  Native return code = " + retCode);

    }
    else {
      o = new String("Cannot change extended settings because the native driver has not yet been started.");
    }
    throw new CcnRuntimeException(ccnCode, o);
  }

  /**
   * Maps native codes -4 and -5 to their own CCN error codes; every other nonzero code maps to one
   * shared code.
   */
  private int convertChangeExtendedSettingReturnValToCcnErrorCode(int retCode)
  {
    if(retCode == -4) {
      return 6488272;
    }
    else if(retCode == -5) {
      return 6488271;
    }
    return 6488273;
  }

  /**
   * Both instants carry the date on which this class was loaded, so the comparison against them
   * depends on how CcnRspDTUtil.timeJustPassed treats that date part.
   */
  private static final BAbsTime oneAm = BAbsTime.make(BAbsTime.now(), BTime.make(1, 0, 0, 0));
  private static final BAbsTime onePm = BAbsTime.make(BAbsTime.now(), BTime.make(13, 0, 0, 0));

  private BAbsTime timeLastOneOclockCheck = null;

  public void checkOneOclockTimeBroadCast()
  {
    BAbsTime timeNow = BAbsTime.now();

    // A null previous check time means this is the first tick after start, so no broadcast is sent
    // then; a one o'clock crossing is only detected between two consecutive ticks.
    if(timeLastOneOclockCheck != null && (CcnRspDTUtil.timeJustPassed(oneAm, timeLastOneOclockCheck, timeNow) ||
                                          CcnRspDTUtil.timeJustPassed(onePm, timeLastOneOclockCheck, timeNow))) {
      getCcnComm().ccnAsyncRequest().submitRequest(
          new CcnBroadcastDateTimeRequest(getCcnComm().ccnAsyncRequest(), true));
    }

    // Recording the check time after the comparison makes each tick test only the interval since
    // the previous tick, so one crossing yields one broadcast.
    timeLastOneOclockCheck = timeNow;
  }

  /**
   * Removes the first PropertySheet agent from the list that is offered for this network.
   */
  public AgentList getAgents(Context cx) {
    TypeInfo propertySheet = Sys.getRegistry().getType("workbench:PropertySheet");
    AgentList agents = super.getAgents(cx);
    // Only the first match is removed; the break also avoids skipping the element that shifts into
    // the removed index.
    for (int i = 0; i < agents.size(); i++)
    {
      if (agents.get(i).getAgentType().is(propertySheet))
      {
        agents.remove(i);
        break;
      }
    }
    return agents;
  }

   /**
    * Builds an alarm whose data facets hold the CCN text, type and value, and routes it through
    * the station alarm service using this network's alarm source settings.
    */
   public void addAlarm(BString alarmText,BString alarmType, BString alarmValue) {
        try {
            
            // The alarm service is looked up once and cached for later alarms.
            if(alarmServ == null)
                alarmServ = (BAlarmService) Sys.getService(BAlarmService.TYPE);
            BFacets niagaraAlarmFacets = BFacets.make(ccnHashMap(alarmText,alarmType,alarmValue));

            BAlarmRecord rec = new BAlarmRecord(BUuid.make());
            rec.setSource(BOrdList.make(getAlarmSourceInfo().getNavOrd()));
            rec.setAlarmClass(getAlarmSourceInfo().getAlarmClass());
            rec.setAlarmData(niagaraAlarmFacets);

            alarmServ.routeAlarm(rec);
        } catch (Exception e) {
            ccnNetworkLog.error("Exception on add Alarm ::: " + e.toString());
        }
    }
   
  private HashMap<String, BString> ccnHashMap(BString alarmText,BString alarmType, BString alarmValue) {

        HashMap<String, BString> map = new HashMap<String, BString>();
        map.put("alarmText", alarmText);
        map.put("alarmType", alarmType);
        map.put("alarmValue", alarmValue);
        
        return map;
    }

   /**
    * The network counts as usable only when it is not down, not disabled and not in fatal fault.
    */
   public boolean isNetworkStatusOk() {
       if (isDown() || isDisabled() || isFatalFault()) {
           return false;
       }
       return true;
   }

   public BIcon getIcon() {
    return icon;
  }

  BIcon icon = BIcon.make("module://ccn/images/CcnNetwork.png");
  private boolean abort = false;
  private boolean changingDisplay = false;
  
  private boolean discoveryInProgress = false;
  boolean lowLevelDebugPending = false;
  boolean lowLevelDebugPendingValue = false;
  int lowLevelDebugPendingMask = 0;


  public boolean driverStarted = false;
  public BCcnPlatformService ccnPlatSrvc;
  Vector<BCcnDevice> devs;
  private Clock.Ticket ticket;
  BCcnUnsolicitedReceive unsolicitRx;
  Type networkType;
  Log ccnNetworkLog = Log.getLog("CCNNetworkLog");
  BCcnTable ccnTable;
  private BAlarmService alarmServ = null;
}
