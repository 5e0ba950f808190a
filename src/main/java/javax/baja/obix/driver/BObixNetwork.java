package javax.baja.obix.driver;

import com.tridium.obix.driver.export.BObixExportFolder;
import com.tridium.obix.driver.util.BObixThreadPool;
import com.tridium.obix.driver.util.BObixTuningPolicyMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.license.Feature;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BIService;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties( {
  @NiagaraProperty( name = "alarmSourceInfo", type = "alarm:AlarmSourceInfo", defaultValue = "new BAlarmSourceInfo()", flags = 4, override = true ),
  @NiagaraProperty( name = "health", type = "driver:PingHealth", defaultValue = "new BPingHealth()", flags = 4, override = true ),
  @NiagaraProperty( name = "threadPool", type = "obixDriver:ObixThreadPool", defaultValue = "new BObixThreadPool()" ),
  @NiagaraProperty( name = "tuningPolicies", type = "driver:TuningPolicyMap", defaultValue = "new BObixTuningPolicyMap()" ),
  @NiagaraProperty( name = "server", type = "obixDriver:ObixServer", defaultValue = "new BObixServer()" ),
  @NiagaraProperty( name = "exports", type = "obixDriver:ObixExportFolder", defaultValue = "new BObixExportFolder()" ),
  @NiagaraProperty( name = "historyPolicies", type = "driver:HistoryNetworkExt", defaultValue = "new BHistoryNetworkExt()" )
} )
@NiagaraAction( name = "println", parameterType = "BString", defaultValue = "BString.make(\"\")" )
public class BObixNetwork
  extends BDeviceNetwork
  implements BIService
{

  //region Property "alarmSourceInfo"

  /**
   * Slot for the {@code alarmSourceInfo} property.
   */
  public static final Property alarmSourceInfo = newProperty(4, new BAlarmSourceInfo(),null);

  //endregion Property "alarmSourceInfo"

  //region Property "health"

  /**
   * Slot for the {@code health} property.
   */
  public static final Property health = newProperty(4, new BPingHealth(),null);

  //endregion Property "health"

  //region Property "threadPool"

  /**
   * Slot for the {@code threadPool} property.
   * @see #getThreadPool
   * @see #setThreadPool
   */
  public static final Property threadPool = newProperty(0, new BObixThreadPool(),null);

  /**
   * Get the {@code threadPool} property.
   * @see #threadPool
   */
  public BObixThreadPool getThreadPool() { return (BObixThreadPool)get(threadPool); }

  /**
   * Set the {@code threadPool} property.
   * @see #threadPool
   */
  public void setThreadPool(BObixThreadPool v) { set(threadPool,v,null); }

  //endregion Property "threadPool"

  //region Property "tuningPolicies"

  /**
   * Slot for the {@code tuningPolicies} property.
   * @see #getTuningPolicies
   * @see #setTuningPolicies
   */
  public static final Property tuningPolicies = newProperty(0, new BObixTuningPolicyMap(),null);

  /**
   * Get the {@code tuningPolicies} property.
   * @see #tuningPolicies
   */
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }

  /**
   * Set the {@code tuningPolicies} property.
   * @see #tuningPolicies
   */
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies,v,null); }

  //endregion Property "tuningPolicies"

  //region Property "server"

  /**
   * Slot for the {@code server} property.
   * @see #getServer
   * @see #setServer
   */
  public static final Property server = newProperty(0, new BObixServer(),null);

  /**
   * Get the {@code server} property.
   * @see #server
   */
  public BObixServer getServer() { return (BObixServer)get(server); }

  /**
   * Set the {@code server} property.
   * @see #server
   */
  public void setServer(BObixServer v) { set(server,v,null); }

  //endregion Property "server"

  //region Property "exports"

  /**
   * Slot for the {@code exports} property.
   * @see #getExports
   * @see #setExports
   */
  public static final Property exports = newProperty(0, new BObixExportFolder(),null);

  /**
   * Get the {@code exports} property.
   * @see #exports
   */
  public BObixExportFolder getExports() { return (BObixExportFolder)get(exports); }

  /**
   * Set the {@code exports} property.
   * @see #exports
   */
  public void setExports(BObixExportFolder v) { set(exports,v,null); }

  //endregion Property "exports"

  //region Property "historyPolicies"

  /**
   * Slot for the {@code historyPolicies} property.
   * @see #getHistoryPolicies
   * @see #setHistoryPolicies
   */
  public static final Property historyPolicies = newProperty(0, new BHistoryNetworkExt(),null);

  /**
   * Get the {@code historyPolicies} property.
   * @see #historyPolicies
   */
  public BHistoryNetworkExt getHistoryPolicies() { return (BHistoryNetworkExt)get(historyPolicies); }

  /**
   * Set the {@code historyPolicies} property.
   * @see #historyPolicies
   */
  public void setHistoryPolicies(BHistoryNetworkExt v) { set(historyPolicies,v,null); }

  //endregion Property "historyPolicies"

  //region Action "println"

  /**
   * Slot for the {@code println} action.
   * @see #println(BString parameter)
   */
  public static final Action println = newAction(0,BString.make(""),null);

  /**
   * Invoke the {@code println} action.
   * @see #println
   */
  public void println(BString parameter) { invoke(println,parameter,null); }

  //endregion Action "println"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixNetwork.class);

  //endregion Type

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * Raises the thread pool size to at least the number of devices.
   */
  @Override
  public void serviceStarted()
  {
    int maxThds = getThreadPool().getMaxThreads();
    final int devsCnt = getDevices().length;
    // The pool only grows here, never shrinks, so with 5 devices and max 3 the max becomes 5.
    if (devsCnt > maxThds)
      getThreadPool().setMaxThreads(devsCnt);
  }

  public void serviceStopped()
  {
  }

  /**
   * Get the service types.
   */
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  // Actions run on the network thread pool instead of the caller's thread; null is returned, so
  // the caller gets no future to wait on.
  public IFuture post(Action a, BValue arg, Context cx)
  {
    enqueue(new Invocation(this, a, arg, cx));
    return null;
  }

