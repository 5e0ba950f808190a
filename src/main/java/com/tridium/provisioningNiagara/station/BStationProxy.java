package com.tridium.provisioningNiagara.station;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BStationProxy
 * The proxy of a station running on a host. BStationProxy provides
 * access to a number of attributes associated with a station. It can also
 * be used to control the station (e.g. save, stop, start).
 * The station properties will be populated with data obtained from the
 * station's daemon.
 */
@NiagaraType(
  agent =
  @AgentOn(
    types = { "niagaraDriver:NiagaraStation" }
  )
)
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "stationStatus",
      type = "platform:StationStatus",
      defaultValue = "BStationStatus.unknown",
      flags = 3
    ),
    @NiagaraProperty(
      name = "pollFrequency",
      type = "driver:PollFrequency",
      defaultValue = "BPollFrequency.normal"
    ),
    @NiagaraProperty(
      name = "isRestartEnabled",
      type = "boolean",
      defaultValue = "false",
      flags = 3
    ),
    @NiagaraProperty(
      name = "isRebootEnabled",
      type = "boolean",
      defaultValue = "false",
      flags = 3
    ),
    @NiagaraProperty(
      name = "isAutoStart",
      type = "boolean",
      defaultValue = "false",
      flags = 3
    ),
    @NiagaraProperty(
      name = "isAutoRestart",
      type = "boolean",
      defaultValue = "false",
      flags = 3
    ),
    @NiagaraProperty(
      name = "isAcceptingMessages",
      type = "boolean",
      defaultValue = "false",
      flags = 3
    ),
    @NiagaraProperty(
      name = "logBufferSize",
      type = "int",
      defaultValue = "32767",
      flags = 3
    ),
    @NiagaraProperty(
      name = "logBufferFileSize",
      type = "int",
      defaultValue = "32767",
      flags = 3
    ),
    @NiagaraProperty(
      name = "numCpus",
      type = "int",
      defaultValue = "1",
      flags = 3
    ),
    @NiagaraProperty(
      name = "currentCpuUsage",
      type = "int",
      defaultValue = "-1",
      flags = 3
    ),
    @NiagaraProperty(
      name = "overallCpuUsage",
      type = "int",
      defaultValue = "-1",
      flags = 3
    ),
    @NiagaraProperty(
      name = "totalPhysicalMemory",
      type = "int",
      defaultValue = "-1",
      flags = 3
    ),
    @NiagaraProperty(
      name = "freePhysicalMemory",
      type = "int",
      defaultValue = "-1",
      flags = 3
    ),
    @NiagaraProperty(
      name = "filesystemAttributes",
      type = "baja:Vector",
      defaultValue = "new BVector()",
      flags = 3
    )
  }
)
@NiagaraActions(
  {
    @NiagaraAction(
      name = "poll",
      flags = 16
    ),
    @NiagaraAction(
      name = "pollWithNotify",
      parameterType = "baja:String",
      defaultValue = "BString.DEFAULT",
      flags = 20,
      facets = @Facet(name = "BProvisioningStationExt.NOTIFY_ACTION_COMPLETE", value = "BBoolean.TRUE")
    ),
    @NiagaraAction(
      name = "dumpThreads",
      flags = 16
    ),
    @NiagaraAction(
      name = "saveStation",
      flags = 16
    ),
    @NiagaraAction(
      name = "saveStationWithNotify",
      parameterType = "baja:String",
      defaultValue = "BString.DEFAULT",
      flags = 20,
      facets = @Facet(name = "BProvisioningStationExt.NOTIFY_ACTION_COMPLETE", value = "BBoolean.TRUE")
    ),
    @NiagaraAction(
      name = "stopStation",
      flags = 144
    ),
    @NiagaraAction(
      name = "stopStationWithNotify",
      parameterType = "baja:String",
      defaultValue = "BString.DEFAULT",
      flags = 20,
      facets = @Facet(name = "BProvisioningStationExt.NOTIFY_ACTION_COMPLETE", value = "BBoolean.TRUE")
    ),
    @NiagaraAction(
      name = "startStation"
    ),
    @NiagaraAction(
      name = "killStation",
      flags = 144
    ),
    @NiagaraAction(
      name = "killStationWithNotify",
      parameterType = "baja:String",
      defaultValue = "BString.DEFAULT",
      flags = 20,
      facets = @Facet(name = "BProvisioningStationExt.NOTIFY_ACTION_COMPLETE", value = "BBoolean.TRUE")
    ),
    @NiagaraAction(
      name = "restartStation",
      flags = 144
    ),
    @NiagaraAction(
      name = "rebootHost",
      flags = 144
    ),
    @NiagaraAction(
      name = "updateLogBufferSize",
      flags = 20
    ),
    @NiagaraAction(
      name = "updateStartSettings",
      flags = 20
    )
  }
)
public class BStationProxy extends BProvisioningStationExt
  implements BIMixIn, BIPollable
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "stationStatus"

  /**
   * Slot for the {@code stationStatus} property.
   * @see #getStationStatus
   * @see #setStationStatus
   */
  public static final Property stationStatus = newProperty(3, BStationStatus.unknown, null);
  
  /**
   * Get the {@code stationStatus} property.
   * @see #stationStatus
   */
  public BStationStatus getStationStatus() { return (BStationStatus)get(stationStatus); }
  
  /**
   * Set the {@code stationStatus} property.
   * @see #stationStatus
   */
  public void setStationStatus(BStationStatus v) { set(stationStatus, v, null); }

  //endregion Property "stationStatus"

  //region Property "pollFrequency"

  /**
   * Slot for the {@code pollFrequency} property.
   * @see #getPollFrequency
   * @see #setPollFrequency
   */
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  
  /**
   * Get the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  
  /**
   * Set the {@code pollFrequency} property.
   * @see #pollFrequency
   */
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  //endregion Property "pollFrequency"

  //region Property "isRestartEnabled"

  /**
   * Slot for the {@code isRestartEnabled} property.
   * @see #getIsRestartEnabled
   * @see #setIsRestartEnabled
   */
  public static final Property isRestartEnabled = newProperty(3, false, null);
  
  /**
   * Get the {@code isRestartEnabled} property.
   * @see #isRestartEnabled
   */
  public boolean getIsRestartEnabled() { return getBoolean(isRestartEnabled); }
  
  /**
   * Set the {@code isRestartEnabled} property.
   * @see #isRestartEnabled
   */
  public void setIsRestartEnabled(boolean v) { setBoolean(isRestartEnabled, v, null); }

  //endregion Property "isRestartEnabled"

  //region Property "isRebootEnabled"

  /**
   * Slot for the {@code isRebootEnabled} property.
   * @see #getIsRebootEnabled
   * @see #setIsRebootEnabled
   */
  public static final Property isRebootEnabled = newProperty(3, false, null);
  
  /**
   * Get the {@code isRebootEnabled} property.
   * @see #isRebootEnabled
   */
  public boolean getIsRebootEnabled() { return getBoolean(isRebootEnabled); }
  
  /**
   * Set the {@code isRebootEnabled} property.
   * @see #isRebootEnabled
   */
  public void setIsRebootEnabled(boolean v) { setBoolean(isRebootEnabled, v, null); }

  //endregion Property "isRebootEnabled"

  //region Property "isAutoStart"

  /**
   * Slot for the {@code isAutoStart} property.
   * @see #getIsAutoStart
   * @see #setIsAutoStart
   */
  public static final Property isAutoStart = newProperty(3, false, null);
  
  /**
   * Get the {@code isAutoStart} property.
   * @see #isAutoStart
   */
  public boolean getIsAutoStart() { return getBoolean(isAutoStart); }
  
  /**
   * Set the {@code isAutoStart} property.
   * @see #isAutoStart
   */
  public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }

  //endregion Property "isAutoStart"

  //region Property "isAutoRestart"

  /**
   * Slot for the {@code isAutoRestart} property.
   * @see #getIsAutoRestart
   * @see #setIsAutoRestart
   */
  public static final Property isAutoRestart = newProperty(3, false, null);
  
  /**
   * Get the {@code isAutoRestart} property.
   * @see #isAutoRestart
   */
  public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }
  
  /**
   * Set the {@code isAutoRestart} property.
   * @see #isAutoRestart
   */
  public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }

  //endregion Property "isAutoRestart"

  //region Property "isAcceptingMessages"

  /**
   * Slot for the {@code isAcceptingMessages} property.
   * @see #getIsAcceptingMessages
   * @see #setIsAcceptingMessages
   */
  public static final Property isAcceptingMessages = newProperty(3, false, null);
  
  /**
   * Get the {@code isAcceptingMessages} property.
   * @see #isAcceptingMessages
   */
  public boolean getIsAcceptingMessages() { return getBoolean(isAcceptingMessages); }
  
  /**
   * Set the {@code isAcceptingMessages} property.
   * @see #isAcceptingMessages
   */
  public void setIsAcceptingMessages(boolean v) { setBoolean(isAcceptingMessages, v, null); }

  //endregion Property "isAcceptingMessages"

  //region Property "logBufferSize"

  /**
   * Slot for the {@code logBufferSize} property.
   * @see #getLogBufferSize
   * @see #setLogBufferSize
   */
  public static final Property logBufferSize = newProperty(3, 32767, null);
  
  /**
   * Get the {@code logBufferSize} property.
   * @see #logBufferSize
   */
  public int getLogBufferSize() { return getInt(logBufferSize); }
  
  /**
   * Set the {@code logBufferSize} property.
   * @see #logBufferSize
   */
  public void setLogBufferSize(int v) { setInt(logBufferSize, v, null); }

  //endregion Property "logBufferSize"

  //region Property "logBufferFileSize"

  /**
   * Slot for the {@code logBufferFileSize} property.
   * @see #getLogBufferFileSize
   * @see #setLogBufferFileSize
   */
  public static final Property logBufferFileSize = newProperty(3, 32767, null);
  
  /**
   * Get the {@code logBufferFileSize} property.
   * @see #logBufferFileSize
   */
  public int getLogBufferFileSize() { return getInt(logBufferFileSize); }
  
  /**
   * Set the {@code logBufferFileSize} property.
   * @see #logBufferFileSize
   */
  public void setLogBufferFileSize(int v) { setInt(logBufferFileSize, v, null); }

  //endregion Property "logBufferFileSize"

  //region Property "numCpus"

  /**
   * Slot for the {@code numCpus} property.
   * @see #getNumCpus
   * @see #setNumCpus
   */
  public static final Property numCpus = newProperty(3, 1, null);
  
  /**
   * Get the {@code numCpus} property.
   * @see #numCpus
   */
  public int getNumCpus() { return getInt(numCpus); }
  
  /**
   * Set the {@code numCpus} property.
   * @see #numCpus
   */
  public void setNumCpus(int v) { setInt(numCpus, v, null); }

  //endregion Property "numCpus"

  //region Property "currentCpuUsage"

  /**
   * Slot for the {@code currentCpuUsage} property.
   * @see #getCurrentCpuUsage
   * @see #setCurrentCpuUsage
   */
  public static final Property currentCpuUsage = newProperty(3, -1, null);
  
  /**
   * Get the {@code currentCpuUsage} property.
   * @see #currentCpuUsage
   */
  public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }
  
  /**
   * Set the {@code currentCpuUsage} property.
   * @see #currentCpuUsage
   */
  public void setCurrentCpuUsage(int v) { setInt(currentCpuUsage, v, null); }

  //endregion Property "currentCpuUsage"

  //region Property "overallCpuUsage"

  /**
   * Slot for the {@code overallCpuUsage} property.
   * @see #getOverallCpuUsage
   * @see #setOverallCpuUsage
   */
  public static final Property overallCpuUsage = newProperty(3, -1, null);
  
  /**
   * Get the {@code overallCpuUsage} property.
   * @see #overallCpuUsage
   */
  public int getOverallCpuUsage() { return getInt(overallCpuUsage); }
  
  /**
   * Set the {@code overallCpuUsage} property.
   * @see #overallCpuUsage
   */
  public void setOverallCpuUsage(int v) { setInt(overallCpuUsage, v, null); }

  //endregion Property "overallCpuUsage"

  //region Property "totalPhysicalMemory"

  /**
   * Slot for the {@code totalPhysicalMemory} property.
   * @see #getTotalPhysicalMemory
   * @see #setTotalPhysicalMemory
   */
  public static final Property totalPhysicalMemory = newProperty(3, -1, null);
  
  /**
   * Get the {@code totalPhysicalMemory} property.
   * @see #totalPhysicalMemory
   */
  public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }
  
  /**
   * Set the {@code totalPhysicalMemory} property.
   * @see #totalPhysicalMemory
   */
  public void setTotalPhysicalMemory(int v) { setInt(totalPhysicalMemory, v, null); }

  //endregion Property "totalPhysicalMemory"

  //region Property "freePhysicalMemory"

  /**
   * Slot for the {@code freePhysicalMemory} property.
   * @see #getFreePhysicalMemory
   * @see #setFreePhysicalMemory
   */
  public static final Property freePhysicalMemory = newProperty(3, -1, null);
  
  /**
   * Get the {@code freePhysicalMemory} property.
   * @see #freePhysicalMemory
   */
  public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }
  
  /**
   * Set the {@code freePhysicalMemory} property.
   * @see #freePhysicalMemory
   */
  public void setFreePhysicalMemory(int v) { setInt(freePhysicalMemory, v, null); }

  //endregion Property "freePhysicalMemory"

  //region Property "filesystemAttributes"

  /**
   * Slot for the {@code filesystemAttributes} property.
   * @see #getFilesystemAttributes
   * @see #setFilesystemAttributes
   */
  public static final Property filesystemAttributes = newProperty(3, new BVector(), null);
  
  /**
   * Get the {@code filesystemAttributes} property.
   * @see #filesystemAttributes
   */
  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }
  
  /**
   * Set the {@code filesystemAttributes} property.
   * @see #filesystemAttributes
   */
  public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }

  //endregion Property "filesystemAttributes"

  //region Action "poll"

  /**
   * Slot for the {@code poll} action.
   * @see #poll()
   */
  public static final Action poll = newAction(16, null);
  
  /** 
   * Invoke the {@code poll} action.
   * @see #poll
   */
  public void poll() { invoke(poll, null, null); }

  //endregion Action "poll"

  //region Action "pollWithNotify"

  /**
   * Slot for the {@code pollWithNotify} action.
   * @see #pollWithNotify(BString parameter)
   */
  public static final Action pollWithNotify = newAction(20, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));
  
  /** 
   * Invoke the {@code pollWithNotify} action.
   * @see #pollWithNotify
   */
  public void pollWithNotify(BString parameter) { invoke(pollWithNotify, parameter, null); }

  //endregion Action "pollWithNotify"

  //region Action "dumpThreads"

  /**
   * Slot for the {@code dumpThreads} action.
   * @see #dumpThreads()
   */
  public static final Action dumpThreads = newAction(16, null);
  
  /** 
   * Invoke the {@code dumpThreads} action.
   * @see #dumpThreads
   */
  public void dumpThreads() { invoke(dumpThreads, null, null); }

  //endregion Action "dumpThreads"

  //region Action "saveStation"

  /**
   * Slot for the {@code saveStation} action.
   * @see #saveStation()
   */
  public static final Action saveStation = newAction(16, null);
  
  /** 
   * Invoke the {@code saveStation} action.
   * @see #saveStation
   */
  public void saveStation() { invoke(saveStation, null, null); }

  //endregion Action "saveStation"

  //region Action "saveStationWithNotify"

  /**
   * Slot for the {@code saveStationWithNotify} action.
   * @see #saveStationWithNotify(BString parameter)
   */
  public static final Action saveStationWithNotify = newAction(20, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));
  
  /** 
   * Invoke the {@code saveStationWithNotify} action.
   * @see #saveStationWithNotify
   */
  public void saveStationWithNotify(BString parameter) { invoke(saveStationWithNotify, parameter, null); }

  //endregion Action "saveStationWithNotify"

  //region Action "stopStation"

  /**
   * Slot for the {@code stopStation} action.
   * @see #stopStation()
   */
  public static final Action stopStation = newAction(144, null);
  
  /** 
   * Invoke the {@code stopStation} action.
   * @see #stopStation
   */
  public void stopStation() { invoke(stopStation, null, null); }

  //endregion Action "stopStation"

  //region Action "stopStationWithNotify"

  /**
   * Slot for the {@code stopStationWithNotify} action.
   * @see #stopStationWithNotify(BString parameter)
   */
  public static final Action stopStationWithNotify = newAction(20, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));
  
  /** 
   * Invoke the {@code stopStationWithNotify} action.
   * @see #stopStationWithNotify
   */
  public void stopStationWithNotify(BString parameter) { invoke(stopStationWithNotify, parameter, null); }

  //endregion Action "stopStationWithNotify"

  //region Action "startStation"

  /**
   * Slot for the {@code startStation} action.
   * @see #startStation()
   */
  public static final Action startStation = newAction(0, null);
  
  /** 
   * Invoke the {@code startStation} action.
   * @see #startStation
   */
  public void startStation() { invoke(startStation, null, null); }

  //endregion Action "startStation"

  //region Action "killStation"

  /**
   * Slot for the {@code killStation} action.
   * @see #killStation()
   */
  public static final Action killStation = newAction(144, null);
  
  /** 
   * Invoke the {@code killStation} action.
   * @see #killStation
   */
  public void killStation() { invoke(killStation, null, null); }

  //endregion Action "killStation"

  //region Action "killStationWithNotify"

  /**
   * Slot for the {@code killStationWithNotify} action.
   * @see #killStationWithNotify(BString parameter)
   */
  public static final Action killStationWithNotify = newAction(20, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));
  
  /** 
   * Invoke the {@code killStationWithNotify} action.
   * @see #killStationWithNotify
   */
  public void killStationWithNotify(BString parameter) { invoke(killStationWithNotify, parameter, null); }

  //endregion Action "killStationWithNotify"

  //region Action "restartStation"

  /**
   * Slot for the {@code restartStation} action.
   * @see #restartStation()
   */
  public static final Action restartStation = newAction(144, null);
  
  /** 
   * Invoke the {@code restartStation} action.
   * @see #restartStation
   */
  public void restartStation() { invoke(restartStation, null, null); }

  //endregion Action "restartStation"

  //region Action "rebootHost"

  /**
   * Slot for the {@code rebootHost} action.
   * @see #rebootHost()
   */
  public static final Action rebootHost = newAction(144, null);
  
  /** 
   * Invoke the {@code rebootHost} action.
   * @see #rebootHost
   */
  public void rebootHost() { invoke(rebootHost, null, null); }

  //endregion Action "rebootHost"

  //region Action "updateLogBufferSize"

  /**
   * Slot for the {@code updateLogBufferSize} action.
   * @see #updateLogBufferSize()
   */
  public static final Action updateLogBufferSize = newAction(20, null);
  
  /** 
   * Invoke the {@code updateLogBufferSize} action.
   * @see #updateLogBufferSize
   */
  public void updateLogBufferSize() { invoke(updateLogBufferSize, null, null); }

  //endregion Action "updateLogBufferSize"

  //region Action "updateStartSettings"

  /**
   * Slot for the {@code updateStartSettings} action.
   * @see #updateStartSettings()
   */
  public static final Action updateStartSettings = newAction(20, null);
  
  /** 
   * Invoke the {@code updateStartSettings} action.
   * @see #updateStartSettings
   */
  public void updateStartSettings() { invoke(updateStartSettings, null, null); }

  //endregion Action "updateStartSettings"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationProxy.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get the display name used in the parent namespace, which is the
   * module lexicon's "StationProxy" text.
   *
   * @param cx context used for name resolution
   */
  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("StationProxy");
  }

