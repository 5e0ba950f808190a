/*
 * Generates a certificate signing request for the configured server certificate alias on one
 * device and writes it as a PEM file under the ^csrExport directory. doRun first picks a crypto
 * manager: a ChannelCryptoManager over the station's CertManagerService when a station is running,
 * or a BPlatCryptoManager over the daemon session otherwise. It then builds the file name from the
 * fileNaming choice plus the alias, creates the file and writes the request into it. Each failing
 * stage marks the step failed under its own lexicon key, completes it and returns, so only a full
 * pass reaches success.
 */
package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.provisioningNiagara.ui.certificate.BFileNameFormat;

import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * BExportCsrJobStep is a device job step that generates a CSR on a device and exports it as a PEM file in a directory
 * called csrExport.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "fileNaming", type = "BFileNameFormat", defaultValue = "BFileNameFormat.DEFAULT"),
  @NiagaraProperty(name = "serverCertAlias", type = "String", defaultValue = "BString.DEFAULT")
})
public class BExportCsrJobStep extends BDeviceJobStep
{
  /*- Generated class code. -*/

  /**
   * The file naming format for the exported CSR file.
   */
  public BFileNameFormat getFileNaming() { return (BFileNameFormat)get(fileNaming); }
  public void setFileNaming(BFileNameFormat v) { set(fileNaming, v, null); }
  public static final Property fileNaming = newProperty(0, BFileNameFormat.DEFAULT, null);

  /**
   * The alias of the server certificate for which the CSR is generated.
   */
  public String getServerCertAlias() { return getString(serverCertAlias); }
  public void setServerCertAlias(String v) { setString(serverCertAlias, v, null); }
  public static final Property serverCertAlias = newProperty(0, BString.DEFAULT, null);


  /**
   * This method returns the Type of this object.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportCsrJobStep.class);
  /*+ ---------------------------------------------------------------- +*/

  public BExportCsrJobStep()
  {
  }

  // Sets both properties from the arguments; the no-argument constructor leaves them at their
  // defaults.
  public BExportCsrJobStep(BFileNameFormat fileNaming, String serverCertAlias)
  {
    setFileNaming(fileNaming);
    setServerCertAlias(serverCertAlias);
  }

  @Override
  protected void doRun(BBatchJobService jobService, BDeviceStepDetails details, BDevice d, DeviceNetworkJobOp op)
    throws Exception
  {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(d, details);
    ICoreCryptoManager certCrypto;
    boolean hasStation = util.hasRunningStation();
    // foxSession holds either an engaged fox session or a daemon session, depending on hasStation.
    // Later casts rely on that pairing: the BDaemonSession cast in the hostId branch runs only
    // when there is no station.
    Object foxSession;
    if (hasStation)
    {
      foxSession = util.getEngagedFoxSession();
      // With a station, the CertManagerService is resolved by ord against the fox session and
      // wrapped for the crypto calls.
      BOrd ord = BOrd.make("service:platCrypto:CertManagerService");
      BCertManagerService mgrService = (BCertManagerService)ord.get((BObject)foxSession);
      certCrypto = new ChannelCryptoManager(mgrService);
    }
    else
    {
      foxSession = util.getDaemonSession();
      certCrypto = new BPlatCryptoManager((BDaemonSession)foxSession);
    }

    NPKCS10CertificationRequest csr;
    try
    {
      // The second argument is passed as null. A thrown exception and a null result both lead to
      // the same failed.csr outcome.
      csr = certCrypto.generateCSR(getServerCertAlias(), null);
    }
    catch (Exception e)
    {
      details.failed("provisioningNiagara", "ExportCsrJobStep.failed.csr");
      details.complete(BJobState.failed);
      return;
    }
    if(csr == null)
    {
      details.failed("provisioningNiagara", "ExportCsrJobStep.failed.csr");
      details.complete(BJobState.failed);
      return;
    }

    // Determine the file name format
    String hostProp;
    BFileNameFormat format = getFileNaming();
    // Selects the base name: the station's remote hostname, the platform host ID, or, for any
    // other format, the station name. The hostname branch casts the device to NiagaraStation and
    // the default branch casts it to BINiagaraStation, so the device must be of that type.
    if (format == BFileNameFormat.hostname)
    {
      NiagaraStation station = (NiagaraStation)d;
      hostProp = station.getRemoteHost().getHostname();
    }
    else if (format == BFileNameFormat.hostId)
    {
      if (hasStation)
      {
        hostProp = util.getRemoteDaemonPlatform().getHostId();
      }
      else
      {
        BDaemonSession session = (BDaemonSession) foxSession;
        hostProp = session.getHostProperties().getHostId();
      }
    }
    else
    {
      BINiagaraStation station = (BINiagaraStation)d;
      hostProp = station.getStationName();
    }
    // For example, station name Plant1 and alias myAlias give Plant1.myAlias.csr.
    hostProp += '.' + getServerCertAlias() + ".csr";

    // Write file to csrExport directory
    BIFile targetFile;
    FilePath targetFilePath;
    try
    {
      // Any exception while building or merging the path is reported as a syntax failure, kept
      // apart from the create and write failures below.
      targetFilePath = new FilePath("^csrExport");
      targetFilePath = targetFilePath.merge(hostProp);
    }
    catch (Exception e)
    {
      details.failed("provisioningNiagara", "ExportCsrJobStep.failed.syntax");
      details.complete(BJobState.failed);
      return;
    }

    try
    {
      targetFile = BFileSystem.INSTANCE.makeFile(targetFilePath);
    }
    catch(Exception e)
    {
      details.failed("provisioningNiagara", "ExportCsrJobStep.failed.create");
      details.complete(BJobState.failed);
      return;
    }

    // try-with-resources closes the writer, which flushes the PEM text into the file. The request
    // is re-wrapped from its encoded bytes into the JCA form that JcaPEMWriter writes.
    try (JcaPEMWriter pemOut = new JcaPEMWriter(new OutputStreamWriter(targetFile.getOutputStream())))
    {
      pemOut.writeObject(new JcaPKCS10CertificationRequest(csr.getRequest().getEncoded()));
    }
    catch (Exception e)
    {
      details.failed("provisioningNiagara", "ExportCsrJobStep.failed.write");
      details.complete(BJobState.failed);
      return;
    }

    details.success();
  }

  // Returns only the target device as the conflict set; service, otherBatches and op are not
  // consulted.
  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService service, BDevice device, Set<BDevice> otherBatches,
                                                    DeviceNetworkJobOp op)
  {
    return Collections.singleton(device);
  }

}
