package com.tridium.aapup.job;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig;
import com.tridium.aapup.enums.BPupPeerTypeEnum;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupHelloMessage;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupReadAttributeMessage;
import com.tridium.aapup.messages.PupResponse;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BPupDiscoverDevicesJob discovers PUP devices on the network.
 */
public class BPupDiscoverDevicesJob
  extends BSimpleJob
  implements AaPupConst
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  // Property "learnedDevices"

  /**Slot for the {@code learnedDevices} property.*/
  @SuppressWarnings("all")
  public static final Property learnedDevices = newProperty(0, new BFolder(), null);

  /**Get the {@code learnedDevices} property.*/
  @SuppressWarnings("all")
  public BFolder getLearnedDevices() { return (BFolder)get(learnedDevices); }

  /**Set the {@code learnedDevices} property.*/
  @SuppressWarnings("all")
  public void setLearnedDevices(BFolder v) { set(learnedDevices, v, null); }

  //endregion Property "learnedDevices"

  // Topic "deviceLearned"

  /**Slot for the {@code deviceLearned} topic.*/
  @SuppressWarnings("all")
  public static final Topic deviceLearned = newTopic(0, null);

  /**Fire an event for the {@code deviceLearned} topic.*/
  @SuppressWarnings("all")
  public void fireDeviceLearned(BValue event) { fire(deviceLearned, event, null); }

  //endregion Topic "deviceLearned"

  public static final Type TYPE = Sys.loadType(BPupDiscoverDevicesJob.class);

  /**Get the type of the job*/
  @Override
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

//region Fields
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private BPupNetwork network;
  /**
   * Both bounds are inclusive and are copied once from the discovery config when the job is built.
   */
  private int startAddress;
  private int stopAddress;
  /**
   * peerType and controllerType are reset for every scanned address, so one device's values cannot
   * carry over to the next.
   */
  private BPupPeerTypeEnum peerType;
  private int controllerType;
  /**
   * Set to -1 before each read, so -1 means the device gave no valid numeric reply.
   */
  private int manufacturer;

//endregion Fields

//region Constructors
///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public BPupDiscoverDevicesJob()
  {
  }

  /**
   * Convenience constructor
   */
  public BPupDiscoverDevicesJob(BPupNetwork net, BPupDeviceDiscoveryConfig params)
  {
    network      = net;
    startAddress = params.getStartAddress();
    stopAddress  = params.getStopAddress();
    // The search mode decides whether loop values are sent as serial numbers with the high bit set
    // or as unit numbers.
    useSerialNumber = params.getSearchBy();
  }

//endregion Constructors

