/*
 * Models one controller on the PUP network and handles its identity properties, job actions,
 * pings, time sync, region free and unlock, and native alarms. When the device starts, it adds
 * itself to the network peer list (if both it and the network allow token passing), builds its
 * AlarmSupport, remembers its unit number and reads its device values. Most bus traffic uses
 * pupNetwork().sendSync. Region, device-value and alarm-ack work is wrapped in Runnables and
 * handed to pupNetwork().post. A report-exception ping drains pending device exceptions into
 * alarms. Acknowledging such an alarm sends the transaction number back to the device before it is
 * acknowledged locally.
 */
package com.tridium.aapup;

import com.tridium.aapup.datatypes.BDownloadRegionParams;
import com.tridium.aapup.datatypes.BPupPointDiscoveryConfig;
import com.tridium.aapup.datatypes.BUploadRegionParams;
import com.tridium.aapup.enums.BPingMessageSelectionEnum;
import com.tridium.aapup.enums.BPupPeerTypeEnum;
import com.tridium.aapup.job.BPupDiscoverPointsJob;
import com.tridium.aapup.job.BPupDownloadRegionJob;
import com.tridium.aapup.job.BPupLearnRegionsJob;
import com.tridium.aapup.job.BPupUploadRegionJob;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupAcknowledgeTransactionMessage;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupFreeRegionMessage;
import com.tridium.aapup.messages.PupHelloMessage;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupReadAttributeMessage;
import com.tridium.aapup.messages.PupReportExceptionMessage;
import com.tridium.aapup.messages.PupReportExceptionResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTimeSyncMessage;
import com.tridium.aapup.point.BPupPointDeviceExt;
import com.tridium.basicdriver.BBasicDevice;

import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 *  BPupDevice is a device on a PUP network.
 *
 */
public class BPupDevice
  extends BBasicDevice
  implements AaPupConst, BIAlarmSource
{
/*-  class BPupDevice properties  -*/

  /**
   * Slot for the {@code unitNumber} property.
   * @see #getUnitNumber
   * @see #setUnitNumber
   */
  public static final Property unitNumber = newProperty(0, 0, BFacets.makeInt(0, 65535));

  /**
   * Get the {@code unitNumber} property.
   * @see #unitNumber
   */
  public int getUnitNumber() { return getInt(unitNumber); }

  /**
   * Set the {@code unitNumber} property.
   * @see #unitNumber
   */
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

  /**
   * Slot for the {@code manufacturer} property.
   * @see #getManufacturer
   * @see #setManufacturer
   */
  public static final Property manufacturer = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the {@code manufacturer} property.
   * @see #manufacturer
   */
  public int getManufacturer() { return getInt(manufacturer); }

  /**
   * Set the {@code manufacturer} property.
   * @see #manufacturer
   */
  public void setManufacturer(int v) { setInt(manufacturer, v, null); }

  /**
   * Slot for the {@code controllerType} property.
   * @see #getControllerType
   * @see #setControllerType
   */
  public static final Property controllerType = newProperty(Flags.READONLY, -1, null);

  /**
   * Get the {@code controllerType} property.
   * @see #controllerType
   */
  public int getControllerType() { return getInt(controllerType); }

  /**
   * Set the {@code controllerType} property.
   * @see #controllerType
   */
  public void setControllerType(int v) { setInt(controllerType, v, null); }

  /**
   * Slot for the {@code serialNumber} property.
   * @see #getSerialNumber
   * @see #setSerialNumber
   */
  public static final Property serialNumber = newProperty(Flags.READONLY, 0, null);

  /**
   * Get the {@code serialNumber} property.
   * @see #serialNumber
   */
  public int getSerialNumber() { return getInt(serialNumber); }

  /**
   * Set the {@code serialNumber} property.
   * @see #serialNumber
   */
  public void setSerialNumber(int v) { setInt(serialNumber, v, null); }

  /**
   * Slot for the {@code controllerDescription} property.
   * @see #getControllerDescription
   * @see #setControllerDescription
   */
  public static final Property controllerDescription = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code controllerDescription} property.
   * @see #controllerDescription
   */
  public String getControllerDescription() { return getString(controllerDescription); }

  /**
   * Set the {@code controllerDescription} property.
   * @see #controllerDescription
   */
  public void setControllerDescription(String v) { setString(controllerDescription, v, null); }

  /**
   * Slot for the {@code peerType} property.
   * @see #getPeerType
   * @see #setPeerType
   */
  public static final Property peerType = newProperty(Flags.READONLY, BPupPeerTypeEnum.slave, null);

  /**
   * Get the {@code peerType} property.
   * @see #peerType
   */
  public BPupPeerTypeEnum getPeerType() { return (BPupPeerTypeEnum)get(peerType); }

  /**
   * Set the {@code peerType} property.
   * @see #peerType
   */
  public void setPeerType(BPupPeerTypeEnum v) { set(peerType, v, null); }

  /**
   * Slot for the {@code allowTokenPassingToThisDevice} property.
   * @see #getAllowTokenPassingToThisDevice
   * @see #setAllowTokenPassingToThisDevice
   */
  public static final Property allowTokenPassingToThisDevice = newProperty(0, true, null);

  /**
   * Get the {@code allowTokenPassingToThisDevice} property.
   * @see #allowTokenPassingToThisDevice
   */
  public boolean getAllowTokenPassingToThisDevice() { return getBoolean(allowTokenPassingToThisDevice); }

  /**
   * Set the {@code allowTokenPassingToThisDevice} property.
   * @see #allowTokenPassingToThisDevice
   */
  public void setAllowTokenPassingToThisDevice(boolean v) { setBoolean(allowTokenPassingToThisDevice, v, null); }

  /**
   * Slot for the {@code version} property.
   * @see #getVersion
   * @see #setVersion
   */
  public static final Property version = newProperty(Flags.READONLY, false,
      BFacets.makeBoolean("version 8 supported", "version 8 not supported"));

  /**
   * Get the {@code version} property.
   * @see #version
   */
  public boolean getVersion() { return getBoolean(version); }

  /**
   * Set the {@code version} property.
   * @see #version
   */
  public void setVersion(boolean v) { setBoolean(version, v, null); }

  /**
   * Slot for the {@code pingMessageType} property.
   * @see #getPingMessageType
   * @see #setPingMessageType
   */
  public static final Property pingMessageType = newProperty(0, BPingMessageSelectionEnum.reportExceptionMessage, null);

  /**
   * Get the {@code pingMessageType} property.
   * @see #pingMessageType
   */
  public BPingMessageSelectionEnum getPingMessageType() { return (BPingMessageSelectionEnum)get(pingMessageType); }

  /**
   * Set the {@code pingMessageType} property.
   * @see #pingMessageType
   */
  public void setPingMessageType(BPingMessageSelectionEnum v) { set(pingMessageType, v, null); }

  /** Slot for the {@code nativeAlarmSourceInfo} property. */
  public static final Property nativeAlarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);

  /**
   * Read once in started() to build alarmSupport, which every alarm raised or acknowledged by this
   * device goes through.
   */
  public BAlarmSourceInfo getNativeAlarmSourceInfo() { return (BAlarmSourceInfo)get(nativeAlarmSourceInfo); }

  public void setNativeAlarmSourceInfo(BAlarmSourceInfo v) { set(nativeAlarmSourceInfo, v, null); }

