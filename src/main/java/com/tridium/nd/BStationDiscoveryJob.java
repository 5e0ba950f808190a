/*
 * Runs a job that learns stations through the Fox multicast server, reports progress through the
 * rollcall callback, and adds each station found, other than the local one, as a child of the job.
 * The network must be given at construction, because the Fox service is resolved from it.
 */
package com.tridium.nd;

import com.tridium.fox.session.FoxServer;
import com.tridium.fox.session.MulticastServer;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.fox.sys.Learn;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job that discovers stations through the Fox multicast server.
 */
public class BStationDiscoveryJob 
  extends BSimpleJob
  implements MulticastServer.RollcallCallback
{  
/*+ ------------ BEGIN baja-auto-generated code ------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationDiscoveryJob.class);
  
/*+ ------------ END baja-auto-generated code -------------- +*/
  
  public BStationDiscoveryJob(BNiagaraNetwork x) { network = x; }
  public BStationDiscoveryJob() {}
  
  public void run(Context cx) throws Exception
  {
    // Only the constructor that takes a network sets this field, so a job built with the
    // no-argument constructor fails here before doing any work.
    if (network == null)
      throw new IllegalStateException(
        "Must submit through NiagaraNetwork.submitStationDiscoveryJob()");
  
    log().start("Station discovery");
    // Clears the children of any earlier run so that results do not build up.
    removeAll();
     
    String myName = Sys.getStation().getStationName();

    BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(network);
    FoxServer foxServer = foxService.getFoxServer();    
    BLearnStation[] stations = Learn.learn(foxServer.getMulticastServer(), 5000, this);
    for(int i=0; i<stations.length; ++i)
    {
      BLearnStation s = stations[i];
            
      // The match ignores case, so the local station is skipped even when the learned name differs
      // only in letter case.
      if (s.getStationName().equalsIgnoreCase(myName))
      {
        log().success("Myself: " + s);
      }
      else
      {
        log().success("Found: " + s);
        // The child name comes from the array index, so skipping the local station leaves a gap:
        // with the local station at index 1, the children are s0 and s2.
        add("s"+i, s, 1);
      }
    }
    
    // The count includes the local station, so it can be one more than the number of children
    // added.
    log().success("Discovered " + stations.length + " stations");
  }
  
  public void completed(int percentage)
  {
    progress(percentage);
  }
  
  public BIcon getIcon() { return icon; }
  public static BIcon icon = BIcon.std("find.png");
  
  BNiagaraNetwork network;

}
