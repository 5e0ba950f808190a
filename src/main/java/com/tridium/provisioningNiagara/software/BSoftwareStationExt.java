/*
 * Takes and keeps a snapshot of a remote Niagara station's platform, reached over that station's
 * daemon session, and reads it back later. The takeSnapshot actions run as async actions. They
 * build a remote platform object and write it as a zipped BOG file under a path derived from the
 * station name. They then refill the platformTrustStoreSnapshot vector with the certificates of
 * the platform's user trust store and stamp lastUpdate. getPlatformSnapshot decodes that same
 * file, so it returns data only after a snapshot has been written. On start, any dynamic
 * "platformSnapshot" slot is removed and lastUpdate is cleared.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BProvisioningStationExt;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType(agent = @AgentOn(types = { "niagaraDriver:NiagaraStation" }))
@NiagaraProperties({
  // lastUpdate stays NULL until a snapshot pass finishes with a live daemon session, and started()
  // puts it back to NULL when it removes the "platformSnapshot" slot.
  @NiagaraProperty(name = "lastUpdate", type = "BAbsTime", defaultValue = "BAbsTime.NULL", flags = 1),
  @NiagaraProperty(name = "platformTrustStoreSnapshot", type = "BVector", defaultValue = "new BVector()", flags = 5)
})
@NiagaraActions({
  // Returns null rather than failing when no snapshot file exists for this station yet.
  @NiagaraAction(name = "getPlatformSnapshot", returnType = "BDaemonPlatform", flags = 4), 
  @NiagaraAction(name = "takeSnapshot", flags = 20),
  @NiagaraAction(name = "takeSnapshotWithNotify", parameterType = "BString", defaultValue = "BString.DEFAULT", 
    flags = 20,
    facets = @Facet("BFacets.make(NOTIFY_ACTION_COMPLETE, BBoolean.TRUE)"))
})
public class BSoftwareStationExt
  extends BProvisioningStationExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "lastUpdate"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastUpdate} property.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(1, BAbsTime.NULL, null);
  
  /**
   * Get the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  
  /**
   * Set the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "platformTrustStoreSnapshot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code platformTrustStoreSnapshot} property.
   * @see #getPlatformTrustStoreSnapshot
   * @see #setPlatformTrustStoreSnapshot
   */
  public static final Property platformTrustStoreSnapshot = newProperty(5, new BVector(), null);
  
  /**
   * Get the {@code platformTrustStoreSnapshot} property.
   * @see #platformTrustStoreSnapshot
   */
  public BVector getPlatformTrustStoreSnapshot() { return (BVector)get(platformTrustStoreSnapshot); }
  
  /**
   * Set the {@code platformTrustStoreSnapshot} property.
   * @see #platformTrustStoreSnapshot
   */
  public void setPlatformTrustStoreSnapshot(BVector v) { set(platformTrustStoreSnapshot, v, null); }
  