/*- regions -*/
  public static final Property regions = newProperty(Flags.TRANSIENT | Flags.HIDDEN, new BPupRegionsFolder(), null);
  /**
   * Flagged transient and hidden, so the regions folder is neither persisted with the station nor
   * shown by default.
   */
  public BPupRegionsFolder getRegions() { return (BPupRegionsFolder)get(regions); }
  public void setRegions(BPupRegionsFolder v) { set( regions, v, null); }

/*- points -*/
  public static final Property points = newProperty(0, new BPupPointDeviceExt(), null);
  /**
   * Device extension that holds this device's proxy points.
   */
  public BPupPointDeviceExt getPoints() { return (BPupPointDeviceExt)get(points); }
  public void setPoints(BPupPointDeviceExt v) { set( points, v, null); }

/*- splFile -*/
  public static final Property splFile = newProperty(Flags.HIDDEN, BOrd.make("local:|file:/default.plb"), null);
  /**
   * Hidden ord whose default points at a local file; no code in this class reads it.
   */
  public BOrd getSplFile() { return (BOrd)get(splFile); }
  public void setSplFile(BOrd v) { set( splFile, v, null); }

/*- allowTimeSync -*/
  /** Slot for the {@code allowTimeSync} property. */
  public static final Property allowTimeSync = newProperty(0, true, null);


  /**
   * Checked by doSyncTime; when false, no time sync message is ever sent, including the one pingOk
   * sends on recovery.
   */
  public boolean getAllowTimeSync() { return getBoolean(allowTimeSync); }

  public void setAllowTimeSync(boolean v) { setBoolean(allowTimeSync, v, null); }

/*-  class BPupDevice actions  -*/
  //////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////

  /** Slot for the {@code submitPointDiscoveryJob} action. */
  public static final Action submitPointDiscoveryJob = newAction(Flags.HIDDEN, new BPupPointDiscoveryConfig(), null);

  /**
   * Invokes the action, whose handler doSubmitPointDiscoveryJob returns the ord of the submitted
   * discovery job.
   */
  public BOrd submitPointDiscoveryJob(BPupPointDiscoveryConfig params) { return (BOrd)invoke(submitPointDiscoveryJob, params, null); }

/*-  learnRegions action  -*/

  public static final Action submitLearnRegionsJob = newAction(Flags.HIDDEN, BInteger.make(-1), null);

  /**
   * The BInteger (default -1) reaches doSubmitLearnRegionsJob and is passed to BPupLearnRegionsJob
   * as a plain int.
   */
  public BOrd submitLearnRegionsJob(BInteger params) { return (BOrd)invoke(submitLearnRegionsJob, params, null); }

