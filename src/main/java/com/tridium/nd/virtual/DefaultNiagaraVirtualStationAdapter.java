/*
 * Adapts one station so the virtual-component layer can read its name, status, version, virtual
 * policies and state lock, register proxies, and run remote calls against it. The schedule and
 * history operations share one pattern: check that the station is running, engage a named interest
 * on it, look up the "sys" channel, send an RPC, and disengage in a finally block. Values sent to
 * the remote side are marshalled into UTF-8 value-document strings. Schedule snapshot replies are
 * unmarshalled back into schedules. Every failure in these calls is logged as a warning and
 * rethrown unchecked.
 */
package com.tridium.nd.virtual;

import com.tridium.fox.sys.BSysChannel;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualPolicies;
import com.tridium.nv.INiagaraVirtualStationAdapter;
import com.tridium.nv.point.INiagaraProxyExt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.status.BStatus;
import javax.baja.sys.BDate;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.util.Version;

/**
 * Adapts a BNiagaraStation for use by Niagara virtuals.
 */
@SuppressWarnings("ConstantConditions")
public class DefaultNiagaraVirtualStationAdapter
  implements INiagaraVirtualStationAdapter
{

  public DefaultNiagaraVirtualStationAdapter(BNiagaraStation station)
  {
    // The station is fixed for the adapter's lifetime, and every method below delegates to it.
    this.station = station;
  }

  @Override
  public String getStationName()
  {
    return station.getStationName();
  }

  public BStatus getStationStatus()
  {
    return station.getStatus();
  }

  @Override
  public boolean isVirtualsEnabled()
  {
    return station.getVirtualsEnabled();
  }

  @Override
  public BNiagaraVirtualPolicies getNiagaraVirtualPolicies()
  {
    return station.getNiagaraNetwork().getVirtualPolicies();
  }

  /**
   * Return the BNiagaraStation state lock.
   */
  @Override
  public Object getStateLock()
  {
    // Returns the lock held by the station's point device extension, so virtual code and that
    // extension synchronize on the same monitor.
    return station.getPoints().stateLock;
  }

  /**
   * Register/unregister a proxy.
   */
  @Override
  public void registerProxyExt(INiagaraProxyExt proxyExt)
  {
    station.getPoints().registerProxyExt(proxyExt);
  }

  @Override
  public void unregisterProxyExt(INiagaraProxyExt proxyExt)
  {
    final BNiagaraPointDeviceExt points = station.getPoints();
    // With no point device extension there is nothing to unregister, so the call returns without
    // doing anything.
    if (points == null)
    {
      return;
    }
    points.unregisterProxyExt(proxyExt);
    // The client worker is told the proxy has stopped only when a worker exists, and only after
    // the proxy has been unregistered.
    if (points.clientWorker != null)
    {
      points.clientWorker.stopped(proxyExt);
    }
  }

  @Override
  public Logger getLog()
  {
    return log;
  }

  /**
   * Return a Version for the specified station, else return the default.
   */
  @Override
  public Version getStationVersion(Version defaultVersion)
  {
    Version v = defaultVersion;
    // An empty version string is treated as unknown, and the caller's default is returned. For
    // example, "4.10" yields a Version of 4.10, while "" yields defaultVersion unchanged.
    if (station.getVersion().length() > 0)
    {
      v = new Version(station.getVersion());
    }
    return v;
  }

  /**
   * Use BNiagaraProxyExt function to fetch remote station tag values.
   */
  @Override
  public Map<String, String> fetchRemoteTags(List<String> requestedTags, INiagaraProxyExt ext, Context cx)
  {
    return BNiagaraProxyExt.doFetchRemoteTags(requestedTags, ext, station, cx);
  }

  /**
   * Fetch a snapshot of the remote schedule.
   */
  @Override
  public BAbstractSchedule getScheduleSnapshot(BOrd scheduleOrd, Context cx)
  {
    try
    {
      // The lambda runs inside doScheduleRpc while the interest is engaged. It sends only the
      // schedule ord's text.
      Optional<String> scheduleOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "getSnapshot", new Object[]{scheduleOrd.toString()})
      );

      // An empty reply becomes an IllegalStateException. The catch below passes it through
      // asRuntimeException, which logs it and rethrows it as is.
      if (!scheduleOpt.isPresent())
      {
        throw new IllegalStateException("Cannot get snapshot");
      }
      // The reply is a value-document string. Decoding a value that is not a schedule fails on the
      // cast, and that failure is also rethrown through the catch.
      return ((BAbstractSchedule)ValueDocDecoder.unmarshal(scheduleOpt.get(), cx));
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot get schedule snapshot", err);
    }
  }

  /**
   * Save a schedule snapshot to the remote schedule.
   */
  @Override
  public BAbstractSchedule saveScheduleSnapshot(BOrd scheduleOrd, BAbstractSchedule newSchedule, Context cx)
  {
    try
    {
      // The new schedule is marshalled inside the lambda, so an IOException from encoding surfaces
      // through ScheduleRpcInvocation's throws clause.
      Optional<String> scheduleOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "save", new Object[]{scheduleOrd.toString(), marshal(newSchedule, cx)})
      );
      if (!scheduleOpt.isPresent())
      {
        throw new IllegalStateException("Cannot save snapshot");
      }
      // The result is the schedule as the remote station returns it after saving, not the
      // newSchedule object that was passed in.
      return ((BAbstractSchedule)ValueDocDecoder.unmarshal(scheduleOpt.get(), cx));
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot save schedule snapshot", err);
    }
  }

  /**
   * Fetch the highlighted dates of the schedule from the remote station.
   */
  @Override
  public List<BDate> getHighlightedDates(BOrd scheduleOrd, BAbstractSchedule sched, BDate start, BDate end, Context cx)
  {
    try
    {
      Optional<List<String>> datesOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "getHighlightedDates",
          new Object[]{
            scheduleOrd.toString(), marshal(sched, cx),
            marshal(start, cx), marshal(end, cx)
          })
      );
      // Each date string is decoded with BDate.DEFAULT. The IOException is wrapped because a
      // stream lambda cannot throw checked exceptions.
      return datesOpt.orElseThrow(IllegalStateException::new).stream()
        .map(dateStr ->
        {
          try
          {
            return ((BDate)BDate.DEFAULT.decodeFromString(dateStr));
          }
          catch (IOException err)
          {
            throw new RuntimeException(err);
          }
        })
        .collect(Collectors.toList());
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot get highlighted dates", err);
    }
  }

  /**
   * Fetch the schedule summary from the remote station.
   */
  @Override
  public List<Map<String, String>> getSummary(BOrd scheduleOrd, BAbstractSchedule sched, BDate start, BDate end, Context cx)
  {
    try
    {
      // The context's facets are marshalled and sent as a fifth argument after the ord, schedule
      // and date range.
      Optional<List<Map<String, String>>> summaryOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "getSummary", new Object[]{
          scheduleOrd.toString(), marshal(sched, cx),
          marshal(start, cx), marshal(end, cx),
          marshal(cx.getFacets(), cx)
        })
      );
      return summaryOpt.orElseThrow(IllegalStateException::new);
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot get summary", err);
    }
  }

  /**
   * Find the calendar schedules available to the remote schedule.
   */
  @Override
  public List<BOrd> findCalendarSchedules(BOrd scheduleOrd, Context cx)
  {
    try
    {
      Optional<List<String>> calendarsOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "findCalendarSchedules", new Object[]{scheduleOrd.toString()})
      );
      // Each returned string is turned back into an ord with BOrd.make.
      return calendarsOpt.orElseThrow(IllegalStateException::new).stream()
        .map(BOrd::make)
        .collect(Collectors.toList());
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot find calendar schedules", err);
    }
  }

  /**
   * Fetch the options of the remote schedule.
   */
  @Override
  public Map<String, Object> getScheduleOptions(BOrd scheduleOrd, Context cx)
  {
    try
    {
      Optional<Map<String, Object>> optionsOpt = doScheduleRpc(scheduleOrd,
        sys -> sys.niagaraRpc(SCHEDULE_RPC_ORD, "getScheduleOptions", new Object[]{scheduleOrd.toString()})
      );
      return optionsOpt.orElseThrow(IllegalStateException::new);
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot get schedule options", err);
    }
  }

  /**
   * This returns the exception instead of throwing it, so callers write "throw
   * asRuntimeException(...)". An unchecked exception keeps its own type, and a checked one is
   * wrapped.
   */
  private static RuntimeException asRuntimeException(String msg, Exception err)
    throws RuntimeException
  {
    log.log(Level.WARNING, msg, err);
    if (err instanceof RuntimeException)
    {
      return (RuntimeException)err;
    }
    return new RuntimeException(err);
  }

  @SuppressWarnings("unchecked")
  private <T> Optional<T> doScheduleRpc(BOrd scheduleOrd, ScheduleRpcInvocation<T> scheduleRpcInvocation)
    throws Exception
  {
    // The station is checked before any interest is engaged, so this early throw leaves nothing to
    // disengage.
    if (!station.isRunning() || station.isDisabled() || station.isFatalFault())
    {
      throw new NotRunningException();
    }

    // The interest name is the ord text plus a suffix, for example "<ord> - scheduleSnapshot". The
    // same string must be passed to disengage.
    String interest = scheduleOrd + SCHEDULE_INTEREST_POST_FIX;

    try
    {
      // Each engage is matched by the disengage in the finally block, whether the invocation
      // returns or throws.
      station.engageNoRetry(interest);

      // The channel is looked up by the name "sys" and by its type.
      BSysChannel sys =
        (BSysChannel)station.getClientConnection().getChannels().get("sys", BSysChannel.TYPE);
      return scheduleRpcInvocation.invoke(sys);
    }
    finally
    {
      station.disengage(interest);
    }
  }

  private static String marshal(BValue value, Context cx)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Try-with-resources closes the encoder before the buffer is read, so all the encoded bytes
    // are in out.
    try (final ValueDocEncoder encoder = new ValueDocEncoder(new ValueDocEncoder.BogEncoderPlugin(out, cx), cx))
    {
      // Transient slots are encoded too, so the remote side receives them along with persistent
      // ones.
      encoder.setEncodeTransients(true);
      encoder.encode(value);
    }
    // The bytes are decoded as UTF-8, the charset the encoder writes.
    return new String(out.toByteArray(), "UTF-8");
  }

  /**
   * Find the histories of the virtual component's descendants on the remote station.
   */
  @Override
  public List<String> findDescendantHistories(BNiagaraVirtualComponent virtualComp, int limit, Context cx)
  {
    // This repeats doScheduleRpc's running check because this method calls niagaraRpc directly.
    if (!station.isRunning() || station.isDisabled() || station.isFatalFault())
    {
      throw new NotRunningException();
    }
    String ord = virtualComp.getNiagaraVirtualCompInfo().getSlotOrd().toString();
    String interest = ord + HISTORY_INTEREST_POST_FIX;
    try
    {
      station.engageNoRetry(interest);
      // getStationVersion returns the 4.7 threshold when the version is unknown, so such a station
      // is treated as supporting the RPC. A station reporting "4.6" compares below 4.7 and gets an
      // empty list without any RPC.
      if (getStationVersion(FIND_DESCENDANT_HISTORY_VERSION).compareTo(FIND_DESCENDANT_HISTORY_VERSION) >= 0)
      {
        BSysChannel sys = (BSysChannel)station.getClientConnection().getChannels().get("sys", BSysChannel.TYPE);
        // The virtual component's slot ord and the caller's limit are passed straight to the
        // remote call.
        Optional<List<String>> historyList = sys.niagaraRpc(NIAGARA_VIRTUAL_ORD, "findDescendantHistories", new Object[]{ord, limit} );
        return historyList.orElseThrow(IllegalStateException::new);
      }
      else
      {
        return Collections.emptyList();
      }
    }
    catch (Exception err)
    {
      throw asRuntimeException("Cannot find descendant histories", err);
    }
    finally
    {
      // The interest is released on every exit path: the RPC result, the empty list for older
      // stations, or an exception.
      station.disengage(interest);
    }
  }

  /**
   * The functional interface for generic invocation and capture upon success of
   * {@link #doScheduleRpc(BOrd, ScheduleRpcInvocation)}.
   * @param <R> the result type.
   */
  @FunctionalInterface
  public interface ScheduleRpcInvocation<R>
  {
    /**
     * Called to invoke the RPC via the sys channel given.
     *
     * @param sys The sys channel with which to send the invocation.
     * @return The result of the invocation.
     */
    Optional<R> invoke(BSysChannel sys)
      throws Exception;
  }

  private final BNiagaraStation station;

  private static final Logger log = Logger.getLogger("fox.niagaraVirtual");
  /**
   * The two suffixes keep schedule interests and history interests for the same ord under separate
   * names.
   */
  private static final String SCHEDULE_INTEREST_POST_FIX = " - scheduleSnapshot";
  private static final BOrd SCHEDULE_RPC_ORD = BOrd.make("type:schedule:ScheduleRpc");
  private static final BOrd NIAGARA_VIRTUAL_ORD = BOrd.make("type:niagaraVirtual:NiagaraVirtualComponent");
  private static final String HISTORY_INTEREST_POST_FIX = " - history";
  /**
   * This is the lowest station version to which the findDescendantHistories RPC is sent.
   */
  private static final Version FIND_DESCENDANT_HISTORY_VERSION = new Version("4.7");
}
