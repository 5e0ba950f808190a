/*
 * Signs a remote device's server certificate with a CA held in the local key store, as one device
 * step of a batch job. doRun picks a fox session when the device has a running station and a
 * daemon session otherwise. It asks the remote side for a CSR under the server alias and signs it
 * with the local CA certificate and key, using the step's validity window and the CSR's own
 * extensions. It then writes the new chain back under the same alias in the remote key store.
 * Checked failures before signing mark the step failed and return, while exceptions raised later
 * propagate out of doRun.
 */
package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NSigningParameters;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job step whose five properties fully describe one signing: which remote key to certify, which
 * local CA signs it, and for what period.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "serverCertAlias",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "caCertAlias",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "caPassword",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT"
  ),
  @NiagaraProperty(
    name = "notBefore",
    type = "baja:AbsTime",
    defaultValue = "BAbsTime.DEFAULT"
  ),
  @NiagaraProperty(
    name = "notAfter",
    type = "baja:AbsTime",
    defaultValue = "BAbsTime.DEFAULT"
  )
})
public class BSignCertJobStep extends BDeviceJobStep {


  // Alias in the remote key store; it names both the key the CSR is generated for and the entry
  // whose chain is replaced.
  public static final Property serverCertAlias = newProperty(0, BString.DEFAULT, null);
  
  public String getServerCertAlias() { return getString(serverCertAlias); }
  
  public void setServerCertAlias(String v) { setString(serverCertAlias, v, null); }



  // Alias in the local key store used for three reads: the CA certificate, its private key and its
  // certificate chain.
  public static final Property caCertAlias = newProperty(0, BString.DEFAULT, null);
  
  public String getCaCertAlias() { return getString(caCertAlias); }
  
  public void setCaCertAlias(String v) { setString(caCertAlias, v, null); }



  // Unlocks the CA private key; its value is read inside a privileged block in doRun.
  public static final Property caPassword = newProperty(0, BPassword.DEFAULT, null);
  
  public BPassword getCaPassword() { return (BPassword) get(caPassword); }
  
  public void setCaPassword(BPassword v) { set(caPassword, v, null); }



  // Start of the signed certificate's validity, passed to the signer as a Date built from its
  // milliseconds.
  public static final Property notBefore = newProperty(0, BAbsTime.DEFAULT, null);
  
  public BAbsTime getNotBefore() { return (BAbsTime) get(notBefore); }
  
  public void setNotBefore(BAbsTime v) { set(notBefore, v, null); }



  // End of the signed certificate's validity, converted the same way as notBefore.
  public static final Property notAfter = newProperty(0, BAbsTime.DEFAULT, null);
  
  public BAbsTime getNotAfter() { return (BAbsTime) get(notAfter); }
  
