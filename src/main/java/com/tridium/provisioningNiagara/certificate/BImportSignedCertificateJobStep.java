/*
 * Imports a signed certificate chain, and optionally a private key, from a PEM file in the local
 * station's certImport folder into a remote device's key store under the server certificate alias.
 * doRun builds the file name from the naming format plus the alias. It parses every PEM object
 * into a certificate list and at most one private key, decrypting encrypted keys with the password
 * property. It then opens the device key store over the daemon session and writes the entry. Each
 * failure marks the step details failed, completes with the failed state and returns, so success
 * is reported only after the store is saved.
 */
package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.provisioningNiagara.ui.certificate.BFileNameFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "fileNaming",
    type = "BFileNameFormat",
    defaultValue = "BFileNameFormat.DEFAULT"
  ),
  @NiagaraProperty(
    name = "serverCertAlias",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "password",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT"
  )
})
public class BImportSignedCertificateJobStep extends BDeviceJobStep {


  public static final Property fileNaming = newProperty(0, BFileNameFormat.DEFAULT, null);
  
  public BFileNameFormat getFileNaming() { return (BFileNameFormat) get(fileNaming); }
  
  public void setFileNaming(BFileNameFormat v) { set(fileNaming, v, null); }



  public static final Property serverCertAlias = newProperty(0, BString.DEFAULT, null);
  
  public String getServerCertAlias() { return getString(serverCertAlias); }
  
  public void setServerCertAlias(String v) { setString(serverCertAlias, v, null); }



  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  
  public BPassword getPassword() { return (BPassword) get(password); }
  
