/*
 * Attaches history import and export descriptors to a Niagara station and gives them the Fox
 * channels they communicate through. It reports BNiagaraHistoryImport and BNiagaraHistoryExport as
 * its descriptor types. Every channel accessor casts the parent to BNiagaraStation and goes
 * through that station's client connection. The open and close hooks do nothing.
 */
package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BNiagaraHistoryDeviceExt is a devicelet type that specifies the ability to
 * share local history databases with other stations.
 * <p>
 * <code>
 * BNiagaraStation
 * | BHistoryDeviceExt
 * | | <b>BNiagaraHistoryDeviceExt</b>
 * | | | BNiagaraHistoryImport
 * | | | BNiagaraHistoryExport
 * </code>
 */
public class BNiagaraHistoryDeviceExt
  extends BHistoryDeviceExt
  implements BINiagaraDeviceExt
{
  
  /**
   * Retry interval, with a default of five minutes.
   */
  public static final Property retryInterval = newProperty(4, BRelTime.makeMinutes(5), null);
  
  /** Get the {@code retryInterval} property. */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }
  
  /** Set the {@code retryInterval} property. */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "retry"
  ////////////////////////////////////////////////////////////////
  
  /** Invoke the {@code retry} action. */
  public void retry() { invoke(retry, null, null); }
  
  /**
   * Action slot behind retry(); invoking it passes no argument.
   */
  public static final Action retry = newAction(4, null);

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraHistoryDeviceExt.class);

  @Override public Type getImportDescriptorType() { return BNiagaraHistoryImport.TYPE; }
  @Override public Type getExportDescriptorType() { return BNiagaraHistoryExport.TYPE; }

  /**
   * Returns true unconditionally, declaring support for the generic archive folder.
   */
  @Override
  public boolean supportsGenericArchiveFolder() { return true; }
  
////////////////////////////////////////////////////////////////
// Channels
////////////////////////////////////////////////////////////////

  public final BFoxClientConnection getClientConnection()
  {
    // Casts the parent, so this fails with ClassCastException when the parent is not a
    // BNiagaraStation.
    return((BNiagaraStation)getParent()).getClientConnection();
  }

////////////////////////////////////////////////////////////////
// Channel
////////////////////////////////////////////////////////////////

  public final BArchiveChannel getClientArchiveChannel()
  {
    // Looks up the channel registered as "archive", the name BArchiveChannel passes to its base
    // constructor, and checks it against BArchiveChannel.TYPE.
    return (BArchiveChannel)((BNiagaraStation)getParent())
      .getClientConnection()
      .getChannels()
      .get("archive", BArchiveChannel.TYPE);
  }

  public final BHistoryChannel getClientHistoryChannel()
  {
    // Does the same lookup for the channel registered as "history". Exports use it to read remote
    // summaries and append records; imports use it to query remote configs and records.
    return (BHistoryChannel)
      ((BNiagaraStation)getParent())
        .getClientConnection()
        .getChannels()
        .get("history", BHistoryChannel.TYPE);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void clientOpened() {}
  public void clientClosed() {}

  public void serverOpened() {}
  public void serverClosed() {}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The log. */
  public static Logger logger = Logger.getLogger("history.archive");
  
}
