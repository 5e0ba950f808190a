package javax.baja.history.ext;

import java.io.IOException;
import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryExt is the extension of a control point that collects the
 * point's value into a history of the station's history database.  While
 * enabled and inside its active period the extension is active: the
 * subclass is told of the activation, of each new value of the point and
 * of the deactivation, and appends records.
 */
public abstract class BHistoryExt
  extends BPointExtension
  implements BIHistorySource
{
  /** Collection runs only while enabled. */
  public static final Property enabled = newProperty(0, false, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** ok, disabled, or fault (see faultCause). */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** The days and times during which collection is active. */
  public static final Property activePeriod = newProperty(0, new BBasicActivePeriod(), null);
  public BActivePeriod getActivePeriod() { return (BActivePeriod)get(activePeriod); }
  public void setActivePeriod(BActivePeriod v) { set(activePeriod, v, null); }

  /** True while collection is active. */
  public static final Property active = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  public boolean getActive() { return getBoolean(active); }
  public void setActive(boolean v) { setBoolean(active, v, null); }

  /** The configuration of the collected history. */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  /**
   * The name of the collected history, a format on this extension (such as
   * "%parent.name%"); empty names the history after the point.  Changing it
   * renames the history.
   */
  public static final Property historyName = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getHistoryName() { return (BFormat)get(historyName); }
  public void setHistoryName(BFormat v) { set(historyName, v, null); }

  /** The newest record appended. */
  public static final Property lastRecord = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStringTrendRecord(), null);
  public BHistoryRecord getLastRecord() { return (BHistoryRecord)get(lastRecord); }

  /** Re-evaluates the active state; run periodically. */
  public static final Action updateActive = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExt.class);

  /** How often the active period is checked. */
  static final BRelTime ACTIVE_CHECK = BRelTime.makeSeconds(10);

////////////////////////////////////////////////////////////////
// Subclass hooks
////////////////////////////////////////////////////////////////

  /** The type of the records collected. */
  public abstract Type getRecordType();

  /** Collection became active (at the period's start time); value is the point's out. */
  public abstract void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
    throws IOException;

  /** Collection became inactive. */
  public abstract void deactivated(BAbsTime currentTime, BStatusValue value)
    throws IOException;

  /** The point has a new out while collection is active. */
  public abstract void pointChanged(BAbsTime timestamp, BStatusValue out)
    throws IOException;

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    configureHistory();
    activeTicket = Clock.schedulePeriodically(this, ACTIVE_CHECK, updateActive, null);
  }

  /** The subclass has started (its record is made): collection may begin. */
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    doUpdateActive();
  }

  public void stopped()
    throws Exception
  {
    if (activeTicket != null) activeTicket.cancel();
    activeTicket = null;
    if (history != null)
    {
      try (HistorySpaceConnection conn = getDatabase().getConnection(null)) { conn.flush(history); }
      catch (Exception e) { BHistoryService.logger.log(Level.FINE, "Cannot flush " + history.getId(), e); }
    }
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p == enabled || p == activePeriod) doUpdateActive();
    if (p == historyName) renameHistory();
  }

  public void historyConfigChanged(BHistoryConfig config, Property p)
  {
    if (isRunning() && !configuring) configureHistory();
  }

  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning() || !getEnabled() || history == null) return;
    BAbsTime now = Clock.time();
    if (updateActive(now, out)) return;
    if (!getActive()) return;
    try { pointChanged(now, out); }
    catch (Exception e) { fault(e); }
  }

////////////////////////////////////////////////////////////////
// Active state
////////////////////////////////////////////////////////////////

  public void doUpdateActive()
  {
    BControlPoint point = getParentPoint();
    if (point == null) return;
    updateActive(Clock.time(), point.getOutStatusValue());
  }

  /** Switch the active state to match enabled and the active period; true if it changed. */
  private boolean updateActive(BAbsTime now, BStatusValue out)
  {
    boolean on = getEnabled() && history != null && getActivePeriod().isActive(now);
    if (!getEnabled() && getStatus().isOk()) setStatus(BStatus.disabled);
    if (getEnabled() && getStatus().isDisabled()) setStatus(BStatus.ok);
    if (on == getActive()) return false;
    setActive(on);
    try
    {
      if (on)
      {
        BAbsTime start = getActivePeriod().getActiveStart(now);
        activated(start == null ? now : start, now, out);
      }
      else
      {
        deactivated(now, out);
      }
    }
    catch (Exception e)
    {
      fault(e);
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  /** The collected history, or null while it cannot be had. */
  public BIHistory getHistory() { return history; }

  /** The name the history should have: the history name format's text, else the point's name. */
  private String historyNameFor()
  {
    String name = getHistoryName().encodeToString().isEmpty() ? "" : getHistoryName().format(this);
    return name.isEmpty() ? getParentPoint().getName() : name;
  }

  /** Gives the history the name the history name format makes. */
  private void renameHistory()
  {
    BHistoryConfig cfg = getHistoryConfig();
    if (!isRunning() || cfg.getId().isNull() || getParentPoint() == null) return;
    String name = historyNameFor();
    if (name.equals(cfg.getId().getHistoryName())) return;
    try (HistoryDatabaseConnection conn = getDatabase().getDbConnection(null))
    {
      if (conn.getHistory(cfg.getId()) != null) conn.renameHistory(cfg.getId(), name);
    }
    catch (Exception e) { fault(e); return; }
    configuring = true;
    try { cfg.setId(BHistoryId.make(cfg.getId().getDeviceName(), name)); }
    finally { configuring = false; }
    configureHistory();
  }

  /**
   * Make the history match the config: the id defaults to the point's name
   * in this station, the record type is the subclass' and the source is the
   * point.  The history is created or reconfigured in the database.
   */
  protected void configureHistory()
  {
    configuring = true;
    try
    {
      BHistoryDatabase db = getDatabase();
      BHistoryConfig cfg = getHistoryConfig();
      if (cfg.getId().isNull() && getParentPoint() != null)
        cfg.setId(BHistoryId.make(db.getDeviceName(), historyNameFor()));
      if (!cfg.getRecordType().equals(getRecordType().getTypeSpec()))
        cfg.setRecordType(getRecordType().getTypeSpec());
      if (getParentPoint() != null && getParentPoint().isMounted())
        cfg.setSource(BOrdList.make(getParentPoint().getAbsoluteOrd()));
      try (HistoryDatabaseConnection conn = db.getDbConnection(null))
      {
        conn.reconfigureHistory(cfg);
        history = conn.getHistory(cfg.getId());
      }
      if (getStatus().isFault())
      {
        setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
        setFaultCause("");
      }
    }
    catch (Exception e)
    {
      history = null;
      fault(e);
    }
    finally
    {
      configuring = false;
    }
  }

  /** Append the record to the history. */
  protected void append(BHistoryRecord rec)
  {
    if (history == null) return;
    try (HistorySpaceConnection conn = getDatabase().getConnection(null))
    {
      conn.append(history, rec);
    }
    set(lastRecord, rec.newCopy(), null);
  }

  private BHistoryDatabase getDatabase()
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    return service.getDatabase();
  }

  private void fault(Exception e)
  {
    BHistoryService.logger.log(Level.WARNING, "History extension " + getName() + ": " + e, e);
    setStatus(BStatus.fault);
    setFaultCause(String.valueOf(e.getMessage()));
  }

  private BIHistory history;
  private boolean configuring;
  private Clock.Ticket activeTicket;
}
