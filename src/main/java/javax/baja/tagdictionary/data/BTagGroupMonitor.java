package javax.baja.tagdictionary.data;

import java.util.ArrayList;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.ICoalesceable;

/**
 *  The BTagGroupMonitor monitors the tag groups contained in a station.
 */
@NiagaraType
@Deprecated
@NiagaraProperties
({
        // The status slot uses its own flags, unlike the runtime statistics below, which all share
        // one flag value.
        @NiagaraProperty(name="status",  type="BStatus",defaultValue="BStatus.ok",flags=3),
        @NiagaraProperty(name="enabled", type="boolean", defaultValue= "true"),
        @NiagaraProperty(name="frequency", type="BRelTime", defaultValue= "BRelTime.make(60L*60L*1000L)"),
        @NiagaraProperty(name="executeCountDown", type="int", defaultValue= "0", flags = 65539, facets = {@Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"second\")")}),
        @NiagaraProperty(name="executeStatus", type="String", defaultValue= "", flags = 65539),
        @NiagaraProperty(name="lastScanTime",     type="BAbsTime",defaultValue="BAbsTime.NULL",flags=65539,facets={@Facet(name="BFacets.SHOW_SECONDS",value="true")}),
        @NiagaraProperty(name="scanCount",        type="long",    defaultValue="0",flags=65539),
        @NiagaraProperty(name="avgExecuteTime", type="int", defaultValue="0", flags= 65539, facets= {@Facet(name="BFacets.UNITS",value="UnitDatabase.getUnit(\"millisecond\")")}),
        @NiagaraProperty(name="lastExecuteTime", type="int", defaultValue="0", flags= 65539, facets= {@Facet(name="BFacets.UNITS",value="UnitDatabase.getUnit(\"millisecond\")")}),
        @NiagaraProperty(name="tagGroupCount", type="int", defaultValue= "0", flags=65539),
        @NiagaraProperty(name="entityCount", type="int", defaultValue= "0", flags=65539),
        @NiagaraProperty(name="tagGroupRelationCount", type="int", defaultValue= "0", flags=65539),
        @NiagaraProperty(name="dataPolicyCount", type="int", defaultValue= "0", flags=65539),
})
@NiagaraActions
({
        // Both actions route through invoke to doExecute and doDump, which do nothing here, so
        // invoking either leaves every property unchanged.
        @NiagaraAction(
                name="execute"
        ),
        @NiagaraAction(
                name="dump"
        )
})
public class BTagGroupMonitor extends BComponent implements Runnable, BIStatus, BIRestrictedComponent
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok,null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  @Override public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus  v) { set(status,v,null); }

  //endregion Property "status"

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true,null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean  v) { setBoolean(enabled,v,null); }

  //endregion Property "enabled"

  //region Property "frequency"

  /**
   * Slot for the {@code frequency} property.
   * @see #getFrequency
   * @see #setFrequency
   */
  public static final Property frequency = newProperty(0, BRelTime.make(3600000L),null);

  /**
   * Get the {@code frequency} property.
   * @see #frequency
   */
  public BRelTime getFrequency() { return (BRelTime)get(frequency); }

  /**
   * Set the {@code frequency} property.
   * @see #frequency
   */
  public void setFrequency(BRelTime  v) { set(frequency,v,null); }

  //endregion Property "frequency"

  //region Property "executeCountDown"

  /**
   * Slot for the {@code executeCountDown} property.
   * @see #getExecuteCountDown
   * @see #setExecuteCountDown
   */
  public static final Property executeCountDown = newProperty(65539, 0,BFacets.make("units",UnitDatabase.getUnit("second")));

  /**
   * Get the {@code executeCountDown} property.
   * @see #executeCountDown
   */
  public int getExecuteCountDown() { return getInt(executeCountDown); }

  /**
   * Set the {@code executeCountDown} property.
   * @see #executeCountDown
   */
  public void setExecuteCountDown(int  v) { setInt(executeCountDown,v,null); }

  //endregion Property "executeCountDown"

  //region Property "executeStatus"

  /**
   * Slot for the {@code executeStatus} property.
   * @see #getExecuteStatus
   * @see #setExecuteStatus
   */
  public static final Property executeStatus = newProperty(65539, "",null);

  /**
   * Get the {@code executeStatus} property.
   * @see #executeStatus
   */
  public String getExecuteStatus() { return getString(executeStatus); }

  /**
   * Set the {@code executeStatus} property.
   * @see #executeStatus
   */
  public void setExecuteStatus(String  v) { setString(executeStatus,v,null); }

  //endregion Property "executeStatus"

  //region Property "lastScanTime"

  /**
   * Slot for the {@code lastScanTime} property.
   * @see #getLastScanTime
   * @see #setLastScanTime
   */
  public static final Property lastScanTime = newProperty(65539, BAbsTime.NULL,BFacets.make("showSeconds",true));

  /**
   * Get the {@code lastScanTime} property.
   * @see #lastScanTime
   */
  public BAbsTime getLastScanTime() { return (BAbsTime)get(lastScanTime); }

  /**
   * Set the {@code lastScanTime} property.
   * @see #lastScanTime
   */
  public void setLastScanTime(BAbsTime  v) { set(lastScanTime,v,null); }

  //endregion Property "lastScanTime"

  //region Property "scanCount"

  /**
   * Slot for the {@code scanCount} property.
   * @see #getScanCount
   * @see #setScanCount
   */
  public static final Property scanCount = newProperty(65539, 0,null);

  /**
   * Get the {@code scanCount} property.
   * @see #scanCount
   */
  public long getScanCount() { return getLong(scanCount); }

  /**
   * Set the {@code scanCount} property.
   * @see #scanCount
   */
  public void setScanCount(long  v) { setLong(scanCount,v,null); }

  //endregion Property "scanCount"

  //region Property "avgExecuteTime"

  /**
   * Slot for the {@code avgExecuteTime} property.
   * @see #getAvgExecuteTime
   * @see #setAvgExecuteTime
   */
  public static final Property avgExecuteTime = newProperty(65539, 0,BFacets.make("units",UnitDatabase.getUnit("millisecond")));

  /**
   * Get the {@code avgExecuteTime} property.
   * @see #avgExecuteTime
   */
  public int getAvgExecuteTime() { return getInt(avgExecuteTime); }

  /**
   * Set the {@code avgExecuteTime} property.
   * @see #avgExecuteTime
   */
  public void setAvgExecuteTime(int  v) { setInt(avgExecuteTime,v,null); }

  //endregion Property "avgExecuteTime"

  //region Property "lastExecuteTime"

  /**
   * Slot for the {@code lastExecuteTime} property.
   * @see #getLastExecuteTime
   * @see #setLastExecuteTime
   */
  public static final Property lastExecuteTime = newProperty(65539, 0,BFacets.make("units",UnitDatabase.getUnit("millisecond")));

  /**
   * Get the {@code lastExecuteTime} property.
   * @see #lastExecuteTime
   */
  public int getLastExecuteTime() { return getInt(lastExecuteTime); }

  /**
   * Set the {@code lastExecuteTime} property.
   * @see #lastExecuteTime
   */
  public void setLastExecuteTime(int  v) { setInt(lastExecuteTime,v,null); }

  //endregion Property "lastExecuteTime"

  //region Property "tagGroupCount"

  /**
   * Slot for the {@code tagGroupCount} property.
   * @see #getTagGroupCount
   * @see #setTagGroupCount
   */
  public static final Property tagGroupCount = newProperty(65539, 0,null);

  /**
   * Get the {@code tagGroupCount} property.
   * @see #tagGroupCount
   */
  public int getTagGroupCount() { return getInt(tagGroupCount); }

  /**
   * Set the {@code tagGroupCount} property.
   * @see #tagGroupCount
   */
  public void setTagGroupCount(int  v) { setInt(tagGroupCount,v,null); }

  //endregion Property "tagGroupCount"

  //region Property "entityCount"

  /**
   * Slot for the {@code entityCount} property.
   * @see #getEntityCount
   * @see #setEntityCount
   */
  public static final Property entityCount = newProperty(65539, 0,null);

  /**
   * Get the {@code entityCount} property.
   * @see #entityCount
   */
  public int getEntityCount() { return getInt(entityCount); }

  /**
   * Set the {@code entityCount} property.
   * @see #entityCount
   */
  public void setEntityCount(int  v) { setInt(entityCount,v,null); }

  //endregion Property "entityCount"

  //region Property "tagGroupRelationCount"

  /**
   * Slot for the {@code tagGroupRelationCount} property.
   * @see #getTagGroupRelationCount
   * @see #setTagGroupRelationCount
   */
  public static final Property tagGroupRelationCount = newProperty(65539, 0,null);

  /**
   * Get the {@code tagGroupRelationCount} property.
   * @see #tagGroupRelationCount
   */
  public int getTagGroupRelationCount() { return getInt(tagGroupRelationCount); }

  /**
   * Set the {@code tagGroupRelationCount} property.
   * @see #tagGroupRelationCount
   */
  public void setTagGroupRelationCount(int  v) { setInt(tagGroupRelationCount,v,null); }

  //endregion Property "tagGroupRelationCount"

  //region Property "dataPolicyCount"

  /**
   * Slot for the {@code dataPolicyCount} property.
   * @see #getDataPolicyCount
   * @see #setDataPolicyCount
   */
  public static final Property dataPolicyCount = newProperty(65539, 0,null);

  /**
   * Get the {@code dataPolicyCount} property.
   * @see #dataPolicyCount
   */
  public int getDataPolicyCount() { return getInt(dataPolicyCount); }

  /**
   * Set the {@code dataPolicyCount} property.
   * @see #dataPolicyCount
   */
  public void setDataPolicyCount(int  v) { setInt(dataPolicyCount,v,null); }

  //endregion Property "dataPolicyCount"

  //region Action "execute"

  /**
   * Slot for the {@code execute} action.
   * @see #execute()
   */
  public static final Action execute = newAction(0,null);

  /**
   * Invoke the {@code execute} action.
   * @see #execute
   */
  public void execute() { invoke(execute,null,null); }

  //endregion Action "execute"

  //region Action "dump"

  /**
   * Slot for the {@code dump} action.
   * @see #dump()
   */
  public static final Action dump = newAction(0,null);

  /**
   * Invoke the {@code dump} action.
   * @see #dump
   */
  public void dump() { invoke(dump,null,null); }

  //endregion Action "dump"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /*@ The type for this Baja class. */
  public static final Type TYPE = Sys.loadType(BTagGroupMonitor.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BTagGroupMonitor()
    {
    }

    // Lifecycle hooks only delegate to BComponent; no scan is scheduled, so the frequency and
    // countdown properties are never advanced by this class.
    @Override
    public void started() throws Exception {
        super.started();
    }

    @Override
    public void atSteadyState() throws Exception {
        super.atSteadyState();
    }

    @Override
    public void stopped() throws Exception {
        super.stopped();
    }

    // Property changes, including enabled and frequency, trigger nothing beyond the base
    // behaviour.
    @Override
    public void changed(Property p, Context cx) {
        super.changed(p, cx);
    }

    // Runs no scan, so scanCount, lastScanTime and the count properties keep whatever values were
    // saved.
    public void doExecute() { }

    // These accessors return null rather than an empty list, so callers must check for null before
    // iterating.
    public ArrayList<Entity> getEntities() { return null; }
    public ArrayList<BTagGroupInfo> getTagGroups() { return null; }
    public ArrayList<BDataPolicy> getDataPolicies() { return null; }

    // The Runnable entry point does nothing, so handing this component to a thread or scheduler
    // has no effect.
    @Override
    public void run() { }

    // Leaves tagGroupRelationCount and dataPolicyCount untouched.
    public void updateDataPolicyRelationCount() { }

    // Tag add and remove notifications are accepted and ignored, so no entity or tag group
    // tracking occurs.
    public void tagAdded(Entity target, Id tagId) { }
    public void tagRemoved(Entity target, Id tagId) { }

    // Kept as a type so existing references still resolve; it holds no state from its component
    // argument.
    @Deprecated
    public static class ProcessTagAddedRequest implements ICoalesceable {

        /**
         * The component argument is not stored.
         */
        public ProcessTagAddedRequest(BComponent comp) {

        }

        /**
         * Every instance reports a null key, so a coalescing queue has no key to merge on.
         */
        @Override
        public Object getCoalesceKey() {
            return null;
        }

        /**
         * Returns null rather than a merged request.
         */
        @Override
        public ICoalesceable coalesce(ICoalesceable coalesceable) {
            return null;
        }
    }

    // Writes no output.
    public void doDump() { }

    // Final so subclasses cannot loosen the rule below; it is the only check that keeps this
    // deprecated type out of a station.
    @Override
    public final void checkParentForRestrictedComponent(BComponent parent, Context context) {
        // Placement is allowed only while decoding, so a station that already saved a monitor
        // still loads, but adding a new one at runtime always throws.
        if (context != Context.decoding) {
            throw new BajaRuntimeException("Cannot add the deprecated BTagGroupMonitor to the station");
        }
    }

    // Shared across all instances; resolved once when the class loads.
    private static final BIcon icon = BIcon.std("monitor.png");
    public BIcon getIcon() { return icon; }
}
