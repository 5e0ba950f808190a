package javax.baja.history;

import com.tridium.history.BHistoryExtStatusJob;
import com.tridium.history.db.BLocalHistoryDatabase;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryService is the station's history service: it owns the local
 * history database (opened when the service starts, flushed every ten
 * seconds, closed when it stops) and runs the jobs that switch history
 * extensions on and off.
 */
public class BHistoryService
  extends BAbstractService
{
  public static final Logger logger = Logger.getLogger("history");

  /** Enable the history extensions of the ords (a vector of BOrds); returns the job's ord. */
  public static final Action enableExtensions = newAction(0, new BVector(), null);
  public BOrd enableExtensions(BVector extOrds) { return (BOrd)invoke(enableExtensions, extOrds, null); }

  /** Disable the history extensions of the ords (a vector of BOrds); returns the job's ord. */
  public static final Action disableExtensions = newAction(0, new BVector(), null);
  public BOrd disableExtensions(BVector extOrds) { return (BOrd)invoke(disableExtensions, extOrds, null); }

  /** The history groups that arrange histories in folders. */
  public static final Property historyGroupings = newProperty(0, new BHistoryGroupings(), null);
  public BHistoryGroupings getHistoryGroupings() { return (BHistoryGroupings)get(historyGroupings); }

  /** The names of the enabled history groups that apply to the space; none when there is no service. */
  public static String[] getHistoryGroupNames(BHistorySpace space)
  {
    BHistoryService service = find();
    if (service == null) return new String[0];
    BHistoryGroup[] groups = service.getHistoryGroupings().getEnabledGroups();
    String[] names = new String[groups.length];
    for (int i = 0; i < groups.length; i++) names[i] = groups[i].getName();
    return names;
  }

  /** The names of the enabled history groups for what a history ord resolved to (a space, folder or device). */
  public static String[] getHistoryGroupNames(javax.baja.sys.BObject resolved)
  {
    return getHistoryGroupNames(resolved instanceof BHistorySpace ? (BHistorySpace)resolved : null);
  }

  /** The history properties the group of the name sorts by; null when there is no such group. */
  public static String[] getSortPropertiesForGroup(BHistorySpace space, String groupName)
  {
    BHistoryService service = find();
    if (service == null) return null;
    javax.baja.sys.BValue g = service.getHistoryGroupings().get(groupName);
    return g instanceof BHistoryGroup ? ((BHistoryGroup)g).getSortProperties() : null;
  }

  private static BHistoryService find()
  {
    try { return (BHistoryService)Sys.getService(TYPE); }
    catch (RuntimeException e) { return null; }
  }

  /** Writes the buffered records of the database to storage; run periodically. */
  public static final Action flush = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  /** How often the database is flushed. */
  static final BRelTime FLUSH_INTERVAL = BRelTime.makeSeconds(10);

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void serviceStarted()
    throws Exception
  {
    getDatabase();
    flushTicket = Clock.schedulePeriodically(this, FLUSH_INTERVAL, flush, null);
  }

  public void serviceStopped()
    throws Exception
  {
    if (flushTicket != null) flushTicket.cancel();
    flushTicket = null;
    synchronized (this)
    {
      if (db != null) db.close();
      db = null;
    }
  }

  /** The local history database, opened on first use. */
  public synchronized BHistoryDatabase getDatabase()
  {
    if (db == null)
    {
      BLocalHistoryDatabase d = new BLocalHistoryDatabase(this);
      try
      {
        d.open();
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, "Cannot open the history database", e);
        throw new HistoryException("Cannot open the history database", e);
      }
      // where the platform runs a data recovery service, it journals the database's critical changes
      java.util.Optional<javax.baja.sys.BIService> drs = Sys.findService(javax.baja.dataRecovery.BIDataRecoveryService.TYPE);
      if (drs.isPresent())
      {
        com.tridium.history.BDataRecoveryHistoryRecorder recorder = new com.tridium.history.BDataRecoveryHistoryRecorder();
        recorder.setDataRecoveryService((javax.baja.dataRecovery.BIDataRecoveryService)drs.get());
        recorder.setHistorySpace(d);
        recorder.setLogHistoryService((com.tridium.history.log.BLogHistoryService)Sys.findService(com.tridium.history.log.BLogHistoryService.TYPE).orElse(null));
        d.setDataRecoveryRecorder(recorder);
      }
      db = d;
    }
    return db;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doFlush()
  {
    BLocalHistoryDatabase d;
    synchronized (this) { d = db; }
    if (d != null) d.flush();
  }

  public BOrd doEnableExtensions(BVector extOrds, Context cx)
  {
    return new BHistoryExtStatusJob(this, extOrds, true).submit(cx);
  }

  public BOrd doDisableExtensions(BVector extOrds, Context cx)
  {
    return new BHistoryExtStatusJob(this, extOrds, false).submit(cx);
  }

  private BLocalHistoryDatabase db;
  private Clock.Ticket flushTicket;
}