//region Job run()
///////////////////////////////////////////////////////////////////////////
// Job run()
///////////////////////////////////////////////////////////////////////////

  /**
   * Run the device discovery job.
   */
  public void run( Context cx )
    throws Exception
  {
    // Only the convenience constructor sets the network, so a job built with the default
    // constructor stops here.
    if (network == null)
      throw new IllegalStateException( "Must submit thru PupNetwork.submitDeviceDiscoveryJob()");
    if (network.isFatalFault())
      throw new IllegalStateException( network.getFaultCause() );

    int retryCount = 0;
    // Each address gets a single 100 ms attempt with no retries, which keeps a wide scan short.
    BRelTime timeout = BRelTime.make(100L);

    // An inverted range ends the job with no log message and no progress report.
    if (startAddress > stopAddress) return;

    if (useSerialNumber)
      logMessage("Beginning s/n scan of serial numbers " + startAddress + " thru " + stopAddress);
    else
      logMessage("Beginning unit number scan of unit numbers " + startAddress + " thru " + stopAddress);
    for( int i = startAddress; i < stopAddress + 1; i++ )
    {
      // Checked before each address, so a cancelled job stops within one address and logs where it
      // stopped.
      if (!isAlive())
      {
        logMessage("discovery ended at " + (useSerialNumber ? "s/n " : "unit number ") + i);
        break;
      }

      // Gives a heartbeat on multiples of 1000, for example at 1000 and 2000.
      if (i % 1000 == 0)
      {
        logMessage("Scanning " + i + " and up...");  //every now and then just to give some indication discovery is still going....
      }

      // serial number addresses are flagged with the high bit
      int address = (useSerialNumber ? (i | 0x8000) : i);

      // Serial scan example: s/n 5 is sent as 5 | 0x8000 = 32773.
      peerType = BPupPeerTypeEnum.unknown;
      controllerType = 0;

      // try to open discovered device in a session
      PupAckResponse ackRsp = (PupAckResponse)network.sendSync(new PupHelloMessage(address), timeout, retryCount);
      // A null reply means nothing answered within the timeout. A reply is still only accepted
      // after the checksum check below.
      if( ackRsp != null ) //something is there but still need to qualify. may just be noise
      {
        if( ackRsp.getIn().verifyChecksum() )
        {
          logMessage("Found PUP device at "  + (useSerialNumber ? "s/n " : "unit ") + i);
          isVersion8 = ackRsp.isVersion8Supported();
  
          // The attribute reads below are sent to the unit number from the acknowledgement, not to
          // the scan address. This matters in serial-number mode.
          int unit = ackRsp.getIn().getUnitNumber();
  
          // Get manufacturer and controller type
          manufacturer = -1;
          // If there is no reply, a bad checksum or a non-numeric reply, the manufacturer stays
          // -1.
          PupResponse rsp = (PupResponse)network.sendSync( new PupReadAttributeMessage(unit, 65280, "CM"), timeout, retryCount);
          if (rsp != null && rsp.getIn().verifyChecksum())
          {
            if (rsp instanceof PupNumericDataResponse)
            {
              PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
              manufacturer = dataRsp.getDouble().getInt();
            }
          }
  
          // Stays 0 unless a numeric reply with a valid checksum arrives.
          controllerType = 0;
          rsp = (PupResponse)network.sendSync( new PupReadAttributeMessage(unit, 65280, "CT"), timeout, retryCount);
          if (rsp != null && rsp.getIn().verifyChecksum())
          {
            if (rsp instanceof PupNumericDataResponse)
            {
              PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
              controllerType = dataRsp.getDouble().getInt();
            }
          }
  
          peerType = BPupPeerTypeEnum.unknown;
           // check peer type, master or slave?
          rsp = (PupResponse)network.sendSync( new PupReadAttributeMessage(unit, 65280, "TP"), timeout, retryCount);
          if (rsp != null && rsp.getIn().verifyChecksum())
          {
  
            if (rsp instanceof PupNumericDataResponse)
            {
              PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
    
              peerType = BPupPeerTypeEnum.make(dataRsp.getDouble().getInt() );
            }
            else if (rsp instanceof PupErrorResponse)
            {
              PupErrorResponse errRsp = (PupErrorResponse)rsp;
              // This error on the peer-type read is taken to mean a slave. Any other error leaves
              // the peer type unknown.
              if (errRsp.getErrorNumber() == 65532) // 0xFFFC
              {
                peerType = BPupPeerTypeEnum.slave;
              }
            }
          }
  
  
          String description = network.getControllerDescription(manufacturer, controllerType);
  
          BPupDiscoveryDevice newDevice = new BPupDiscoveryDevice(unit, manufacturer, controllerType, description, peerType, isVersion8);
          // A null name lets the folder choose the slot name, so repeated units do not collide.
          getLearnedDevices().add(null, newDevice);
          fireDeviceLearned(newDevice);
        }
        else
        {
          logMessage("bad checksum at " + (useSerialNumber ? "s/n " : "unit ") + i + "...");
        }
      }
    
      // Send progress notification
      int progress = (int)((100.0 * (double)(i - startAddress + 1) / (double)(stopAddress - startAddress + 1)));
      // Progress counts every address, answered or not. For a range of 1 to 200, i = 50 gives 100
      // * 50 / 200 = 25.
      progress(progress);
    }
    
  }    

  //helps debugging to have this go simultaneously to job's log, and network's log (for when submitted, not run())
  private void logMessage(String message)
  {
    log().message(message);
    if (network != null)
    {
      int severity = network.getLog().getSeverity();
      // The network log's severity is raised only for this one message, then put back, so the
      // network's own setting is kept.
      network.getLog().setSeverity(1); //always log message regardless of current state
      network.getLog().message("Discover Devices Job:" + message);
      network.getLog().setSeverity(severity);
    }
  }
  boolean useSerialNumber = false;
  private boolean isVersion8 = false;
//endregion run()

}
