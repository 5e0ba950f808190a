package com.tridium.exporttags;

import com.tridium.exporttags.util.BSimplePairList;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.category.BCategoryMask;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BNameList;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;

/**
 *  BNiagaraExportTag is the base class for mixin points used in exporting data to another station.
 *
 */
public abstract class BNiagaraExportTag
  extends BComponent
  implements BIStatus
{

//region Constructors

    /**
     * A default Constructor for BNiagaraExportTag
     */
    public BNiagaraExportTag()
    {
    }
//endregion Constructors


//region Service callback
    @Override
    public final Object fw(int x, Object a, Object b, Object c, Object d)
    {
        // The framework callback codes dispatched here are 11 for started and 2 for changed; other
        // codes only fall through to the superclass.
        switch (x)
        {
            case 11: // started
                fwStarted();
                break;
            case 2: // changed
                fwChanged((Property) a, (Context) b);
                break;
        }
        // The superclass is always called after the local handling, so base started/changed
        // behaviour still runs and its return value is passed back unchanged.
        return super.fw(x, a, b, c, d);
    }

    /**
     * @param prop the property that changed
     * @param cx   the current context
     */
    private void fwChanged(Property prop, Context cx)
    {
        // Status is recomputed only while running and only for the enabled property; changes made
        // before start are picked up by fwStarted instead.
        if (isRunning() && prop == enabled) updateStatus();
    }

    /**
     * Invoked when the component is started; updates the status.
     */
    private void fwStarted()
    {
        // Brings the disabled bit of status in line with the enabled property at start, since
        // changes made before running were ignored.
        updateStatus();
    }

//endregion Service callback

//region Property "status"

    public static final Property status = newProperty(67, BStatus.ok, null);

    /**
     * Get the {@code status} property.
     */
    public BStatus getStatus()
    {
        return (BStatus) get(status);
    }

    /**
     * Set the {@code status} property.
     *
     * @param v the new value
     */
    public void setStatus(BStatus v)
    {
        set(status, v, null);
    }

//endregion Property "status"

//region Property "enabled"

    public static final Property enabled = newProperty(0, true, null);

    /**
     * Get the {@code enabled} property.
     */
    public boolean getEnabled()
    {
        return getBoolean(enabled);
    }

    /**
     * Set the {@code enabled} property.
     *
     * @param v the new value
     */
    public void setEnabled(boolean v)
    {
        setBoolean(enabled, v, null);
    }

//endregion Property "enabled"

//region Property "supervisorStation"

    public static final Property supervisorStation = newProperty(0, BNameList.DEFAULT,
      BFacets.make(BFacets.FIELD_EDITOR, "exportTags:MultiStationNamePickerFE"));

    /**
     * Get the {@code supervisorStation} property.<br>
     * The list of supervisor station(s) that the point will send its data to.
     */
    public BNameList getSupervisorStation()
    {
        return (BNameList) get(supervisorStation);
    }

    /**
     * Set the {@code supervisorStation} property.
     *
     * @see #getSupervisorStation
     */
    public void setSupervisorStation(BNameList v)
    {
        set(supervisorStation, v, null);
    }

//endregion Property "supervisorStation"

//region Property "stationSlotPath"

    /**
     *
     * @return the facets to use in the stationSlotPath property's field editor
     */
    protected static final BFacets makeStationSlotPathFacets()
    {
        return BFacets.make(BFacets.FIELD_EDITOR, BString.make("exportTags:StationCompSelFE"));
    }

    public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:"), makeStationSlotPathFacets());

    /**
     * Get the {@code stationSlotPath} property.<br>
     * The slot path to the station where the point is mounted.
     * It is important that the slot path includes sufficient information
     * in order to keep track of a unique slot in case it is moved.
     */
    public BOrd getStationSlotPath()
    {
        return (BOrd) get(stationSlotPath);
    }

    /**
     * Set the {@code stationSlotPath} property.
     *
     * @see #getStationSlotPath
     */
    public void setStationSlotPath(BOrd v)
    {
        set(stationSlotPath, v, null);
    }

//endregion Property "stationSlotPath"

//region Type

    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraExportTag.class);