/*-  downloadSpl action  -*/

  public static final Action submitDownloadSplJob = newAction(Flags.HIDDEN, new BDownloadRegionParams(), null);

  /**
   * The handler returns a null ord and submits nothing when params is null.
   */
  public BOrd submitDownloadSplJob(BDownloadRegionParams params) { return (BOrd)invoke(submitDownloadSplJob, params, null); }

/*-  uploadRegion action  -*/

  public static final Action submitUploadRegionJob = newAction(Flags.HIDDEN, new BUploadRegionParams(), null);

  /**
   * Like the download action, a null params yields a null ord and no job.
   */
  public BOrd submitUploadRegionJob(BUploadRegionParams params) { return (BOrd)invoke(submitUploadRegionJob, params, null); }

/*-  genTestAlm action  -*/

  /** Slot for the {@code genTestAlm} action. */
  public static final Action genTestAlm = newAction(Flags.HIDDEN, null);

  //@ bajadoc - doGenTestAlm
  public void genTestAlm() { invoke(genTestAlm, null, null); }

/*- syncTime -*/
  public static final Action syncTime = newAction(0, null);

  //@ bajadoc - doSyncTime
  public void syncTime() { invoke(syncTime, null, null); }

/*-  free region  -*/

  public static final Action freeRegion = newAction(Flags.HIDDEN, BInteger.make(-1), null);

  /**
   * Handled by doFreeRegion, which sends a free-region message with its flag set to true on a
   * posted Runnable.
   */
  public void freeRegion(BInteger regionNum) { invoke(freeRegion, regionNum, null); }

/*-  unlock region  -*/

  public static final Action unlockRegion = newAction(Flags.HIDDEN, BInteger.make(-1), null);

  /**
   * Handled by doUnlockRegion, which sends the same free-region message type but with the flag
   * false.
   */
  public void unlockRegion(BInteger regionNum) { invoke(unlockRegion, regionNum, null); }

/*-  readDeviceValues action  -*/

  public static final Action readDeviceValues = newAction(0, null);

  /**
   * Also invoked from started() and whenever unitNumber changes while running.
   */
  public void readDeviceValues() { invoke(readDeviceValues, null, null); }

