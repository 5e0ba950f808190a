package com.tridium.ccn;

import com.tridium.basicdriver.BBasicDevice;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.enums.BCcnBaudRateEnum;
import com.tridium.ccn.enums.BCcnDeviceTypeEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.job.BCcnAddTablesJob;
import com.tridium.ccn.job.BCcnLearnTablesJob;
import com.tridium.ccn.messages.CcnFetchDeviceDataRequest;
import com.tridium.ccn.messages.CcnPointConfigDownloadRequest;
import com.tridium.ccn.messages.CcnPointConfigUploadRequest;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnRequestMessage;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnPointDeviceExt;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnAHTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.ccn.util.CcnAlarmUtil;
import com.tridium.ccn.util.CcnRspDTUtil;
import com.tridium.ccn.util.CcnRspDevUtil;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.platCcn.CcnTableDef;
import com.tridium.platCcn.CcnUnsolicitedMsg;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;

/**
 * The CcnDevice is the main object used by an end user to model a single CCN device.
 */
public class BCcnDevice
    extends BBasicDevice
{

// Property for busNo
    /**
     * Bus to which this device is connected. Valid range: 0..238
     */
    public static final Property busNo = newProperty(0, 0, BFacets.makeInt(0, 238));

/**
     * Get the busNo property.
     * Bus to which this device is connected. Valid range: 0..238
     * @see #busNo
     */
    public int getBusNo()
    {
        return getInt(busNo);
    }

    /**
     * Set the busNo property.
     * Bus to which this device is connected. Valid range: 0..238
     * @see #busNo
     */
    public void setBusNo(int v)
    {
        setInt(busNo, v, null);
    }

// Property for Address
    /**
     * Address of the CCN device. Valid Values: 0..238
     */
    public static final Property elemNo = newProperty(0, 0, BFacets.makeInt(0, 238));

    /**
     * Get the Address property.
     * Address of the CCN device. Valid Values: 0..238
     * @see #elemNo
     */
    public int getElemNo()
    {
        return getInt(elemNo);
    }

    /**
     * Set the elemNo property.
     * Address of the CCN device. Valid Values: 0..238
     * @see #elemNo
     */
    public void setElemNo(int v)
    {
        setInt(elemNo, v, null);
    }

    public boolean isDeviceFID()
    {
        // Exactly the PIC types 203UC and 201X (case-insensitive) are treated as FID devices
        // throughout this class.
        return(getPicType().equalsIgnoreCase("203UC") || getPicType().equalsIgnoreCase("201X"));
    }


    public BCcnDevice() {}

    /**
     * Address, name and type are copied from a discovered controller entry. The device name is
     * stored twice, once into deviceName and once into duplicateDeviceName.
     */
    public BCcnDevice(BCcnControllerEntry entry)
    {
        this.entry = entry;
        setBusNo(entry.getBusNo());
        setElemNo(entry.getElemNo());
        setDeviceName(entry.getDevName());
        setDuplicateDeviceName(entry.getDevName());
        setDeviceType(BCcnDeviceTypeEnum.make(entry.getDevType()));
    }

    public final BCcnNetwork getCcnNetwork()
    {
        return (BCcnNetwork)getNetwork();
    }

    public BCcnDeviceFolder getDeviceFolder()
    {
        // The folder lookup result is cached on the first non-null find. If the device is later
        // moved, the stale folder is still returned.
        if (devFolder == null)
        {
            BComplex parent = this.getParent();
            while (parent != null)
            {
                if (parent instanceof BCcnDeviceFolder)
                {
                    devFolder = (BCcnDeviceFolder)parent;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return devFolder;
    }

    /**
     * Returns the nearest ancestor CCN network of this device.
     */
    public BCcnNetwork getCarrierNetwork()
    {
        // The network is cached the same way as the folder. If no ancestor network exists, the
        // walk repeats on every call.
        if (objNetwork == null)
        {
            BComplex parent = this.getParent();
            while (parent != null)
            {
                if (parent instanceof BCcnNetwork)
                {
                    objNetwork = (BCcnNetwork)parent;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return objNetwork;
    }

    public Type getNetworkType()
    {
        return BCcnNetwork.TYPE;
    }

    /**
     * Start a CCN table learn job.
     * @return A reference to the job that was started.
     */
    public BOrd doSubmitTableDiscoveryJob() { BCcnLearnTablesJob job = new BCcnLearnTablesJob(this);
        return job.submit(null);
    }

    /**
     * Action which spawns a job to add requested CCN tables and their associated proxies.
     * @return A reference to the job that was started.
     */
    public BOrd doSubmitAddTablesJob(BCcnTableList tableList)
    {
        BCcnAddTablesJob job = new BCcnAddTablesJob(this, tableList);
        return job.submit(null);
    }

    /**
     * This override of the parent method of Device handles
     * parent legality.
     */
    public boolean isParentLegal(BComponent parent) throws LocalizableRuntimeException
    {
        // Only a CCN network or device folder may parent a device; any other parent throws rather
        // than returning false.
        if (parent instanceof BCcnNetwork || parent instanceof BCcnDeviceFolder)
        {
            return true;
        }
        throw new LocalizableRuntimeException("ccn", "CcnDevice.Drop");
    }

    /**
     * This override of the parent method of Device handles
     * children legality.
     */
    public boolean isChildLegal(BComponent child) throws LocalizableRuntimeException
    {
        // Devices cannot be nested inside other devices; all other child types are accepted.
        if (child instanceof BCcnDevice)
        {
            throw new LocalizableRuntimeException("ccn", "CcnDevice.ChildDrop");
        }
        return true;
    }

    public void started()
        throws Exception
    {
        super.started();

        // FID devices get their group slot flags adjusted before the licence is reviewed.
        // reviewLicense then clears restricted flags regardless of device type.
        if (isDeviceFID())
        {
            loadTableGroupsForFID();
        }
        reviewLicense();
    }

    public void stopped()
    throws Exception
    {
        super.stopped();
    }

    public void changed(Property changedProp, Context cx)
    {
        super.changed(changedProp, cx);

        // Property changes before the device is running, for example while the station loads, do
        // not drive the lrn* flags or trigger a ping.
        if (!isRunning()) return;

        // Each user-facing group property mirrors its value into the matching lrn* flags. FID
        // devices use the TT5xx flags, other devices use the PIC/POC flags.
        if (changedProp.getName().equalsIgnoreCase("statusDisplay"))
        {
            if (! isDeviceFID())
            {
                // get("statusDisplay") must return a BBoolean; the cast fails if the slot holds
                // another type.
                setLrnStaDspPic11(((BBoolean)get("statusDisplay")).getBoolean());
            }
            else
            {
                setLrnStaDspTT500(((BBoolean)get("statusDisplay")).getBoolean());
            }
        }
        if (changedProp.getName().equalsIgnoreCase("userConfiguration"))
        {
            setLrnUsrCfgPic10(((BBoolean)get("userConfiguration")).getBoolean());
            setLrnUsrCfgPoc14(((BBoolean)get("userConfiguration")).getBoolean());
        }
        // The name match is case-insensitive, so "Maintenance" matches the maintenance property.
        if (changedProp.getName().equalsIgnoreCase("Maintenance"))
        {
            setLrnMaintPic12(((BBoolean)get("maintenance")).getBoolean());
            setLrnMaintPoc15(((BBoolean)get("maintenance")).getBoolean());
        }
        if (changedProp.getName().equalsIgnoreCase("setPoints"))
        {
            if (! isDeviceFID())
            {
                setLrnSetPtsPic17(((BBoolean)get("setPoints")).getBoolean());
                setLrnSetPtsPoc18(((BBoolean)get("setPoints")).getBoolean());
            }
            else
            {
                setLrnSetPtsTT504(((BBoolean)get("setPoints")).getBoolean());
            }
        }
        if (changedProp.getName().equalsIgnoreCase("timeSchedules"))
        {
            if (! isDeviceFID())
            {
                // On non-FID devices a timeSchedules change also re-copies userConfiguration into
                // lrnUsrCfgPoc14.
                setLrnUsrCfgPoc14(((BBoolean)get("userConfiguration")).getBoolean());
                setLrnTimSchDTT614(((BBoolean)get("timeSchedules")).getBoolean());
            }
            else
            {
                setLrnTimSchTT503(((BBoolean)get("timeSchedules")).getBoolean());
            }
        }
        if (changedProp.getName().equalsIgnoreCase("serviceConfiguration"))
        {
            setLrnSvcCfgPic13(((BBoolean)get("serviceConfiguration")).getBoolean());
            setLrnSvcCfgPoc16(((BBoolean)get("serviceConfiguration")).getBoolean());
        }
        if (changedProp.getName().equalsIgnoreCase("alarmHistory"))
        {
            setLrnAlmHstPic43(((BBoolean)get("alarmHistory")).getBoolean());
        }
        // The else-if below is skipped whenever the changed property is holiday. For any other
        // property it is evaluated, including the group properties handled above.
        if (changedProp.getName().equalsIgnoreCase("holiday"))
        {
            setLrnHolSchTT505(((BBoolean)get("holiday")).getBoolean());
        }
        // An unlicensed station may not enable the restricted lrn* table groups
        else if ((changedProp.getName().equalsIgnoreCase("lrnUsrCfgPic10") ||
            changedProp.getName().equalsIgnoreCase("lrnMaintPic12") ||
            changedProp.getName().equalsIgnoreCase("lrnSvcCfgPic13") ||
            changedProp.getName().equalsIgnoreCase("lrnUsrCfgPoc14") ||
            changedProp.getName().equalsIgnoreCase("lrnMaintPoc15") ||
            changedProp.getName().equalsIgnoreCase("lrnSvcCfgPoc16") ) &&
            ((BBoolean)(get(changedProp))).getBoolean() && !getIsEnhancedVersion() )
        {
            // Throwing from changed does not undo the set that triggered it; the lrn* value has
            // already changed by this point. The check only reports the violation.
            throw new CcnRuntimeException(6488275, getSummaryString() +
               "Sorry, station not licensed to set " + changedProp.getName() + " to true.");
        }

        // Re-ping the device whenever its address changes
        if (changedProp.getName().equalsIgnoreCase("busNo") ||
            changedProp.getName().equalsIgnoreCase("elemNo"))
        {
            doPing();
        }
    }

     /**
      * Sets flag value 4 on these four group slots for FID devices. The meaning of that value is
      * defined by the framework's Flags constants.
      */
     public void loadTableGroupsForFID()
    {
        setFlags(getSlot("userConfiguration"), 4);
        setFlags(getSlot("maintenance"), 4);
        setFlags(getSlot("serviceConfiguration"), 4);
        setFlags(getSlot("alarmHistory"), 4);
    }

    private void reviewLicense()
    {
        boolean limitedCcnDriver = false;

        // When the network is not fully licensed, all six restricted PIC/POC learn flags are
        // forced off at every start. isEnhancedVersion is then set to false.
        if (getCcnNetwork().getIsFullyLicensed() == false)
        {
            limitedCcnDriver = true;
            setLrnUsrCfgPic10(false);
            setLrnMaintPic12(false);
            setLrnSvcCfgPic13(false);
            setLrnUsrCfgPoc14(false);
            setLrnMaintPoc15(false);
            setLrnSvcCfgPoc16(false);
        }
        else
        {
            limitedCcnDriver = false;
        }
        // isEnhancedVersion is the inverse of the limited state, so the changed check above
        // rejects enabling those flags later.
        setIsEnhancedVersion(!limitedCcnDriver);
    }

    private boolean hasHadAtLeastOneRealPing = false;
    private boolean unsuccessfulPingFlag = false;
    private long lastUnsuccessfulPingTicks = 0;
    private long maxSuccessfulPingInterval = 120000;
    private boolean pingForTimeAsOpposedToDate = true;

    private boolean abort = false;
    private Hashtable<String,BCcnTableGroup> registeredTableGroups = new Hashtable<String,BCcnTableGroup>();
    public Vector<BCcnTable> tablesVector = new Vector<BCcnTable>(0);

    private Vector<BCcnProxyExt> registeredObjects = new Vector<BCcnProxyExt>(2);

    public BCcnTable[] pollTableExts = new BCcnTable[0];
    public BCcnTable[] allTableExts = new BCcnTable[0];
    public Vector<BCcnTable> vPollTableExts = new Vector<BCcnTable>(0);
    public Vector<BCcnTable> vAllTableExts = new Vector<BCcnTable>(0);

    BCcnControllerEntry entry;

    private Vector<BCcnTable> vTable;

    BCcnDeviceFolder devFolder = null;
    BCcnNetwork objNetwork = null;

    @Override
    public BIcon getIcon() { return icon; }
    BIcon icon = BIcon.std("device.png");

    Log ccnNetworkLog = Log.getLog("CCNNetworkLog");


    //////////////////////////////////////////////////////////////////////////
    // A L A R M    S T U F F
    //////////////////////////////////////////////////////////////////////////
    private BAlarmService alarmServ = null;


    public static final Property deviceName = newProperty(0, "CcnDevice", null);
    public String getDeviceName() { return getString(deviceName); }
    public void setDeviceName(String v) { setString(deviceName, v, null); }

    public static final Property duplicateDeviceName = newProperty(4, "CcnDevice", null);
    public String getDuplicateDeviceName() { return getString(duplicateDeviceName); }
    public void setDuplicateDeviceName(String v) { setString(duplicateDeviceName, v, null); }

// Property for picType
    /**
     * Type of the PIC controller.
     */
    public static final Property picType = newProperty(65, "", null);

    /**
     * Get the picType property.
     * Type of the PIC controller.
     * @see #picType
     */
    public String getPicType()
    {
       return getString(picType);
    }

    /**
     * Set the picType property.
     * Type of the PIC controller.
     * @see #picType
     */
    public void setPicType(String v)
    {
        setString(picType, v, null);
    }

// Property for applicationVersion
    /**
     * Version of the hardware/software application.
     */
    public static final Property applicationVersion = newProperty(65, "", null);

    /**
     * Get the applicationVersion property.
     * Version of the hardware/software application.
     * @see #applicationVersion
     */
    public String getApplicationVersion()
    {
           return getString(applicationVersion);
    }

    /**
     * Set the applicationVersion property.
     * Version of the hardware/software application.
     * @see #applicationVersion
     */
    public void setApplicationVersion(String v)
    {
        setString(applicationVersion, v, null);
    }

    /** Place for Niagara use to store Device State */
    public static final Property deviceStatus = newProperty(1, "Off-Line", null);
    public String getDeviceStatus() { return getString(deviceStatus);}
    public void setDeviceStatus(String v) { setString(deviceStatus, v, null);}

    public static final Property deviceDescription = newProperty(65, " ", null);
    public String getDeviceDescription() { return getString(deviceDescription);}
    public void setDeviceDescription(String v) { setString(deviceDescription, v, null);}

    public static final Property location = newProperty(65, "", null);
    public String getLocation() { return getString(location);}
    public void setLocation(String v) { setString(location, v, null);}

    public static final Property partNo = newProperty(65, "", null);
    public String getPartNo() { return getString(partNo);}
    public void setPartNo(String v) { setString(partNo, v, null);}

    public static final Property modelNo = newProperty(65, "", null);
    public String getModelNo() { return getString(modelNo);}
    public void setModelNo(String v) { setString(modelNo, v, null);}

    public static final Property serialNo = newProperty(65, "", null);
    public String getSerialNo() { return getString(serialNo);}
    public void setSerialNo(String v) { setString(serialNo, v, null);}

    public static final Property referenceNo = newProperty(65, "", null);
    public String getReferenceNo() { return getString(referenceNo);}
    public void setReferenceNo(String v) { setString(referenceNo, v, null);}

    public static final Property platformNo = newProperty(65, "", null);
    public String getPlatformNo() { return getString(platformNo); }
    public void setPlatformNo(String v) { setString(platformNo, v, null); }

    public static final Property osVersion = newProperty(65, "", null);
    public String getOsVersion() { return getString(osVersion);}
    public void setOsVersion(String v) { setString(osVersion, v, null);}

// Property for Application
    /**
     * Application Description
     */
    public static final Property deviceType = newProperty(1, BCcnDeviceTypeEnum.Unknown, null);

    /**
     * Get the Application property.
     * Application  Description
     * @see #deviceType
     */
    public BCcnDeviceTypeEnum getDeviceType()
    {
        return (BCcnDeviceTypeEnum)get(deviceType);
    }

    /**
     * Set the Application property.
     * Application  Description
     * @see #deviceType
     */
    public void setDeviceType(BCcnDeviceTypeEnum v)
    {
        set(deviceType, v, null);
    }
// Property for primaryBaudRate
    /**
     * Baud Rate on the primary channel of a device / node that has both a primary and secondary channel. Defaults to 9600.
     */
    public static final Property primaryBaudRate = newProperty(65, BCcnBaudRateEnum.Baud9600, null);

    /**
     * Get the primaryBaudRate property.
     * Baud Rate on the primary channel of a device / node that has both a primary and secondary channel.
     * @see #primaryBaudRate
     */
    public BCcnBaudRateEnum getPrimaryBaudRate()
    {
        return (BCcnBaudRateEnum)get(primaryBaudRate);
    }

    /**
     * Set the primaryBaudRate property.
     * Baud Rate on the primary channel of a device / node that has both a primary and secondary channel.
     * @see #primaryBaudRate
     */
    public void setPrimaryBaudRate(BCcnBaudRateEnum v)
    {
        set(primaryBaudRate, v, null);
    }

// Property for secondaryBaudRate
    /**
     * Baud Rate on the secondary channel of a device / node that has both a primary and secondary channel. Defaults to 9600.
     */
    public static final Property secondaryBaudRate = newProperty(65, BCcnBaudRateEnum.Baud9600, null);

    /**
     * Get the secondaryBaudRate property.
     * Baud Rate on the secondary channel of a device / node that has both a primary and secondary channel.
     * @see #secondaryBaudRate
     */
    public BCcnBaudRateEnum getSecondaryBaudRate()
    {
        return (BCcnBaudRateEnum)get(secondaryBaudRate);
    }

    /**
     * Set the secondaryBaudRate property.
     * Baud Rate on the secondary channel of a device / node that has both a primary and secondary channel.
     * @see #secondaryBaudRate
     */
    public void setSecondaryBaudRate(BCcnBaudRateEnum v)
    {
        set(secondaryBaudRate, v, null);
    }

// Property for maxTableNumber
    /**
     * Number of the highest table learned
     */
    public static final Property maxTableNumber = newProperty(64, 0, BFacets.make("min", BInteger.make(0)));

    /**
     * Get the maxTableNumber property.
     * Number of the highest table learned
     * @see #maxTableNumber
     */
    public int getMaxTableNumber()
    {
        return getInt(maxTableNumber);
    }

    /**
     * Set the maxTableNumber property.
     * Number of the highest table learned
     * @see #maxTableNumber
     */
    public void setMaxTableNumber(int v)
    {
        setInt(maxTableNumber, v, null);
    }

// Property for tableLearnCount
    /**
     * Table Count: Indication of cumulative number of tables learned in any one learn cycle.
     */
    public static final Property tableLearnCount = newProperty(1, 0, null);

    /**
     * Get the tableLearnCount property.
     * Table Count: Indication of cumulative number of tables learned in any one learn cycle.
     * @see #tableLearnCount
     */
    public int getTableLearnCount()
    {
        return getInt(tableLearnCount);
    }

    /**
     * Set the tableLearnCount property.
     * Table Count: Indication of cumulative number of tables learned in any one learn cycle.
     * @see #tableLearnCount
     */
    public void setTableLearnCount(int v)
    {
        setInt(tableLearnCount, v, null);
    }

// Property for learnStatus
    /**
     * Shows status during a table Learn Process.
     */
    public static final Property learnStatus = newProperty(1, "Idle", null);

    /**
     * Get the learnStatus property.
     * Shows status during a table Learn Process.
     * @see #learnStatus
     */
    public String getLearnStatus()
    {
        return getString(learnStatus);
    }

    /**
     * Set the learnStatus property.
     * Shows status during a table Learn Process.
     * @see #learnStatus
     */
    public void setLearnStatus(String v)
    {
        setString(learnStatus, v, null);
    }

// Property for tableCreateCount
    /**
     * Table Count: Number of tables created as proxies after a Learned
     */
    public static final Property tableCreateCount = newProperty(1, 0, null);

    /**
     * Get the tableCreateCount property.
     * Table Count: Number of tables created as proxies after a Learned
     * @see #tableCreateCount
     */
    public int getTableCreateCount()
    {
        return getInt(tableCreateCount);
    }

    /**
     * Set the tableCreateCount property.
     * Table Count: Number of tables created as proxies after a Learned
     * @see #tableCreateCount
     */
    public void setTableCreateCount(int v)
    {
        setInt(tableCreateCount, v, null);
    }

// Property for deviceTime
    /**
     * Current time on the device.
     */
    public static final Property deviceTime = newProperty(65, BAbsTime.make(), null);
    public BAbsTime getDeviceTime() { return (BAbsTime)get(deviceTime); }
    public void setDeviceTime(BAbsTime v) { set(deviceTime, v, null); }

    /** Place for Niagara use to store a message on the device status. */
    public static final Property devicePingStatus = newProperty(65, "", null);
    public String getDevicePingStatus() { return getString(devicePingStatus);}
    public void setDevicePingStatus(String msg) { setString(devicePingStatus, msg, null);}

    /** Place for Niagara use to store an OverWrite bit status. */
    public static final Property overWriteEnabled = newProperty(0, false, null);
    public boolean getOverWriteEnabled() { return getBoolean(overWriteEnabled); }
    public void setOverWriteEnabled(boolean enable) { setBoolean(overWriteEnabled, enable, null); }



    ///////////////////////////////////////////////////////////
// Property: lrnStaDspPic11
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnStaDspPic11</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnStaDspPic11
 * @see #setLrnStaDspPic11
 */
public static final Property lrnStaDspPic11 = newProperty(4, true, null);

/**
 * Get the <i>lrnStaDspPic11</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnStaDspPic11
 */
public boolean getLrnStaDspPic11() { return getBoolean(lrnStaDspPic11); }

/**
 * Set the <i>lrnStaDspPic11</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnStaDspPic11
 */
public void setLrnStaDspPic11(boolean v) { setBoolean(lrnStaDspPic11, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnUsrCfgPic10
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnUsrCfgPic10</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnUsrCfgPic10
 * @see #setLrnUsrCfgPic10
 */
public static final Property lrnUsrCfgPic10 = newProperty(4, true, null);

/**
 * Get the <i>lrnUsrCfgPic10</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnUsrCfgPic10
 */
public boolean getLrnUsrCfgPic10()
{ return getBoolean(lrnUsrCfgPic10); }

/**
 * Set the <i>lrnUsrCfgPic10</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnUsrCfgPic10
 */
public void setLrnUsrCfgPic10(boolean v)
{
    setBoolean(lrnUsrCfgPic10, v, null);
}

///////////////////////////////////////////////////////////
// Property: lrnMaintPic12
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnMaintPic12</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnMaintPic12
 * @see #setLrnMaintPic12
 */
public static final Property lrnMaintPic12 = newProperty(4, true, null);

/**
 * Get the <i>lrnMaintPic12</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnMaintPic12
 */
public boolean getLrnMaintPic12() { return getBoolean(lrnMaintPic12); }

/**
 * Set the <i>lrnMaintPic12</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnMaintPic12
 */
public void setLrnMaintPic12(boolean v) { setBoolean(lrnMaintPic12, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnSvcCfgPic13
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnSvcCfgPic13</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnSvcCfgPic13
 * @see #setLrnSvcCfgPic13
 */
public static final Property lrnSvcCfgPic13 = newProperty(4, true, null);

/**
 * Get the <i>lrnSvcCfgPic13</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSvcCfgPic13
 */
public boolean getLrnSvcCfgPic13() { return getBoolean(lrnSvcCfgPic13); }

/**
 * Set the <i>lrnSvcCfgPic13</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSvcCfgPic13
 */
public void setLrnSvcCfgPic13(boolean v) {  setBoolean(lrnSvcCfgPic13, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnUsrCfgPoc14
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnUsrCfgPoc14</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnUsrCfgPoc14
 * @see #setLrnUsrCfgPoc14
 */
public static final Property lrnUsrCfgPoc14 = newProperty(4, true, null);

/**
 * Get the <i>lrnUsrCfgPoc14</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnUsrCfgPoc14
 */
public boolean getLrnUsrCfgPoc14() { return getBoolean(lrnUsrCfgPoc14); }

/**
 * Set the <i>lrnUsrCfgPoc14</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnUsrCfgPoc14
 */
public void setLrnUsrCfgPoc14(boolean v) {
    setBoolean(lrnUsrCfgPoc14, v, null);
}

///////////////////////////////////////////////////////////
// Property: lrnMaintPoc15
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnMaintPoc15</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnMaintPoc15
 * @see #setLrnMaintPoc15
 */
public static final Property lrnMaintPoc15 = newProperty(4, true, null);

/**
 * Get the <i>lrnMaintPoc15</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnMaintPoc15
 */
public boolean getLrnMaintPoc15() { return getBoolean(lrnMaintPoc15); }

/**
 * Set the <i>lrnMaintPoc15</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnMaintPoc15
 */
public void setLrnMaintPoc15(boolean v) {
    setBoolean(lrnMaintPoc15, v, null);
}

///////////////////////////////////////////////////////////
// Property: lrnSvcCfgPoc16
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnSvcCfgPoc16</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnSvcCfgPoc16
 * @see #setLrnSvcCfgPoc16
 */
public static final Property lrnSvcCfgPoc16 = newProperty(4, true, null);

/**
 * Get the <i>lrnSvcCfgPoc16</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSvcCfgPoc16
 */
public boolean getLrnSvcCfgPoc16() { return getBoolean(lrnSvcCfgPoc16); }

/**
 * Set the <i>lrnSvcCfgPoc16</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSvcCfgPoc16
 */
public void setLrnSvcCfgPoc16(boolean v) {
    setBoolean(lrnSvcCfgPoc16, v, null);
}

///////////////////////////////////////////////////////////
// Property: lrnSetPtsPic17
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnSetPtsPic17</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnSetPtsPic17
 * @see #setLrnSetPtsPic17
 */
public static final Property lrnSetPtsPic17 = newProperty(4, true, null);

/**
 * Get the <i>lrnSetPtsPic17</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsPic17
 */
public boolean getLrnSetPtsPic17() { return getBoolean(lrnSetPtsPic17); }

/**
 * Set the <i>lrnSetPtsPic17</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsPic17
 */
public void setLrnSetPtsPic17(boolean v) { setBoolean(lrnSetPtsPic17, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnSetPtsPoc18
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnSetPtsPoc18</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnSetPtsPoc18
 * @see #setLrnSetPtsPoc18
 */
public static final Property lrnSetPtsPoc18 = newProperty(4, true, null);

/**
 * Get the <i>lrnSetPtsPoc18</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsPoc18
 */
public boolean getLrnSetPtsPoc18() { return getBoolean(lrnSetPtsPoc18); }

/**
 * Set the <i>lrnSetPtsPoc18</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsPoc18
 */
public void setLrnSetPtsPoc18(boolean v) { setBoolean(lrnSetPtsPoc18, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnAlmHstPic43
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnAlmHstPic43</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnAlmHstPic43
 * @see #setLrnAlmHstPic43
 */
public static final Property lrnAlmHstPic43 = newProperty(4, true, null);

/**
 * Get the <i>lrnAlmHstPic43</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnAlmHstPic43
 */
public boolean getLrnAlmHstPic43() { return getBoolean(lrnAlmHstPic43); }

/**
 * Set the <i>lrnAlmHstPic43</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnAlmHstPic43
 */
public void setLrnAlmHstPic43(boolean v) { setBoolean(lrnAlmHstPic43, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnTimSchDTT614
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnTimSchDTT614</i> Table Group property.
 * learns 'HEX' table 614
 * @see #getLrnTimSchDTT614
 * @see #setLrnTimSchDTT614
 */
public static final Property lrnTimSchDTT614 = newProperty(4, true, null);

/**
 * Get the <i>lrnTimSchDTT614</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnTimSchDTT614
 */
public boolean getLrnTimSchDTT614() { return getBoolean(lrnTimSchDTT614); }

/**
 * Set the <i>lrnTimSchDTT614</i> Table Group property.
 * learns 'HEX' table 614
 * @see #lrnTimSchDTT614
 */
public void setLrnTimSchDTT614(boolean v) { setBoolean(lrnTimSchDTT614, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnStaDspTT500
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnStaDspTT500</i> Table Group property.
 * learns  table group
 * @see #getLrnStaDspTT500
 * @see #setLrnStaDspTT500
 */
public static final Property lrnStaDspTT500 = newProperty(4, true, null);

/**
 * Get the <i>lrnStaDspTT500</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnStaDspTT500
 */
public boolean getLrnStaDspTT500() { return getBoolean(lrnStaDspTT500); }

/**
 * Set the <i>lrnStaDspTT500</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnStaDspTT500
 */
public void setLrnStaDspTT500(boolean v) { setBoolean(lrnStaDspTT500, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnTimSchTT503
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnTimSchTT503</i> Table Group property.
 * learns  table group
 * @see #getLrnTimSchTT503
 * @see #setLrnTimSchTT503
 */
public static final Property lrnTimSchTT503 = newProperty(4, true, null);

/**
 * Get the <i>lrnTimSchTT503</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnTimSchTT503
 */
public boolean getLrnTimSchTT503() { return getBoolean(lrnTimSchTT503); }

/**
 * Set the <i>lrnTimSchTT503</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnTimSchTT503
 */
public void setLrnTimSchTT503(boolean v) { setBoolean(lrnTimSchTT503, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnSetPtsTT504
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnSetPtsTT504</i> Table Group property.
 * learns 'HEX' tables
 * @see #getLrnSetPtsTT504
 * @see #setLrnSetPtsTT504
 */
public static final Property lrnSetPtsTT504 = newProperty(4, true, null);

/**
 * Get the <i>lrnSetPtsTT504</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsTT504
 */
public boolean getLrnSetPtsTT504() { return getBoolean(lrnSetPtsTT504); }

/**
 * Set the <i>lrnSetPtsTT504</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnSetPtsTT504
 */
public void setLrnSetPtsTT504(boolean v) { setBoolean(lrnSetPtsTT504, v, null); }

///////////////////////////////////////////////////////////
// Property: lrnHolSchTT505
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>lrnHolSchTT505</i> Table Group property.
 * learns  table group
 * @see #getLrnHolSchTT505
 * @see #setLrnHolSchTT505
 */
public static final Property lrnHolSchTT505 = newProperty(4, true, null);

/**
 * Get the <i>lrnHolSchTT505</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnHolSchTT505
 */
public boolean getLrnHolSchTT505() { return getBoolean(lrnHolSchTT505); }

/**
 * Set the <i>lrnHolSchTT505</i> Table Group property.
 * learns 'HEX' tables
 * @see #lrnHolSchTT505
 */
public void setLrnHolSchTT505(boolean v) { setBoolean(lrnHolSchTT505, v, null); }

////////////////////////////////////////////////////////////////////////
// isEnhancedVersion
////////////////////////////////////////////////////////////////////////
public static final Property isEnhancedVersion = newProperty(1, false, null);

public boolean getIsEnhancedVersion() { return getBoolean(isEnhancedVersion); }

public void setIsEnhancedVersion(boolean bIsEnhancedVersion) { setBoolean(isEnhancedVersion, bIsEnhancedVersion, null); }

///////////////////////////////////////////////////////////
// Property: statusDisplay
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>statusDisplay</i> property.
 * @see #getStatusDisplay
 * @see #setStatusDisplay
 */
public static final Property statusDisplay = newProperty(0, true, null);

/**
 * Get the <i>statusDisplay</i> property.
 * @see #statusDisplay
 */
public boolean getStatusDisplay() { return getBoolean(statusDisplay); }

/**
 * Set the <i>statusDisplay</i> property.
 * @see #statusDisplay
 */
public void setStatusDisplay(boolean v) { setBoolean(statusDisplay, v, null); }

///////////////////////////////////////////////////////////
// Property: userConfiguration
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>userConfiguration</i> property.
 * @see #getUserConfiguration
 * @see #setUserConfiguration
 */
public static final Property userConfiguration = newProperty(0, true, null);

/**
 * Get the <i>userConfiguration</i> property.
 * @see #userConfiguration
 */
public boolean getUserConfiguration() { return getBoolean(userConfiguration); }

/**
 * Set the <i>userConfiguration</i> property.
 * @see #userConfiguration
 */
public void setUserConfiguration(boolean v) { setBoolean(userConfiguration, v, null); }

///////////////////////////////////////////////////////////
// Property: maintenance
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>maintenance</i> property.
 * @see #getMaintenance
 * @see #setMaintenance
 */
public static final Property maintenance = newProperty(0, true, null);

/**
 * Get the <i>maintenance</i> property.
 * @see #maintenance
 */
public boolean getMaintenance() { return getBoolean(maintenance); }

/**
 * Set the <i>maintenance</i> property.
 * @see #maintenance
 */
public void setMaintenance(boolean v) { setBoolean(maintenance, v, null); }

///////////////////////////////////////////////////////////
// Property: serviceConfiguration
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>serviceConfiguration</i> property.
 * @see #getServiceConfiguration
 * @see #setServiceConfiguration
 */
public static final Property serviceConfiguration = newProperty(0, true, null);

/**
 * Get the <i>serviceConfiguration</i> property.
 * @see #serviceConfiguration
 */
public boolean getServiceConfiguration() { return getBoolean(serviceConfiguration); }

/**
 * Set the <i>serviceConfiguration</i> property.
 * @see #serviceConfiguration
 */
public void setServiceConfiguration(boolean v) { setBoolean(serviceConfiguration, v, null); }

///////////////////////////////////////////////////////////
// Property: setPoints
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>setPoints</i> property.
 * @see #getSetPoints
 * @see #setSetPoints
 */
public static final Property setPoints = newProperty(0, true, null);

/**
 * Get the <i>setPoints</i> property.
 * @see #setPoints
 */
public boolean getSetPoints() { return getBoolean(setPoints); }

/**
 * Set the <i>setPoints</i> property.
 * @see #setPoints
 */
public void setSetPoints(boolean v) { setBoolean(setPoints, v, null); }

///////////////////////////////////////////////////////////
// Property: timeSchedules
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>timeSchedules</i> property.
 * @see #getTimeSchedules
 * @see #setTimeSchedules
 */
public static final Property timeSchedules = newProperty(0, true, null);

/**
 * Get the <i>timeSchedules</i> property.
 * @see #timeSchedules
 */
public boolean getTimeSchedules() { return getBoolean(timeSchedules); }

/**
 * Set the <i>timeSchedules</i> property.
 * @see #timeSchedules
 */
public void setTimeSchedules(boolean v) { setBoolean(timeSchedules, v, null); }

///////////////////////////////////////////////////////////
// Property: alarmHistory
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>alarmHistory</i> property.
 * @see #getAlarmHistory
 * @see #setAlarmHistory
 */
public static final Property alarmHistory = newProperty(0, true, null);

/**
 * Get the <i>alarmHistory</i> property.
 * @see #alarmHistory
 */
public boolean getAlarmHistory() { return getBoolean(alarmHistory); }

/**
 * Set the <i>alarmHistory</i> property.
 * @see #alarmHistory
 */
public void setAlarmHistory(boolean v) { setBoolean(alarmHistory, v, null); }

///////////////////////////////////////////////////////////
// Property: holiday
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>holiday</i> property.
 * @see #getHoliday
 * @see #setHoliday
 */
public static final Property holiday = newProperty(0, true, null);

/**
 * Get the <i>holiday</i> property.
 * @see #holiday
 */
public boolean getHoliday() { return getBoolean(holiday); }

/**
 * Set the <i>holiday</i> property.
 * @see #holiday
 */
public void setHoliday(boolean v) { setBoolean(holiday, v, null); }

///////////////////////////////////////////////////////////
// Property: learnedTables
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>learnedTables</i> property.
 * @see #getLearnedTables
 * @see #setLearnedTables
 */
public static final Property learnedTables = newProperty(7, new BFolder(), null);

public BFolder getLearnedTables() { return (BFolder)get(learnedTables); }

public void setLearnedTables(BFolder v) { set(learnedTables, v, null); }

///////////////////////////////////////////////////////////
// Property: points
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>points</i> property.
 * @see #getPoints
 * @see #setPoints
 */
public static final Property points = newProperty(0, new BCcnPointDeviceExt(), null);

/**
 * Get the <i>points</i> property.
 * @see #points
 */
public BCcnPointDeviceExt getPoints() { return (BCcnPointDeviceExt)get(points); }

/**
 * Set the <i>points</i> property.
 * @see #points
 */
public void setPoints(BCcnPointDeviceExt v) { set(points, v, null); }

///////////////////////////////////////////////////////////
// Property: pollProxyExtCount
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>pollProxyExtCount</i> property.
 * @see #getPollProxyExtCount
 * @see #setPollProxyExtCount
 */
public static final Property pollProxyExtCount = newProperty(4, 0, null);

/**
 * Get the <i>pollProxyExtCount</i> property.
 * @see #pollProxyExtCount
 */
public int getPollProxyExtCount() { return getInt(pollProxyExtCount); }

/**
 * Set the <i>pollProxyExtCount</i> property.
 * @see #pollProxyExtCount
 */
public void setPollProxyExtCount(int v) { setInt(pollProxyExtCount, v, null); }

///////////////////////////////////////////////////////////
// Property: tableAccessRights
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>tableAccessRights</i> property.
 * @see #getTableAccessRights
 * @see #setTableAccessRights
 */
public static final Property tableAccessRights = newProperty(4, new BCcnByteList(), null);

/**
 * Get the <i>tableAccessRights</i> property.
 * @see #tableAccessRights
 */
public BCcnByteList getTableAccessRights() { return (BCcnByteList)get(tableAccessRights); }

/**
 * Set the <i>tableAccessRights</i> property.
 * @see #tableAccessRights
 */
public void setTableAccessRights(BCcnByteList v) { set(tableAccessRights, v, null); }

///////////////////////////////////////////////////////////
// Property: minimumWriteInterval
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>minimumWriteInterval</i> property.
 * Minimum allowable write interval
 * @see #getMinimumWriteInterval
 * @see #setMinimumWriteInterval
 */
public static final Property minimumWriteInterval = newProperty(0, 60000L, null);

/**
 * Get the <i>minimumWriteInterval</i> property.
 * Minimum allowable write interval
 * @see #minimumWriteInterval
 */
public long getMinimumWriteInterval() { return getLong(minimumWriteInterval); }

/**
 * Set the <i>minimumWriteInterval</i> property.
 * Minimum allowable write interval
 * @see #minimumWriteInterval
 */
public void setMinimumWriteInterval(long v) { setLong(minimumWriteInterval, v, null); }

///////////////////////////////////////////////////////////
// Action: submitTableDiscoveryJob
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>submitTableDiscoveryJob</i> action.
 * Action which spawns a background job learning the device's CCN tables.
 * @see #doSubmitTableDiscoveryJob
 */
public static final Action submitTableDiscoveryJob = newAction(4, null);

public BOrd submitTableDiscoveryJob() { return (BOrd)invoke(submitTableDiscoveryJob, null, null); }

///////////////////////////////////////////////////////////
// Action: submitAddTablesJob
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>submitAddTablesJob</i> action.
 * Action which spawns a job to add requested CCN tables and their associated proxies.
 * @see #doSubmitAddTablesJob
 */
public static final Action submitAddTablesJob = newAction(4, new BCcnTableList(), null);

public BOrd submitAddTablesJob(BCcnTableList parameters) { return (BOrd)invoke(submitAddTablesJob, parameters, null); }

///////////////////////////////////////////////////////////
// Action: fetch
///////////////////////////////////////////////////////////

/**
 * Slot for the <i>fetch</i> action.
 * Action which submits a request to read the device data.
 * @see #doFetch
 */
public static final Action fetch = newAction(0, null);

public void fetch() { invoke(fetch, null, null); }

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCcnDevice.class);

/**
 * Return string of the form "Type`name`". Used by
 * caller in error messages.
 */
public String getSummaryString() {
    // For example, this yields "ccn:CcnDevice`Dev1`", with the type spec followed by the slot name
    // between backticks.
    return (getType() + "`" + getName() + "`");
}


public boolean areYouOutOfService()
{
    return amIOutOfService();
}

private boolean amIOutOfService()
{
    boolean commActive = getCcnNetwork().getComm().isCommStarted();
    boolean netEnable = getCcnNetwork().getEnabled();
    boolean ccnDeviceEnabled = getEnabled();
    int address = getElemNo();
    int bus = getBusNo();
    // Address must be 1..238 and bus 0..238 for the device to count as in service. An address of 0
    // is treated as out of service even though the elemNo facet allows 0.
    boolean addressInRange = (address > 0) && (address < 239);
    boolean busInRange = (bus >= 0) && (bus < 239);
    // Any single failing condition marks the device out of service. That covers device disabled,
    // comm not started, network disabled, or address or bus out of range.
    return !ccnDeviceEnabled || !commActive || !netEnable || !addressInRange || !busInRange;
}

private CcnRequestMessage getPingMessage()
{
    CcnRequestMessage ret = null;
    // pingForTimeAsOpposedToDate selects which block of the date/time table is read. It is
    // initialised to true and never changed in this class, so pings always request the time block.
    if (pingForTimeAsOpposedToDate)
    {
        ret = getPingTimeMessage();
    }
    else
    {
        ret = getPingDateMessage();
    }
    return ret;
}

private CcnRequestMessage getPingTimeMessage()
{
    return getDateTimeMessage(CcnRspDTUtil.TIME_BLOCK);
}

private CcnRequestMessage getPingDateMessage()
{
    return getDateTimeMessage(CcnRspDTUtil.DATE_BLOCK);
}

private String descPingType()
{
    return pingForTimeAsOpposedToDate ? "time" : "date";
}

private CcnRequestMessage getDateTimeMessage(int tableBlock)
{
    // The date/time table is read as table type 0x21, instance 1. The block argument picks time or
    // date, and the trailing zero bytes are passed as-is to CcnTableDef.
    short tableType = 0x21;
    byte tableInst = 0x01;
    // Element and bus numbers are narrowed to a byte. Values up to 238 keep their bit pattern but
    // read as negative when interpreted as a signed byte.
    CcnTableDef dateTimeTable = new CcnTableDef((byte)getElemNo(),
                                                (byte)getBusNo(),
                                                 (byte[])null,
                                                 tableType,tableInst,
                                                 (byte)tableBlock,(byte)0,
                                                 (byte)0);
    return new CcnReadTableRequest(dateTimeTable);
}


/**
 * Pings the device and records the outcome in devicePingStatus.
 */
public void doPing()
{
    // This placeholder is overwritten on every path through the try block. The finally block
    // writes whatever string is current into devicePingStatus, so this text only survives if a
    // path leaves it unchanged.
    String pingStat = "swept under rug";
    try
    {
        // While network discovery runs, the ping is skipped without calling pingFail or pingOk.
        // The device's ping health is therefore left as it was.
        if (getCcnNetwork().isDiscoveryInProgress())
        {
            pingStat = "skipped, discovery in progress";
        }
        else if (amIOutOfService())
        {
            pingStat = "skipped, device is out of service";
            pingFail(pingStat);
            setDeviceStatus("Off-Line");
        }
        else
        {
            CcnResponseMessage rsp = getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(getPingMessage());
            if (rsp == null)
            {
                pingStat = "error, no response to ping " + descPingType() + " request";
                pingFail(pingStat);
                setDeviceStatus("Off-Line");
            }
            else if (rsp.getResponseBuffer().getResponseCommand() == 6)
            {
                // pingOk comes before parsing, so the device is marked healthy even if
                // processPingResponse then throws. In that case only the status text records the
                // parse failure.
                pingOk();
                setStatus(BStatus.ok);
                setDeviceStatus("On-Line");
                try
                {
                    processPingResponse(rsp);
                    pingStat = "succeeded and parsed " + descPingType() + " from ping message";
                }
                catch (CcnException e)
                {
                    pingStat = "succeeded but could not parse " + descPingType() + " because:" + e.toString();
                }
            }
            else
            {
                // A NAK still proves the device is on the wire, so it counts as a successful ping.
                // Device status and BStatus are not changed here, though.
                pingOk();
                try
                {
                    pingStat = "received " + descPingType() + " response but with NAK " + CcnRspTableUtil.parseRejectStatus(rsp);
                }
                catch (CcnException e)
                {
                    // If the reject status itself cannot be parsed, the raw response command is
                    // reported instead.
                    pingStat = "received " + descPingType() + " response but with command " + rsp.getResponseCommand();
                }
            }
        }
    }
    catch (Throwable t)
    {
        // Any Throwable, including runtime errors from comm, is reduced to a status message.
        // doPing never propagates a failure to its caller.
        pingStat = "could not complete last ping: " + t;
    }
    finally
    {
        // This runs on every exit path, so devicePingStatus always reflects the last attempt.
        setDevicePingStatus(pingStat);
    }
}

public void doFetch()
{
    getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(new CcnFetchDeviceDataRequest(this, getCcnNetwork()));
}

/**
 * The ping runs synchronously on the calling thread, and null is returned because no future is
 * tracked.
 */
public IFuture postPing()
{
    this.doPing();
    return null;
}

/**
 * Runtime errors thrown by doUpload, including the localized "not ready" errors, are passed on to
 * the framework. Other exceptions are swallowed and null is returned.
 */
protected IFuture postUpload(BUploadParameters params, Context cx)
{
    try
    {
        doUpload(params, cx);  //runs asynch
        return null;
    }
    catch (Exception e)
    {
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        return null;
    }
}

/**
 * As with upload, runtime errors from doDownload are passed on; other exceptions are swallowed and
 * null is returned.
 */
protected IFuture postDownload(BDownloadParameters params, Context cx)
{
    try
    {
        doDownload(params, cx);  //runs asynch
        return null;
    }
    catch (Exception e)
    {
        if (e instanceof RuntimeException) throw (RuntimeException)e;
        return null;
    }
}

  public void doUpload(BUploadParameters params, Context cx) throws Exception
  {
        // Only result 0 submits the upload request. Results 1 and 2 and any other value each map
        // to their own localized error.
        switch (readyUploadDownload())
        {
            case 0:
                CcnPointConfigUploadRequest req = new CcnPointConfigUploadRequest(this);
                (getCcnNetwork().getCcnComm().ccnAsyncRequest()).submitRequest(req);
                break;
            case 1:
                throw new LocalizableRuntimeException("ccn", "CcnUpload.error1");
            case 2:
                throw new LocalizableRuntimeException("ccn", "CcnUpload.error2");
            default:
                throw new LocalizableRuntimeException("ccn", "CcnUpload.error3");
        }
  }


 public void doDownload(BDownloadParameters params, Context cx) throws Exception
  {
        // Unlike upload, every non-zero result raises the same localized error key.
        switch (readyUploadDownload())
        {
            case 0:
                // The table vector is rebuilt on each download, so tables removed since the last
                // download are not sent.
                vTable = new Vector<BCcnTable>();
                getExistingTableArray(this, vTable); // populates the vector attribute.
                // The request receives an array snapshot. Later changes to vTable do not alter a
                // request that has already been submitted.
                BCcnTable[] tableArray = new BCcnTable[vTable.size()];
                vTable.copyInto(tableArray);
                CcnPointConfigDownloadRequest req = new CcnPointConfigDownloadRequest(tableArray, this);
                getCcnNetwork().getCcnComm().ccnAsyncRequest().submitRequest(req);
                break;
            case 1:
                throw new LocalizableRuntimeException("ccn", "CcnDownload.error1");
            case 2:
                throw new LocalizableRuntimeException("ccn", "CcnDownload.error1");
            default:
                throw new LocalizableRuntimeException("ccn", "CcnDownload.error1");
        }
  }

  /**
   * Reads block 6 of table 32 and compares it with this device.
   * @return 0 if ready, 1 if there was no response, 2 if not compatible.
   */
  public int readyUploadDownload()
  {
    // Returning 2 here means "not compatible". Upload and download refuse to run for a device with
    // no stored application version.
    if (getApplicationVersion() == null)
    {
        ccnNetworkLog.trace("Requested download for " + this +
                   " cannot be performed... it's applicationVersion()==null");
        return 2;
    }
    int busNumber = getBusNo();
    int devAdrs = getElemNo();
    // This reads type 0x20, instance 1, block 6, which is the block whose PIC type and application
    // version are compared below.
    CcnTableDef ccnTableDef = new CcnTableDef((byte)devAdrs,(byte)busNumber,(byte[])null,(short)0x20,(byte)0x01,(byte)0x06,(byte)0x00,(byte)0x00);
    CcnReadTableRequest req = new CcnReadTableRequest(ccnTableDef);
    CcnResponseMessage rsp = (getCcnNetwork().getCcnComm().ccnAsyncRequest()).sendAsyncRequest(req);

    if (rsp == null)
    {
        return 1;
    }
    else
    {
        // Any response command other than 6 is reported as not compatible (2) rather than as no
        // response (1).
        if (rsp.getResponseCommand() != 6) 
        {
            return 2;
        }
        else 
        {
            try {
                // For FID PIC types (203UC, 201X) the stored type and version are not compared; a
                // positive reply alone means ready. This matches isDeviceFID but tests the type
                // reported by the device, not the stored one.
                if(CcnRspDevUtil.getPICType(rsp).equalsIgnoreCase("203UC") || CcnRspDevUtil.getPICType(rsp).equalsIgnoreCase("201X"))
                {
                    return 0;
                }
                else if(!getPicType().trim().equals(CcnRspDevUtil.getPICType(rsp).trim()) || 
                        !getApplicationVersion().trim().equals(CcnRspDevUtil.getPICApplSwVerNum(rsp).trim()))
                {
                    return 2;
                }
                else
                {
                    return 0;
                }
            }
            catch (CcnException e)
            {
                // A parse failure of the reply is treated the same as an incompatible device.
                ccnNetworkLog.error("<readyUploadDownload, fetchBlock6: ERROR: " + e);
                return 2;
            }
        }
    }
}


private void processPingResponse(CcnResponseMessage pingRsp) throws CcnException
{
    // The stored device time is written back unchanged. The response contents are not parsed here,
    // so this never throws despite the throws clause.
    BAbsTime pingDateTime = getDeviceTime();

    setDeviceTime(pingDateTime);
}


/**
 * An entry is allowed if the station is the enhanced version, or if its table type is not
 * restricted. For example, type 0x11 is allowed even when unlicensed.
 */
public boolean isDsCcnTableEntryLicensed(BCcnTableEntry tableListEntry)
{
    boolean bIsEnhancedVersion = getIsEnhancedVersion();
    // If the table type is 0x14, tableTypeString must not be null, or equals throws.
    return bIsEnhancedVersion ||
        !isTableTypeRestricted(tableListEntry.getTableType(),
                               tableListEntry.getTableTypeString());
}

private boolean isTableTypeRestricted(int tableType, String tableTypeString)
{
    // Types 0x10, 0x12, 0x13, 0x15 and 0x16 are always restricted. Type 0x14 is restricted except
    // when its type string is exactly "Time_Schedules" (case-sensitive).
    return ((tableType == 0x10) ||
            (tableType == 0x12) ||
            (tableType == 0x13) ||
            ((tableType == 0x14) && !tableTypeString.equals("Time_Schedules")) ||
            (tableType == 0x15) ||
            (tableType == 0x16)
           );
}

public boolean isAbort() {
    return abort;
}

public void setAbort(boolean value) {
    abort = value;
}


  /**
   * This walks the whole component tree below ccnDevice, collecting tables into v in depth-first
   * order.
   */
  public void getExistingTableArray(BComponent ccnDevice, Vector<BCcnTable> v)
  {
    BComponent[] children = ccnDevice.getChildComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof BCcnTable)
            {
                BCcnTable child = (BCcnTable)children[i];
                // PIC and POC tables are collected only when their table type is 0x10..0x18
                // inclusive. Those outside that range are skipped, though their children are still
                // walked by the recursion at the end of the loop.
                if (child instanceof BCcnPicTable || child instanceof BCcnPocTable)
                {
                    if ((child.getTableType() >= 0x10) && (child.getTableType() <= 0x18))
                    {
                        v.addElement(child);
                        if (child instanceof BCcnPocTable)
                        {
                         // A matching POC table is recursed into here, and the loop then
                         // moves on so the unconditional recursion below is skipped for it.
                         getExistingTableArray(child,v);
                         continue;
                        }
                    }
                    else if (child instanceof BCcnPicTable)
                    {
                        String warningMessage = "CcnPicTable";
                    }
                    else
                    {
                        String s = "CcnPocTable";
                    }
                }
                else if (child instanceof BCcnAHTable)
                {
                    // Among alarm-history tables, only type 0x43 instance 1 is collected.
                    if (child.getTableType() == 0x43 && child.getTableInstance() == 1)
                    {
                        v.addElement(child);
                    }
                }
                else
                {
                    // Tables of any other BCcnTable subclass are always collected.
                    v.addElement(child);
                }
            }
            // Every child is recursed into, table or not, so tables nested in folders are found.
            getExistingTableArray(children[i], v);
        }
}

/************************************************
* Route a CCN device unsolicited alarm
* to the alarm service.
*************************************************/

public void unsolicitedAlarmReceived(CcnUnsolicitedMsg alarmMsg) throws CcnException {
        // The console summary and formatted value use the network's metric display setting. The
        // type text is built as "<type> - <source>".
        addAlarm(BString.make(CcnAlarmUtil.getAlarmConsoleSummary(alarmMsg,((BCcnNetwork)getNetwork()).getDisplayMetric())),
                     BString.make(""+CcnAlarmUtil.getTypeDesc(alarmMsg)+ " - " + CcnAlarmUtil.getSourceDesc(alarmMsg)),
                     BString.make(""+CcnAlarmUtil.getFormattedValue(alarmMsg, false, ((BCcnNetwork)getNetwork()).getDisplayMetric())));
}

/* addAlarm creates and routes an alarm whose source is this device. */
public void addAlarm(BString alarmText,BString alarmType,BString alarmValue)
{
    try {
        // The alarm service is looked up once and cached. A lookup failure is caught below and
        // only logged, so the alarm is dropped.
        if (alarmServ == null) alarmServ = (BAlarmService)Sys.getService(BAlarmService.TYPE);
                                        // The alarm data carries three string facets: alarmText,
                                        // alarmType and alarmValue.
                                        BFacets niagaraAlarmFacets = BFacets.make(ccnHashMap(alarmText, alarmType, alarmValue));
        BAlarmRecord rec = new BAlarmRecord(BUuid.make());
                                        // Source and alarm class come from the device's alarm
                                        // source info, so the alarm is attributed to this device.
                                        rec.setSource(BOrdList.make(getAlarmSourceInfo().getNavOrd()));
                                        rec.setAlarmClass(getAlarmSourceInfo().getAlarmClass());
                                        rec.setAlarmData(niagaraAlarmFacets);
                                        alarmServ.routeAlarm(rec);
    } catch (Exception e) {
        ccnNetworkLog.error("Exception on add Alarm ::: " + e.toString());
    }
}

/** Builds the alarm data map used by addAlarm. */
private HashMap<String, BString> ccnHashMap(BString alarmText,BString alarmType,BString alarmValue)
{
    HashMap<String, BString> map = new HashMap<String, BString>();
    map.put("alarmText", alarmText);
    map.put("alarmType", alarmType);
    map.put("alarmValue", alarmValue);
    return map;
}

    public boolean isDeviceStatusOk()
    {
        // Healthy means not down, not disabled, and in neither fatal nor ordinary fault.
        if (!isDown() && !isDisabled() && !isFatalFault() && !isFault())
        {
            return true;
        }
        return false;
    }

}
