/*
 * Asks a device to generate a self-signed certificate and waits until the device reports the
 * outcome, as one step of a batch job. doRun opens a connection through
 * ProvisioningConnectionUtil. If a station is running on the device it uses the station's Fox
 * session, otherwise the platform daemon session, and that same choice picks the crypto manager
 * used later. The step's properties become a distinguished name and an NCertificateParameters
 * value. The request is then polled once a second until it fails or completes, and the connection
 * is reset on every exit from that polling. getParallelExecutionConflicts reports only the target
 * device.
 */
package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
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
import javax.baja.naming.BSession;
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
import javax.baja.util.Lexicon;

/**
 * BGenerateCertJobStep is a device job step that generates a self-signed certificate on a device.
 */
@NiagaraType
@NiagaraProperties({
  // doRun treats an empty string in any of these String properties as absent and passes null
  // instead, so a property left at its empty default is simply omitted from the certificate.
  @NiagaraProperty(name = "alias", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "commonName", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "organizationalUnit", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "organization", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "locality", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "stateProvince", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "countryCode", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "notBefore", type = "baja:AbsTime", defaultValue = "BAbsTime.DEFAULT"),
  @NiagaraProperty(name = "notAfter", type = "baja:AbsTime", defaultValue = "BAbsTime.DEFAULT"),
  @NiagaraProperty(name = "keySize", type = "int", defaultValue = "2048"),
  @NiagaraProperty(name = "purpose", type = "int", defaultValue = "1"),
  @NiagaraProperty(name = "alternateServerName", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "emailAddress", type = "String", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "password", type = "BPassword", defaultValue = "BPassword.DEFAULT")
})
public class BGenerateCertJobStep
  extends BDeviceJobStep
{
  /*- Generated class code. -*/
  /**
   * The alias of the new generated certificate.
   */
  public String getAlias() { return getString(alias); }
  public void setAlias(String v) { setString(alias, v, null); }
  public static final Property alias = newProperty(0, BString.DEFAULT, null);
  /**
   * The common name of the new generated certificate.
   */
  public String getCommonName() { return getString(commonName); }
  public void setCommonName(String v) { setString(commonName, v, null); }
  public static final Property commonName = newProperty(0, BString.DEFAULT, null);
  /**
   * The organizational unit of the new generated certificate.
   */
  public String getOrganizationalUnit() { return getString(organizationalUnit); }
  public void setOrganizationalUnit(String v) { setString(organizationalUnit, v, null); }
  public static final Property organizationalUnit = newProperty(0, BString.DEFAULT, null);
  /**
   * The organization of the new generated certificate.
   */
  public String getOrganization() { return getString(organization); }
  public void setOrganization(String v) { setString(organization, v, null); }
  public static final Property organization = newProperty(0, BString.DEFAULT, null);
  /**
   * The locality of the new generated certificate.
   */
  public String getLocality() { return getString(locality); }
  public void setLocality(String v) { setString(locality, v, null); }
  public static final Property locality = newProperty(0, BString.DEFAULT, null);
  /**
   * The state or province of the new generated certificate.
   */
  public String getStateProvince() { return getString(stateProvince); }
  public void setStateProvince(String v) { setString(stateProvince, v, null); }
  public static final Property stateProvince = newProperty(0, BString.DEFAULT, null);
  /**
   * The country code of the new generated certificate.
   */
  public String getCountryCode() { return getString(countryCode); }
  public void setCountryCode(String v) { setString(countryCode, v, null); }
  public static final Property countryCode = newProperty(0, BString.DEFAULT, null);
  /**
   * The beginning of the validity period for the new generated certificate.
   */
  public BAbsTime getNotBefore() { return (BAbsTime)get(notBefore); }
  public void setNotBefore(BAbsTime v) { set(notBefore, v, null); }
  public static final Property notBefore = newProperty(0, BAbsTime.DEFAULT, null);
  /**
   * The end of the validity period for the new generated certificate.
   */
  public BAbsTime getNotAfter() { return (BAbsTime)get(notAfter); }
  public void setNotAfter(BAbsTime v) { set(notAfter, v, null); }
  public static final Property notAfter = newProperty(0, BAbsTime.DEFAULT, null);
  /**
   * The key size of the new generated certificate.
   */
  public int getKeySize() { return getInt(keySize); }
  public void setKeySize(int v) { setInt(keySize, v, null); }
  public static final Property keySize = newProperty(0, 2048, null);
  /**
   * The purpose of the new generated certificate, as an index into KeyPurpose.
   */
  public int getPurpose() { return getInt(purpose); }
  public void setPurpose(int v) { setInt(purpose, v, null); }
  // doRun uses this value as an ordinal into KeyPurpose.values(), so it must lie between zero and
  // the number of constants minus one. The default of 1 selects the second constant, and a value
  // outside that range throws ArrayIndexOutOfBoundsException before any request is sent.
  public static final Property purpose = newProperty(0, 1, null);
  /**
   * The alternate server name of the new generated certificate.
   */
  public String getAlternateServerName() { return getString(alternateServerName); }
  public void setAlternateServerName(String v) { setString(alternateServerName, v, null); }
  public static final Property alternateServerName = newProperty(0, BString.DEFAULT, null);
  /**
   * The email address of the new generated certificate.
   */
  public String getEmailAddress() { return getString(emailAddress); }
  public void setEmailAddress(String v) { setString(emailAddress, v, null); }
  public static final Property emailAddress = newProperty(0, BString.DEFAULT, null);
  /**
   * The password of the new generated certificate.
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }
  // doRun sends a password only when this property differs from its default; at the default, the
  // certificate parameters carry null.
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  /**
   * This method returns the Type of this object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenerateCertJobStep.class);
  /*+ ---------------------------------------------------------------- +*/

  public BGenerateCertJobStep()
  {
  }

  // The alternativeServerName argument is stored in the alternateServerName property. A null
  // password is not stored, so the property keeps its default, which doRun then treats as no
  // password.
  public BGenerateCertJobStep(String alias, String commonName, String organizationalUnit,
                              String organization, String locality, String stateProvince,
                              String countryCode, BAbsTime notBefore, BAbsTime notAfter,
                              int keySize, int purpose, String alternativeServerName, String emailAddress,
                              BPassword password)
  {
    setAlias(alias);
    setCommonName(commonName);
    setOrganizationalUnit(organizationalUnit);
    setOrganization(organization);
    setLocality(locality);
    setStateProvince(stateProvince);
    setCountryCode (countryCode);
    setNotBefore(notBefore);
    setNotAfter(notAfter);
    setKeySize(keySize);
    setPurpose(purpose);
    setAlternateServerName(alternativeServerName);
    setEmailAddress(emailAddress);
    if (password != null)
      setPassword(password);
  }

  @Override
  protected void doRun(BBatchJobService jobService, BDeviceStepDetails details, BDevice d, DeviceNetworkJobOp op) throws Exception
  {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(d, details);
    // hasStation is read once and drives two later choices: which session is used here and which
    // crypto manager is built below. foxSession is typed as Object because it holds either a Fox
    // session or a daemon session.
    boolean hasStation = util.hasRunningStation();
    Object foxSession;
    if (hasStation)
      foxSession = util.getEngagedFoxSession();
    else
      foxSession = util.getDaemonSession();

    // The hostname placeholder text is replaced by the connected host's name
    String cn = lex.getText("GenerateCertDialog.hostname");
    // The comparison is against the localized lexicon text, so only an exact match with that
    // placeholder string triggers the host name lookup.
    if (getCommonName().equals(cn))
    {
      // The session is cast to BSession on both paths, and its host name becomes the common name.
      BSession session = (BSession) foxSession;
      cn = session.getHost().getHostname();
    }
    else
    {
      cn = getCommonName();
    }

    // Each empty component, including an empty resolved common name, is passed as null so that
    // CertUtils.assembleDN leaves it out of the distinguished name.
    String dn = CertUtils.assembleDN(
      cn.length() > 0 ? cn : null,
      getOrganizationalUnit().length() > 0 ? getOrganizationalUnit() : null,
      getOrganization().length() > 0 ? getOrganization() : null,
      getLocality().length() > 0 ? getLocality() : null,
      getStateProvince().length() > 0 ? getStateProvince() : null,
      getCountryCode().length() > 0 ? getCountryCode() : null);

    // The same dn is given twice, as subject and as issuer, which is what makes the certificate
    // self-signed. The BAbsTime bounds are converted to java.util.Date through their millisecond
    // values. The password text is read inside AccessController.doPrivileged.
    NCertificateParameters certParams = new NCertificateParameters(
      getAlias(),
      dn,
      dn,
      new Date(getNotBefore().getMillis()),
      new Date(getNotAfter().getMillis()),
      getKeySize(),
      KeyPurpose.values()[getPurpose()],
      getAlternateServerName().length() > 0 ? getAlternateServerName() : null,
      getEmailAddress().length() > 0 ? getEmailAddress() : null,
      getPassword() != null && !getPassword().isDefault()
        ? AccessController.doPrivileged((PrivilegedAction<String>)getPassword()::getValue)
        : null);

    // Get a crypto manager for the station or the daemon
    ICoreCryptoManager ccm;
    if (hasStation)
    {
      // On the station path, the certificate manager service is resolved by ord against the Fox
      // session and then wrapped in a ChannelCryptoManager.
      BOrd ord = BOrd.make("service:platCrypto:CertManagerService");
      BCertManagerService mgrService = (BCertManagerService)ord.get((BObject)foxSession);
      ccm = new ChannelCryptoManager(mgrService);
    }
    else
    {
      // On the daemon path, the crypto manager talks to the platform daemon session directly.
      ccm = new BPlatCryptoManager((BDaemonSession)foxSession);
    }

    try
    {
      details.message("provisioningNiagara","GenerateCertJobStep.generating");
      // Generation runs asynchronously on the device. The returned request id is the only handle
      // for polling its progress.
      int requestId = ccm.generateSelfSignedCert(certParams);
      while (true)
      {
        // Status -1 means the request failed and 2 means it finished. Any other value means it is
        // still running, so the loop waits a second and asks again. The loop exits only on -1, on
        // 2 or on an exception.
        int status = ccm.getCertGenerationStatus(requestId);
        if (status == -1)
        {
          details.failed("provisioningNiagara", "GenerateCertJobStep.failed");
          // failed() records the failure message, then complete(BJobState.failed) sets the step's
          // final state. The return still passes through the finally block.
          details.complete(BJobState.failed);
          return;
        }

        if (status != 2)
        {
          try
          {
            // Polls once a second; a generation that takes ten seconds produces about ten status
            // requests.
            Thread.sleep(1000);
            continue;
          }
          catch (Exception e)
          {
            // If the sleep is interrupted, the thread's interrupt flag is restored and the
            // exception is rethrown, which ends the step without a success or failure report from
            // this method.
            Thread.currentThread().interrupt();
            throw e;
          }
        }
        else
        {
          details.message("provisioningNiagara", "GenerateCertJobStep.generated");
          details.success();
          return;
        }
      }
    } finally
    {
      // Releases the sessions opened by util on success, on failure and on exception alike,
      // because it runs whichever way the try block is left.
      util.reset();
    }
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService service, BDevice device, Set<BDevice> otherBatches,
                                                    DeviceNetworkJobOp op)
  {
    // Returns only the step's own device and ignores otherBatches and op.
    return Collections.singleton(device);
  }

  // Shared by doRun, which looks up the host name placeholder here; it uses the same module name
  // as the job messages.
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