  public void setNotAfter(BAbsTime v) { set(notAfter, v, null); }



  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSignCertJobStep.class);


  public BSignCertJobStep()
  {
  }

  // Sets the five properties in declaration order; the no-argument constructor leaves each at its
  // default.
  public BSignCertJobStep(String serverCertAlias, String caCertAlias, BPassword caPassword, BAbsTime notBefore, BAbsTime notAfter)
  {
    setServerCertAlias(serverCertAlias);
    setCaCertAlias(caCertAlias);
    setCaPassword(caPassword);
    setNotBefore(notBefore);
    setNotAfter(notAfter);
  }

  @Override
  protected void doRun(BBatchJobService bBatchJobService, BDeviceStepDetails bDeviceStepDetails, BDevice bDevice, DeviceNetworkJobOp deviceNetworkJobOp)
    throws Exception
  {
    ICoreCryptoManager localCoreCryptoManager;
    try
    {
      // The local crypto manager is fetched with privileges; if this throws, the step fails before
      // any remote connection is made.
      localCoreCryptoManager = AccessController.doPrivileged((PrivilegedExceptionAction<CoreCryptoManager>)() -> CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider()));
    }
    catch (Exception e)
    {
      bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.remoteCcm", e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(bDevice, bDeviceStepDetails);
    // A running station means the certificate service is reached over fox; otherwise the platform
    // daemon handles crypto directly.
    boolean remoteRunning = util.hasRunningStation();
    Object session = remoteRunning ? util.getEngagedFoxSession() : util.getDaemonSession();
    ICoreCryptoManager remoteCoreCryptoManager;
    if (remoteRunning)
    {
      // Resolves the remote certificate manager service by ord against the engaged fox session.
      BCertManagerService remoteCertService = (BCertManagerService)BOrd.make("service:platCrypto:CertManagerService").get((BObject)session);
      remoteCoreCryptoManager = new ChannelCryptoManager(remoteCertService);
    }
    else
    {
      remoteCoreCryptoManager = new BPlatCryptoManager((BDaemonSession)session);
    }

    NPKCS10CertificationRequest csr;
    try
    {
      // The CSR comes from the remote side, so the server's private key is used there and is only
      // read back later to rewrite its entry.
      csr = remoteCoreCryptoManager.generateCSR(getServerCertAlias(), null);
    }
    catch (Exception e)
    {
      // The fox session is disengaged on CSR failure, as on each later failure that returns.
      util.disengageFoxSession();
      bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.csr", e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }
    if (csr == null)
    {
      util.disengageFoxSession();
      bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.csr");
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    X509Certificate caCertificate;
    PrivateKey privateKey;
    try
    {
      // A missing CA certificate is reported separately from key or password errors, which reach
      // the catch below.
      caCertificate = localCoreCryptoManager.getKeyStore().getCertificate(getCaCertAlias());
      if (caCertificate == null)
      {
        util.disengageFoxSession();
        bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.ca");
        bDeviceStepDetails.complete(BJobState.failed);
        return;
      }
      privateKey = (PrivateKey)localCoreCryptoManager.getKeyStore().getKey(getCaCertAlias(), AccessController.doPrivileged((PrivilegedAction<String>)getCaPassword()::getValue).toCharArray());
    }
    catch (Exception e)
    {
      util.disengageFoxSession();
      bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.caPassword", e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }
    // Signer entry built from a one-certificate chain holding just the CA certificate plus its
    // private key.
    NX509CertificateEntry ca = NX509CertificateEntry.make(null, new X509Certificate[]{caCertificate}, privateKey);

    Date notBeforeDate = new Date(getNotBefore().getMillis());
    Date notAfterDate = new Date(getNotAfter().getMillis());
    NSigningParameters params = NSigningParameters.make(notBeforeDate, notAfterDate);
    // Extensions requested in the CSR are copied into the signing parameters so that they carry
    // into the signed certificate.
    NX509Extension[] extensions = csr.getExtensions();
    for (NX509Extension ext : extensions)
    {
      params.addExtension(ext);
    }

    NX509Certificate signedCertificate = CertUtils.signCertificate(csr, ca, params);

    // Chain order is leaf first: for a CA chain of [CA, root], the result is [signed, CA, root],
    // three entries.
    X509Certificate[] caChain = localCoreCryptoManager.getKeyStore().getCertificateChain(getCaCertAlias());
    X509Certificate [] certChain = new X509Certificate[caChain.length + 1];
    certChain[0] = signedCertificate.getCertificate();
    System.arraycopy(caChain, 0, certChain, 1, caChain.length);

    ICoreKeyStore keyStore = remoteCoreCryptoManager.getKeyStore();
    // The existing server key is read back because setKeyEntry stores the key and the chain
    // together; without a key under the alias the step fails.
    PrivateKey serverPrivateKey = (PrivateKey)keyStore.getKey(getServerCertAlias(), null);
    if (serverPrivateKey == null)
    {
      util.disengageFoxSession();
      bDeviceStepDetails.failed("provisioningNiagara", "SignCertJobStep.failed.remoteCert");
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }
    keyStore.setKeyEntry(getServerCertAlias(), serverPrivateKey, null, certChain);
    // Persists the replaced entry in the remote key store.
    keyStore.save();

    // Called only on success; every failure path calls disengageFoxSession instead.
    util.reset();

    bDeviceStepDetails.message("provisioningNiagara", "SignCertJobStep.signed");
    bDeviceStepDetails.success();
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService bBatchJobService, BDevice bDevice, Set<BDevice> allWorkableDevices, DeviceNetworkJobOp jobOp)
  {
    // Returns only the target device as this step's parallel-execution conflict.
    return Collections.singleton(bDevice);
  }
}
