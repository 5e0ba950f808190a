/*
 * Installs one certificate from the local user trust store into the user trust store of each
 * remote Niagara 4 station that a batch job targets. doRun takes the certificate from the local
 * store under the configured alias. It then engages a Fox proxy session to the station and
 * resolves the station's CertManagerService through it. The target alias is chosen from the remote
 * store's contents and installPolicy, and the entry is written and saved. The engagement is always
 * released in a finally block, and each run conflicts only with its own device.
 */
package com.tridium.provisioningNiagara.program;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.util.TimeFormat;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
/*
 The alias of the certificate that will be installed
 */
@NiagaraProperty(
  name = "alias",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
/*
 Policy to use when installing the certificate
 */
@NiagaraProperty(
  name = "installPolicy",
  type = "BInstallCertificatePolicyEnum",
  defaultValue = "BInstallCertificatePolicyEnum.make(BInstallCertificatePolicyEnum.INSTALL_UNIQUE)"
)
public class BInstallCertificateJobStep
  extends BDeviceJobStep
{
////////////////////////////////////////////////////////////////
// Property "alias"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alias} property.
   * The alias of the certificate that will be installed
   * @see #getAlias
   * @see #setAlias
   */
  public static final Property alias = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code alias} property.
   * The alias of the certificate that will be installed
   * @see #alias
   */
  public String getAlias() { return getString(alias); }

  /**
   * Set the {@code alias} property.
   * The alias of the certificate that will be installed
   * @see #alias
   */
  public void setAlias(String v) { setString(alias, v, null); }

////////////////////////////////////////////////////////////////
// Property "installPolicy"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code installPolicy} property.
   * Policy to use when installing the certificate
   * @see #getInstallPolicy
   * @see #setInstallPolicy
   */
  public static final Property installPolicy = newProperty(0, BInstallCertificatePolicyEnum.make(0), null);

  /**
   * Get the {@code installPolicy} property.
   * Policy to use when installing the certificate
   * @see #installPolicy
   */
  public BInstallCertificatePolicyEnum getInstallPolicy() { return (BInstallCertificatePolicyEnum)get(installPolicy); }

  /**
   * Set the {@code installPolicy} property.
   * Policy to use when installing the certificate
   * @see #installPolicy
   */
  public void setInstallPolicy(BInstallCertificatePolicyEnum v) { set(installPolicy, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateJobStep.class);

   /**
    * Leaves alias at BString.DEFAULT and installPolicy at ordinal 0, which is INSTALL_UNIQUE.
    */
   public BInstallCertificateJobStep() { }

  /**
   * Both arguments are stored as properties, so doRun reads them back through getAlias and
   * getInstallPolicy rather than keeping them in fields.
   */
  public BInstallCertificateJobStep(String alias, BInstallCertificatePolicyEnum installPolicy)
  {
    setAlias(alias);
    setInstallPolicy(installPolicy);
  }

  @Override
  protected void doRun(BBatchJobService job,
                       BDeviceStepDetails details,
                       BDevice dev,
                       DeviceNetworkJobOp netOp)
    throws Exception
  {
    // The device must carry a BPlatformConnection mix-in; here its daemon session is used only to
    // test whether the host runs Niagara 4.
    BPlatformConnection conn = (BPlatformConnection) dev.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession session = conn.getDaemonSession();

    if (!(session.getHostProperties().isNiagara4()))
    {
      // Marks the step failed with the device's display name and ends it before any Fox connection
      // is opened.
      details.failed("provisioningNiagara", "InstallCertificateJobStep.axStation", new String[] { dev.getDisplayName(null) });
      details.complete(BJobState.failed);
      return;
    }

    BCertManagerService certManagerService = (BCertManagerService) Sys.getService(BCertManagerService.TYPE);
    // The certificate comes from the local station's user trust store; the same object is later
    // matched against and written to the remote store.
    X509Certificate certificate = certManagerService.getUserTrustStore().getCertificate(getAlias());
    // The cast requires the device to be a BNiagaraStation.
    BFoxProxySession proxySession = BProvisioningNiagaraNetworkExt.getFoxProxySession((BNiagaraStation)dev);
    // The id joins a fixed prefix with the step start time formatted by TIMESTAMP_FORMAT; the
    // disengage call in the finally block must pass this same id.
    String engageId = "installCertStep" + TimeFormat.format(details.getStartTime(), TIMESTAMP_FORMAT);
    proxySession.engageNoRetry(engageId);
    try {
      // Resolving the ord against the proxy session yields the remote station's service, not the
      // local one looked up above.
      BCertManagerService remoteCertManagerService = (BCertManagerService) BOrd.make("service:platCrypto:CertManagerService").get(proxySession);

      ChannelCryptoManager ccm = new ChannelCryptoManager(remoteCertManagerService);
      ICoreTrustStore remoteTrustStore = ccm.getUserTrustStore();
      String alias = getAlias();

      // If the remote store already holds this exact certificate under another alias, for example
      // "old", it is rewritten under "old" and installPolicy is never consulted.
      String existingAlias = remoteTrustStore.getCertificateAlias(certificate);
      if (existingAlias != null)
      {
        alias = existingAlias;
      }
      else if (remoteTrustStore.getCertificate(alias) != null)
      {
        // Reached only when the configured alias is taken by a different certificate; if the alias
        // is free, the step installs under it unchanged.
        switch (getInstallPolicy().getOrdinal())
        {
          case BInstallCertificatePolicyEnum.INSTALL_UNIQUE:
            // Uniqueness is checked against the remote store, so the alias derived from getAlias
            // does not clash with an entry already on the station.
            alias = CertUtils.getUniqueAlias(getAlias(), remoteTrustStore);
            break;
          case BInstallCertificatePolicyEnum.REPLACE:
            // do nothing, replace current policy
            break;
          case BInstallCertificatePolicyEnum.DONT_INSTALL:
            // A null alias makes the step skip both the write and the save below.
            alias = null;
            break;
          default:
            // Ordinals outside the three known cases are handled the same way as INSTALL_UNIQUE.
            alias = CertUtils.getUniqueAlias(getAlias(), remoteTrustStore);
        }
      }

      // For REPLACE, alias still names the entry already in use, so the new certificate is written
      // under that alias.
      if (alias != null)
      {
        remoteTrustStore.setCertificateEntry(alias, certificate);
        remoteTrustStore.save();
      }
    }
    finally
    {
      // Runs even when a remote lookup or the save throws, so the engagement is released.
      proxySession.disengage(engageId);
    }
  }


  @Override
  public String toString(Context cx)
  {
    return lex.getText("InstallCertificateJobStep.display", new Object[] { getAlias() });
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService job,
                                                    BDevice dev,
                                                    Set<BDevice> conflicts,
                                                    DeviceNetworkJobOp netOp)
  {
    // The conflict set is only the device itself, whatever set is passed in.
    return Collections.singleton(dev);
  }

  /**
   * Used to build the engage id, with date and time to the second in the YYYYMMDD_HHmmss pattern.
   */
  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(
    new String[] { "timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
    new BIDataValue[] {
      BString.make("YYYYMMDD_HHmmss"),
      BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE
    }
  );

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * The icon's source is read from a lexicon entry, so editing that entry changes the icon.
   */
  private static final BIcon icon = BIcon.make(lex.getText("InstallCertificateStepFactory.displayIcon"));

}