//endregion Type

//region Fields

    private static final BIcon icon = BIcon.make(
      BIcon.std("sync.png"),
      BIcon.std("badges/export.png"));

    private Array<TargetInfo> targets;
    private BComponent targetParent;

    public static final String targetNameList = "targetSlotInfoList";

//endregion Fields

//region Icon

    public BIcon getIcon()
    {
        return icon;
    }

//endregion Icon

//region UI

    public BFacets getSlotFacets(Slot slot)
    {
        if (isMounted())
        {
            // add handleOrd as facet to the stationSlotPath slot
            if (slot.getName().equals(stationSlotPath.getName()))
            {
                return BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(getHandleOrd().toString()));
            }
        }
        return super.getSlotFacets(slot);
    }

//endregion UI

//region  Methods

    /**
     * Update the status of this component.
     */
    private void updateStatus()
    {
        // Only the disabled bit is driven from enabled; the other status bits already present are
        // kept by building on the current status.
        setStatus(BStatus.makeDisabled(getStatus(), !getEnabled()));
    }

    private BComponent resolveStationSlotPath(BINiagaraStation station, BJob job, Context cx) throws Exception
    {
        BComponent stationComp = (BComponent)station;
        BOrd stationSlotPathOrd = getStationSlotPath();

        // if a folder type is given, format the path and use it as a folder path
        Type folderType = getFolderType();

        if (folderType != null)
        {
            // With a folder type, the slot path is treated as a BFormat pattern evaluated against
            // this tag, so it may reference this tag's own values.
            String formatStr = BFormat.format(stationSlotPathOrd.toString(), this);
            // A failed format substitution leaves an "%err:" marker in the text; it is matched
            // case-insensitively and aborts the resolve rather than creating folders under a
            // malformed name.
            if (formatStr.toLowerCase().indexOf("%err:") > -1) throw new ExportTagException("expTag.couldNotFormatStationSlotPath", new String[] { formatStr, toPathString() });
            // Slash filtering happens after formatting because substituted values can themselves
            // contain slashes.
            stationSlotPathOrd = BOrd.make(ExportTagUtil.filterInvalidSlashesFromPath(formatStr));
            // walk path and/or create path
            ExportTagUtil.createFolderPath(stationComp, this, stationSlotPathOrd, folderType, cx);
        }
        else
        {   // only filter invalid slashes from the path
            // Even without a folder type the path is filtered, so both branches resolve a path
            // cleaned the same way.
            stationSlotPathOrd = BOrd.make(ExportTagUtil.filterInvalidSlashesFromPath(stationSlotPathOrd.toString()));
        }

        // parse the stationSlotPathOrd and resolve
        OrdQuery[] queries = stationSlotPathOrd.parse();
        // The ord must be a single slot query relative to the station; a multi-part ord or any
        // other scheme is rejected before resolving.
        if (queries.length != 1) throw new ExportTagException("expTag.shouldUseSlot", new String[] { stationSlotPathOrd.toString(), this.toPathString() });
        if (!(queries[0] instanceof SlotPath)) throw new ExportTagException("expTag.shouldUseSlot", new String[] { stationSlotPathOrd.toString(), this.toPathString() });
        // Resolves against the station component, so the slot path is relative to the supervisor
        // station rather than to this tag.
        BComponent resolvedComp = (BComponent) stationSlotPathOrd.get(stationComp);
        job.log().message(
          TYPE.getModule().getModuleName(),
          "expTag.resolvedStationSlotPath",
          new String[] { stationSlotPathOrd.toString(), this.toPathString() }
        );
        return resolvedComp;
    }

    /**
     *
     * @return if the path needs to be format we use this folder type to walk and/or create folders using the alias of this this component in the folder alias naming
     */
    protected  Type getFolderType()
    {
        // Null means no formatting and no folder creation; subtypes return a type to enable both.
        return null;
    }


