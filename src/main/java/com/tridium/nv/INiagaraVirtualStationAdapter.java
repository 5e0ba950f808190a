package com.tridium.nv;

import com.tridium.nv.point.INiagaraProxyExt;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.status.BStatus;
import javax.baja.sys.BDate;
import javax.baja.sys.Context;
import javax.baja.util.Version;

/**
 * Client-side facade for a remote station used by virtuals.
 */
public interface INiagaraVirtualStationAdapter {

  /**
   * @return the name of the remote foreign station as known by the container station on which the virtuals run
   */
  public String getStationName();

  /**
   * @return a {@link BStatus} object for the current status of the remote foreign station
   */
  public BStatus getStationStatus();

  /**
   * @return <code>true</code> if virtuals have been enabled on the foreign station; <code>false</code> if they are disabled
   */
  public boolean isVirtualsEnabled();

  /**
   * @param requiredVersion the required version of the host
   * @return a Version object for the version of the host on which the virtual gateway is running
   */
  public Version getStationVersion(Version requiredVersion);

  /**
   * Gets the {@link BNiagaraVirtualPolicies} Virtual Policies for the station.
   * @return {@link BNiagaraVirtualPolicies}
   */
  public BNiagaraVirtualPolicies getNiagaraVirtualPolicies();

  /**
   * Gets the station's state lock so that state changes can be synchronized.
   * @return An {@link Object} used to lock state changes.
   */
  public Object getStateLock();

  /**
   * Registers the proxy ext with any virtual station adapters for the station on which the proxy ext resides.
   * @param ext A {@link INiagaraProxyExt}.
   */
  public void registerProxyExt(INiagaraProxyExt ext);

  /**
   * Un-registers the proxy ext with any virtual station adapters for the station on which the proxy ext resides.
   * @param ext A {@link INiagaraProxyExt}.
   */
  public void unregisterProxyExt(INiagaraProxyExt ext);

  /**
   * Logger for messages about this remote station.
   */
  public Logger getLog();

  ////////////////////////////////////////////////////////////////
  // Proxy History Lookup
  ////////////////////////////////////////////////////////////////

  /**
   * Fetch remote tags for the given proxy ext.
   *
   * @param requestedTags The tags to lookup
   * @param ext A remote BProxyExt
   * @param cx A {@link Context} object with specific data
   * @return A map containing name types and name keys. Empty if not found.
   */
  public default Map<String, String> fetchRemoteTags(List<String> requestedTags, INiagaraProxyExt ext, Context cx) {
    // The default reports no tags. It returns an immutable empty map, so callers must not add to
    // it.
    return Collections.emptyMap();
  }

  ////////////////////////////////////////////////////////////////
  // Schedule Lookup
  ////////////////////////////////////////////////////////////////

  /**
   * Get a snapshot of a remote schedule data.
   *
   * @param target A remote schedule to retrieve data from
   * @param cx the context with specific information for fetching data
   * @return A shallow copy of the remote schedule's data
   */
  public default BAbstractSchedule getScheduleSnapshot(BOrd target, Context cx) {
    // All schedule operations throw UnsupportedOperationException unless the adapter overrides
    // them. Callers of an adapter without schedule support must expect this.
    throw new UnsupportedOperationException();
  }

  /**
   * Saves the remote schedule
   *
   * @param target the remote schedule ord to save to
   * @param snapshot A copy of local schedule data (used for data transport to remote)
   * @param cx the context with specific information for saving data
   * @return the data that was set on the remote schedule deep copied to be localized
   */
  public default BAbstractSchedule saveScheduleSnapshot(BOrd target, BAbstractSchedule snapshot, Context cx) {
    // The snapshot carries local edits to the remote side. The returned copy reflects what the
    // remote station actually stored.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the highlighted dates for a day of interest.
   *
   * @param target the remote schedule ord to ask for highlighted dates of
   * @param snapshot A copy of local schedule data (for sending current schedule data to remote to calculate on if dirty)
   * @param fromIncl A start date to lookup highlighted dates from
   * @param toExcl An end date to lookup highlighted dates
   * @param cx the context with specific information for fetching highlighted dates
   * @return the calculated highlighted dates
   */
  public default List<BDate> getHighlightedDates(BOrd target, BAbstractSchedule snapshot, BDate fromIncl, BDate toExcl, Context cx) {
    // The date range is half-open: fromIncl is included and toExcl is excluded. A snapshot is
    // passed so a dirty local copy can be evaluated remotely.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the day summary info for a normal schedule day.
   *
   * @param target the remote schedule ord to ask for the summary of
   * @param snapshot A copy of local schedule data (for sending current schedule data to remote to calculate on if dirty)
   * @param fromIncl A start date to lookup the summary from
   * @param toExcl An end date to lookup the summary
   * @param cx the context with specific information for fetching the summary
   * @return the calculated day summaries
   */
  public default List<Map<String, String>> getSummary(BOrd target, BAbstractSchedule snapshot, BDate fromIncl, BDate toExcl, Context cx) {
    // This uses the same half-open range as getHighlightedDates, with one map of string pairs per
    // summary entry.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the paired schedules that follow a special kind of structure.
   *
   * @param target the remote schedule to grab the scheduleRefs from
   * @param cx the context with specific information for fetching the schedules
   * @return the ords of the paired schedules
   */
  public default List<BOrd> findCalendarSchedules(BOrd target, Context cx) {
    // Unsupported unless the adapter overrides it.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the schedule options for this BOrd
   */
  public default Map<String, Object> getScheduleOptions(BOrd target, Context cx) {
    // Unsupported unless the adapter overrides it. The keys and values of the map are defined by
    // the implementing adapter.
    throw new UnsupportedOperationException();
  }

  ////////////////////////////////////////////////////////////////
  // Find descendent histories
  ////////////////////////////////////////////////////////////////

  /**
   * Fetch descendent histories on a replicated container.
   *
   * @param container virtual container object to fetch descendent histories from
   * @param limit the limit for fetching histories
   * @param cx the context with specific information for fetching descendent histories
   * @return A list of history names with the format containerHandle:[slotPathOfHistory]
   */
  public default List<String> findDescendantHistories(BNiagaraVirtualComponent container, int limit, Context cx) {
    // Unsupported unless the adapter overrides it. The limit caps the number of names returned,
    // each in the form containerHandle:[slotPath].
    throw new UnsupportedOperationException();
  }

}