///////////////////////////////////////////////////////////////
// BIPollable
///////////////////////////////////////////////////////////////

  public void subscribed()
  {
    try
    {
      BProvisioningNiagaraNetworkExt nwExt =
        (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      // Registration with the poll scheduler is skipped silently when the network extension
      // service is not installed.
      nwExt.getPollScheduler().subscribe(this);
    }
    catch(ServiceNotFoundException s)
    {
    }
  }

  public void unsubscribed()
  {
    try
    {
      BProvisioningNiagaraNetworkExt nwExt =
        (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      // Silently skipped if the service is absent.
      nwExt.getPollScheduler().unsubscribe(this);
    }
    catch(ServiceNotFoundException s)
    {
    }
  }

///////////////////////////////////////////////////////////////
// Property
///////////////////////////////////////////////////////////////

  /**
   * Marks the start settings as changed locally when AutoStart or
   * AutoRestart is edited outside of a poll.
   *
   * @param prop   Property that has changed
   * @param cx     context
   */
  public void changed( Property prop, Context cx )
  {
    super.changed( prop, cx );
    // Only edits made while allowStartUpdate is true count as local; the poll turns it off while
    // copying the station's own values.
    if( allowStartUpdate  &&  ( prop == isAutoStart  ||  prop == isAutoRestart ) )
    {
      startUpdated = true;
    }
  }

///////////////////////////////////////////////////////////////
// BIProxyExt
///////////////////////////////////////////////////////////////

  /**
   * Calculate the attributes of the given path if it exists. The
   * attributes can be retrieved from the daemon if the station is running
   * or from the niagaraProv channel if the station is not running.
   *
   * @param path   filesystem path
   */
  public BFilesystemAttributes getFilesystemAttributes(FilePath path ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() )
      return null;
    // A running station is reached through its daemon. Otherwise the request goes over the
    // station's niagaraProv Fox channel.
    if( isRunning() )
      return DaemonFileUtil.getFilesystemAttributes( getDaemonSession(),
        path );
    return channel().getFilesystemAttributes( getStationName(), path );
  }

  /**
   * Get the name of the station.
   */
  public String getStationName()
  {
    return getNiagaraStation().getStationName();
  }

  /**
   * Get the display name of the station.
   */
  public String getStationDisplayName()
  {
    return getNiagaraStation().getDisplayName(null);
  }

  /**
   * Get the station output. The
   * output can be retrieved from the daemon if the station is running
   * or from the niagaraProv channel if the station is not running.
   *
   * @param follow   follow output file
   * @param updatesOnly only receive changes since this method was last called
   */
  public InputStream getStationOutput( boolean follow, boolean updatesOnly )
    throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() )
      return null;
    if( isRunning() )
      return getStationSurrogate().getStationOutput( follow, updatesOnly );
    return channel().getStationOutput( getStationName(), follow, updatesOnly );
  }

  /**
   * Start the station. The request goes
   * to the daemon if the station is running
   * or to the niagaraProv channel if the station is not running.
   *
   * @param cancelHint   cancel hint
   * @param listener     listener for task completion
   */
  public void startStation( ICancelHint cancelHint, DaemonSessionTaskListener listener ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    if( isRunning() )
      getStationSurrogate().startStation( cancelHint, listener );
    else
      channel().startStation( getStationName(), cancelHint, listener );
  }

  /**
   * Stop the station. The request goes
   * to the daemon if the station is running
   * or to the niagaraProv channel if the station is not running.
   *
   * @param cancelHint   shutdown cancel hint
   * @param listener     listener for task completion
   */
  public void stopStation( ICancelHint cancelHint, DaemonSessionTaskListener listener ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    // Only the daemon path gets the shutdown timeout; the channel path uses the caller's hint as
    // given.
    if( isRunning() )
    {
      // stop waiting once the configured shutdown timeout has passed
      getStationSurrogate().stopStation( stationShutdownCancelHint( cancelHint, null ),
        listener );
    }
    else
      channel().stopStation( getStationName(), cancelHint, listener );
  }

  /**
   * Save the station. The request goes
   * to the daemon if the station is running
   * or to the niagaraProv channel if the station is not running.
   *
   * @param cancelHint   cancel hint
   * @param listener     listener for task completion
   */
  public void saveStation( ICancelHint cancelHint, DaemonSessionTaskListener listener ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    if( isRunning() )
      getStationSurrogate().saveStation( cancelHint, listener );
    else
      channel().saveStation( getStationName(), cancelHint, listener );
  }

  /**
   * Kill the station. The request goes
   * to the daemon if the station is running
   * or to the niagaraProv channel if the station is not running.
   *
   * @param cancelHint   cancel hint
   * @param listener     listener for task completion
   */
  public void killStation( ICancelHint cancelHint, DaemonSessionTaskListener listener ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    if( isRunning() )
      getStationSurrogate().killStation( cancelHint, listener );
    else
      channel().killStation( getStationName(), cancelHint, listener );
  }

  public void doPoll( Context cx ) throws Exception
  {
    doPollWithNotify( null, cx );
  }

  // Poll entry point for both poll actions; invokeId is null for a plain poll. Completes at once
  // when the station is not running, so no host or station attributes change in that case.
  public void doPollWithNotify( BString invokeId, Context cx ) throws Exception
  {
    // Returns null for a plain poll, in which case the completion and exception calls below are
    // expected to do nothing to notify.
    CanceledListener canceledListener = startAsyncAction( invokeId, cx );

    // nothing to do if the station is not running
    if( !isRunning() )
    {
      asyncActionComplete( canceledListener, null, cx );
      return;
    }
    try
    {
      // A poll already in progress on this proxy makes this call a no-op that still reports
      // completion, so callers waiting on the invokeId are not left hanging. The flag is checked
      // and set under the lock, so only one of two threads entering together can pass this check.
      boolean busy;
      synchronized( this )
      {
        busy = inPoll;
        inPoll = true;
      }
      if( busy )
      {
        asyncActionComplete( canceledListener, null, cx );
        return;
      }

      try
      {
        // all remote calls should fail if it's disabled or fault
        if( isUnoperational() )
        {
          // A disabled or faulted proxy must not talk to the daemon, and it is not reported as
          // down either; its status is left to the disabled/fault bits.
          clearDown();
          asyncActionComplete( canceledListener, null, cx );
          return;
        }

        try
        {
          // timeout to be used
          int timeout = BDaemonSession.DEFAULT_TIMEOUT;
          // A "timeout" facet on the invoking context overrides the daemon default; without a
          // context the default is used.
          if( cx != null )
            timeout = cx.getFacets().geti( FACET_TIMEOUT, timeout );

          BDaemonSession session = getDaemonSession();
          // No daemon session means the host cannot be reached, so the proxy is flagged down and
          // the poll completes normally rather than failing.
          if( session == null )
          {
            setDown();
            asyncActionComplete( canceledListener, null, cx );
            return;
          }

          BHostProperties props = session.updateHostProperties( timeout );

          // update the host and filesystem attributes under the lock
          synchronized( this )
          {
            setNumCpus( props.getNumCpus() );
            setCurrentCpuUsage( props.getCurrentCpuUsage() );
            setOverallCpuUsage( props.getOverallCpuUsage() );
            setTotalPhysicalMemory( props.getTotalPhysicalMemory() );
            setFreePhysicalMemory( props.getFreePhysicalMemory() );


            // need to only change attributes that have changed so clients aren't notified of all the changes
            // collect the current filesystem attributes; those not reported again are removed below
            List<String> slotsToRemove = new ArrayList<String>();
            // Start with every current filesystem attribute slot as a removal candidate; each slot
            // still reported by the daemon is struck off below. Only slots holding
            // BFilesystemAttributes are considered, so other slots in the vector are never
            // removed.
            SlotCursor<Property> c = getFilesystemAttributes().getProperties();
            while( c.next( BFilesystemAttributes.class ) ) slotsToRemove.add( c.slot().getName() );

            // add/update any filesystem attributes
            SlotCursor<Property> cFs = props.getFilesystemAttributes().getProperties();
            while( cFs.next( BFilesystemAttributes.class ) )
            {
              // don't need to delete this one
              String slotName = cFs.slot().getName();
              // Removes by name, so an entry reported again survives. A name absent from the list
              // is a harmless no-op.
              slotsToRemove.remove( slotName );

              // update or add the filesystem attribute
              BFilesystemAttributes attrs = (BFilesystemAttributes) cFs.get();
              Property p = getFilesystemAttributes().getProperty( slotName );
              if( p == null )
              {
                // A copy is added so the local vector does not share the object owned by the
                // daemon's host properties.
                getFilesystemAttributes().add( slotName, attrs.newCopy() );
              }
              else
              {
                // Existing entries are updated property by property instead of being replaced, so
                // subscribers only see changes for the values that moved. Complex values are
                // copied for the same ownership reason as above; simple values are immutable and
                // set directly.
                BFilesystemAttributes currentAttrs = (BFilesystemAttributes) getFilesystemAttributes().get( p );
                SlotCursor<Property> cAttr = attrs.getProperties();
                while( cAttr.next() )
                {
                  BValue value = cAttr.get();
                  if( value instanceof BComplex )
                    currentAttrs.set( cAttr.property(), value.newCopy() );
                  else
                    currentAttrs.set( cAttr.property(), value );
                }
              }
            }

            // remove filesystem attributes that no longer exist
            for( int i = 0; i < slotsToRemove.size(); i++ )
            {
              // Anything left here was not in the latest report, for example a filesystem that is
              // no longer mounted, and is dropped.
              getFilesystemAttributes().remove( slotsToRemove.get( i ) );
            }
          }

          // Fetched outside the lock because it may call the daemon; it can be null if the session
          // went away since the check above.
          BStationSurrogate surrogate = getStationSurrogate();
          // update the station attributes under the lock
          synchronized( this )
          {
            if( surrogate != null )
            {
              // A pending local edit of AutoStart/AutoRestart must not be overwritten by the
              // station's value until updateStartSettings commits it.
              if( !startUpdated )
              {
                // Suppresses changed() from treating these station-sourced writes as local edits.
                // Each value is written only when it differs, to avoid needless change events.
                allowStartUpdate = false;
                if( surrogate.getIsAutoStart() != getIsAutoStart() )
                  setIsAutoStart( surrogate.getIsAutoStart() );
                if( surrogate.getIsAutoRestart() != getIsAutoRestart() )
                  setIsAutoRestart( surrogate.getIsAutoRestart() );
                allowStartUpdate = true;
              }
              setStationStatus( surrogate.getStationStatus() );
              setIsAcceptingMessages( surrogate.getIsAcceptingMessages() );
              setLogBufferFileSize( surrogate.getLogBufferFileSize() );
              setLogBufferSize( surrogate.getLogBufferSize() );
              setIsRestartEnabled( surrogate.isRestartEnabled() );
              // Reboot is offered only when the daemon supports the "reboot" servlet and the host
              // is not the one this code runs on, so a remote host cannot be rebooted by mistake
              // from itself.
              setIsRebootEnabled( props.supportsServlet( "reboot" )  &&
                !props.getHostId().equals( Nre.getHostId() ) );
              clearDown();
            }
            else
            {
              // The surrogate disappeared; this is not treated as down, and the poll still
              // completes.
              clearDown();
              asyncActionComplete( canceledListener, null, cx );
              return;
            }
          }
        }
        catch( IOException ioe )
        {
          // An I/O failure marks the proxy down and resets the station state to unknown. It is not
          // rethrown, so the action still reports completion rather than an exception.
          setDown();
          reset();
        }
      }
      finally
      {
        synchronized( this ) { inPoll = false; }
      }
    }
    catch( Exception e )
    {
      // Any other failure, including one from clearDown or setters, is reported through the async
      // action instead of escaping.
      asyncActionException( canceledListener, e, cx );
      return;
    }
    asyncActionComplete( canceledListener, null, cx );
  }

  // Clears station-derived state to the defaults used when nothing is known; host metrics and
  // filesystem attributes are kept.
  public void reset()
  {
    setStationStatus( BStationStatus.unknown );
    setIsAcceptingMessages( false );
    setIsRestartEnabled( false );
    setIsRebootEnabled( false );
  }

  public void doStopStation( Context cx ) throws Exception
  {
    doStopStationWithNotify( null, cx );
  }

  public void doStopStationWithNotify( BString invokeId, Context cx ) throws Exception
  {
    CanceledListener canceledListener = startAsyncAction( invokeId, cx );
    try
    {
      // all remote calls should fail if it's disabled or fault
      if( isUnoperational() )
      {
        asyncActionComplete( canceledListener, null, cx );
        return;
      }

      // Status is set to stopping optimistically; the next poll replaces it with the station's
      // real status.
      setStationStatus( BStationStatus.stopping );
      // Without an invokeId the stop is fire-and-forget. Otherwise the call waits, but gives up
      // once the configured shutdown timeout passes.
      if( canceledListener == null )
        getStationSurrogate().stopStationAsync();
      else
        getStationSurrogate().stopStation(
          stationShutdownCancelHint( canceledListener, null ), null );

    }
    catch( Exception e )
    {
      asyncActionException( canceledListener, e, cx );
      return;
    }
    asyncActionComplete( canceledListener, null, cx );
  }

  /**
   * The cancel hint that can cancel waiting for a station to stop. Once
   * the station shutdown timeout has passed, the returned hint reports
   * canceled and the canceledListener is set.
   *
   * @param canceledListener canceledListener to act on timeout
   * @param throwOnCancel  Exception to throw in the case of timeout, or null
   *  to simply pass through canceledListener.
   * @return a timed cancel hint, or canceledListener itself if no timeout
   *  is configured or the network extension is unavailable
   */
  public static ICancelHint stationShutdownCancelHint( ICancelHint canceledListener,
                                                        RuntimeException throwOnCancel )
  {
    try
    {
      BProvisioningNiagaraNetworkExt ext =
        (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      int timeout = ext.getStationShutdownTimeout();
      // Zero or a negative value disables the timeout, and the caller's hint is used unchanged.
      if( timeout <= 0 ) return canceledListener;

        // The timer thread starts here, so every returned TimedCancel is already counting down.
        // For example, a timeout of 30 means it reports canceled after 30000 ms.
        TimedCancel result = new TimedCancel( canceledListener, timeout, throwOnCancel );
        result.start();
        return result;
    }
    catch( Exception e )
    {
      // Any failure, such as the network extension service being absent, falls back to waiting
      // with no time limit.
      return canceledListener;
    }
  }

  /**
   * The cancel hint that can cancel waiting for a device to reboot. Once
   * the device reboot timeout has passed, the returned hint reports
   * canceled and the canceledListener is set.
   *
   * @param canceledListener canceledListener to act on timeout
   * @param throwOnCancel  Exception to throw in the case of timeout, or null
   *  to simply pass through canceledListener.
   * @return a timed cancel hint, or canceledListener itself if no timeout
   *  is configured or the network extension is unavailable
   */
  public static ICancelHint rebootCancelHint( ICancelHint canceledListener,
                                                        RuntimeException throwOnCancel )
  {
    try
    {
      BProvisioningNiagaraNetworkExt ext =
        (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      int timeout = ext.getDeviceRebootTimeout();
      // Zero or a negative value means no reboot time limit.
      if( timeout <= 0 ) return canceledListener;

        TimedCancel result = new TimedCancel( canceledListener, timeout, throwOnCancel );
        result.start();
        return result;
    }
    catch( Exception e )
    {
      return canceledListener;
    }
  }

  public void doStartStation() throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    setStationStatus( BStationStatus.starting );
    getStationSurrogate().startStationAsync();
  }

  public void doKillStation( Context cx ) throws Exception
  {
    doKillStationWithNotify( null, cx );
  }
  
  public void doKillStationWithNotify( BString invokeId, Context cx ) throws Exception
  {
    CanceledListener canceledListener = startAsyncAction( invokeId, cx );
    try
    {
      // all remote calls should fail if it's disabled or fault
      if( isUnoperational() )
      {
        asyncActionComplete( canceledListener, null, cx );
        return;
      }
      // Without an invokeId the kill is fire-and-forget. With one, the call waits and can be
      // canceled through the listener; kill has no timeout of its own.
      if( canceledListener == null )
        getStationSurrogate().killStationAsync();
      else
        getStationSurrogate().killStation( canceledListener , null );
    }
    catch( Exception e )
    {
      asyncActionException( canceledListener, e, cx );
      return;
    }
    asyncActionComplete( canceledListener, null, cx );
  }

  public void doRestartStation( Context cx ) throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    // The flag mirrors the surrogate's value from the last poll, so restart is refused until a
    // poll has seen it enabled.
    if( getIsRestartEnabled() )
    {
      setStationStatus( BStationStatus.stopping );
      getStationSurrogate().restartStationAsync();
    }
    else throw new IllegalStateException( "Restart not permitted" );
  }

  public void doRebootHost() throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    // The flag is refreshed only by polling, and it is never true for the local host.
    if( getIsRebootEnabled() )
    {
      getDaemonSession().sendRebootRequest( false );
      // Station state is cleared right away, since the host is going down and nothing reported
      // before the reboot still holds.
      reset();
    }
    else throw new IllegalStateException( "Reboot not permitted" );
  }

  public void doDumpThreads() throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    getStationSurrogate().dumpThreads();
  }

  public void doSaveStation( Context cx ) throws Exception
  {
    doSaveStationWithNotify( null, cx );
  }

  public void doSaveStationWithNotify( BString invokeId, Context cx ) throws Exception
  {
    CanceledListener canceledListener = startAsyncAction( invokeId, cx );
    try
    {
      // all remote calls should fail if it's disabled or fault
      if( isUnoperational() )
      {
        asyncActionComplete( canceledListener, null, cx );
        return;
      }
      if( canceledListener == null )
        getStationSurrogate().saveStationAsync();
      else
        getStationSurrogate().saveStation( canceledListener, null );
    }
    catch( Exception e )
    {
      asyncActionException( canceledListener, e, cx );
      return;
    }
    asyncActionComplete( canceledListener, null, cx );
  }

  public void doUpdateLogBufferSize() throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    getStationSurrogate().updateLogBufferSize( getLogBufferSize(),
      getLogBufferFileSize() );
  }

  public void doUpdateStartSettings() throws Exception
  {
    // all remote calls should fail if it's disabled or fault
    if( isUnoperational() ) return;

    // Clears the pending flag only after the daemon call succeeds. If the call throws, the local
    // edit is still protected from being overwritten by polls.
    getStationSurrogate().updateSettings( getIsAutoStart(), getIsAutoRestart() );
    startUpdated = false;
  }

  /**
   * Get a station surrogate from the daemon. If the session to the
   * daemon doesn't exist the method returns null.
   */
  protected BStationSurrogate getStationSurrogate() throws Exception
  {
    BDaemonSession session = getDaemonSession();

    // Returns null when there is no session. Callers that dereference the result directly will
    // throw a NullPointerException in that case.
    return (session == null) ? null :
      BStationSurrogate.make( session, getStationName() );
  }

  /** Get a channel to the device. */
  protected BNiagaraProvisioningChannel channel() throws Exception
  {
    // Assumes this component lives in a Fox session; the cast fails otherwise.
    BFoxSession session = (BFoxSession)BOrd.toSession( this );
    return (BNiagaraProvisioningChannel)
            session.getConnection().getChannels()
              .get( "niagaraProv", BNiagaraProvisioningChannel.TYPE );
  }

  /**
   * Return true if the station's status is disabled or fault.
   * In this state we cannot do any daemon or channel requests.
   */
  public boolean isUnoperational()
  {
    return isDisabled() || isFault();
  }

  /**
   * Flag as down if not already so flagged.
   */
  protected void setDown()
  {
    // Write only when the bit changes, so no change event fires on every failed poll.
    if( !getStatus().isDown() )
    {
      int bits = getStatus().getBits();
      // Other status bits such as disabled or fault are preserved; only DOWN is added here, and
      // only DOWN is cleared in clearDown.
      bits |= BStatus.DOWN;
      BStatus status = BStatus.make( bits );
      setStatus( status );
    }
  }

  /**
   * Clear down flag if currently down.
   */
  protected void clearDown()
  {
    if( getStatus().isDown() )
    {
      int bits = getStatus().getBits();
      bits &= ~BStatus.DOWN;
      BStatus status = BStatus.make( bits );
      setStatus( status );
    }
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return ICON; }

