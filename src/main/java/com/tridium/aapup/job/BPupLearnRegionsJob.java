/*
 * Learns the regions of one PUP device as a job. A hello to the unit number yields the region
 * count, then one named-region lookup per index, sent to the serial-number address, builds a
 * record for each region. Records go into the job's learnedRegions folder and are announced one at
 * a time on regionLearned. The first missing or invalid reply fails the job and leaves the device
 * untouched.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BPupRegionRecord;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupHelloMessage;
import com.tridium.aapup.messages.PupLookupNamedRegionMessage;
import com.tridium.aapup.messages.PupRegionNameResponse;
import com.tridium.aapup.messages.PupResponse;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BPupLearnRegionsJob reads the number of regions configured in a
 * BPupDevice and learns a record for each region.
 * 
 */
public class BPupLearnRegionsJob
    extends BSimpleJob
    implements AaPupConst
{
  /**
   * Holds the learned records; run adds one child per region, in index order.
   */
  public static final Property learnedRegions = newProperty(0, new BFolder(),null);
  public BFolder getLearnedRegions() { return (BFolder)get(learnedRegions); }
  public void setLearnedRegions(BFolder v) { set(learnedRegions,v,null); }

  /**
   * Fired with each record right after it is added, so a watcher can follow results before the job
   * ends.
   */
  public static final Topic regionLearned = newTopic(0, null);
  public void fireRegionLearned(BValue event) { fire(regionLearned, event, null); }
   
  
  public Type getType()
  {
    return TYPE;
  } 
  public static final Type TYPE = Sys.loadType(BPupLearnRegionsJob.class);
   
  
  /**
   * Constructor.
   */
  public BPupLearnRegionsJob()
  {
  }
  
  /**
   * Constructor.
   */
  public BPupLearnRegionsJob(BPupDevice device, int unitNumber)
  {
    this.device = device;
    // Needs a non-null device; the no-argument constructor leaves network null, which run rejects.
    this.network = device.pupNetwork();
    this.unitNumber = unitNumber;
  }
  
  /**
   * Overide the Job callback to do the works.
   */
  public void run(Context cx) throws Exception
  {
    boolean problem = true;
    
    if (network == null) 
    {
      throw new IllegalStateException("Must submit thru PupNetwork.submitDeviceDiscoveryJob()");
    }

    PupResponse rsp;
    
    if (!isAlive())
    {
      return;
    }
                        
    logMessage("Scanning address " + unitNumber + "..." );

    // -- send a hello message to the unit number to read the
    // -- number of regions.
    
    rsp = (PupResponse)network.sendSync(new 
        PupHelloMessage(unitNumber));
    if (rsp != null &&
        rsp.getIn().verifyChecksum())
    {
      if (rsp instanceof PupAckResponse)
      {
        PupAckResponse ackRsp = (PupAckResponse)rsp;
        // numRegions is set only from a checksum-valid ack; a count of 0 skips the loop and goes
        // straight to clearing the device's regions.
        numRegions = ackRsp.getNumberOfRegions();
        problem = false;
      }
    }

    if (problem)
    {
      failed(new Throwable("error reading number of regions"));
      return;
    }

    logMessage("device " + unitNumber + " has " + numRegions + " regions");
    
    progress(10);

    int progress = 0;
       // Pauses 2 s after the hello before the lookups. An interruption ends the job with the
       // interrupt flag kept.
       try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
   String name = "";
    
    for (int i = 0; i < numRegions; i++)
    
    {

      // Spreads progress from 10 toward 100 by index: with 4 regions, i = 0..3 gives 10, 32, 55
      // and 77.
      progress = ((90 * i) / numRegions) + 10;
      progress(progress);

      problem = true;
      // Lookups go to the serial number with bit 15 set, not to the unitNumber used by the hello,
      // and ask for the region by index i.
      rsp = (PupResponse)network.sendSync(new PupLookupNamedRegionMessage(device.getSerialNumber() | 0x8000, i));
                 if (rsp != null &&
                     rsp.getIn().verifyChecksum())
                 {
                   if (rsp instanceof PupRegionNameResponse)
                   {
                     PupRegionNameResponse nameRsp = (PupRegionNameResponse)rsp;
                     problem = false;
                    
                     BPupRegionRecord rec = new BPupRegionRecord();

                     // Unit number, serial number, controller type and firmware version come from
                     // this job's fields and are the same in every record; the remaining values
                     // come from the reply.
                     rec.setUnitNumber(unitNumber);
                     rec.setSerialNumber(sn);
                     rec.setControllerType(controllerType);
                     rec.setFirmwareVersion(version);
                     
                     rec.setRegionNumber(nameRsp.getRegionNumber());
                     rec.setRegionType(nameRsp.getRegionType());
                     rec.setRegionName(name = nameRsp.getRegionName());
                     rec.setRegionSize(nameRsp.getRegionSize());
                     rec.setRegionLock(nameRsp.isLocked());
                     rec.setAvailableBufferSize(nameRsp.getRegionAvailableBufferSize());
                    
                     getLearnedRegions().add(null,rec);
                    
                     fireRegionLearned(rec);
                   }
                 }

             // Records already added stay in learnedRegions and have already been fired when a
             // later lookup fails.
             if (problem)
             {
               failed(new Throwable("error reading region name"));
             return;
            
          }

             logMessage("region:" + i + " device:"+unitNumber +" firmware:" + version + " name:"+name);
    }
    
    // Existing region children on the device are cleared only after every lookup succeeded.
    this.device.getRegions().removeAll();

    progress(100);
  }
  
  ////////////////////////////////////////////////////////////////
  //  Utility
  ////////////////////////////////////////////////////////////////

  /**
   * Send the message to the job log
   * AND
   * Send the message to the network log 
   */
  private void logMessage(String message)
  {
    log().message(message);
    if (network != null)
    {
      // The network log's severity is set to 1 for this one message and then restored to its
      // previous level.
      int severity = network.getLog().getSeverity(); 
      network.getLog().setSeverity(1); 
      network.getLog().message("Learn Regions Job:" + message); 
      network.getLog().setSeverity(severity); 
    }
  }
  
  private BPupNetwork network;
  private BPupDevice device;
  private int unitNumber;
  private int controllerType;
  private int numRegions;
  private int sn;
  private double version;
}