/*-  class BPupDevice topics  -*/

  /** Slot for the {@code regionChanged} topic. */
  public static final Topic regionChanged = newTopic(0, null);

  /**
   * Fired with an empty string after each free or unlock attempt, so listeners only learn that a
   * region may have changed, not which one.
   */
  public void fireRegionChanged(BValue event) { fire(regionChanged, event, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupDevice.class);

  /**
   * Hides the inherited upload and download slots; region transfers go through the hidden submit
   * actions instead.
   */
  public BPupDevice()
  {
    setFlags(upload, Flags.HIDDEN);
    setFlags(download, Flags.HIDDEN);
  }
  
  /**
   * Registration in the peer list needs both this device's flag and the network's token-passing
   * setting. oldUnitNumber is captured here so that a later unit-number change removes the record
   * that was actually added. readDeviceValues runs last, after alarmSupport exists.
   */
  public void started()
    throws Exception
  {
    super.started();
    if (getAllowTokenPassingToThisDevice() && pupNetwork().getTokenPassConfig().getTokenPassingEnabled())
      pupNetwork().getPeerList().addRecord(getUnitNumber(), getPeerType());
    alarmSupport = new AlarmSupport(this, getNativeAlarmSourceInfo());
    oldUnitNumber = getUnitNumber();      
    readDeviceValues();
  }
  
  /**
   * Ignored until the device is running, so property loading before start neither sends messages
   * nor touches the peer list.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) 
      return;
    // A new unit number means a different physical controller, so its identity values are read
    // again.
    if (property == unitNumber)
      readDeviceValues();
    // Re-registers the peer record. For example, changing the unit from 5 to 7 removes record 5,
    // sets oldUnitNumber to 7, then adds record 7 with the current peer type. A peer type learned
    // by doReadDeviceValues also comes through this path.
    if (property == unitNumber || property == peerType)
    {
      // The record is removed even when token passing is off, so no stale entry survives under the
      // old number.
      pupNetwork().getPeerList().removeRecord(oldUnitNumber);
      oldUnitNumber = getUnitNumber();
      if (getAllowTokenPassingToThisDevice() && pupNetwork().getTokenPassConfig().getTokenPassingEnabled())
        pupNetwork().getPeerList().addRecord(getUnitNumber(), getPeerType());
    }
    // Turning the flag on adds the record only if the network has token passing enabled. Turning
    // it off removes the record under the current unit number.
    if (property == allowTokenPassingToThisDevice)
    {
      if (getAllowTokenPassingToThisDevice())
      {
        if (pupNetwork().getTokenPassConfig().getTokenPassingEnabled())
          pupNetwork().getPeerList().addRecord(getUnitNumber(), getPeerType());
      }
      else
        pupNetwork().getPeerList().removeRecord(getUnitNumber());
    }
  }
  
  /**
   * Removes the peer record under the current unit number after the base class stops the device.
   */
  public void stopped()
    throws Exception
  {
    super.stopped();
    pupNetwork().getPeerList().removeRecord(getUnitNumber());      
  }

  /**
   * Declares BPupNetwork as the network type this device belongs under; pupNetwork() relies on
   * that when it casts.
   */
  public Type getNetworkType()
  {
    return BPupNetwork.TYPE;
  }

  /**
   * Casts the parent network; every send, post, logger and peer-list call in this class goes
   * through it.
   */
  public BPupNetwork pupNetwork()
  {
    return (BPupNetwork)getNetwork();
  }

  /**
   * All logging shares the network's logger, so its level controls the output for every device on
   * that network.
   */
  public Logger getPupLog() { return pupNetwork().getPupLog();}
  
  /**
   * Builds a discovery job for this device with the given config and returns the ord from
   * submit(cx).
   */
  public BOrd doSubmitPointDiscoveryJob(BPupPointDiscoveryConfig params, Context cx)
  {
    return new BPupDiscoverPointsJob(this, params).submit(cx);
  }
  
  /**
   * The integer from the action argument is handed to the learn-regions job unchanged, including
   * the default -1.
   */
  public BOrd doSubmitLearnRegionsJob(BInteger unit, Context cx)
  {
    return new BPupLearnRegionsJob(this, unit.getInt()).submit(cx);
  }
  
  /**
   * A null params returns null without creating a job; otherwise the job is submitted with a null
   * context.
   */
  public BOrd doSubmitDownloadSplJob(BDownloadRegionParams params)
  {
    if (params == null)
      return null;
    return new BPupDownloadRegionJob(this, params).submit(null);
  }
  
  public BOrd doSubmitUploadRegionJob(BUploadRegionParams params)
  {
    if (params == null)
      return null;
    return new BPupUploadRegionJob(this, params).submit(null);
  }

  /**
   * Picks the ping request from the pingMessageType ordinal. Ordinal 0 is report exception, 1 is
   * hello and 2 is a read attribute. Any other ordinal fails the ping. Each branch checks the
   * reply in the same order: null means no response, then the checksum, then the responding unit
   * number, then the response type. Only the expected type calls pingOk.
   */
  public void doPing()
  {
    getPupLog().fine("doPing "+getUnitNumber());
    switch (getPingMessageType().getOrdinal())
    {
      case 1 : // hello message
      {
        PupHelloMessage req = new PupHelloMessage(getUnitNumber());
        PupResponse rsp;
        // A null result from sendSync is treated below as no response at all.
        rsp = (PupResponse)pupNetwork().sendSync(req) ;
      
        if (rsp != null)
        {
          if (rsp.getIn().verifyChecksum())
          {
            // A reply from another unit fails the ping, even though its checksum was good.
            if (rsp.getIn().getUnitNumber() != getUnitNumber())
            {
              getPupLog().severe("Ping: Request to unit "+getUnitNumber()+
                       " but received from "+rsp.getIn().getUnitNumber());
              pingFail("Requested unit "+getUnitNumber()+" but received "+
                          rsp.getIn().getUnitNumber());
              return;
            }          
            getPupLog().fine("Read Succeeded!");
            // A hello ping only counts as successful when the device answers with a plain
            // acknowledge.
            if (rsp instanceof PupAckResponse)
            {
              getPupLog().fine("ping " + getUnitNumber());
              pingOk();
              return;
            }
            else
            {
              getPupLog().fine("Received invalid message type pinging "+getUnitNumber());
              pingFail("invalid message type");
              return;
            }          
          }
          else  // checksum error
          {
            getPupLog().fine("Checksum Error pinging "+getUnitNumber());
            pingFail("Bad Checksum");
            return;
          }
        }
        else  // no response
        {
          getPupLog().fine("Ping Failed - no response pinging "+getUnitNumber());
          pingFail("No Response");
          return;
        }
      }
      case 0 : // report exception message
      {
        // Polls repeatedly: each report-exception reply with a nonzero transaction number becomes
        // an alarm, then the device is asked again. A transaction number of 0 ends the loop with
        // pingOk. For example, replies with transactions 12, 13, then 0 raise two alarms and then
        // mark the ping good. A failure partway through still leaves any alarms already raised.
        boolean moreExceptions = true;
        while (moreExceptions)
        {
          PupReportExceptionMessage req = new PupReportExceptionMessage(getUnitNumber());
          PupResponse rsp;
          rsp = (PupResponse)pupNetwork().sendSync(req) ;
        
          if (rsp != null)
          {
            if (rsp.getIn().verifyChecksum())
            {
              if (rsp.getIn().getUnitNumber() != getUnitNumber())
              {
                getPupLog().severe("Ping: Request to unit "+getUnitNumber()+
                         " but received from "+rsp.getIn().getUnitNumber());
                pingFail("Requested unit "+getUnitNumber()+" but received "+
                            rsp.getIn().getUnitNumber());
                return;
              }
              getPupLog().severe("Read Succeeded!");
              if (rsp instanceof PupReportExceptionResponse)
              {
                PupReportExceptionResponse excRsp = (PupReportExceptionResponse)rsp;
                getPupLog().severe("ping "+getUnitNumber()+":transaction = "+excRsp.getTransactionNumber());
                // Transaction 0 is the only reply that ends the loop successfully.
                if (excRsp.getTransactionNumber() == 0)
                {
                  moreExceptions = false;
                  pingOk();
                  return;
                }
                else
                {
                  // Raises an off-normal alarm or a return-to-normal, depending on the response,
                  // before the next poll.
                  generateAlarm(excRsp);
                }
              }
              else if (rsp instanceof PupErrorResponse)
              {
                PupErrorResponse errRsp = (PupErrorResponse)rsp;
                getPupLog().fine("Received error response pinging "+getUnitNumber());
                // The device's own error text becomes the ping failure reason.
                pingFail(errRsp.getError());
                return;
              }
              else
              {
                getPupLog().fine("Received invalid message type pinging "+getUnitNumber());
                pingFail("invalid message type");
                return;
              }          
            }
            else  // checksum error
            {
              getPupLog().fine("Checksum Error pinging "+getUnitNumber());
              pingFail("Bad Checksum");
              return;
            }
          }
          else  // no response
          {
            getPupLog().fine("Ping Failed - no response pinging "+getUnitNumber());
            pingFail("No Response");
            return;
          }
        }
        return;
      }
      case 2 : // read attribute message
      {
        // Reads attribute "ID" on channel 0xFF00. Any numeric data reply counts as alive, whatever
        // its value.
        PupReadAttributeMessage attreq = new PupReadAttributeMessage(getUnitNumber(), 0xFF00, "ID");
        PupResponse attrsp;
        attrsp = (PupResponse)pupNetwork().sendSync(attreq) ;
      
        if (attrsp != null)
        {
          if (attrsp.getIn().verifyChecksum())
          {
            if (attrsp.getIn().getUnitNumber() != getUnitNumber())
            {
              getPupLog().severe("Ping: Request to unit "+getUnitNumber()+
                       " but received from "+attrsp.getIn().getUnitNumber());
              pingFail("Requested unit "+getUnitNumber()+" but received "+
                          attrsp.getIn().getUnitNumber());
              return;
            }          
            getPupLog().fine("Read Succeeded!");
            if (attrsp instanceof PupNumericDataResponse)
            {
              getPupLog().fine("ping "+getUnitNumber());
              pingOk();
              return;
            }
            else if (attrsp instanceof PupErrorResponse)
            {
              PupErrorResponse errRsp = (PupErrorResponse)attrsp;
              getPupLog().fine("Received error response pinging "+getUnitNumber());
              pingFail(errRsp.getError());
              return;
            }
            else
            {
              getPupLog().fine("Received invalid message type pinging "+getUnitNumber());
              pingFail("invalid message type");
              return;
            }          
          }
          else  // checksum error
          {
            getPupLog().fine("Checksum Error pinging "+getUnitNumber());
            pingFail("Bad Checksum");
            return;
          }
        }
        else  // no response
        {
          getPupLog().fine("Ping Failed - no response pinging "+getUnitNumber());
          pingFail("No Response");
          return;
        }
      }
      default :
      {
        pingFail("no message type for ping");
        return;
      }
    }
  }
  
  /**
   * When the device was down, recovery first pushes the current time (if allowed) and queues a
   * fresh read of device values. The check runs before super.pingOk(), so it sees the status from
   * before this successful ping.
   */
  public void pingOk()
  {
    if (isDown())
    {
      doSyncTime();
      doReadDeviceValues();
    }
    super.pingOk();
  }
  
  /** Action handler for genTestAlm. */
  public void doGenTestAlm()
  {
    // Builds a report-exception response from its test constructor, prints it and its calculated
    // checksum to standard output, then passes it through the same generateAlarm path used for
    // real device exceptions.
    System.out.println("new test alarm");
    boolean test = true;
    PupReportExceptionResponse rsp = new PupReportExceptionResponse(test);
    System.out.println(rsp);
    System.out.println("calculated checksum:"+rsp.getIn().getCalculatedChecksum());
    generateAlarm(rsp);
  }
  
  /**
   * Sends the current station time with the network's holiday flag. The reply from sendSync is not
   * examined.
   */
  public void doSyncTime()
  {
    if (getAllowTimeSync())
    {
      getPupLog().fine("doSyncTime");
      PupTimeSyncMessage req = new PupTimeSyncMessage(getUnitNumber(), BAbsTime.now());
      req.setHoliday(pupNetwork().getHoliday().getBoolean());
      pupNetwork().sendSync(req);
    }
  }
  
  /**
   * The region number is read on the calling thread, and the message is sent later from the posted
   * Runnable. A reply from the wrong unit returns before regionChanged fires. A null reply is
   * logged as a failure and still fires the topic.
   */
  public void doUnlockRegion(final BInteger bregion)
  {
    final int region = bregion.getInt();
    getPupLog().fine("doUnlockRegion:"+bregion.getInt());
    Runnable r = new Runnable()
    {
      public void run()
      {
        PupFreeRegionMessage msg = new PupFreeRegionMessage(getUnitNumber(), region, false);
        PupResponse rsp = null;
        rsp = (PupResponse)pupNetwork().sendSync(msg);
        // The unit check only applies when a reply exists; a null reply falls through to the
        // failure log below.
        if (rsp != null && rsp.getIn().getUnitNumber() != getUnitNumber())
        {
          getPupLog().severe("Unlock Region: Request to unit "+getUnitNumber()+
                             " but received from "+rsp.getIn().getUnitNumber());
          return;
        }
        if (rsp instanceof PupAckResponse)
        {
          getPupLog().info("successfully unlocked region "+region);
        }
        else
        {
          getPupLog().severe("unable to unlock region "+region);
        }
        fireRegionChanged(BString.make(""));
      }
    };
    pupNetwork().post(r);
  }
  
  /**
   * Sends the free-region message with its flag true. Unlike unlock, regionChanged fires in every
   * case, including no reply and a reply from the wrong unit. A null reply writes no log line.
   */
  public void doFreeRegion(final BInteger bregion)
  {
    final int region = bregion.getInt();
    getPupLog().fine("doFreeRegion:"+bregion.getInt());
    Runnable r = new Runnable()
    {
      public void run()
      {
        PupFreeRegionMessage msg = new PupFreeRegionMessage(getUnitNumber(), region, true);
        PupResponse rsp = null;
        rsp = (PupResponse)pupNetwork().sendSync(msg);
        if (rsp != null)
        {
          if (rsp.getIn().getUnitNumber() != getUnitNumber())
          {
            getPupLog().severe("Free Region: Request to unit "+getUnitNumber()+
                               " but received from "+rsp.getIn().getUnitNumber());
          }
          else if (rsp instanceof PupAckResponse)
          {
            getPupLog().info("successfully freed region "+region);
          }
          else
          {
            getPupLog().severe("unable to free region "+region);
          }
        }
        fireRegionChanged(BString.make(""));
      }
    };
    pupNetwork().post(r);
  }

  /**
   * Runs four attribute reads in order on a posted Runnable: controller type "CT", manufacturer
   * "CM", serial number "SN" and peer type "TP". The order matters, because the serial-number
   * channel and the controller description both depend on the earlier results. Each failed read
   * stores a default: -1 for controller type and manufacturer, 0 for the serial number, slave for
   * the peer type.
   */
  public void doReadDeviceValues()
  {
    getPupLog().fine("doReadDeviceValues:"+getUnitNumber());
    Runnable r = new Runnable()
    {
      public void run()
      {
        PupResponse rsp = null;
        // Controller type is read first because the serial-number request below chooses its
        // channel from it.
        rsp = (PupResponse)pupNetwork().sendSync(new PupReadAttributeMessage(getUnitNumber(), 0xFF00, "CT"));
        if (rsp == null)
        {
          getPupLog().severe("unit "+getUnitNumber()+":no response while determining controller type, defaulting to -1");
          setControllerType(-1);
        }
        else if (!rsp.getIn().verifyChecksum())
        {
          getPupLog().severe("unit "+getUnitNumber()+":checksum error while determining controller type, defaulting to -1");
          setControllerType(-1);
        }
        else if (rsp.getIn().getUnitNumber() != getUnitNumber())
        {
          getPupLog().severe("unit "+getUnitNumber()+":while determining controller type, "+
                              "responding unit number "+rsp.getIn().getUnitNumber()+" does not equal requested unit number "+
                              getUnitNumber());
          setControllerType(-1);
        }
        else if (rsp instanceof PupNumericDataResponse)
        {
          PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
          // The numeric reply is stored as an int and kept in the controllerType property, which
          // later steps read back.
          setControllerType((int)dataRsp.getDouble().getInt());
          getPupLog().info("unit "+getUnitNumber()+":controller type = "+getControllerType());
        }
        else
        {
          getPupLog().severe("unit "+getUnitNumber()+":invalid response type determining controller type, defaulting to -1");
          setControllerType(-1);
        }
        
        rsp = (PupResponse)pupNetwork().sendSync(new PupReadAttributeMessage(getUnitNumber(), 0xFF00, "CM"));
        if (rsp == null)
        {
          getPupLog().severe("unit "+getUnitNumber()+":no response while determining manufactuer, defaulting to -1");
          setManufacturer(-1);
        }
        else if (!rsp.getIn().verifyChecksum())
        {
          getPupLog().severe("unit "+getUnitNumber()+":checksum error while determining manufactuer, defaulting to -1");
          setManufacturer(-1);
        }
        else if (rsp.getIn().getUnitNumber() != getUnitNumber())
        {
          getPupLog().severe("unit "+getUnitNumber()+":while determining manuf, "+
                              "responding unit number "+
                              rsp.getIn().getUnitNumber()+" does not equal requested unit number "+
                              getUnitNumber());
          setManufacturer(-1);
        }
        else if (rsp instanceof PupNumericDataResponse)
        {
          PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
          // A failure here leaves manufacturer at -1, which is then passed to the description
          // lookup below.
          setManufacturer(dataRsp.getDouble().getInt());
          getPupLog().info("device "+getUnitNumber()+" manufacturer = "+
                                                getManufacturer());
        }
        else
        {
          getPupLog().severe("warning - "+getUnitNumber()+":unable to determine manufacturer, defaulting to -1");
          setManufacturer(-1);
        }
        // controller types below 100 report the serial number on a different channel
        int infoChannel = getControllerType() < 100 ? 0x8000 : 0xFF00;
        // With the default -1 from a failed type read, the check -1 < 100 holds, so the serial
        // number is requested on 0x8000. A controller type of 150 would use 0xFF00 instead.
        rsp = (PupResponse)pupNetwork().sendSync(new PupReadAttributeMessage(getUnitNumber(), infoChannel, "SN"));
        if (rsp == null)
        {
          getPupLog().severe("unit "+getUnitNumber()+":no response while determining sn, defaulting to 0");
          setSerialNumber(0);
        }
        else if (!rsp.getIn().verifyChecksum())
        {
          getPupLog().severe("unit "+getUnitNumber()+":checksum error while determining sn, defaulting to 0");
          setSerialNumber(0);
        }
        else if (rsp.getIn().getUnitNumber() != getUnitNumber())
        {
          getPupLog().severe("unit "+getUnitNumber()+":while determining sn, "+
                              "responding unit number "+
                              rsp.getIn().getUnitNumber()+" does not equal requested unit number "+
                              getUnitNumber());
          setSerialNumber(0);
        }
        else if (rsp instanceof PupNumericDataResponse)
        {
          PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
          // Keeps only the low 15 bits. For example, a reply of 0x9234 (37428) is stored as 0x1234
          // (4660).
          setSerialNumber(((int)dataRsp.getDouble().getInt())&0x7fff);
        }
        else
        {
          getPupLog().severe("warning - "+getUnitNumber()+":unable to determine serial number, defaulting to 0");
          setSerialNumber(0);
        }
        getPupLog().info("device "+getUnitNumber()+" serial number = "+
                                              getSerialNumber());

        // Looks up the description from the manufacturer and controller type just stored,
        // including any -1 defaults.
        setControllerDescription(
           pupNetwork().getControllerDescription(getManufacturer(),getControllerType()));

// Get the peer type of this device
        rsp = (PupResponse)pupNetwork().sendSync(new PupReadAttributeMessage(getUnitNumber(), 0xFF00, "TP"));
        // Setting peerType while running triggers changed(), which re-registers the peer record
        // with the learned type.
        if (rsp == null)
        {
          getPupLog().severe("unit "+getUnitNumber()+":no response while determining peer type, defaulting to slave");
          setPeerType(BPupPeerTypeEnum.slave);
        }
        else if (!rsp.getIn().verifyChecksum())
        {
          getPupLog().severe("unit "+getUnitNumber()+":checksum error while determining peer type, defaulting to slave");
          setPeerType(BPupPeerTypeEnum.slave);
        }
        else if (rsp.getIn().getUnitNumber() != getUnitNumber())
        {
          getPupLog().severe("unit "+getUnitNumber()+":while determining peer type, "+
                              "responding unit number "+
                              rsp.getIn().getUnitNumber()+" does not equal requested unit number "+
                              getUnitNumber());
          setPeerType(BPupPeerTypeEnum.slave);
        }
        else if (rsp instanceof PupNumericDataResponse)
        {
          PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
          // The numeric reply is turned into the enum through BPupPeerTypeEnum.make.
          setPeerType(BPupPeerTypeEnum.make((int)dataRsp.getDouble().getInt()));
          getPupLog().info("unit "+getUnitNumber()+":peer type = "+
                                                getPeerType());
        }
        else if (rsp instanceof PupErrorResponse)
        {
          PupErrorResponse errRsp = (PupErrorResponse)rsp;
          if (errRsp.getErrorNumber() == 0xFFFC)
          {
            // this error response is normal - default to slave
            setPeerType(BPupPeerTypeEnum.slave);
            getPupLog().info("unit "+getUnitNumber()+":peer type = "+
                                                  getPeerType());
          }
          else
          {
            // Any other error number also falls back to slave, but its number is logged.
            setPeerType(BPupPeerTypeEnum.slave);
            getPupLog().info("unit "+getUnitNumber()+":error response = "+errRsp.getErrorNumber()+" ,defaulting to slave");
          }
        }
        else
        {
          getPupLog().severe("warning - unit "+getUnitNumber()+":unable to determine peer type, defaulting to slave");
          setPeerType(BPupPeerTypeEnum.slave);
        }
      }
    };
    // All four reads run inside this Runnable, so the action returns before any property is
    // updated.
    pupNetwork().post(r);
  }
      
  /**
   * Acknowledges one native alarm at the device, then locally. Because the class is non-static,
   * getUnitNumber(), getPupLog() and alarmSupport come from the enclosing device, while the
   * request itself is addressed to source.
   */
  private class AlarmTransactionAck implements Runnable
  {
    BPupDevice source;
    BAlarmRecord alarmRecord;
    BPupNetwork basicNet;
    BRelTime responseTimeout;
    int retryCount;
    
    public AlarmTransactionAck(BPupNetwork basicNet, BAlarmRecord alarmRecord, BPupDevice source)
    {
      this.basicNet = basicNet;
      this.alarmRecord = alarmRecord;
      this.source = source;
      // Timeout and retry count are copied from the network when the ack is created, not when it
      // runs.
      responseTimeout = pupNetwork().getResponseTimeout();
      retryCount = pupNetwork().getRetryCount();
    }
    
    public void run()
    {
      if (source == null)
        return;
      BFacets alarmData = alarmRecord.getAlarmData();
      // The "transaction" facet is put there by generateAlarm; doAckAlarm only builds this
      // Runnable when the facet is present.
      BInteger transaction = (BInteger)alarmData.get("transaction");
      PupAcknowledgeTransactionMessage req = new PupAcknowledgeTransactionMessage(source.getUnitNumber(), 
                               transaction.getInt());
      // Uses the explicit timeout and retry overload of sendSync with the values captured in the
      // constructor.
      PupResponse response = (PupResponse)basicNet.sendSync(req, responseTimeout, retryCount);
      if (response == null)
      {
        getPupLog().severe("Ack Alarm: no response, unit number "+getUnitNumber());
        return;
      }
      // A reply from another unit leaves the alarm unacknowledged locally; it is logged only at
      // fine level.
      if (response.getIn().getUnitNumber() != getUnitNumber())
      {
        getPupLog().fine("Ack Alarm: Request to unit "+getUnitNumber()+
                         " but received from "+response.getIn().getUnitNumber());
        return;
      }

      if (response instanceof PupAckResponse)
      {
        try
        {
          // The local ack happens only after the device confirms it, so the local alarm state
          // follows the device.
          alarmSupport.ackAlarm(alarmRecord);
        }
        catch(Exception e)
        {
          getPupLog().severe("unable to acknowledge exception from device "+source.getUnitNumber()+
                             " ,transaction="+transaction.getInt());
        }
      }
      else if (response instanceof PupErrorResponse)
      {
        PupErrorResponse errRsp = (PupErrorResponse)response;
        // For error 0xFFFE the alarm is still acknowledged locally, because the device cannot take
        // a native ack. Any other error leaves it unacknowledged.
        if (errRsp.getErrorNumber() == 0xFFFE)
        {
          getPupLog().fine("device "+source.getUnitNumber()+" does not support native alarm ack");
          try
          {
            alarmSupport.ackAlarm(alarmRecord);
          }
          catch(Exception e)
          {
            getPupLog().severe("unable to acknowledge exception from device "+source.getUnitNumber()+
                               " ,transaction="+transaction.getInt());
          }
        }
        else
        {
          getPupLog().severe("error response acknowledging transaction from device "+source.getUnitNumber()+
                             " ,transaction="+transaction.getInt()+
                             " ,error="+errRsp.codeToString(errRsp.getErrorNumber()));
        }
      }
      else
      {
        getPupLog().severe("invalid response acknowledging transaction from device "+source.getUnitNumber()+
                           " ,transaction="+transaction.getInt());
      }
    }
  }

  /**
   * Builds the alarm data from two facets. "transaction" holds the device transaction number
   * needed later for the native ack. "msgText" summarizes the exception; for example, channel 255
   * appears as "channel:ff" because of Integer.toHexString. A return-to-normal response clears the
   * condition, and any other response raises a new off-normal alarm. Exceptions from alarmSupport
   * are printed, not rethrown, so the ping loop keeps running.
   */
  public void generateAlarm(PupReportExceptionResponse rsp)
  {
    String[] keys = new String[2];
    BIDataValue[] values = new BIDataValue[2];
    String msgText = "unit:"+getUnitNumber()+
                     " class:"+rsp.getExceptionClass()+
                     " channel:"+Integer.toHexString(rsp.getExceptionChannel())+
                     " cause:"+rsp.getCause()+
                     " desc:"+rsp.getExceptionText();
    keys[0] = "transaction";
    values[0] = BInteger.make(rsp.getTransactionNumber());
    keys[1] = "msgText";
    values[1] = BString.make(msgText);
    BFacets alarmFacets = BFacets.make(keys, values);
    try
    {
      if (rsp.isReturnToNormal())
      {
        alarmSupport.toNormal(alarmFacets, null);
      }
      else
      {
        alarmSupport.newOffnormalAlarm(alarmFacets);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Records without a "transaction" facet are passed to the base class. For records that have one,
   * the device ack is queued and false is returned at once; the local acknowledgement happens only
   * later in AlarmTransactionAck, once the device replies.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord)
  {
    getPupLog().fine("doAckAlarm:"+alarmRecord);    
    BObject transaction = alarmRecord.getAlarmFacet("transaction");
    if (transaction == null)
      return super.doAckAlarm(alarmRecord);
    else
      pupNetwork().post(new AlarmTransactionAck(pupNetwork(), alarmRecord, this));
    return BBoolean.make(false);
  } 
  
  /**
   * Unit number under which the peer record was last added, so changed() can remove it after the
   * unit number moves.
   */
  private int oldUnitNumber;
  /**
   * Created in started() from nativeAlarmSourceInfo; generateAlarm and AlarmTransactionAck both go
   * through it.
   */
  private AlarmSupport alarmSupport;
  
  /**
   * Lexicon for the "aapup" module.
   */
  public static Lexicon LEXICON = Lexicon.make("aapup");
}