////////////////////////////////////////////////////////////////
// Render
////////////////////////////////////////////////////////////////

  /**
   * Adds a table of the license limits before the default spy output.
   */
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    if (limitz != null)
    {
      out.startTable(true);
      out.trTitle("Obix License Limits", 3);
      out.w("<tr>").th("Feature").th("Used").th("Limit").w("</tr>\n");
      Iterator<LicenzLimit> it = limitz.values().iterator();
      while (it.hasNext())
      {
        LicenzLimit lic = it.next();
        // Integer.MAX_VALUE is the unlimited marker set when the license says "none", so it prints
        // as "none".
        String limit = lic.limit == Integer.MAX_VALUE ? "none" : "" + lic.limit;
        out.tr(lic.key, "" + lic.used, limit);
      }
      out.endTable();
    }
    super.spy(out);
  }

  /**
   * The exports folder comes first, followed by the default children.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    BINavNode[] kids = super.getNavChildren();
    // A null child list still yields the exports folder as the only child.
    if (kids==null)
      return new BINavNode[] { getExports() };

    BINavNode[] ret = new BINavNode[kids.length+1];
    ret[0] = getExports();
    System.arraycopy(kids, 0, ret, 1, kids.length);
    return ret;
  }

////////////////////////////////////////////////////////////////
// BDeviceNetwork
////////////////////////////////////////////////////////////////

  public Type getDeviceType() { return BObixClient.TYPE; }
  public Type getDeviceFolderType() { return BObixClientFolder.TYPE; }
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "obixDriver");
  }

////////////////////////////////////////////////////////////////
// License
////////////////////////////////////////////////////////////////

  private HashMap<String, LicenzLimit> limitz;
  static class LicenzLimit
  {
    String key;
    int limit;
    int used;
    @Override
    public String toString() { return key + "("+used+"/"+limit+")"; }
  }

  public final String checkObixLimit(String key)
  {
    // With no limit table (no feature, or start not reached), every key passes and null means
    // allowed.
    if (limitz == null) return null;
    // The map is shared across callers, so the lookup and increment run under its lock to keep the
    // counts exact.
    synchronized (limitz)
    {
      LicenzLimit lic = limitz.get(key);
      // A key absent from the feature is refused outright rather than treated as unlimited.
      if (lic == null) return "Unlicensed: " + key;
      // Each call counts one use even when it goes over, so used keeps rising past the limit; e.g.
      // limit 2 gives null, null, then "Exceeded" on the third call.
      lic.used++;
      if (lic.used > lic.limit)
        return "Exceeded " + lic.key + " of " + lic.limit;
    }
    return null;
  }

  private void checkObixLicense()
  {
    try
    {
      Feature feature = getObixFeature();
      // No feature leaves limitz null, which disables all limit checks.
      if (feature == null) return;
      else
        limitz = new HashMap<String, LicenzLimit>();
      String[] keys = feature.list();
      for (int i=0; i<keys.length; ++i)
      {
        String key = keys[i];
        // Only keys ending in ".limit" become limits; other feature attributes are ignored.
        if (!key.endsWith(".limit")) continue;
        String val = feature.get(key);
        int limit = Integer.MAX_VALUE;
        // A missing value or "none" in any case means unlimited, stored as Integer.MAX_VALUE; a
        // non-numeric value throws and lands in the catch below.
        if (val != null && !TextUtil.toLowerCase(val).equals("none")) limit = Integer.parseInt(val);
        LicenzLimit lic = new LicenzLimit();
        lic.key = key;
        lic.used = 0;
        lic.limit = limit;
        limitz.put(key, lic);
      }
    }
    catch (Exception e)
    {
      // Any failure while reading the license marks the network fatally misconfigured; limitz may
      // already be a partly filled map.
      configFatal("Unlicensed: " + e);

      getLogger().log(Level.SEVERE, "Unlicensed: " + toPathString(), e);
    }
  }


  private final Feature getObixFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "obixDriver");
  }


  public void enqueue(Runnable r)
  {
    getThreadPool().post(r);
  }

  /**
   * Prints the argument to standard out, framed by asterisks.
   */
  public final void doPrintln(BString arg)
  {
    System.out.println("\n\n********\n"+arg+"\n********\n");
  }


  @Override
  public final void started() throws Exception
  {

    // Check network has started successfully
    try
    {
      super.started();

      // Registration as a service means only one network can be the registered instance; any other
      // copy marks itself failed and aborts its start.
      if ( Sys.getService(BObixNetwork.TYPE) != this )
      {
        configFail("Duplicate ObixNetwork");

        throw new IllegalStateException("Only one ObixNetwork allowed per station.");
      }

      // License limits are loaded only after the duplicate check passes, so a rejected duplicate
      // never builds a limit table.
      checkObixLicense();
      networkStarted();
    }
    catch( ServiceNotFoundException e )
    {
      // A missing service registration is logged rather than rethrown, so the start completes
      // without license limits being loaded.
      getLogger().log( Level.SEVERE, "ObixNetwork not registered as a service!", e );
    }
  }

  /**
   * Called when the network has started.
   */
  protected void networkStarted() throws Exception
  {
  }

}