////////////////////////////////////////////////////////////////
// Action "getPlatformSnapshot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code getPlatformSnapshot} action.
   * @see #getPlatformSnapshot()
   */
  public static final Action getPlatformSnapshot = newAction(4, null);
  
  /**
   * Invoke the {@code getPlatformSnapshot} action.
   * @see #getPlatformSnapshot
   */
  public BDaemonPlatform getPlatformSnapshot() { return (BDaemonPlatform)invoke(getPlatformSnapshot, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "takeSnapshot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code takeSnapshot} action.
   * @see #takeSnapshot()
   */
  public static final Action takeSnapshot = newAction(20, null);
  
  /**
   * Invoke the {@code takeSnapshot} action.
   * @see #takeSnapshot
   */
  public void takeSnapshot() { invoke(takeSnapshot, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "takeSnapshotWithNotify"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code takeSnapshotWithNotify} action.
   * @see #takeSnapshotWithNotify(BString parameter)
   */
  public static final Action takeSnapshotWithNotify = newAction(20, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));
  
  /**
   * Invoke the {@code takeSnapshotWithNotify} action.
   * @see #takeSnapshotWithNotify
   */
  public void takeSnapshotWithNotify(BString parameter) { invoke(takeSnapshotWithNotify, parameter, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareStationExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from the module lexicon key "SoftwareStationExt", resolved for the
    // caller's context.
    return Lexicon.make(TYPE.getModule(), cx).getText("SoftwareStationExt");
  }
  
  public void doTakeSnapshot(Context cx)
    throws Exception
  {
    // The plain action reuses the notify variant with a null invoke id, so both share one code
    // path.
    doTakeSnapshotWithNotify(null, cx);
  }
  
  public void doTakeSnapshotWithNotify(BString invokeId, Context cx)
    throws Exception
  {
    // From here on, every normal exit reports the outcome through this listener: either
    // asyncActionComplete or, from the catch block, asyncActionException.
    final CanceledListener canceledListener = startAsyncAction(invokeId, cx);
    try
    {
      // When the extension is unoperational, the action is reported complete at once, and the
      // file, the vector and lastUpdate are left untouched.
      if (isUnoperational())
      {
        asyncActionComplete(canceledListener, null, cx);
        return;
      }
    
      BDaemonSession session = getDaemonSession();
      // Without a daemon session nothing is captured, but the action still ends in
      // asyncActionComplete below, and lastUpdate keeps its old value.
      if (session != null)
      {
        // Session check, module list, and verification mode are all handled on the platform before
        // it is encoded, so whatever they load is part of the written document.
        BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, null, false);
        platform.checkSession();
        platform.getModuleList().init();
        platform.loadPreferredVerificationMode();
        
        //  Generate a BOG.
        BIFile bogFile = BFileSystem.INSTANCE.makeFile(getBogFilePath());
        // The encoder is closed before the stream, also when encoding throws; the exception then
        // goes to the async handler.
        try (OutputStream out = bogFile.getOutputStream(); ValueDocEncoder enc = new ValueDocEncoder(out))
        {
          // Transient slots are written as well, and the output is zipped.
          enc.setEncodeTransients(true);
          enc.setZipped(true);
          enc.encodeDocument(platform);
        }
        
        //  Generate the trust store snapshot.
        BVector trustStoreSnapshot = getPlatformTrustStoreSnapshot();
        // The vector is emptied before refilling so certificates from an earlier snapshot do not
        // remain; if the loop below throws, it keeps only the entries added so far.
        trustStoreSnapshot.removeAll();
        
        BPlatCryptoManager manager = BPlatCryptoManager.make(platform);
        ICoreTrustStore userTrustStore = manager.getUserTrustStore();
        Enumeration<NX509CertificateEntry> certs = userTrustStore.getCertificates();
        while (certs.hasMoreElements())
        {
          NX509CertificateEntry cert = certs.nextElement();
          // Only the certificate at index 0 of each trust store entry is copied into the snapshot.
          BX509Certificate cert1 = BX509Certificate.make(cert.getCertificate(0).getCertificate());
          // Added with a null name, so the vector names each certificate slot itself.
          trustStoreSnapshot.add(null, cert1);
        }
        
        // Set only after both the BOG file and the trust store vector have been written in this
        // pass.
        setLastUpdate(BAbsTime.now());
      }
    }
    catch (Exception e)
    {
      // The return skips the completion call after the try, so a failed run is reported only as an
      // exception.
      asyncActionException(canceledListener, e, cx);
      return;
    }
    asyncActionComplete(canceledListener, null, cx);
  }

  ////////////////////////////////////////////////////////////////
  // Action doers
  ////////////////////////////////////////////////////////////////

  public BDaemonPlatform doGetPlatformSnapshot()
    throws Exception
  {
    // findFile gives null when no snapshot has been written for this station, and that null is
    // passed straight back to the caller.
    BIFile bogFile = BFileSystem.INSTANCE.findFile(getBogFilePath());
    if (bogFile == null)
    {
      return null;
    }
    ValueDocDecoder dec = new ValueDocDecoder(bogFile);
    // The file holds the BRemoteDaemonPlatform encoded in doTakeSnapshotWithNotify, which is read
    // back here as a BDaemonPlatform.
    return (BDaemonPlatform)dec.decodeDocument();
  }

  protected FilePath getBogFilePath()
  {
    // One file per station, e.g. station name "East" gives a path built from
    // ^^provisioningNiagara/stationData, then East, then software/snapshot.bog; writer and reader
    // both use this method, so they always agree.
    return new FilePath("^^provisioningNiagara/stationData").merge(getNiagaraStation().getStationName()).merge("software/snapshot.bog");
  }


  //////////////////////////////////////////////////////////////////////////
  // BComponent
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public void started()
  {
    // Drop a leftover "platformSnapshot" property and reset the last update time.
    Property prop = this.getProperty("platformSnapshot");
    // The removal and the lastUpdate reset happen only when that slot is present; otherwise
    // starting changes nothing.
    if (prop != null)
    {
      this.remove(prop, null);
      this.setLastUpdate(BAbsTime.NULL);
    }
  }
  
  @Override
  public BIcon getIcon()
  {
    // Every instance returns the same static software icon from the provisioningNiagara module.
    return icon;
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");  
}
