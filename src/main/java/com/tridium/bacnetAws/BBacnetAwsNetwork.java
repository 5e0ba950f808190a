/*
 * Extends the Ows network into the Aws variant. It holds an Aws local device, forces Aws trend-log
 * and config extensions onto its devices, and routes communication control, reinitialize, backup
 * and restore configs to their own job classes. A license check runs from started and again at
 * each job submission, but does real work only on its first call. A failed check calls
 * configFatal, and any submission returns null while the network reports a fatal fault. A second,
 * RPC-callable entry decodes a BSON-encoded config and injects a plain password, then re-enters
 * the action path. It refuses insecure connections when the web service requires HTTPS for
 * passwords.
 */
package com.tridium.bacnetAws;

import com.tridium.bacnetAws.datatypes.BBackupConfig;
import com.tridium.bacnetAws.datatypes.BCommControlConfig;
import com.tridium.bacnetAws.datatypes.BReinitializeDeviceConfig;
import com.tridium.bacnetAws.datatypes.BRestoreConfig;
import com.tridium.bacnetAws.history.BBacnetAwsHistoryDeviceExt;
import com.tridium.bacnetAws.job.BBackupJob;
import com.tridium.bacnetAws.job.BDeviceCommControlJob;
import com.tridium.bacnetAws.job.BReinitializeDeviceJob;
import com.tridium.bacnetAws.job.BRestoreJob;
import com.tridium.bacnetOws.BBacnetOwsNetwork;
import com.tridium.box.json.BsonDecoderPlugin;

import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnetAws.config.BBacnetAwsConfigDeviceExt;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

/**
 * BacnetAwsNetwork extends BBacnetOwsNetwork
 */
public class BBacnetAwsNetwork
    extends BBacnetOwsNetwork
{
  /////////////////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////////////////
  public static final Property localDevice = newProperty(0, new BLocalBacnetAwsDevice(), null);

  /**
   * Narrows the inherited getter. The cast relies on localDevice being declared with a
   * BLocalBacnetAwsDevice default and on the typed setter below.
   */
  @Override
  public BLocalBacnetAwsDevice getLocalDevice() { return (BLocalBacnetAwsDevice)get(localDevice); }

  public void setLocalDevice(BLocalBacnetAwsDevice newLocalDevice) { set(localDevice, newLocalDevice, null); }
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAwsNetwork.class);

  
  //////////////////////////////////////////////////////////////////
  // Lifecycle
  //////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();
    // Only the first call does the lookup; every later call, including those from job submission,
    // returns at once because licenseChecked is then true.
    checkLicense();
  }
  
  /**
   * Ensure that devices have the right type of ext.
   */
  @Override
  protected void setDeviceExt(BBacnetDevice device)
  {
    // Swaps an extension only when its type is wrong. A device that already has the Aws history or
    // config extension keeps it along with its contents.
    if (!(device.getTrendLogs() instanceof BBacnetAwsHistoryDeviceExt))
    {
      device.setTrendLogs(new BBacnetAwsHistoryDeviceExt());
    }
    if (!(device.getConfig() instanceof BBacnetAwsConfigDeviceExt))
    {
      device.setConfig(new BBacnetAwsConfigDeviceExt());
    }
  }
  