//endregion  Methods

//region Subclassing

    /**
     * PreJoin is called on every point when join is activated on a BNiagaraExportTag.
     * Resolves the target parent and then calls doPreJoin.
     *
     * @param station     station to export points to
     * @param job         job in which the join is running
     * @param sub         the subscriber to subscribe to the station
     * @param mask        the category mask to qualify the points to join
     * @param cx          the context
     * @return the ticks spent in doPreJoin
     */
    final long preJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
    {
        // The target list is reset on every join, so registerTarget and getRegisteredTargetInfos
        // reflect only the current join run.
        targets = new Array(TargetInfo.class);

        try
        {
            // The target parent must be resolved before doPreJoin, because subclasses read it
            // through getTargetParent and the addTarget overloads.
            targetParent = resolveStationSlotPath(station, job, cx);
        }
        catch (ExportTagException e)
        {
            // Already carries a specific message, so it is rethrown as is instead of being wrapped
            // below.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a bad cast or an unresolved slot, is reported with the
            // configured path and this tag's path, keeping the cause.
            throw new ExportTagException("expTag.noStationSlotPath", new String[] { getStationSlotPath().toString(), this.toPathString() }, e);
        }

        // Only doPreJoin is timed; the time spent resolving the slot path above is excluded from
        // the returned ticks.
        long t1 = Clock.ticks();
        doPreJoin(station, job, sub, mask, cx);
        return Clock.ticks() - t1;
    }

    /**
     * Perform any pre-join operations such as retrieving the join info.
     *
     * @param station the supervisor station
     * @param job     the join job
     * @param sub     the subscriber to the station
     * @param mask    the category mask to filter the points to join
     * @param cx      context info
     */
    protected void doPreJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx)
      throws Exception
    {
    }

    /**
     * join is called on every point when join is activated on a BNiagaraExportTag.
     * Calls doJoin, which subtype classes must implement.
     *
     * @param station     station to export points to
     * @param job         job in which the join is running
     * @param sub         the subscriber to subscribe to the station
     * @param mask        the category mask to qualify the points to join
     * @param cx          the context
     * @return the ticks spent in doJoin
     */
    final long join(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
    {
        long t1 = Clock.ticks();
        doJoin(station, job, sub, mask, cx);
        return Clock.ticks() - t1;
    }

    /**
     * Perform the join only.
     *
     * @param station the supervisor station
     * @param job     the join job
     * @param sub     the subscriber to the station
     * @param mask    the category mask to filter the points to join
     * @param cx      context info
     */
    protected abstract void doJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx)
      throws Exception;

    /**
     * PostJoin is called on every point when join is activated on a BNiagaraExportTag.
     * Calls doPostJoin, which subtype classes may override.
     *
     * @param station     station to export points to
     * @param job         job in which the join is running
     * @param sub         the subscriber to subscribe to the station
     * @param mask        the category mask to qualify the points to join
     * @param cx          the context
     * @return the ticks spent in doPostJoin
     */
    final long postJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
    {
        long t1 = Clock.ticks();
        doPostJoin(station, job, sub, mask, cx);
        return Clock.ticks() - t1;
    }

    /**
     * Perform any post-join operations such as updating network settings or networkGUIDs.
     *
     * @param station the supervisor station
     * @param job     the join job
     * @param sub     the subscriber to the station
     * @param mask    the category mask to filter the points to join
     * @param cx      context info
     */
    protected void doPostJoin(BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx)
      throws Exception
    {
    }

//endregion Subclassing

