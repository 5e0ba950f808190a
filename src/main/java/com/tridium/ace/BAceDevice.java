/*
 * Models one ACE controller as a Niagara device that sits under an ACE network or device folder.
 * It exposes file read/write, app view/save, restart and single-property read actions. On start it
 * creates the COV registration helper, joins the network's poll scheduler unless the network is in
 * fault, and hooks station saves so the controller's app save runs whenever the station saves. It
 * keeps a lazily rebuilt map from object id to BAceComponent descendants, marked dirty when an ACE
 * component is added or the App child is removed. Restart, save and file writes are posted to the
 * network's async queue, and file reads and writes are serialized on the shared lock object.
 */
package com.tridium.ace;

import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.datatypes.BAceReadParams;
import com.tridium.ace.datatypes.BAceWriteFileParams;
import com.tridium.ace.datatypes.BWriteWorker;
import com.tridium.ace.enums.BAceCovRegisterTypeEnum;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.message.AceCovRegistration;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.ace.message.AceRead;
import com.tridium.ace.point.AcePointGatherer;
import com.tridium.ace.point.BAcePointDeviceExt;
import com.tridium.ace.point.BAceProxyExt;
import com.tridium.ace.point.DevicePointDescriptions;
import com.tridium.ace.point.OfflinePointGatherer;
import com.tridium.ace.point.PointDescriptions;
import com.tridium.ace.point.PointGatherer;
import com.tridium.ace.program.AceFileUtil;
import com.tridium.ace.program.BAceSaveAppJob;
import com.tridium.ace.program.BAceViewApp;
import com.tridium.ace.sys.BAceApp;
import com.tridium.ace.util.CovReg;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.poll.BINPollable;
import com.tridium.sys.station.Station;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ACE IP controller device.
 */
