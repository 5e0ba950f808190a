package com.tridium.ndio.learn;

import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.NdioConstants;
import com.tridium.ndio.NdioProperties;
import com.tridium.platNdio.BNdioPlatformService;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Scans processor slots 0 to 7 on the platform service and adds an entry for each active board
 * found.
 */
public class BNdioBoardDiscoveryJob extends BSimpleJob implements NdioConstants
{

  public Type getType() { return TYPE; }    
  public static final Type TYPE = Sys.loadType(BNdioBoardDiscoveryJob.class);
  
  BNdioNetwork network;
  
  public BNdioBoardDiscoveryJob()
  {
    super();
  }

  public BNdioBoardDiscoveryJob(BNdioNetwork network)
  {
    this.network = network;
  }
  
////////////////////////////////////////////////////////////////
// Run 
////////////////////////////////////////////////////////////////
    
  public void run(Context cx) throws Exception
  {
    // The job needs the network that the non-default constructor sets; the no-argument constructor
    // leaves it null.
    if(network==null)
      throw new IllegalStateException("Must submit thru ndioNetwork.submitDiscoveryJob()");

    log().start("Board discovery");

    // clear out old entries
    removeAll();

    BNdioPlatformService platSvc = BNdioNetwork.getPlatformService();
    
    // Just in case...
    if(platSvc==null)
    {
      log().failed("Unable to find NdioPlatformService.");
      return;
    }
    
   // enumerate boards, stepping over each board's second processor
   progress(0);  
   BNdioBoardEntry board;
   int ioType, ioConfigState, configCode;
   NdioProperties props;
   // Slots are stepped by two, so i is always the first processor of a board and i+1 is its
   // possible second one.
   for (int i = 0; i < 8; i+=2)
   {
     try
     {
       ioType = platSvc.readIoType(i);
       ioConfigState = platSvc.readIoConfigState(i);
       
       // only continue if the processor interface is active
       if ((ioType != 0) && (ioConfigState != 0) && (ioConfigState != 1))
       {
         // decode config code
         configCode = platSvc.readConfigCode(i);             
         props = NdioProperties.make(configCode);
         
         // check to see if this board has multiple processors
         if (props.getMultipleProcessors())
         {
           // read the second processor
           ioType = platSvc.readIoType(i + 1);
           ioConfigState = platSvc.readIoConfigState(i + 1); 
           
           // check to see if there is a processor interface to the other processor
           if ((ioType != 0) && (ioConfigState != 0) && (ioConfigState != 1))
           {
             board = new BNdioBoardEntry(PROC_TO_IO_PORT[i]);
             log().success("Found ndio board @ io port " +(i+1));
             // Entry names are "s0", "s2", "s4" and "s6"; the log shows the 1-based port number
             // i+1.
             add("s"+i,board,1);
           }
         }
         else
         {
           // Create board entry components for matches
           board = new BNdioBoardEntry(PROC_TO_IO_PORT[i]);
           log().success("Found ndio board @ io port " +(i+1));
           add("s"+i,board,1);
         }
       }
     }
     catch(Exception e) { /*ignore exceptions. Just means we didn't find a board*/}
     // Progress after slot i: i=0 gives 12, i=6 gives 87, and the final call then sets 100.
     float val = ((i+1)/8.0f)*100;
     progress((int)(val));
   }
   
   progress(100);
   log().success("Discovery done");
  
  }
  
 
}
