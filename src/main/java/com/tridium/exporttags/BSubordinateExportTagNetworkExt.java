package com.tridium.exporttags;

import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BJoinReqInfo;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.BDevice;
import javax.baja.driver.BNetworkExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Network extension on a Niagara network that handles the export tag joins
 * of its stations.
 */
public final class BSubordinateExportTagNetworkExt
  extends BNetworkExt
  implements BIService
{

//region Constructors
    /**
     * A default Constructor for BSubordinateExportTagNetworkExt
     */
    public BSubordinateExportTagNetworkExt()
    {
    }

//endregion Constructors

//region Properties

    public static final Property status = newProperty(67, BStatus.ok, null);
    /**
     * Limits are -1 to 10000, with a default of 600.
     */
    public static final Property logLimit = newProperty(0, 600, BFacets.make(BFacets.make("min", -1), BFacets.make("max", 10000)));
    public static final Action join = newAction(0, null);
    public static final Action getJoinInfo = newAction(4, new BJoinReqInfo(), null);
    /**
     * Flags 144 apply to this action; it is routed to the network worker in post.
     */
    public static final Action setAllSupervisorStationNames = newAction(144, BNameList.DEFAULT, BFacets.make(BFacets.FIELD_EDITOR, "exportTags:MultiStationNamePickerFE"));

//endregion Properties

//region Property "status"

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

//region Property "logLimit"

    /**
     * Get the {@code logLimit} property.
     */
    public int getLogLimit()
    {
        return getInt(logLimit);
    }

    /**
     * Set the {@code logLimit} property.
     *
     * @param v the new value
     */
    public void setLogLimit(int v)
    {
        setInt(logLimit, v, null);
    }

//endregion Property "logLimit"

//region Action "join"

    /**
     * Invoke the {@code join} action.
     *
     * @return the function return value
     */
    public BOrdList join()
    {
        return (BOrdList) invoke(join, null, null);
    }

//endregion Action "join"

//region Action "getJoinInfo"

    /**
     * Invoke the {@code getJoinInfo} action.
     *
     * @param parm action parameter value
     * @return the function return value
     */
    public BJoinInfo getJoinInfo(BJoinReqInfo parm)
    {
        return (BJoinInfo) invoke(getJoinInfo, parm, null);
    }

//endregion Action "getJoinInfo"

//region Action "setAllSupervisorStationNames"

    /**
     * Invoke the {@code setAllSupervisorStationNames} action.
     *
     * @param names the list of names to set for all enabled export tags
     */
    public void setAllSupervisorStationNames(BNameList names)
    {
        invoke(setAllSupervisorStationNames, names, null);
    }

//endregion Action "setAllSupervisorStationNames"

//region Type

    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSubordinateExportTagNetworkExt.class);

//endregion Type

//region Icon

    private static final BIcon icon = BIcon.std("sync.png");

    public BIcon getIcon()
    {
        return icon;
    }
//endregion Icon

//region Network Lifecycle Methods

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        // only legal to subordinate network
        return parent instanceof BNiagaraNetwork;
    }

//endregion Network Lifecycle Methods

//region Post To Network Worker
    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        // This bulk update runs on the Niagara network worker queue, off the caller's thread;
        // posting it gives back no future.
        if (isRunning() && action == setAllSupervisorStationNames)
        {
            getNiagaraNetwork().getWorkers().process(new Invocation(this, action, argument, cx));
            return null;
        }
        else
        {
            return super.post(action, argument, cx);
        }
    }

//endregion Post To Network Worker

//region Update Status Methods

    public void updateStatus()
    {
        // join info status
        setStatus(getNiagaraNetwork().getStatus());

        // join profiles status
        for (BJoinProfile profile : (BJoinProfile[]) getChildren(BJoinProfile.class))
        {
            profile.updateStatus();
        }
    }

    /**
     * Returns the parent BNiagaraNetwork.
     */
    private BNiagaraNetwork getNiagaraNetwork()
    {
        return (BNiagaraNetwork) getParent();
    }

//endregion Update Status Methods

//region Service Callbacks

    /**
     * Get the service types supported or accepted by this component.
     */
    @Override
    public Type[] getServiceTypes()
    {
        return new Type[]{getType()};
    }

    /**
     * Service started callback.
     */
    @Override
    public void serviceStarted()
      throws Exception
    {
        // Join profile mixins can be used only while this service runs; serviceStopped disables
        // them again.
        getComponentSpace().enableMixIn(BJoinProfile.TYPE);
    }

    /**
     * Service stopped callback.
     */
    @Override
    public void serviceStopped()
      throws Exception
    {
        getComponentSpace().disableMixIn(BJoinProfile.TYPE);
    }

//endregion Service Callbacks

//region Do Actions

    /**
     * Get the JoinInfo.
     *
     * @param parm   the parameter containing the supervisor station name that wants the join
     * @param cx     the current context
     */
    public BJoinInfo doGetJoinInfo(BJoinReqInfo parm, Context cx)
      throws Exception
    {
        // The station is looked up by the name the requesting supervisor reports; an unknown name
        // is an error, not an empty result.
        BNiagaraStation station = (BNiagaraStation)getNiagaraNetwork().getStation(parm.getStationName());
        // validate which station wants join
        if (station == null) throw new ExportTagException("noSupStationOnSubordinate");
        BJoinProfile profile = (BJoinProfile)station.getMixIn(BJoinProfile.TYPE);
        if(profile==null) throw new ExportTagException("noJoinProfileForStation", parm.getStationName());
        return profile.getJoinInfo(parm.getStationFolderPath(), cx);
    }

    /**
     * Join the enabled join profiles of all stations in the network.
     *
     * @param cx   the context
     */
    public BOrdList doJoin(Context cx)
      throws Exception
    {
        Array<BOrd> ordArray = new Array(BOrd.class);
        for (BDevice device : getNiagaraNetwork().getDevices())
        {
            // Every device under a Niagara network is assumed to be a Niagara station.
            BNiagaraStation station = (BNiagaraStation)device;
            // validate which station wants join
            if (station == null) throw new ExportTagException("noSupStationOnSubordinate");
            BJoinProfile profile = (BJoinProfile)station.getMixIn(BJoinProfile.TYPE);
            // One station without a join profile aborts the whole join, including stations not yet
            // visited.
            if(profile==null) throw new ExportTagException("noJoinProfileForStation", station.getStationName());
            // Disabled profiles are skipped, so the returned list holds one ord per enabled
            // profile joined.
            if (!profile.getStatus().isDisabled())
                ordArray.add(profile.doJoin(cx));
        }
        return BOrdList.make((BOrd[])ordArray.trim());
    }

    /**
     * Set the given name list to all enabled export tags.
     *
     * @param names the names to set
     */
    public void doSetAllSupervisorStationNames(BNameList names)
    {
        // The query searches the whole local station and matches only enabled export tags;
        // disabled tags keep their current list.
        BOrd query = BOrd.make("station:|slot:/|bql:select from exportTags:NiagaraExportTag stop where enabled=true");
        BITable<BNiagaraExportTag> coll =  (BITable<BNiagaraExportTag>) query.get(this);
        // The cursor is closed on exit even if setting a value throws.
        try (TableCursor<BNiagaraExportTag> cursor = coll.cursor())
        {
           while(cursor.next())
           {
                BNiagaraExportTag tag = (BNiagaraExportTag)cursor.get();
                tag.setSupervisorStation(names);
           }
        }
    }

//endregion Do Actions

}
