/*
 * Keeps a per-station list of install requests, each an installable paired with a listener, in the
 * device attribute "installRequests". Calls to install add requests to that list, and the list is
 * created on the first call for a station. hasStationInstallables and getStationInstallables read
 * the list. stationInstallComplete tells each request's listener in registration order and then
 * drops the attribute, so the next round for that station starts empty.
 */
package com.tridium.provisioningNiagara;

import com.tridium.install.installable.BInstallable;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.sys.Context;

/**
 * NiagaraNetworkJobOp adds NiagaraStation-level install requests.
 */
public class NiagaraNetworkJobOp extends DeviceNetworkJobOp
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public NiagaraNetworkJobOp(Context cx) { super(cx); }
  
//////////////////////////////////////////////////////////////////////////
// Interfaces
//////////////////////////////////////////////////////////////////////////

  public interface InstallListener
  {
    /**
     * This method is called when the given installable has completed
     * its installation, in the order the installables were registered.
     */
    public void installComplete(BDeviceStepDetails details, BInstallable installable, NiagaraNetworkJobOp op);
  }
  
  /** NULL listener does nothing. */
  public static final InstallListener NULL_LISTENER = (details, installable, op) -> {};
  
//////////////////////////////////////////////////////////////////////////
// Installable API
//////////////////////////////////////////////////////////////////////////
  
  public void install(BNiagaraStation station, BInstallable installable)
  {
    // NULL_LISTENER lets callers register an installable without supplying a completion callback.
    install(station, installable, NULL_LISTENER);
  }
  
  public void install(BNiagaraStation station, BInstallable installable, InstallListener listener)
  {
    // The list is stored as an untyped device attribute, so it is cast back here; the same key
    // must be used by every method below.
    List<InstallRequest> stationInstallRequests = (List<InstallRequest>)getDeviceAttribute(station, "installRequests");
    if (stationInstallRequests == null)
    {
      stationInstallRequests = new ArrayList<>();
      setDeviceAttribute(station, "installRequests", stationInstallRequests);
    }
    // Duplicates are not filtered: adding the same installable twice creates two requests and two
    // completion callbacks.
    stationInstallRequests.add(new InstallRequest(installable, listener));
  }
    
  /**
   * Return if there are station installables to perform against the given station.
   */
  public boolean hasStationInstallables(BNiagaraStation station)
  {
    // Reports true from the first install call until stationInstallComplete removes the attribute,
    // even though the list itself is never empty then.
    return getDeviceAttribute(station, "installRequests") != null;
  }
  
  /**
   * Get the installables registered for the given station.
   */
  public BInstallable[] getStationInstallables(BNiagaraStation station)
  {
    List<InstallRequest> installRequests = (List<InstallRequest>)getDeviceAttribute(station, "installRequests");
    // A station with no requests yields an empty array, never null.
    if (installRequests == null) return new BInstallable[0];
    
    BInstallable[] result = new BInstallable[installRequests.size()];
    for(int i = 0; i < installRequests.size(); ++i)
    {
      result[i] = installRequests.get(i).installable;
    }
    return result;
  }
  
  public void stationInstallComplete(BDeviceStepDetails details)
  {
    List<InstallRequest> installRequests = (List<InstallRequest>)getDeviceAttribute(details.getDevice(), "installRequests");
    if (installRequests != null)
    {
      for(InstallRequest installRequest : installRequests) 
      {
        installRequest.installComplete(details);
      }
      // The attribute is removed only after every listener has run, so a second call for the same
      // device does nothing.
      removeDeviceAttribute(details.getDevice(), "installRequests");
    }
  }
  
  protected class InstallRequest
  {
    public InstallRequest(BInstallable installable, InstallListener listener)
    {
      this.installable = installable;
      this.listener = listener;
    }
    
    public void installComplete(BDeviceStepDetails details)
    {
      // Passes the enclosing op so listeners can queue further work on the same job.
      listener.installComplete(details, installable, NiagaraNetworkJobOp.this);
    }
    
    public BInstallable installable;
    public InstallListener listener;
  }
  
}