  public void setPassword(BPassword v) { set(password, v, null); }



  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImportSignedCertificateJobStep.class);


  public BImportSignedCertificateJobStep()
  {
  }

  // A null password leaves the default BPassword in place, while the naming format and alias are
  // always set.
  public BImportSignedCertificateJobStep(BFileNameFormat fileNaming, String serverCertAlias, BPassword privateKeyPassword)
  {
    setFileNaming(fileNaming);
    setServerCertAlias(serverCertAlias);
    if (privateKeyPassword != null)
    {
      setPassword(privateKeyPassword);
    }
  }

  @Override
  protected void doRun(BBatchJobService bBatchJobService, BDeviceStepDetails bDeviceStepDetails, BDevice bDevice, DeviceNetworkJobOp deviceNetworkJobOp) throws Exception {
    // The daemon session from this helper supplies the host id and, later, the remote key store.
    ProvisioningConnectionUtil connectionUtil = new ProvisioningConnectionUtil(bDevice, bDeviceStepDetails);
    BDaemonSession daemonSession = connectionUtil.getDaemonSession();

    String fileName;
    BFileNameFormat fileNaming = getFileNaming();
    // The hostname branch and the fallback branch cast the device to BNiagaraStation; only the
    // hostId branch reads from the daemon session.
    if (fileNaming == BFileNameFormat.hostname)
    {
      fileName = ((BNiagaraStation)bDevice).getRemoteHost().getHostname();
    }
    else if (fileNaming == BFileNameFormat.hostId)
    {
      fileName = daemonSession.getHostProperties().getHostId();
    }
    else
    {
      // Any naming format other than hostname or hostId uses the station name.
      fileName = ((BNiagaraStation)bDevice).getStationName();
    }
    // For example, a station named "hostA" with alias "server" gives "hostA.server.pem".
    fileName += "." + getServerCertAlias() + ".pem";

    // The folder is resolved against the station home of the machine running this job, not the
    // remote device.
    File folder = new File(Sys.getStationHome(), "certImport");
    File pemFile = new File(folder, fileName);
    // A missing file fails the step before any parsing or key store access.
    if (!pemFile.exists())
    {
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.doesNotExist", pemFile.getAbsolutePath());
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    // Certificates keep their file order, which becomes the chain order handed to setKeyEntry.
    Array<X509Certificate> certs = new Array<>(X509Certificate.class);
    PrivateKey pkey = null;


    // Try-with-resources closes the parser and its underlying reader and stream even when parsing
    // throws.
    try(FileInputStream fis = new FileInputStream(pemFile);
        InputStreamReader isr = new InputStreamReader(fis);
        FriendlyPemReader fpr = new FriendlyPemReader(isr);
        PEMParser pr = new PEMParser(fpr);)
    {
      // readObject returns null at end of input, which ends the loop; an empty file leaves the
      // list empty and the key null.
      Object obj = pr.readObject();
      while (obj != null)
      {
        // A certificate can arrive as a JCA X509Certificate or as a BouncyCastle holder, which is
        // converted so that both end up in the same list.
        if (obj instanceof X509Certificate)
        {
          certs.add((X509Certificate)obj);
        }
        else if (obj instanceof X509CertificateHolder)
        {
          X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj);
          certs.add(cert);
        }
        else if (obj instanceof PrivateKey)
        {
          // Every key branch rejects a second key of any form; the IOException is caught below and
          // reported as a file parse failure.
          if (pkey != null)
          {
            throw new IOException(LEX.get("ImportSignedCertificate.failed.multipleKeys"));
          }

          pkey = (PrivateKey)obj;
        }
        else if (obj instanceof KeyPair)
        {
          if (pkey != null)
          {
            throw new IOException(LEX.get("ImportSignedCertificate.failed.multipleKeys"));
          }

          pkey = ((KeyPair)obj).getPrivate();
        }
        else if (obj instanceof PEMKeyPair)
        {
          if (pkey != null)
          {
            throw new IOException(LEX.get("ImportSignedCertificate.failed.multipleKeys"));
          }

          // An unencrypted key pair is converted with the platform crypto provider, and only its
          // private half is kept.
          pkey = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider()
              .getProvider()).getPrivateKey(((PEMKeyPair)obj).getPrivateKeyInfo());
        }
        else if (obj instanceof PEMEncryptedKeyPair)
        {
          if (pkey != null)
          {
            throw new IOException(LEX.get("ImportSignedCertificate.failed.multipleKeys"));
          }

          JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder()
              .setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
          // The password is read inside doPrivileged; the same password property decrypts both the
          // PEM-encrypted and the PKCS#8-encrypted forms.
          PEMDecryptorProvider decryptor = builder.build(AccessController.doPrivileged((PrivilegedAction<String>)getPassword()::getValue).toCharArray());
          JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance()
              .getCryptoProvider().getProvider());
          // If decryption fails, the exception ends parsing and is reported as a file parse
          // failure.
          pkey = converter.getPrivateKey(((PEMEncryptedKeyPair)obj).decryptKeyPair(decryptor).getPrivateKeyInfo());
        }
        else if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
        {
          if (pkey != null)
          {
            throw new IOException(LEX.get("ImportSignedCertificate.failed.multipleKeys"));
          }

          InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder()
                  .setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider())
                  .build(AccessController.doPrivileged((PrivilegedAction<String>)getPassword()::getValue).toCharArray());
          JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance()
                  .getCryptoProvider().getProvider());
          pkey = converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo)obj).decryptPrivateKeyInfo(pkcs8Prov));
        }
        else
        {
          // Any other PEM object type aborts the whole import, with the class name appended to the
          // localized message.
          throw new IOException(LEX.get("ImportSignedCertificate.failed.unsupportedObjectType") +
              obj.getClass().getName());
        }

        obj = pr.readObject();
      }
    }
    catch (Exception e)
    {
      // This single catch covers unreadable files, duplicate keys, unsupported objects and
      // decryption errors alike.
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.fileParse", pemFile.getAbsolutePath(), e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    // The key store is read and written on the remote device through the daemon session.
    BPlatCryptoManager remoteCoreCryptoManager = new BPlatCryptoManager(daemonSession);
    ICoreKeyStore keyStore;
    try
    {
      keyStore = remoteCoreCryptoManager.getKeyStore();
    }
    catch (Exception e)
    {
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.keyStore", e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    // A null key store is reported with the same message as a thrown exception, but without a
    // cause.
    if (keyStore == null)
    {
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.keyStore");
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    // No key in the file: reuse the key already stored under the alias
    if (pkey == null)
    {
      pkey = (PrivateKey)keyStore.getKey(getServerCertAlias(), null);
    }

    // If neither the file nor the existing store entry yields a key, nothing is written.
    if (pkey == null)
    {
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.privateKey");
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }

    // An empty certificate list becomes a zero-length chain, which is still passed to setKeyEntry.
    X509Certificate[] xChain = new X509Certificate[certs.size()];
    for (int i = 0; i < certs.size(); ++i)
    {
      xChain[i] = certs.get(i);
    }
    try
    {
      // Setting the entry replaces whatever was stored under the alias; because it shares a try
      // block with save, a failure in either step gets the same saveCert report.
      keyStore.setKeyEntry(getServerCertAlias(), pkey, null, xChain);
      keyStore.save();
    }
    catch (Exception e)
    {
      bDeviceStepDetails.failed("provisioningNiagara", "ImportSignedCertificate.failed.saveCert", e);
      bDeviceStepDetails.complete(BJobState.failed);
      return;
    }
    bDeviceStepDetails.success();
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService bBatchJobService, BDevice bDevice, Set<BDevice> allWorkableDevices, DeviceNetworkJobOp jobOp)
  {
    // The step reports only the device itself as its parallel-execution conflict.
    return Collections.singleton(bDevice);
  }

  // These localized texts are used only for the exceptions thrown inside the parse loop; other
  // failures pass the module name and key to failed directly.
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
}