////////////////////////////////////////////////////////////////
// Internal Helper Classes
////////////////////////////////////////////////////////////////


  /**
   * Support class to cancel station shutdowns and reboots that take too long.
   */
  protected static class TimedCancel extends Thread implements ICancelHint
  {
    /**
     * Constructor
     *
     * @param canceledListener a canceledListener to invoke in addition to this object,
     * may be null
     * @param timeoutSeconds the time to wait before returning true from {@link #isCanceled}
     * @param throwOnTimeout an exception to throw in {@link #isCanceled} at timeout,
     * or null to simply return true
     */
    public TimedCancel( ICancelHint canceledListener, long timeoutSeconds, RuntimeException throwOnTimeout )
    {
      // The thread name reads as shutdown even when the instance is used for reboot timeouts.
      super( "Station Shutdown Timeout" );

      this.cancelHint = canceledListener;
      this.timeoutSeconds = timeoutSeconds;
      this.throwOnTimeout = throwOnTimeout;
    }

    public void run()
    {
      try
      {
        // For example, 30 seconds sleeps 30000 ms; the long multiply avoids int overflow for large
        // timeouts.
        Thread.sleep( timeoutSeconds * 1000L );
      }
      catch( InterruptedException e )
      {
        // The finally block still runs after this return, so an interrupt also marks the hint
        // timed out and cancels the listener.
        return; // just end
      }
      finally
      {
        // Written by this thread and read by others without synchronization or volatile.
        isTimedOut = true;
        // Only CanceledListener instances can be actively canceled; other hints are only polled.
        if( cancelHint != null  &&  cancelHint instanceof CanceledListener )
        {
          ( (CanceledListener) cancelHint ).setCanceled();
        }
      }
    }

    public boolean isCanceled()
    {
      if( isTimedOut )
      {
        // A non-null exception makes every call after the timeout throw, so waiting aborts with
        // that exception instead of returning.
        if( throwOnTimeout != null )
          throw throwOnTimeout;
        return true;
      }
      // Before the timeout, this defers to the wrapped hint. A null hint means no cancel is
      // possible until the timeout.
      return cancelHint != null && cancelHint.isCanceled();
    }

    private ICancelHint cancelHint;
    private boolean isTimedOut = false;
    private long timeoutSeconds;
    private RuntimeException throwOnTimeout = null;
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Synchronize with inPoll. Only one thread should poll the device.
   */
  private boolean inPoll = false;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static BIcon ICON = BIcon.std("computer.png");

  /**
   * The timeout facet.
   */
  public static final String FACET_TIMEOUT = "timeout";

  /**
   * Set false while a poll copies AutoStart/AutoRestart from the station,
   * so those changes are not treated as local edits.
   */
  private boolean allowStartUpdate = true;

  /**
   * Flag to indicate that AutoStart or AutoRestart has been updated locally and
   * needs to be committed via updateStartSettings().
   */
  private boolean startUpdated = false;

////////////////////////////////////////////////////////////////
// Main Method
////////////////////////////////////////////////////////////////

  public static void main( String[] args )
  {
    try
    {
      BFoxProxySession session =
        BFoxProxySession.make( BLocalHost.INSTANCE, 1911, false, "admin", "" );
      session.engageNoRetry( "stationProxyTest" );

      BComponent nn =
        (BComponent) BOrd.make( "service:niagaraDriver:NiagaraNetwork" ).get( session );

      // Leases keep the remote components' slots loaded long enough to read and invoke them.
      nn.lease( 1 );

      BComponent s = (BComponent)nn.get( "velma" );
      s.lease( 1 );

      //test of save station
      BStationProxy p = (BStationProxy) s.getMixIn( TYPE );
      p.lease( 1 );

      // A null invokeId here is the same as invoking the action without notification.
      p.invokeSync( saveStationWithNotify, null, null );

      session.disengage( "stationProxyTest" );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
    }
    System.exit( 0 );
  }

}