//////////////////////////////////////////////////////////////////
//BacnetOwsDeviceManager actions
//////////////////////////////////////////////////////////////////

  @Override
  public BOrd doSubmitDeviceManagerJob(BValue arg, Context cx)
  {
    // Cheap after the first call, since checkLicense returns immediately once licenseChecked is
    // set.
    checkLicense();
    
    // While the network is in fatal fault, no job is created and the caller gets null instead of a
    // job ord.
    if (isFatalFault())
    {
      return null;
    }

    // Type.is also matches subtypes, so the first matching branch wins. A config that is none of
    // these four falls through to the Ows handling in the superclass.
    Type t = arg.getType();
    if (t.is(BCommControlConfig.TYPE))
    {
      return new BDeviceCommControlJob(this, (BCommControlConfig)arg).submit(cx);
    }
    
    if (t.is(BReinitializeDeviceConfig.TYPE))
    {
      return new BReinitializeDeviceJob(this, (BReinitializeDeviceConfig)arg).submit(cx);
    }
    
    if (t.is(BBackupConfig.TYPE))
    {
      return new BBackupJob(this, (BBackupConfig)arg).submit(cx);
    }
    
    if (t.is(BRestoreConfig.TYPE))
    {
      return new BRestoreJob(this, (BRestoreConfig)arg).submit(cx);
    }

    return super.doSubmitDeviceManagerJob(arg, cx);
  }
  
  @NiagaraRpc(isSecure = false, permissions = "i", transports = { @Transport(type = TransportType.box), @Transport(type = TransportType.web) })
  public BOrd doSubmitDeviceManagerJob(String valueEncoding, String password, Context cx) throws Exception
  {
    // If this is not a secure connection, refuse when the web service requires HTTPS for passwords
    if (!cx.getFacets().getb("isSecure", false))
    {
      // A missing isSecure facet counts as insecure, so only a context that explicitly marks
      // itself secure skips the HTTPS check.
      BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);
      if (webService.getRequireHttpsForPasswords())
      {
        throw new Exception("HTTPS connection required for setting passwords.");
      }
    }
    
    // All four config types handled above declare a password property. The plain password passed
    // in overwrites whatever the encoding held.
    BComplex c = BsonDecoderPlugin.unmarshal(valueEncoding).asComplex();
    c.set("password", BPassword.make(password));
    // Re-enters through the submitDeviceManagerJob action with the caller's context, which
    // dispatches to the BValue overload above and so repeats the license and fatal-fault checks.
    return (BOrd) invoke(submitDeviceManagerJob, c, cx );
  }
  //////////////////////////////////////////////////////////////////
  //Bacnet Implementation methods
  //////////////////////////////////////////////////////////////////
  @Override
  public Type getDeviceType() { return BBacnetAwsDevice.TYPE; }
  
  @Override
  public Type getDeviceFolderType() { return BBacnetAwsDeviceFolder.TYPE; }

  //////////////////////////////////////////////////////////////////
  //  Licensing
  //////////////////////////////////////////////////////////////////

  /**
   * Return the Aws license feature.
   */
  protected Feature getAwsLicenseFeature()
  {
    // Protected so a subclass can supply a different feature. A null result makes checkLicense
    // treat the network as licensed without any error.
    return Sys.getLicenseManager().getFeature("tridium", "bacnetAws");
  }

  private void checkLicense()
  {
    if (licenseChecked)
    {
      return;
    }
    
    try
    {
      Feature feature = getAwsLicenseFeature();
      if (feature == null)
      {
        return;
      }
      feature.check();
    }
    catch (Exception e)
    {
      // Logs with the component path and stack trace, then faults the whole network using the
      // exception text.
      getLogger().log(Level.SEVERE, "Unlicensed: " + toPathString(), e);
      configFatal("Unlicensed: " + e);
    }
    finally
    {
      // Set in finally, so the check runs once per instance whether it passed, failed or found no
      // feature. A later license change is not seen by this instance.
      licenseChecked = true;
    }
  }

  //////////////////////////////////////////////////////////////////
  // BacnetOwsNetwork
  //////////////////////////////////////////////////////////////////

  @Override
  public boolean isAws()
  {
    return true; 
  }
  
  
  //////////////////////////////////////////////////////////////////
  // BComponent
  //////////////////////////////////////////////////////////////////

  /** Hide the BacnetOws device manager agents. */
  @Override
  public AgentList getAgents(Context cx)
  {
    // Filters the inherited list by type spec, so only the two Ows device managers are hidden and
    // every other inherited agent stays.
    AgentList x = super.getAgents(cx);
    
    x.remove("bacnetOws:BacnetOwsDeviceManager");
    x.remove("bacnetOws:BacnetOwsDeviceUxManager");
    
    return x;
  }

  /**
   * Jobs always execute in their own context.
   */
  public static final Context jobContext = new BasicContext()
  {
    public boolean equals(Object obj)
    {
      // Identity equality and identity hash make a context compare equal to jobContext only when
      // it is this very instance.
      return this == obj;
    }

    public String toString() { return "BacnetAws:jobContext"; }
    public int hashCode()
    {
      return System.identityHashCode(this);
    }
  };

  /**
   * Instance field that stays false until the first checkLicense call completes.
   */
  private boolean licenseChecked = false;
}
