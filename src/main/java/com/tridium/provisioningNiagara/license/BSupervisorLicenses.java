/*
 * Tracks license state for stations in the Niagara network and passes license and certificate
 * operations to a provisioning channel. The platform methods each look up the channel on this
 * component's Fox session and delegate to it. doUpdateStationLicenseStatus makes two passes over
 * the network's devices. The first pass collects license and certificate summaries from the named,
 * reachable stations. Updates are then fetched from the portal or the local databases, and the
 * second pass gives each of those stations an upToDate or outOfDate status. started() keeps the
 * allowLicenseServerAccess property and its slot flag in step with the brand property that enables
 * online requests.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BrandProps;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.batchJob.BValueList;
import javax.baja.driver.BDevice;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The generated slots include allowLicenseServerAccess, which defaults to true but is forced to
 * false in started() when the brand disallows online license requests.
 */
@NiagaraType
@NiagaraSlots(
  properties = 
  {
    @NiagaraProperty(
      name = "allowLicenseServerAccess", 
      type = "boolean", 
      defaultValue = "true"
    ),
  },
  actions = 
  {
    @NiagaraAction(
      name = "updateStationLicenseStatus", 
      parameterType = "batchJob:ValueList", 
      defaultValue = "BValueList.DEFAULT", 
      flags = 4 
    )
  }
)
/*
 * Stores information about the licenses on stations.
 * Provides an interface for updating local licenses from portal.
 */
