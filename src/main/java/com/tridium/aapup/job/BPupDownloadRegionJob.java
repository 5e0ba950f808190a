/*
 * Downloads a binary image into a newly created named region of a PUP device, as a background job.
 * run loads the bytes, may switch to the serial-number address after a hello, and creates a region
 * sized to the image. It then writes the image in chunks sized from the buffer the device reports,
 * frees the region and fires the device's region-changed topic. A missing, bad-checksum or
 * unexpected reply at any stage ends the job through failed and sends no further messages.
 * Progress moves through 10, 90 and 100 across those stages.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BDownloadRegionParams;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupCreateNamedRegionMessage;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupFreeRegionMessage;
import com.tridium.aapup.messages.PupHelloMessage;
import com.tridium.aapup.messages.PupRegionNameResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupWriteRegionDataMessage;
import com.tridium.aapup.util.AaPupSplUtil;

import java.io.IOException;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBlob;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPupDownloadRegionJob
    extends BSimpleJob
    implements AaPupConst
{
  public Type getType()
  {
    return TYPE;
  } 
  public static final Type TYPE = Sys.loadType(BPupDownloadRegionJob.class);
   
  
  /**
   * Constructor.
   */
  public BPupDownloadRegionJob()
  {
  }
  
  /**
   * Constructor.
   */
  public BPupDownloadRegionJob(BPupDevice device, BDownloadRegionParams params)
  {
    this.device = device;
    this.params = params;
    // The network is taken from the device, so this constructor needs a non-null device; the
    // no-argument constructor leaves device, params and the network all null.
    _network = device.pupNetwork();
  }
  
  /**
   * Overide the Job callback to do the works.
   */
  public void run(Context cx) throws Exception
  {
    boolean problem = true;
    
    if (device == null) 
    {
      throw new IllegalStateException("Must submit thru PupDevice.submitDeviceDiscoveryJob()");
    }

    // The image is read before the liveness check, so a job with neither a blob nor an ord throws
    // even if it was already cancelled.
    byte[] splBytes = getSplBytes();
    
    int regionNumber = 0;
    String regionName = "";
    int bufferSize = 0;
    String errorMsg = "";
                        
    if (!isAlive())
    {
      return;
    }

    logMessage("Creating region " + params.getRegionName() + " and will download from file " + params.getSplFile());
    
    // -- send a hello message to the serial-number address; if the device
    // -- answers there, use that address instead of the unit number.
    
    int address = device.getUnitNumber();
    // The serial number is ORed with 0x8000, setting bit 15; an acknowledged hello with a valid
    // checksum moves the create and write messages to that address, and any other outcome keeps
    // the unit number.
    PupResponse rsp = (PupResponse)_network.sendSync(new 
        PupHelloMessage((device.getSerialNumber() | 0x8000)));
    if (rsp != null && rsp.getIn().verifyChecksum())
    {
        if (rsp instanceof PupAckResponse)
        {
            address = device.getSerialNumber() | 0x8000;
        }
    }
    
    // -- create the region with the name and the size

    rsp = (PupResponse)_network.sendSync(new 
        PupCreateNamedRegionMessage(address, params.getRegionName(), params.getRegionType(),
                                                  splBytes.length));
    // Only a checksum-valid region-name reply counts; it supplies the region number used by the
    // writes and the free, and the available buffer size that sets the chunk size.
    if (rsp != null &&
        rsp.getIn().verifyChecksum())
    {
      if (rsp instanceof PupRegionNameResponse)
      {
        PupRegionNameResponse nameRsp = (PupRegionNameResponse)rsp;
        regionNumber = nameRsp.getRegionNumber();
        regionName = nameRsp.getRegionName();
        bufferSize = nameRsp.getRegionAvailableBufferSize();
        problem = false;
      }
    }
      if (problem)
      {
      failed(new Throwable("error creating region " + params.getRegionName() + " in device" + device.getUnitNumber()));
          return;
      }

    logMessage("created region " + params.getRegionName() + " in device" + device.getUnitNumber());
      progress(10);
    
    // -- write the data to the region

    bufferSize = bufferSize / 2;
    // Chunk size is half the reported buffer, capped at 512: a reported 1500 gives 750 and then
    // 512, while a reported 600 gives 300.
    if (bufferSize > 512)
      bufferSize = 512;

    // Ceiling division: a 1300-byte image with 512-byte chunks gives 2 full chunks plus a
    // remainder of 276, so 3 iterations.
    int iterations = splBytes.length / bufferSize;
    if (splBytes.length % bufferSize > 0)
      iterations++;
    
    logMessage("sending " + splBytes.length + " bytes" + ", using buffer size " + bufferSize);
    
    for(int i=0; i< iterations; i++)
    {
      problem = true;
            
      byte[] data;
      // Every chunk but a trailing partial one is full size; for 1300 bytes, i=2 gives 1536 >
      // 1300, so the last chunk is 1300 % 512 = 276 bytes copied from offset 1024.
      if ((i+1) * bufferSize <= splBytes.length)
      {
        data = new byte[bufferSize];
      }
      else
      {
        data = new byte[splBytes.length % bufferSize];
      }
      System.arraycopy(splBytes, i*bufferSize, data, 0, data.length);
      
      // Each write carries the chunk's byte offset within the image and waits three times the
      // network's response timeout.
      rsp = (PupResponse)_network.sendSync
            (new PupWriteRegionDataMessage(address, regionNumber, i * bufferSize, data), 
                BRelTime.make((_network.getResponseTimeout().getMillis() * 3)), 0);
      
      if (rsp != null)
      {
        if (rsp.getIn().verifyChecksum())
        {
          if (rsp instanceof PupAckResponse)
          {
            problem = false;
            logMessage("buffer " + i + " of size " + data.length + " sent successfully");
          }
          if (rsp instanceof PupErrorResponse)
          {
            PupErrorResponse errRsp = (PupErrorResponse)rsp;
              errorMsg = errRsp.getError();
          }
        }
        else
        {
          errorMsg = "bad checksum";
        }
      }
      else
      {
        errorMsg = "no response";
      }
      // A chunk succeeds only on a checksum-valid ack; the job stops at the first failed chunk,
      // and chunks written before it stay in the region.
      if (problem)
      {
        failed(new Throwable("error writing region data: " + errorMsg));
        return;
      }
    }
    
    progress(90);

    logMessage("finished downloading region:" +regionNumber+"(" +regionName+")");

    problem = true;
    // The free message is addressed by unit number and passes false as its last argument; its
    // reply is judged the same way as the writes.
    rsp = (PupResponse)_network.sendSync(new PupFreeRegionMessage(device.getUnitNumber(), regionNumber, false));
    if (rsp != null)
    {
      if (rsp.getIn().verifyChecksum())
      {
        if (rsp instanceof PupAckResponse)
        {
          problem = false;
        }
        if (rsp instanceof PupErrorResponse)
        {
          PupErrorResponse errRsp = (PupErrorResponse)rsp;
            errorMsg = errRsp.getError();
        }
      }
      else
      {
        errorMsg = "bad checksum";
      }
    }
    else
    {
      errorMsg = "no response";
    }
    
    if (problem)
    {
      failed(new Throwable("error unlocking region: " + errorMsg));
        return;
    }

    logMessage("unlocked region:" + regionNumber + "(" +regionName + ")");
    device.fireRegionChanged(BString.make(""));
    
    progress(100);
  }
  
  /**
   * Prefers a non-empty blob carried in the params, otherwise reads the image through the station
   * file ord, and throws IllegalStateException when neither is available. An empty blob falls
   * through to the ord.
   */
  private byte[] getSplBytes() throws IOException
  {
    BBlob blobFromClient = params.getSplBlob();
    if ((blobFromClient != null) && (blobFromClient.copyBytes().length != 0))
    {
      logMessage("file data is from blob");
      return blobFromClient.copyBytes();
    }
    
    logMessage("blob is null, checking to see if it is a station file ord");
    
    BOrd stationFileOrd = params.getSplFile();
    if (stationFileOrd != null)
    {
    logMessage("found station file ord");
      return AaPupSplUtil.getSplJavaBytes(stationFileOrd);
    }
    
    throw new IllegalStateException("Oops...forgot to pass enough info about the firmware file to station VM.");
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
    if (_network != null)
    {
         // The network log's severity is set to 1 for this one message and then restored, so its
         // configured level is unchanged afterwards.
         int severity = _network.getLog().getSeverity(); 
         _network.getLog().setSeverity(1); 
         _network.getLog().message("Download Region Job:" + message); 
         _network.getLog().setSeverity(severity); 
    }
  }
  
  
  private BPupNetwork _network;
  private BPupDevice device;
  private BDownloadRegionParams params;
}
