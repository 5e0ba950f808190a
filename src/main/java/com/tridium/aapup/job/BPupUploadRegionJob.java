/*
 * Reads a region's bytes out of a PUP device and saves them as a file through the file channel of
 * a Fox session named in the params. run resolves the session and target path, may switch to the
 * serial-number address after a hello, then reads the region in requests of up to 512 bytes into a
 * buffer of the declared region size. The file is created and written only after every read
 * succeeds, so a failed read ends the job with no file written.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BUploadRegionParams;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupHelloMessage;
import com.tridium.aapup.messages.PupReadRegionDataMessage;
import com.tridium.aapup.messages.PupRegionDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileStore;

import java.io.OutputStream;

import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPupUploadRegionJob
    extends BSimpleJob
    implements AaPupConst
{
  public Type getType()
  {
    return TYPE;
  } 
  public static final Type TYPE = Sys.loadType(BPupUploadRegionJob.class);
   
  
  /**
   * Constructor.
   */
  public BPupUploadRegionJob()
  {
  }
  
  /**
   * Constructor.
   */
  public BPupUploadRegionJob(BPupDevice device, BUploadRegionParams params)
  {
    this.device = device;
    this.params = params;
    network = device.pupNetwork();
  }
  
  /**
   * Overide the Job callback to do the works.
   */
  public void run(Context cx) throws Exception
  {
    boolean problem = true;

    if (device == null) 
    {
      throw new IllegalStateException("Must submit thru PupDevice.submitUploadRegionJob()");
    }
    
    String sessionId = params.getPostSessionId();
    // The session id from the params must name a live Fox session; its connection's file channel
    // later creates and writes the file.
    FoxSession session = Fox.getSession(sessionId);
    if (session == null) 
    {
      throw new Exception("Invalid fox session id: "+sessionId);
    }

    BFoxConnection conn = (BFoxConnection)(Object)session.conn();
    BFileChannel chan = conn.getChannels().getFileChannel();

    host = session.getRemoteHost();
    path = new FilePath(params.getPostPath());
    // When no context is given, the user is logged as unknown.
    user = (cx == null ? "unknown" : String.valueOf(cx.getUser()));
    
    logMessage("Host: "+host);
    logMessage("Path: "+path);
    logMessage("User: "+user);
    
    int regionNumber = params.getRegionNumber();

    System.out.println("uploading region number "+regionNumber);
    
    String regionName = params.getRegionName();
    int regionSize = params.getRegionSize();
    
    String errorMsg = "";

    // The buffer is sized from the params, not from the device; a region size of 0 skips the read
    // loop and produces an empty file.
    byte[] splBytes = new byte[regionSize];
    
    int address = device.getUnitNumber();  // replaced by the serial-number address if the device answers there

    if (!isAlive())
    {
      return;
    }

    logMessage("Preparing to upload region " + params.getRegionName() + " to file " + params.getPostPath());
    progress(0);

    // -- send a hello message to the serial-number address; if the device
    // -- answers there, use that address instead of the unit number.

    PupResponse rsp = (PupResponse)network.sendSync(new 
                                                        PupHelloMessage((device.getSerialNumber() | 0x8000)));
    // An acknowledged hello at the serial number with bit 15 set switches every read to that
    // address; any other outcome keeps the unit number.
    if (rsp != null && rsp.getIn().verifyChecksum())
    {
      if (rsp instanceof PupAckResponse)
      {
	address = device.getSerialNumber() | 0x8000;
      }
    }

    
    int bytesRead = 0;
    int offset = 0;
    // Advances by the number of bytes actually returned, so short replies are followed by further
    // reads. A reply carrying 0 bytes fails the job.
    while (offset < regionSize)
    {
      problem = true;

      // For a 1200-byte region with full replies, the reads cover 512 bytes at 0, 512 at 512 and
      // 176 at 1024.
      int bytesToRead = regionSize - offset;
      if (bytesToRead > 512)
        bytesToRead = 512;
      
      // Each read waits three times the network's response timeout and passes the network's retry
      // count.
      rsp = (PupResponse)network.sendSync
            (new PupReadRegionDataMessage(address, regionNumber, offset, bytesToRead), 
                BRelTime.make((network.getResponseTimeout().getMillis() * 3)), network.getRetryCount());
      
      if (rsp != null)
      {
        if (rsp.getIn().verifyChecksum())
        {
          if (rsp instanceof PupRegionDataResponse)
          {
            PupRegionDataResponse regRsp = (PupRegionDataResponse)rsp;

            System.out.println("  --regRsp.getBytes().length:"+regRsp.getBytes().length);
            System.out.println("  --regRsp.getOffset():"+regRsp.getOffset());
            bytesRead = regRsp.getBytes().length;
            
            try
            {
              // Bytes are placed at the offset echoed in the reply, while the loop advances its
              // own offset by the count received; reply data that would run past the buffer throws
              // here and fails the job.
              System.arraycopy(regRsp.getBytes(), 0, splBytes, regRsp.getOffset(), bytesRead);
              problem = (bytesRead == 0);
              
              offset += bytesRead;
            }
            catch (Exception e)
            {
              System.out.println("failed arraycopy");
              e.printStackTrace();

        failed(new Throwable("error writing region data: " + errorMsg));
        return;
            }
          }
          // For a data reply this branch sets errorMsg but leaves problem alone, since problem was
          // already decided by the byte count.
          if (rsp instanceof PupErrorResponse)
          {
            PupErrorResponse errRsp = (PupErrorResponse)rsp;
            errorMsg = errRsp.getError();
          }
          else
          {
            errorMsg = "incorrect response message type";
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
      // The job ends on the first missing, bad-checksum, non-data or empty reply, before anything
      // is written to the file.
      if (problem)
      {
        failed(new Throwable("error writing region data: " + errorMsg));
        return;
      }
    }
    
    progress(90);
    
    logMessage("finished uploading region:" +regionNumber+"(" +regionName+")");
    
    // The file is created at the requested path before a stream is opened on it; the stream is
    // closed even if the write throws.
    chan.makeFile(null, path);
      
    OutputStream out = chan.write(new BFoxFileStore(null, path)); 
    // write even zero length bytes
    try
    {
      out.write(splBytes);
    }
    finally
    {
      out.close();
    }
    
    logMessage("saved region:" +regionNumber+"(" +regionName+") to file ");
    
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
         // The network log's severity is set to 1 for this one message and then restored, leaving
         // its configured level unchanged.
         int severity = network.getLog().getSeverity(); 
         network.getLog().setSeverity(1); 
         network.getLog().message("Upload Region Job:" + message); 
         network.getLog().setSeverity(severity); 
    }
  }

  /**
   * Set at the start of run from the session, params and context, and used only for logging.
   */
  String host;
  FilePath path;
  String user;
  
  private BPupNetwork network;
  private BPupDevice device;
  private BUploadRegionParams params;
}
