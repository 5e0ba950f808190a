package com.tridium.nSnmp;

import com.tridium.nSnmp.datatypes.BCreateMibParameters;
import com.tridium.nSnmp.export.BSnmpExportTable;
import com.tridium.nSnmp.point.agent.BSnmpAgentPointDeviceExt;
import com.tridium.nSnmp.util.LocalToMib;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.nSnmp.version3.securityModel.usmUser.BUsmUserTable;
import com.tridium.nSnmp.version3.vacm.BVacmAccessTable;
import com.tridium.nSnmp.version3.vacm.BVacmContextTable;
import com.tridium.nSnmp.version3.vacm.BVacmGroupTable;
import com.tridium.nSnmp.version3.vacm.BVacmViewTreeTable;
import com.tridium.nSnmp.version3.vacm.SnmpVACMTablesFactory;

import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;

/**
 * SNMP agent component.  Its
 * children are: - the points - the exports table -
 * the MIB server.
 *
 */

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "points",
                type = "BPointDeviceExt",
                defaultValue = "new BSnmpAgentPointDeviceExt()"
        ),
        @NiagaraProperty(
                name = "exports",
                type = "BSnmpExportTable",
                defaultValue = "new BSnmpExportTable()"
        ),
        @NiagaraProperty(
                name = "mipServer",
                type = "BSnmpMibServer",
                defaultValue = "new BSnmpMibServer()"
        ),
        @NiagaraProperty(
                name = "status",
                type = "BStatus",
                defaultValue = "BStatus.ok",
                flags = 75
        ),
        @NiagaraProperty(
                name = "enabled",
                type = "boolean",
                defaultValue = "true"
        ),
        @NiagaraProperty(
                name = "faultCause",
                type = "String",
                defaultValue = "",
                flags = 67
        ),
        @NiagaraProperty(
                name = "health",
                type = "BPingHealth",
                defaultValue = "new BPingHealth()",
                flags = 65
        ),
        @NiagaraProperty(
                name = "alarmSourceInfo",
                type = "BAlarmSourceInfo",
                defaultValue = "initAlarmSourceInfo()"
        )
})
@NiagaraActions ({
        @NiagaraAction (
                name = "createMib",
                parameterType = "BCreateMibParameters",
                returnType = "BString",
                defaultValue = "new BCreateMibParameters()",
                flags = 4
        ),
        @NiagaraAction (
                name = "ackAlarm",
                parameterType = "BAlarmRecord",
                returnType = "BBoolean",
                defaultValue = "new BAlarmRecord()",
                flags = 4
        )
})
public class BSnmpAgent
        extends BComponent
        implements BIPingable
        , IAccessNetwork {

    /*+ ------------ BEGIN COMPONENT DECLARATIONS ------------ +*/
    /* BEGIN DECLARATIONS ... DO NOT EDIT BETWEEN THESE TAGS!!! <editor-fold defaultstate="collapsed" desc="Declarations"> */

    /**
     * Slot for the {@code points} property.
     *
     * @see #getPoints
     * @see #setPoints
     */
    public static final Property points = newProperty(0, new BSnmpAgentPointDeviceExt(), null);

    /**
     * Get the {@code points} property.
     *
     * @see #points
     */
    public BPointDeviceExt getPoints() {
        return (BPointDeviceExt) get(points);
    }

    /**
     * Set the {@code points} property.
     *
     * @see #points
     */
    public void setPoints(BPointDeviceExt v) {
        set(points, v, null);
    }

    /**
     * Slot for the {@code exports} property.
     *
     * @see #getExports
     * @see #setExports
     */
    public static final Property exports = newProperty(0, new BSnmpExportTable(), null);

    /**
     * Get the {@code exports} property.
     *
     * @see #exports
     */
    public BSnmpExportTable getExports() {
        return (BSnmpExportTable) get(exports);
    }

    /**
     * Set the {@code exports} property.
     *
     * @see #exports
     */
    public void setExports(BSnmpExportTable v) {
        set(exports, v, null);
    }

    /**
     * Slot for the {@code mipServer} property.
     *
     * @see #getMipServer
     * @see #setMipServer
     */
    public static final Property mipServer = newProperty(0, new BSnmpMibServer(), null);

    /**
     * Get the {@code mipServer} property.
     *
     * @see #mipServer
     */
    public BSnmpMibServer getMipServer() {
        return (BSnmpMibServer) get(mipServer);
    }

    /**
     * Set the {@code mipServer} property.
     *
     * @see #mipServer
     */
    public void setMipServer(BSnmpMibServer v) {
        set(mipServer, v, null);
    }

    /**
     * Slot for the {@code status} property.
     *
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(75, BStatus.ok, null);

    /**
     * Get the {@code status} property.
     *
     * @see #status
     */
    public BStatus getStatus() {
        return (BStatus) get(status);
    }

    /**
     * Set the {@code status} property.
     *
     * @see #status
     */
    public void setStatus(BStatus v) {
        set(status, v, null);
    }

    /**
     * Slot for the {@code enabled} property.
     *
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(0, true, null);

    /**
     * Get the {@code enabled} property.
     *
     * @see #enabled
     */
    public boolean getEnabled() {
        return getBoolean(enabled);
    }

    /**
     * Set the {@code enabled} property.
     *
     * @see #enabled
     */
    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }

    /**
     * Slot for the {@code faultCause} property.
     *
     * @see #getFaultCause
     * @see #setFaultCause
     */
    public static final Property faultCause = newProperty(67, "", null);

    /**
     * Get the {@code faultCause} property.
     *
     * @see #faultCause
     */
    public String getFaultCause() {
        return getString(faultCause);
    }

    /**
     * Set the {@code faultCause} property.
     *
     * @see #faultCause
     */
    public void setFaultCause(String v) {
        setString(faultCause, v, null);
    }

    /**
     * Slot for the {@code health} property.
     *
     * @see #getHealth
     * @see #setHealth
     */
    public static final Property health = newProperty(65, new BPingHealth(), null);

    /**
     * Get the {@code health} property.
     *
     * @see #health
     */
    public BPingHealth getHealth() {
        return (BPingHealth) get(health);
    }

    /**
     * Set the {@code health} property.
     *
     * @see #health
     */
    public void setHealth(BPingHealth v) {
        set(health, v, null);
    }

    /**
     * Slot for the {@code alarmSourceInfo} property.
     *
     * @see #getAlarmSourceInfo
     * @see #setAlarmSourceInfo
     */
    public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

    /**
     * Get the {@code alarmSourceInfo} property.
     *
     * @see #alarmSourceInfo
     */
    public BAlarmSourceInfo getAlarmSourceInfo() {
        return (BAlarmSourceInfo) get(alarmSourceInfo);
    }

    /**
     * Set the {@code alarmSourceInfo} property.
     *
     * @see #alarmSourceInfo
     */
    public void setAlarmSourceInfo(BAlarmSourceInfo v) {
        set(alarmSourceInfo, v, null);
    }

    /**
     * Slot for the {@code createMib} action.
     *
     */
    public static final Action createMib = newAction(4, new BCreateMibParameters(), null);

    /**
     * Invoke the {@code createMib} action.
     *
     */
    public BString createMib(BCreateMibParameters parameter) {
        return (BString) invoke(createMib, parameter, null);
    }

    /**
     * Slot for the {@code ackAlarm} action.
     *
     */
    public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

    /**
     * Invoke the {@code ackAlarm} action.
     *
     */
    public BBoolean ackAlarm(BAlarmRecord parameter) {
        return (BBoolean) invoke(ackAlarm, parameter, null);
    }

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////

    @Override

    public Type getType() {
        return TYPE;
    }

    /**
     * Static type
     *
     */
    public static final Type TYPE = Sys.loadType( BSnmpAgent.class );

    /*- ------------ END COMPONENT DECLARATIONS ------------ -*/

    /* <editor-fold defaultstate="collapsed" desc="Code"> */
    /**
     * Started() checks for valid parent.
     */
    @Override

    public void started()
            throws Exception {
        super.started();

        checkFatalFault(null);
        updateStatus();

        doPing();
    }

    public int getEnterprise() {
        return SnmpUtil.getIndex(snmpNet().getEnterprise());
    }

    protected IFuture postPing() {
        doPing();
        return null;
    }

    /*
    a running agent that is neither disabled nor in fault always reports a good ping
     */
    public void doPing() {
        if (isDisabled() || isFault()) {
            return;
        }

        pingOk();
    }

    public void pingOk() {
        getHealth().pingOk();
    }

    public void pingFail(String cause) {
        getHealth().pingFail(cause);
    }

    public Type getNetworkType() {
        return BSnmpNetwork.TYPE;
    }

    public boolean isParentLegal(BComponent parent) {
        return parent instanceof BSnmpNetwork || parent instanceof BSnmpDeviceFolder;
    }

    @Override
    public BSnmpNetwork snmpNet() {
        return getNetwork();
    }

    @Override
    public void checkAdd(String v, BValue value, int set, BFacets f, Context cx) {
        // only the VACM and USM user tables are checked here
        if (value instanceof BVacmContextTable ||
                value instanceof BVacmAccessTable ||
                value instanceof BVacmGroupTable ||
                value instanceof BVacmViewTreeTable ||
                value instanceof BUsmUserTable) {
            super.checkAdd(v, value, set, f, cx);

            // only one table of each kind is allowed
            BComponent[] components = getChildComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof BVacmContextTable && value instanceof BVacmContextTable) {
                    throw new LocalizableRuntimeException( "nSnmp", "addVacmContextTableError");
                } else if (components[i] instanceof BVacmAccessTable && value instanceof BVacmAccessTable) {
                    throw new LocalizableRuntimeException( "nSnmp", "addVacmAccessTableError");
                } else if (components[i] instanceof BVacmGroupTable && value instanceof BVacmGroupTable) {
                    throw new LocalizableRuntimeException( "nSnmp", "addVacmGroupTableError");
                } else if (components[i] instanceof BVacmViewTreeTable && value instanceof BVacmViewTreeTable) {
                    throw new LocalizableRuntimeException( "nSnmp", "addVacmViewTreeTableError");
                } else if (components[i] instanceof BUsmUserTable && value instanceof BUsmUserTable) {
                    throw new LocalizableRuntimeException( "nSnmp", "addUsmUserTableError");
                }
            }
            // .. register the table with the factory
            SnmpVACMTablesFactory.setTableComponent(value);

            // keep the single user table instance
            if (value instanceof BUsmUserTable) {
                BUsmUserTable.setUsmUserTable((BUsmUserTable) value);
            }
        }
    }

    public final boolean isFatalFault() {
        return fatalFault;
    }

    public final void configOk() {
        configFault = false;
        if (fatalFault) {
            return;
        }
        setFaultCause("");
        updateStatus();
    }

    public final void configFail(String cause) {
        configFault = true;
        if (fatalFault) {
            return;
        }
        setFaultCause(cause);
        updateStatus();
    }

    public final void configFatal(String cause) {
        fatalFault = true;
        setFaultCause(cause);
        updateStatus();
    }

    public final BDeviceExt[] getDeviceExts() {
        return (BDeviceExt[]) getChildren(BDeviceExt.class);
    }

    public final void updateStatus() {
        int newStatus = getStatus().getBits();
        BStatus network = this.network == null ? BStatus.ok : this.network.getStatus();

/*
merge the agent's own state with the network status, then pass changes on to the device extensions
 */
        if (!getEnabled() || network.isDisabled()) {
            newStatus |= BStatus.DISABLED;
        } else {
            newStatus &= ~BStatus.DISABLED;
        }

        if (getHealth().getDown() || network.isDown()) {
            newStatus |= BStatus.DOWN;
        } else {
            newStatus &= ~BStatus.DOWN;
        }

        if (fatalFault || configFault || network.isFault()) {
            newStatus |= BStatus.FAULT;
        } else {
            newStatus &= ~BStatus.FAULT;
        }

        if (oldStatus == newStatus) {
            return;
        }

        setStatus(BStatus.make(newStatus));
        oldStatus = newStatus;
        BDeviceExt[] exts = getDeviceExts();
        for (int i = 0; i < exts.length; i++) {
            try {
                exts[i].updateStatus();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public BPingMonitor getMonitor() {
        return getNetwork().getMonitor();
    }

    public void ping() {
        doPing();
    }

    public BBoolean doAckAlarm(BAlarmRecord ackRequest) {
        return getHealth().doAckAlarm(ackRequest);
    }

    public BComponent getAssociatedDevice(BSnmpAgentPointDeviceExt pointDeviceExt) {
        return (BComponent) pointDeviceExt.getParent();
    }

    public final BSnmpNetwork getNetwork() {
        if (network != null) {
            return network;
        }

        if (!isRunning()) {
            throw new NotRunningException();
        }

        throw new IllegalStateException(getFaultCause());
    }

    protected static BAlarmSourceInfo initAlarmSourceInfo() {
        BAlarmSourceInfo asi = new BAlarmSourceInfo();
        asi.setSourceName(BFormat.make("%parent.displayName%"));
        asi.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%"));
        asi.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%"));
        return asi;
    }


    public final boolean isDisabled() {
        return getStatus().isDisabled();
    }

    public final boolean isFault() {
        return getStatus().isFault();
    }

    //////////////////////////////////////////////////////////////////
    // Action Methods
    //////////////////////////////////////////////////////////////////

    /**
     * The createMib action creates a MIB for this agent.
     *
     * @param p - BCreateMibParameters
     * @return the result of the MIB creation
     */
    public BString doCreateMib(BCreateMibParameters p) {

        String rtn = LocalToMib.createMib(this, p);

        return BString.make(rtn);
    }

    public BIcon getIcon() {
        return icon;
    }

    //////////////////////////////////////////////////////////////////
    // Implementation
    //////////////////////////////////////////////////////////////////
    /*
     * Check if we're properly under a BSnmpNetwork.
     */
    private void checkFatalFault(String badGroups) {
        BComplex parent = getParent();
        BSnmpNetwork network = null;

        if (fatalFault) {
            return;
        }
        while (parent != null) {
            if (parent instanceof BSnmpNetwork) {
                network = (BSnmpNetwork) parent;
                break;
            }
            parent = parent.getParent();
        }
        if (network == null) {
            fatalFault = true;
            setFaultCause("Not under DeviceNetwork");
            return;
        }
        if (!network.getType().is(getNetworkType())) {
            fatalFault = true;
            setFaultCause("Parent DeviceNetwork " + network.getType() +
                    " is not " + getNetworkType());
            return;
        }
        if (network.isFatalFault()) {
            fatalFault = true;
            setFaultCause("Network fault: " + network.getFaultCause());
            return;
        }

        this.network = network;
        setFaultCause("");
    }

    private static final BIcon icon = BIcon.std( "deviceLocal.png" );

    private BSnmpNetwork network;

    private boolean fatalFault;
    private boolean configFault;

    private int oldStatus = 0;

    private static final Logger logger = Logger.getLogger( "snmp.agent");

/* </editor-fold> */
}