@NiagaraType
@NiagaraProperties({
// Overrides the inherited status slot so the device starts out ok; getStatus() and setStatus()
// come from the parent class.
@NiagaraProperty(
  name = "status",
  type = "BStatus",
  defaultValue = "BStatus.ok",
  override = true,
  flags = 75
),
@NiagaraProperty(
  name = "pollFrequency",
  type = "BPollFrequency",
  defaultValue = "BPollFrequency.normal"
),
@NiagaraProperty(
  name = "points",
  type = "BAcePointDeviceExt",
  defaultValue = "new BAcePointDeviceExt()"
),
@NiagaraProperty(
  name = "address",
  type = "BAddress",
  defaultValue = "new BAddress()",
  flags = 4
),
@NiagaraProperty(
  name = "writeWorker",
  type = "BWriteWorker",
  defaultValue = "new BWriteWorker()",
  flags = 4
),
@NiagaraProperty(
  name = "Catalog",
  type = "BOrd",
  defaultValue = "BOrd.NULL",
  flags = 4
),
@NiagaraProperty(
  name = "AppFile",
  type = "BOrd",
  defaultValue = "BOrd.NULL",
  flags = 4,
  facets = {
   @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"ace:AceAppFile\")")
  }
)
})
@NiagaraActions({
// Each action declared here has a matching Action slot and invoke wrapper below, and the framework
// dispatches an invoke to the do-prefixed method of the same name.
@NiagaraAction(
  name = "readFile",
  parameterType = "BString",
  defaultValue = "BString.DEFAULT",
  returnType = "BBlob",
  flags = 4
),
@NiagaraAction(
  name = "writeFile",
  parameterType = "BAceWriteFileParams",
  defaultValue = "new BAceWriteFileParams()",
  flags = 4
),
@NiagaraAction(
  name = "viewApp",
  returnType = "BOrd",
  flags = 4
),
@NiagaraAction(
  name = "restart",
  flags = 4
),
@NiagaraAction(
  name = "saveApp",
  flags = 4
),
@NiagaraAction(
  name = "saveAppJob",
  returnType = "BOrd",
  flags = 4
),
@NiagaraAction(
  name = "readProp",
  parameterType = "BAceReadParams",
  defaultValue = "new BAceReadParams()",
  returnType = "BAcePrimitive",
  flags = 4
)
})
public class BAceDevice
    extends BNDevice
    implements BINPollable {

  // Slot for the overridden status; it has no getter here because the inherited accessors are
  // used, for example in changed() and isOperational().
  public static final Property status = newProperty(75, BStatus.ok, null);

  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency) get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public static final Property points = newProperty(0, new BAcePointDeviceExt(), null);
  public BAcePointDeviceExt getPoints() { return (BAcePointDeviceExt)get(points); }
  public void setPoints(BAcePointDeviceExt v) { set(points, v, null); }

  public static final Property address = newProperty(4, new BAddress(), null);
  public BAddress getAddress() { return (BAddress) get(address);  }
  public void setAddress(BAddress v) { set(address, v, null); }

  public static final Property writeWorker = newProperty(4, new BWriteWorker(), null);
  public BWriteWorker getWriteWorker() { return (BWriteWorker) get(writeWorker);  }
  public void setWriteWorker(BWriteWorker v) { set(writeWorker, v, null); }

  public static final Property Catalog = newProperty(4, BOrd.NULL, null);
  public BOrd getCatalog() { return (BOrd) get(Catalog);  }
  public void setCatalog(BOrd v) { set(Catalog, v, null); }

  // The target-type facet limits the ord to ace:AceAppFile files; loadPointDescriptionsOffline
  // reads points from this file.
  public static final Property AppFile = newProperty(4, BOrd.NULL, BFacets.make(BFacets.TARGET_TYPE, BString.make("ace:AceAppFile")));
  public BOrd getAppFile() { return (BOrd) get(AppFile);  }
  public void setAppFile(BOrd v) { set(AppFile, v, null); }

  // The returned blob is null when the device file can't be read, because doReadFile passes
  // through the null from implReadFile.
  public static final Action readFile = newAction(4, BString.DEFAULT, null);
  public BBlob readFile(BString parameter) { return (BBlob) invoke(readFile, parameter, null); }

  public static final Action writeFile = newAction(4, new BAceWriteFileParams(), null);
  public void writeFile(BAceWriteFileParams parameter) { invoke(writeFile, parameter, null); }

  public static final Action viewApp = newAction(4, null);
  public BOrd viewApp() { return (BOrd) invoke(viewApp, null, null); }

  public static final Action restart = newAction(4, null);
  public void restart() { invoke(restart, null, null); }

  public static final Action saveApp = newAction(4, null);
  public void saveApp() { invoke(saveApp, null, null); }

  public static final Action saveAppJob = newAction(4, null);
  public BOrd saveAppJob() { return (BOrd) invoke(saveAppJob, null, null); }

  public static final Action readProp = newAction(4, new BAceReadParams(), null);
  public BAcePrimitive readProp(BAceReadParams parameter) { return (BAcePrimitive) invoke(readProp, parameter, null); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // Type literal loaded reflectively for this class; getType() returns it.
  public static final Type TYPE = Sys.loadType(BAceDevice.class);

  @Override
  public Type getNetworkType() { return BAceNetwork.TYPE;}

//endregion Type

//region Construction and Lifecycle

  public NComm comm() {
    // All traffic goes through the enclosing network's comm stack, found by walking up the parent
    // chain in getAceNetwork().
    return getAceNetwork().ncomm();
  }

  @Override
  public boolean isParentLegal(BComponent parent) {
    // Allows placement directly under an ACE network or inside an ACE device folder only.
    return (parent instanceof BAceNetwork) || (parent instanceof BAceDeviceFolder);
  }

  @Override
  public void started() throws Exception {
    super.started();
    // A fresh CovReg is built on every start, before the device subscribes for polling.
    covReg = new CovReg(this);
    // stopped() uses the same fault check, so unsubscribe is only attempted on the path where a
    // subscribe was made.
    if(!getAceNetwork().isFault()) { // if this is fault, no subsription is needed
      getAceNetwork().getPollScheduler().subscribe(this);
    }
    // Registering here and removing in stopped() ties the station-save hook to the running
    // lifetime of this device.
    Station.addSaveListener(stationSaveListener);
  }

  @Override
  public void stopped() throws Exception {
    if(!getAceNetwork().isFault()) { // no subscription was made for fault, so don't unsubscribe
      getAceNetwork().getPollScheduler().unsubscribe(this);
    }
    Station.removeSaveListener(stationSaveListener);
    super.stopped();
  }

  @Override
  public void changed(Property p, Context cx) {
    super.changed(p, cx);

    if (!isRunning()) {
      return;
    }

    // When the device becomes disabled or faulted, the App child is dropped with the noWrite
    // context, so removed() unregisters COV and clears the cache but skips the proxy COV reassert.
    if (p.equals(status) && (getStatus().isDisabled() || getStatus().isFault())) {
      if (get("App") != null) {
        remove("App", BNNetwork.noWrite);
      }
    }
  }

  @Override
  public void checkRename(Property prop, String newName, Context cx) {
    super.checkRename(prop, newName, cx);

    // Only BAceApp slots are restricted; other code finds the application with get("App"), so any
    // other name for it is rejected.
    if (!prop.getType().is(BAceApp.TYPE)) {
      return;
    }

    if (!newName.equals("App")) {

      throw new IllegalNameException("ace", "ace.cannotRenameApp", null);
    }
  }

  @Override
  public void removed(Property p, BValue oldValue, Context cx) {
    super.removed(p, oldValue, cx);

    if (!isRunning()) {
      return;
    }

    // Removing the application unregisters every COV subscription on the controller, empties the
    // component cache and marks that no app is present.
    if (oldValue instanceof BAceApp) {  // was it the ACE application

      unregisterAllCov();

      clearComponentCache();
      haveApp = false;

      // A noWrite context marks a removal made by changed(); any other removal, such as a user
      // delete, re-registers proxy point COV on the network's async thread.
      if (!BNNetwork.noWrite.equals(cx)) {
        // unless this remove is from our folder, then if user deleted the Ace
        // application in Workbench then lets reattach to all our points again
        getAceNetwork().postAsync( new Runnable() {
          @Override
          public void run() { getPoints().reassertProxyCov(); }
        } );
      }
    }
  }

  @Override
  public void added(Property p, Context cx) {
    super.added(p, cx);

    if (!isRunning()) {
      return;
    }

    // Any added ACE component, App or nested, invalidates the id cache so the next getComponent
    // rebuilds it.
    if (p.getType().is(BAceComponent.TYPE)) {
      clearComponentCache();
      haveApp = true;
    }
  }

  public boolean isOperational() {
    // Operational means running with a valid status; both reassertCov variants return early
    // otherwise.
    return isRunning() && getStatus().isValid();
  }

//endregion Construction and Lifecycle

//region Actions

  public void reassertCov() {
    // Returns silently when not operational, so callers need no status checks.
    if (!isOperational()) {
      return;
    }

    // Component COV is reasserted only when an App child exists, but proxy point COV below is
    // reasserted in either case.
    if (get("App") != null) {  // is it the ACE application
      BAceComponent[] comps = (BAceComponent[]) DrUtil.getDecendantsByClass(this, BAceComponent.class);
      for (BAceComponent cp : comps) {
        cp.reassertCov();
      }
    }

    getPoints().reassertProxyCov();
  }

  public void reassertCov(int compId) {
    if (!isOperational()) {
      return;
    }

    if (get("App") != null) { // is it the ACE application

      // Uses the cached id lookup, which may rebuild the map; an unknown id is ignored.
      BAceComponent cp = getComponent(compId);
      if (cp == null) {
        return;
      }

      cp.reassertCov();
    }
  }

  public void doPing() {
    if(!isCommEnabled()) return;

    try {
      // The ping is a read of object 0, property 0; success only requires that sendRequest returns
      // without throwing, and any exception is reported as a ping failure.
      AceRead rd = AceRead.make(0, 0);
      rd.setAddress(getAddress());
      comm().sendRequest(rd);
      pingOk();
    } catch (Exception e) {
      pingFail("failed ping");
    }
  }

  public void updateProxyPoint(int oid, int pid, BAcePrimitive primVal) {
    // Looks up the proxy extension by object id and property id; updates for points with no proxy
    // are dropped.
    BAceProxyExt pext = getPoints().getProxyExt(oid, pid);
    if (pext == null) {
      return;
    }

    pext.receiveUpdate(primVal);
  }

  public BOrd doViewApp() {
    // Submits a job that builds the app view and returns the job's ord to the caller.
    return new BAceViewApp(this).submit(null);
  }

  public BOrd doSaveAppJob() {
    return new BAceSaveAppJob(this).submit(null);
  }

  public BAcePrimitive doReadProp(BAceReadParams rp) {
    try {
      // Only the first returned value is used; an empty result throws out of bounds and, like any
      // read error, is rethrown as a localizable exception.
      AceObjPropValue[] aopv = AceUtil.readProps(comm(), getAddress(), rp.getObjectId(), rp.getPropId());
      return aopv[0].primVal;
    } catch(Exception e) {
      throw new LocalizableRuntimeException("ace", "ace.errorReadingProp", e);
    }
  }

  public BBlob doReadFile(BString fileName) {
    // Holding lock keeps a read from overlapping a file write run by doWriteFile.
    synchronized (lock) {
      byte[] appEmb = implReadFile(fileName.getString());
      if (appEmb == null) {
        return null;
      }

      return BBlob.make(appEmb);
    }
  }

  public byte[] implReadFile(String fileName) {
    byte[] bin;
    try {
      bin = AceFileUtil.readFile(this, fileName);
    } catch(Exception e) {
      // On failure only the message is printed and null is returned, which doReadFile turns into a
      // null blob.
      System.out.println(e.getMessage());
      bin = null;
    }
    return bin;
  }

  public void doWriteFile(final BAceWriteFileParams param) {
    // The write runs later on the network's async thread under lock, so the action returns before
    // the transfer finishes.
    getAceNetwork().postAsync( new Runnable() { public void run() {
      synchronized (lock) {
        implWriteFile(param);
      }
    }});
  }

  public void implWriteFile(final BAceWriteFileParams param) {
    try {
      BIFile file;
      // Resolves the station file ord; a failure to resolve or a non-file target lands in the
      // catch below and is only logged.
      file = (BIFile) param.getFileToWrite().resolve().get();

      try (InputStream in = file.getInputStream()) {
        byte[] bin;

        // The stream is read to its end and the whole content is sent; an empty file writes
        // nothing.
        bin = in.readAllBytes();
        int len = bin.length;
        // A zero-length file ends here, before anything is sent to the device.
        if (len <= 0) {
          return;
        }

        AceFileUtil.writeFile(this, param.getFileNameInDevice(), bin);
      }
    }
    catch(Exception e)
    {
      // Write failures are logged with the device-side file name and never reach the action
      // caller.
      ACE_LOG.log(Level.WARNING, "Error writing file " + param.getFileNameInDevice(), e);
    }
  }

  public void doRestart() {
    // Restart is posted asynchronously so the action caller is not blocked by the one-second wait
    // and ping.
    Runnable r = new Runnable() {
      public void run() { implRestart(); }
    };

    getAceNetwork().postAsync(r);
  }

  public boolean implRestart() {
    // Invokes action 31 on object 0 with a null argument; the result is kept and returned after
    // the follow-up steps.
    boolean success = AceUtil.invokeAction(comm(), getAddress(), 0, 31,
                                           BAcePrimitive.makeNull(), true);
    // Make sure device is running.

    DrUtil.wait(1000);
    // After a one-second wait the ping refreshes the device's ping state; the network is then cast
    // to BAceIpcNetwork to push the station's current time-zone offset, so this path requires an
    // IPC network.
    doPing();

    ((BAceIpcNetwork) getAceNetwork()).setAppUtcOffset(BAbsTime.now().getTimeZoneOffset());

    // Resubscribe to change of value points.

    reassertCov();

    // Only the outcome of the action invoke is returned; a failed ping or reassert does not change
    // it.
    return success;
  }

  public void doSaveApp() {
    Runnable r = new Runnable() {
      public void run() { implSaveApp(); }
    };

    getAceNetwork().postAsync(r);
  }

  public boolean implSaveApp() {
    // Called from the async save action and synchronously from the station save listener.
    ACE_LOG.fine("Invoking ACE app save action");

    // NOTE: Make sure we wait long enough for invoked action to complete.
    boolean success = AceUtil.invokeAction(comm(), getAddress(), 0, 29,
                                           BAcePrimitive.makeNull(), true, 7000);

    // Logged whether or not the invoke succeeded; the return value carries the result.
    ACE_LOG.fine("ACE app save complete");

    return success;
  }

  void unregisterAllCov() {
    try {
      // One UnregisterAll request clears every COV registration for this device address; failures
      // are logged as warnings and not rethrown.
      AceCovRegistration covReg = AceCovRegistration.make(BAceCovRegisterTypeEnum.UnregisterAll);
      covReg.setAddress(getAddress());

      if (COV_LOG.isLoggable(Level.FINE)) COV_LOG.fine("send:" + covReg.toTraceString());
      AceMessage response = (AceMessage) comm().sendRequest(covReg);
      if (COV_LOG.isLoggable(Level.FINE)) COV_LOG.fine("rcv:" + response.toTraceString());
    } catch (Exception e) {
      COV_LOG.warning("Error sending covRegister UnregisterAll :" + e.getMessage());
    }
  }

//endregion Actions

//region BINPollable
  public void doPoll() {
  }


//endregion BINPollable

//region Session Support

  private static int nextSessionId = 1;
  // Ids cycle from 1 to 254: a counter at 254 returns 254, moves to 255 and is reset to 1; the
  // counter is static, so all devices share it under idLock.
  public int getNextSessionId() {
    int id = 1;
    synchronized (idLock) {
      id = nextSessionId++;
      if (nextSessionId >= 255) {
        nextSessionId = 1;
      }
    }
    return id;
  }

//endregion Session Support

//region BAceDevice

  public final BAceNetwork getAceNetwork() {
    // Finds the nearest BAceNetwork ancestor, which lets devices sit inside folders.
    return (BAceNetwork) DrUtil.getParent(this, BAceNetwork.TYPE);
  }

  public boolean isCommEnabled() {
    // Comm needs this device running, enabled and not faulted, and its network enabled as well.
    return isRunning() && getEnabled()  && !isFault() && getAceNetwork().getEnabled();
  }

  /**
   * Get the cached component with the given object id.
   */
  public BAceComponent getComponent(int compId) {
    // Without an application there is nothing to look up, so null is returned without touching the
    // map.
    if (!haveApp) {
      return null;
    }

    BAceComponent cp;
    synchronized (compMap) {
      // The map is rebuilt lazily on first use after clearComponentCache() marks it dirty.
      if (dirty) {
        updateComponentCache();
      }

      cp = compMap.get(compId);
      // A cached entry that is no longer mounted means the tree changed without a cache reset, so
      // the map is rebuilt once and the lookup retried.
      if (cp != null && !cp.isMounted()) {
        // component map is out of date, rebuild map and try again
        updateComponentCache();
        cp = compMap.get(compId);
      }

      // A miss is logged as a warning, and the caller receives null.
      if ((cp == null) && ACE_LOG.isLoggable(Level.WARNING)) {
        ACE_LOG.warning("AceComponent{" + compId + "} is not in cache");
      }
    }

    return cp;
  }


  public void clearComponentCache() {
    if( ACE_LOG.isLoggable( Level.FINE) ) {
      ACE_LOG.fine("*** clearComponentCache" );
    }
    synchronized (compMap) {
      // The dirty flag and clearing are done together under the map's lock, so a concurrent lookup
      // sees either the old map or a rebuild.
      dirty = true;
      compMap.clear();
    }
  }

  // Called only from getComponent while the compMap lock is held.
  private void updateComponentCache() {
    if( ACE_LOG.isLoggable( Level.FINE) ) {
      ACE_LOG.fine("*** updateComponentCache" );
    }

    compMap.clear();

    BAceComponent[] ca = (BAceComponent[]) DrUtil.getDecendantsByClass(this, BAceComponent.class);
    for( BAceComponent c : ca )
    {
      // Components with a negative object id are left out of the map and can't be found by id.
      if( c.getObjectId() >= 0 ) {
        compMap.put(c.getObjectId(), c);
      }
    }

    dirty = false;
  }

//endregion BAceDevice

//region Point Descriptions
  
  public PointDescriptions loadPointDescriptionsOnline() throws Exception {
    // The online gatherer walks the live application using the network's kit registry.
    Catalog catalog = getAceNetwork().getNetworkKitRegistry();

    AcePointGatherer gatherer = new AcePointGatherer(this, catalog);
    DevicePointDescriptions pointDescriptions = new DevicePointDescriptions();

    gatherer.gatherAllAppComponents(pointDescriptions);

    return pointDescriptions;
  }

  public PointDescriptions loadPointDescriptionsOffline() throws Exception {
    // The offline path reads the application from the AppFile ord instead of the live device,
    // using the same catalog.
    Catalog catalog = loadCatalog();

    PointGatherer gatherer = new OfflinePointGatherer(getAppFile(), catalog);
    DevicePointDescriptions points = new DevicePointDescriptions();

    gatherer.gatherAllAppComponents(points);

    return points;
  }

//endregion Point Descriptions

//region Catalog


  public Catalog loadCatalog() {
    // The catalog is the network's shared kit registry; the device's own Catalog property is not
    // read here.
    return getAceNetwork().getNetworkKitRegistry();
  }

//endregion Catalog

//region StationSaveListener


  /**
   * StationSaveListener looks for station save events.  When the station is
   * being saved and comm is enabled, the ACE application save action is
   * invoked on the ACE.
   */
  private class StationSaveListener
      implements Station.SaveListener
  {
    /**
     * Runs on the thread that saves the station and blocks it for the whole app save; without comm
     * it only logs and returns.
     */
    public void stationSave()
        throws Exception
    {
      if( !isCommEnabled() ) {
        ACE_LOG.info("No comm - could not save ACE application");
        return;
      }

      implSaveApp();
    }

    public void stationSaveOk()
        throws Exception
    {
    }

    public void stationSaveFail(String cause)
        throws Exception
    {
    }
  }


//endregion StationSaveListener

//region Fields

  public CovReg covReg() {
    return covReg;
  }

  // One listener instance per device, so the same object is added in started() and removed in
  // stopped().
  private final StationSaveListener stationSaveListener = new StationSaveListener();

  // ACE device fields
  boolean dirty = true;
  // Set when an ACE component is added and cleared when the App is removed; getComponent returns
  // null while false.
  boolean haveApp = false;

  // Maps object id to component; guarded by synchronizing on the map itself.
  Map<Integer, BAceComponent> compMap = new HashMap<>();

  // Cov Registration and Notification
  private CovReg covReg;

  //Logs
  private static Logger COV_LOG = BAceNetwork.COV_LOG;
  // Shared logger for device and action messages.
  public static final Logger ACE_LOG = Logger.getLogger("AceNetwork");

//endregion Fields

  public Object lock = new Object();
  // Static, so it guards the session counter across all devices.
  public static Object idLock = new Object();

}