//region Target Management

    /**
     * Get the default target parent component.
     *
     * @return the default target parent
     */
    protected final BComponent getTargetParent()
    {
        return targetParent;
    }

    /**
     * Add a target on the default parent component with an unique name.
     *
     * @param name   the name of the target
     * @param clx    the target to add
     * @param cx     the current context
     */
    protected final void addTarget(String name, BComplex clx, Context cx)
    {
        // An existing slot with this name is reused and not replaced, but it is still registered
        // as a target.
        if (targetParent.get(name) == null) targetParent.add(name, clx, cx);
        registerTarget(clx);
    }

    /**
     * Add a target on the default parent component with an unique name.
     *
     * @param name   the name of the target
     * @param clx    the target to add
     * @param flags  the flags for the added property
     * @param cx     the current context
     */
    protected final void addTarget(String name, BComplex clx, int flags, Context cx)
    {
        // When the slot already exists, only its flags are brought into line; its value is left
        // unchanged.
        if (targetParent.get(name) == null)
        {
            targetParent.add(name, clx, flags, cx);
        }
        else
        {
            // check if flags are same
            Property prop = clx.getPropertyInParent();
            // A target not yet parented has no property, so its flags cannot be compared or
            // changed.
            if (prop != null)
            {
                int oldFlags = targetParent.getFlags(prop);
                // Flags are written only when they differ, avoiding a needless change event on the
                // parent.
                if (oldFlags != flags) targetParent.setFlags(prop, flags);
            }
        }
        registerTarget(clx);
    }

    /**
     * Add a target on the specified parent component with an unique name.
     *
     * @param targetParent   the parent where the target must be added
     * @param name           the name of the target
     * @param clx            the target to add
     * @param cx             the current context
     */
    protected final void addTarget(BComponent targetParent, String name, BComplex clx, Context cx)
    {
        if (targetParent.get(name) == null) targetParent.add(name, clx, cx);
        registerTarget(targetParent, clx);
    }

    /**
     * Add a target on the specified parent component with an unique name.
     *
     * @param targetParent   the parent where the target must be added
     * @param name           the name of the target
     * @param clx            the target to add
     * @param flags          the flags for the added property
     * @param cx             the current context
     */
    protected final void addTarget(BComponent targetParent, String name, BComplex clx, int flags, Context cx)
    {
        if (targetParent.get(name) == null)
        {
            targetParent.add(name, clx, flags, cx);
        }
        else
        {
            // check if flags are same
            Property prop = clx.getPropertyInParent();
            if (prop != null)
            {
                int oldFlags = targetParent.getFlags(prop);
                if (oldFlags != flags) targetParent.setFlags(prop, flags);
            }
        }
        registerTarget(targetParent, clx);
    }

    /**
     * Add the specified target as a dependent of this source point.
     * A target can only be added to a single dependent.
     *
     * @param target   the target
     */
    protected final void registerTarget(BComplex target)
    {
        // Uses the parent resolved in preJoin, so it is only valid after preJoin has run.
        registerTarget(targetParent, target);
    }

    /**
     * Remove the specified source point as a dependent of this target point.
     *
     * @param target   the target where the source must be removed.
     */
    protected final void unregisterTarget(BComplex target)
    {
        unregisterTarget(targetParent, target);
    }

    /**
     * Add the specified target as a dependent of this source point.
     * A target can only be added to a single dependent.
     *
     * @param targetParent   the parent of the target
     * @param target         the target
     */
    protected final void registerTarget(BComponent targetParent, BComplex target)
    {
        String slotName = target.getName();
        // The target is identified by parent slot path, slot name and this tag's type, matching
        // TargetInfo equality.
        TargetInfo targetInfo = TargetInfo.make(targetParent, slotName, BTypeSpec.make(getType()));
        // The parent keeps a persisted list of slot-name and tag-type pairs describing the targets
        // exported into it.
        BSimplePairList list = (BSimplePairList)targetParent.get("targetSlotInfoList");
        BSimplePairList newList = BSimplePairList.make(BString.make(slotName), BTypeSpec.make(getType()));
        // The first registration creates the list slot with flags 69; later ones union into it so
        // names are not duplicated by repeated joins.
        if(list==null)
          targetParent.add("targetSlotInfoList", newList, 69);
        else
          targetParent.set("targetSlotInfoList", BSimplePairList.union(list, newList ));
        targets.add(targetInfo);
    }

    /**
     * Remove the specified source point as a dependent of this target point.
     *
     * @param targetParent   the parent of the target
     * @param target         the target where the source must be removed.
     */
    protected final void unregisterTarget(BComponent targetParent, BComplex target)
    {
        // Removes only from this run's in-memory list; the persisted slot info list on the parent
        // is left unchanged.
        targets.remove(TargetInfo.make(targetParent, target.getName(), BTypeSpec.make(getType())));
    }

    /**
     * Get all registered target infos to this point.
     *
     * @return the target info for this point
     */
    TargetInfo[] getRegisteredTargetInfos()
    {
        // Returns an array holding only the added elements, so its length equals the number of
        // registered targets.
        return (TargetInfo[]) targets.trim();
    }

    /**
     * Returns a unique name in the targetParent's slot map.
     *
     * @param targetParent   the parent to search for an unique name
     * @param name           the name to check for uniqueness
     * @return the modified name that is unique in the targetParent
     */
    protected static final String getUniqueName(BComponent targetParent, String name)
    {
        // Slot-map access through fw(1) is used to ask the parent itself for a name that does not
        // clash with its existing slots.
        ComponentSlotMap map = (ComponentSlotMap)targetParent.fw(1);
        return map.generateUniqueSlotName(name);
    }

    /**
     * Update the target's display name based on the source's display name.
     *
     * @param targetParent   the target parent
     * @param name           the name of the target slot
     * @param source         the source component
     */
    protected static final void updateTargetDisplayName(BComponent targetParent, String name, BComplex source)
    {
        BComponent sourceParent = (BComponent) source.getParent();
        // Assumes the source has a component parent; it is dereferenced without a null check.
        BNameMap map = (BNameMap)sourceParent.get("displayNames");
        BFormat displayName = null;
        if (map != null) displayName = map.get(source.getName());
        // update the display name
        BNameMap targetMap = (BNameMap)targetParent.get("displayNames");
        if (targetMap != null)
        {
            if (displayName != null)
            {
                // Copies the source's display name onto the target slot, or removes the entry
                // below when the source has none, so the two stay in step.
                targetMap = BNameMap.make(targetMap, name, displayName);
            }
            else // remove the displayName
            {
                targetMap = BNameMap.remove(targetMap, name);
            }

            // An emptied map is removed completely instead of leaving an empty displayNames slot
            // behind.
            if (targetMap.isNull())
                targetParent.remove("displayNames");
            else
                targetParent.set("displayNames", targetMap);
        }
        else // targetMap == null
        {
            // A new displayNames slot is created only when there is something to store; it is
            // added with flags 261.
            if (displayName != null)
                targetParent.add("displayNames", BNameMap.make(BNameMap.DEFAULT, name, displayName), 261);
        }
    }