public class BSupervisorLicenses
  extends BComponent
{
  
////////////////////////////////////////////////////////////////
//  Property "allowLicenseServerAccess"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>allowLicenseServerAccess</code> property.
   * @see #getAllowLicenseServerAccess
   * @see #setAllowLicenseServerAccess
   */
  public static final Property allowLicenseServerAccess = newProperty(0, true, null);

  /**
   * Get the <code>allowLicenseServerAccess</code> property.
   * @see #allowLicenseServerAccess
   */
  public boolean getAllowLicenseServerAccess() { return getBoolean(allowLicenseServerAccess); }

  /**
   * Set the <code>allowLicenseServerAccess</code> property.
   * @see #allowLicenseServerAccess
   */
  public void setAllowLicenseServerAccess(boolean v) { setBoolean(allowLicenseServerAccess, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "updateStationLicenseStatus"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>updateStationLicenseStatus</code> action.
   * @see #updateStationLicenseStatus(BValueList parameter)
   */
  public static final Action updateStationLicenseStatus = newAction(4, BValueList.DEFAULT, null);

  /**
   * Invoke the <code>updateStationLicenseStatus</code> action.
   * @see #updateStationLicenseStatus
   */
  public void updateStationLicenseStatus(BValueList parameter) { invoke(updateStationLicenseStatus, parameter, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * @see javax.baja.sys.BObject#getType()
   */
  public Type getType() { return TYPE; }
  
  /** Instance of {@link Type}. */
  public static final Type TYPE = Sys.loadType(BSupervisorLicenses.class);  
  
  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////
  
  public void started()
  {
    // The brand property is read with a default of true, so a brand that does not define
    // license.onlineRequest permits online requests and bit 1 of the slot flags is cleared.
    if (getBrandProps().get("license.onlineRequest", true))
    {
      // Online license requests are allowed, so clear the flag
      setFlags(allowLicenseServerAccess,
               getFlags(allowLicenseServerAccess) & ~1);
    }
    else
    {
      // Bit 1 is set, and the value is also forced to false, so the property can never stay true
      // while online requests are disabled by the brand.
      setFlags(allowLicenseServerAccess,
               getFlags(allowLicenseServerAccess) | 1);
      
      // Access can't be allowed without online license requests
      if (getAllowLicenseServerAccess())
        setAllowLicenseServerAccess(false);
    }
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Platform
  ////////////////////////////////////////////////////////////////
  
  public VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] summaries)
    throws Exception
  {
    // Like the other platform methods below, this resolves the channel again on every call, so it
    // only works while the component is reached through a Fox session.
    return getChannel().getUpdatedLicenses(summaries);
  }

  public BEnvLicenseSummary[] getLicenseSummaries(String[] hostIds)
    throws Exception
  {
    // The host ids are passed straight to the channel, which builds one summary per host it knows.
    return getChannel().getLicenseSummaries(hostIds);
  }
  
  public BCertificateSummary[] getCertificateSummaries()
    throws Exception
  {
    return getChannel().getCertificateSummaries();
  }

  public void importLicenseFile(BIFile file)
    throws Exception
  {
    // Delegates the import to the channel, so the file is read on the remote side.
    getChannel().importLicenseFile(file);
  }

  public String[] getLicensedHostIds()
    throws Exception
  {
    return getChannel().getLicensedHostIds();
  }

  public VendorLicense[] getLicenses(String hostId)
    throws Exception
  {
    return getChannel().getLicenses(hostId);
  }

  public void exportLicenses(OutputStream out)
    throws Exception
  {
    getChannel().exportLicenses(out);
  }

  public void exportLicenses(String[] hostids, OutputStream out)
    throws Exception
  {
    // Restricts the export to the listed host ids, unlike the single-argument overload.
    getChannel().exportLicenses(hostids, out);
  }

  public void remove(VendorLicense license)
    throws Exception
  {
    getChannel().removeLicense(license);
  }

  public Iterator<VendorLicense> licenseIterator()
    throws Exception
  {
    return getChannel().licenseIterator();
  }

  public boolean add(VendorLicense license)
    throws Exception
  {
    // The boolean is whatever the channel reports for the add.
    return getChannel().addLicense(license);
  }

  public boolean add(VendorCertificate cert)
    throws Exception
  {
    return getChannel().addCertificate(cert);
  }
  
  /**
   * Action to query the named operational stations for the licenses and certificates
   * they currently have, update local licenses and certificates, and set each
   * station's license status.
   * @param stationNames names of the stations to check
   */
  public void doUpdateStationLicenseStatus(BValueList stationNames)
    throws Exception
  {
    // An empty list returns at once, so no station's status or timestamp is touched.
    if (stationNames.size() == 0)
      return;
    
    // Station names go into a set so each device check is a constant-time lookup, and repeated
    // names collapse into one.
    Set<String> names = new HashSet<String>();
    for (int ixName = 0; ixName < stationNames.size(); ++ixName)
      names.add(stationNames.getValue(ixName).toString());
    
    BNiagaraNetwork nn = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = nn.getDevices();

    // Get license summaries and certificate info for all operational stations
    Map<String, BEnvLicenseSummary>                    licenseSummaryByHostId = new HashMap<>();
    // For each host, this maps vendor to that station's certificate summary. The status pass
    // compares these entries against the local certificate database.
    Map<String, Map<String, BCertificateSummary>>      certInfoByHostId       = new HashMap<>();
    // Across all queried stations, this keeps the summary with the newest generation time per
    // vendor. Example: if station A has vendor X generated at 100 and station B has X at 200, B's
    // summary is kept. Because the comparison is strict, ties keep the first one seen.
    Map<String, BCertificateSummary>                   latestCertSummaryByVendor   = new HashMap<>();
    
    for (BDevice device : devices)
    {
      final BNiagaraStation station = (BNiagaraStation)device;

      // Only operate on specified operational stations
      if (!names.contains(station.getStationName()))
        continue;
      
      BLicenseStationExt ext = (BLicenseStationExt)station.getMixIn(BLicenseStationExt.TYPE);
      
      // Only operate on operational stations
      if (ext.isUnoperational())
        continue;
      
      BPlatformConnection platformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      
      if (platformConn.isUnoperational())
        continue;
      
      BDaemonSession daemonSession = platformConn.getDaemonSession();
      
      if (daemonSession == null)
        continue;
      
      // Status is reset to unknown before the update work runs, so a station keeps that status if
      // an exception aborts the method before the final pass.
      ext.setLicenseStatus(BLicenseStatus.unknown);
      ext.setLastUpdate(BAbsTime.now());
      
      // Get the license summary for this station
      final BEnvLicenseSummary licenses = ext.makeLicenseSummary();
      licenseSummaryByHostId.put(licenses.getHostId(), licenses);

      // Build certificate summary info
      final Map<String, BCertificateSummary> stationCertSummaryByVendor = new HashMap<>();
      
      for (BCertificateSummary cert : ext.makeCertificateSummaries())
      {
        String vendor = cert.getVendor();
        // If one station lists a vendor twice, its last summary wins for that station.
        stationCertSummaryByVendor.put(vendor, cert);
        
        BCertificateSummary latest = latestCertSummaryByVendor.get(vendor);
        if ((latest == null) || 
            (latest.getCertificateGenerated() < cert.getCertificateGenerated()))
        {
          latestCertSummaryByVendor.put(vendor, cert);
        }
      }
      
      certInfoByHostId.put(licenses.getHostId(), stationCertSummaryByVendor);
    }
    
    Map<String, List<VendorLicense>> licenseUpdateByHostId = new HashMap<>();
    
    // The map values are copied into arrays because the PortalLicenseUtil calls take arrays.
    final BEnvLicenseSummary[] licenseSummaries = new BEnvLicenseSummary[licenseSummaryByHostId.size()];
    licenseSummaryByHostId.values().toArray(licenseSummaries);
    final BCertificateSummary[] certSummaries = new BCertificateSummary[latestCertSummaryByVendor.size()];
    latestCertSummaryByVendor.values().toArray(certSummaries);
    
    // Update from portal or the local license database
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {
      // The block runs under doPrivileged, so the portal and database calls are checked against
      // this code's permissions rather than those of the action's caller.
      public Void run()
        throws Exception
      {
        VendorLicense[] updatedLicenses;
        // In online mode the portal supplies the updates. Otherwise they come from the local
        // license database, and each one is also added back into it.
        if (PortalLicenseUtil.requestLicensesOnline())
          updatedLicenses = PortalLicenseUtil.getPortalUpdates(licenseSummaries);
        else
          updatedLicenses = PortalLicenseUtil.getUpdatedLicenses(licenseSummaries,
                                                                 LicenseDatabase.LOCAL_INSTANCE);

        for (VendorLicense updatedLicense : updatedLicenses)
        {
          final String vendor = updatedLicense.getVendor();
          
          if (!PortalLicenseUtil.requestLicensesOnline())
            LicenseDatabase.LOCAL_INSTANCE.add(updatedLicense);
          
          // Updates are grouped per host id so the status pass can find every update for a station
          // in one lookup.
          List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(updatedLicense.getHostId());
          if (hostLicenses == null)
          {
            hostLicenses = new ArrayList<>();
            licenseUpdateByHostId.put(updatedLicense.getHostId(), hostLicenses);
          }
          
          hostLicenses.add(updatedLicense);
  
          // Make sure certificate summary info exists for the license vendor
          Map<String, BCertificateSummary> stationCertSummaryByVendor = certInfoByHostId.get(updatedLicense.getHostId());
          
          // An empty certificate summary is added for any vendor the station lacks, so that vendor
          // is still examined when certificates are compared later.
          if (!stationCertSummaryByVendor.containsKey(vendor))
            stationCertSummaryByVendor.put(vendor, BCertificateSummary.makeEmpty(vendor));
          
          if (!latestCertSummaryByVendor.containsKey(vendor))
            latestCertSummaryByVendor.put(vendor, BCertificateSummary.makeEmpty(vendor));
        }
        
        // Check for updated certificates
        if (PortalLicenseUtil.requestLicensesOnline())
        {
          // Certificates fetched from the portal are stored in the local certificate database. In
          // local mode the database is handed to PortalLicenseUtil directly.
          for (VendorCertificate updatedCert : PortalLicenseUtil.getPortalUpdates(certSummaries))
            CertificateDatabase.LOCAL_INSTANCE.add(updatedCert);
        }
        else
          PortalLicenseUtil.getUpdatedCertificates(certSummaries,
                                                   CertificateDatabase.LOCAL_INSTANCE);
        
        return null;
      }
    });

    // Set each station's license status
    for (BDevice device : devices)
    {
      // The second pass applies the same filters as the first, so only stations that reached the
      // summary stage get a final status.
      BNiagaraStation station = (BNiagaraStation)device;

      // Only operate on specified operational stations
      if (!names.contains(station.getStationName()))
        continue;
      
      BLicenseStationExt ext = (BLicenseStationExt)station.getMixIn(BLicenseStationExt.TYPE);
      
      // Only operate on operational stations
      if (ext.isUnoperational())
        continue;
      
      BPlatformConnection platformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      
      if (platformConn.isUnoperational())
        continue;
      
      BDaemonSession daemonSession = platformConn.getDaemonSession();
      
      if (daemonSession == null)
        continue;
      
      // Updates are applied to a copy, so the summary held by the extension is not changed here.
      BEnvLicenseSummary newLicenseSummary = (BEnvLicenseSummary)ext.getLicenseSummary().newCopy();
      
      List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(ext.getLicenseSummary().getHostId()); 
      // Any license update for the host marks the station outOfDate. In that case the certificate
      // check is skipped.
      BLicenseStatus status = BLicenseStatus.upToDate;
      if (hostLicenses != null)
      {
        for (VendorLicense license : hostLicenses)
        {
          newLicenseSummary.updateVendorInfo(license);
          
          status = BLicenseStatus.outOfDate;
        }
      }
      
      // Check if we need to update any certificates
      if (status == BLicenseStatus.upToDate)
      {
        final Map<String, BCertificateSummary> stationCertSummaryByVendor = certInfoByHostId.get(newLicenseSummary.getHostId());
        status = (BLicenseStatus)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
        {
          public Object run()
            throws Exception
          {
            // Each vendor's station certificate is compared with the locally stored one. Example:
            // with a station summary generated at 100 and a local certificate generated at 150,
            // the station is outOfDate, while equal values leave it upToDate. A vendor with no
            // local certificate is ignored.
            for (Object o : stationCertSummaryByVendor.keySet())
            {
              String vendor = (String)o;
              BCertificateSummary existingSummary = stationCertSummaryByVendor.get(vendor);
              
              VendorCertificate cert = CertificateDatabase.LOCAL_INSTANCE.getCertificate(vendor);
              if ((cert != null) && (existingSummary.getCertificateGenerated() < cert.getGenerated()))
                return BLicenseStatus.outOfDate;
            }
            
            return BLicenseStatus.upToDate;
          }
        });
      }
      
      // The status and timestamp are written together, so lastUpdate reflects when the final
      // status was set rather than when the reset to unknown happened.
      ext.setLicenseStatus(status);
      ext.setLastUpdate(BAbsTime.now());
    }
  }
  

  
  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////
  
  protected BNiagaraProvisioningChannel getChannel()
  {
    // The session must be a BFoxSession, and the channel is found on its connection by the name
    // niagaraProv.
    BFoxSession session = (BFoxSession)getSession();
    
    return (BNiagaraProvisioningChannel)session.getConnection().
      getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  protected BrandProps getBrandProps()
  {
    // BrandProps is built once per instance from the file space resolved against this component,
    // then reused.
    if (brandProps == null)
    {
      brandProps = new BrandProps((BFileSpace)BOrd.make("file:").get(this));
    }
    
    return brandProps;
  }
  
  // One icon instance is shared by all instances of this component.
  private static final BIcon icon = BIcon.std("doc.png");
  
  private BrandProps brandProps = null;
}