//endregion Target Management

//region Supervisor Station

    /**
     * Returns true if the given station name is in this tag's supervisor station list.
     */
    public static BBoolean hasSupervisorStation(BObject target, BString arg)
    {
        // Only works when target is an export tag; any other object causes a ClassCastException.
        BNiagaraExportTag tag = (BNiagaraExportTag) target;
        String[] names = tag.getSupervisorStation().getNames();
        for (int i = 0; i < names.length; i++)
        {
            // The comparison is exact and case-sensitive against each configured station name.
            if (names[i].equals(arg.getString())) return BBoolean.TRUE;
        }
        return BBoolean.FALSE;
    }

//endregion Supervisor Station

//region Helpers

    /**
     * TargetInfo is a utility class which stores the info of a registered join target.
     */
    static class TargetInfo
    {
//region TargetInfo Created Methods

        static TargetInfo make(BComponent targetComp, String name, BTypeSpec type)
        {
            TargetInfo r = new TargetInfo();
            r.targetComp = targetComp;
            r.name       = name;
            r.typeSpec   = type;
            return r;
        }
//endregion TargetInfo Created Methods

//region TargetInfo Equality and Hashing

        public boolean equals(Object obj)
        {
            if (obj == null)
                return false;

            if (!(obj instanceof TargetInfo))
                return false;

            TargetInfo inf = (TargetInfo) obj;
            // Equality compares the slot path of the target component rather than its identity, so
            // two references to the same slot count as equal.
            if (!inf.targetComp.getSlotPathOrd().equals(targetComp.getSlotPathOrd()))
                return false;

            if (!inf.name.equals(name))
                return false;

            if (!inf.typeSpec.equals(typeSpec))
                return false;

            return true;
        }

        public int hashCode()
        {
            if (hashCode == -1)
            {
                // The hash is computed once and cached, with -1 meaning not yet computed; it joins
                // the same three parts that equals compares.
                hashCode = new String(targetComp.getSlotPathOrd().toString() + name + typeSpec.getTypeInfo().toString()).hashCode();
            }
            return hashCode;
        }
//endregion TargetInfo Equality and Hashing

//region TargetInfo Methods

        String toPathString()
        {
            return targetComp.toPathString() + "/" + name;
        }
//endregion TargetInfo Methods

//region TargetInfo Properties

        BComponent getTargetComp()
        {
            return targetComp;
        }

        String getName()
        {
            return name;
        }

        BTypeSpec getTypeSpec()
        {
            return typeSpec;
        }
//endregion TargetInfo Properties

//region TargetInfo Fields

        private int hashCode = -1;
        private BComponent targetComp;
        private String name;
        private BTypeSpec typeSpec;
//endregion TargetInfo Fields
    }

    /**
     * Returns the filter path for devices
     *
     * @return path for devices
     */
    public String getDeviceFolderPath()
    {
        return getFolderPath(BDevice.TYPE, deviceFolderIncludeTypes);
    }

    /**
     * Returns the filter path for networks
     *
     * @return path for networks
     */
    public String getNetworkFolderPath()
    {
        return getFolderPath(BDeviceNetwork.TYPE, networkFolderIncludeTypes);
    }

    private String getFolderPath(Type endType, Type[] includeTypes)
    {
        // start from parent component to determine path
        Array<String> pathArray = new Array(String.class);
        if (createFolderPathToComp((BComponent) getParent(), pathArray, endType, includeTypes))
        {
            // Names are gathered from the nearest ancestor outward, so the order is reversed to
            // read from the top down; for example, folders A/B give "A/B".
            return TextUtil.join((String[]) pathArray.reverse().trim(), '/');
        }
        else
        {
            // An empty string is returned when no ancestor of the end type is found, even if
            // include-type folders were passed on the way.
            return "";
        }
    }

    private boolean createFolderPathToComp(BComponent comp, Array<String> pathArray, Type endType, Type[] includeTypes)
    {
        if (comp == null) return false;
        Type t = comp.getType();
        // The walk stops at the first ancestor of the end type, and that ancestor's own name is
        // not included in the path.
        if (t.is(endType)) return true;
        // check if we should add this to the path
        for (int i = 0; i < includeTypes.length; i++)
        {
            if (t.is(includeTypes[i]))
            {
                // Only ancestors of an included type add their name; any other ancestor is skipped
                // while the walk goes on upward.
                pathArray.add(comp.getName());
                break;
            }
        }
        return createFolderPathToComp((BComponent) comp.getParent(), pathArray, endType, includeTypes);
    }

    private static final javax.baja.sys.Type[] deviceFolderIncludeTypes = new javax.baja.sys.Type[]
      {
        BFolder.TYPE
      };
    private static final javax.baja.sys.Type[] networkFolderIncludeTypes = new javax.baja.sys.Type[]
      {
        BFolder.TYPE
        , BDevice.TYPE
        , BDeviceExt.TYPE
      };
//endregion Helpers

}
