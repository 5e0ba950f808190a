package com.tridium.nrio;

import com.tridium.basicdriver.BBasicDevice;
import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.components.BIoStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.WriteIoMessage;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrioPointDeviceExt;

import java.nio.charset.StandardCharsets;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioDevice is one remote IO module on the network, reached by its address (0..15). It pings
 * the module, polls its io status while polling is enabled and hands the status to its points;
 * its actions wink an output, set the module's address from its uid, read or clear its info
 * memory and write its outputs.
 */
@NiagaraType
public class BNrioDevice
  extends BBasicDevice
  implements BIBasicPollable, NrioMessageConst
{
  public static final Action download = newAction(20, new BDownloadParameters(), null);
  public static final Action upload = newAction(20, new BUploadParameters(), null);

  public static final Property address = newProperty(65, 0,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 15)));
  public int getAddress() { return getInt(address); }
  public void setAddress(int v) { setInt(address, v, null); }

  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.none, null);
  public BNrioDeviceTypeEnum getDeviceType() { return (BNrioDeviceTypeEnum)get(deviceType); }

  public static final Property uid = newProperty(65, BBlob.make(new byte[6]),
    BFacets.make(BFacets.FIELD_EDITOR, BString.make("nrio:FlexBlobFE")));
  public BBlob getUid() { return (BBlob)get(uid); }
  public void setUid(BBlob v) { set(uid, v, null); }

  public static final Property installedVersion = newProperty(65, "", null);
  public String getInstalledVersion() { return getString(installedVersion); }
  public void setInstalledVersion(String v) { setString(installedVersion, v, null); }

  public static final Property availableVersion = newProperty(Flags.READONLY, "", null);
  public String getAvailableVersion() { return getString(availableVersion); }
  public void setAvailableVersion(String v) { setString(availableVersion, v, null); }

  public static final Property winkOutput = newProperty(0, 1,
    BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 8)));
  public int getWinkOutput() { return getInt(winkOutput); }
  public void setWinkOutput(int v) { setInt(winkOutput, v, null); }

  public static final Property winkDuration = newProperty(0, BRelTime.makeSeconds(10),
    BFacets.make(BFacets.make(BFacets.MAX, BRelTime.makeSeconds(60)), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(5))));
  public BRelTime getWinkDuration() { return (BRelTime)get(winkDuration); }
  public void setWinkDuration(BRelTime v) { set(winkDuration, v, null); }

  public static final Property points = newProperty(0, new BNrioPointDeviceExt(), null);
  public BNrioPointDeviceExt getPoints() { return (BNrioPointDeviceExt)get(points); }

  public static final Property ioStatus = newProperty(65, new BIoStatus(), null);
  public BStruct getIoStatus() { return (BStruct)get(ioStatus); }

  public static final Action winkDevice = newAction(4, null);
  public static final Action winkTimeout = newAction(4, null);
  public static final Action winkCancel = newAction(4, null);
  public static final Action enablePolling = newAction(4, null);
  public static final Action disablePolling = newAction(4, null);
  public static final Action setPingOk = newAction(4, null);
  public static final Action setAddressAndPing = newAction(4, null);
  public static final Action dumpIoMap = newAction(4, null);
  public static final Action readInfoMemory = newAction(4, null);
  public static final Action clearInfoMemory = newAction(4, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDevice.class);

////////////////////////////////////////////////////////////////
// Device
////////////////////////////////////////////////////////////////

  @Override
  public Type getNetworkType() { return BNrioNetwork.TYPE; }

  public BNrioNetwork nrioNetwork() { return (BNrioNetwork)getNetwork(); }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    if (isSecondary()) return;   // the primary turns the secondary's polling on
    doEnablePolling();
  }

  @Override
  public void stopped()
    throws Exception
  {
    cancelWink();
    BNrioNetwork net = nrioNetwork();
    if (net != null) net.getPollScheduler().unsubscribe(this);
    super.stopped();
  }

  /**
   * Send a request to this module; its answer, or null when none came.
   */
  public NrioMessage send(NrioMessage req)
  {
    if (isSecondary()) req.setAddress(((BNrioDevice)getParent()).getAddress());
    BNrioNetwork net = nrioNetwork();
    return net == null ? null : net.sendMessage(req);
  }

  private static boolean ok(NrioMessage rsp)
  {
    return rsp != null && rsp.getStatus() == MESSAGE_STATUS_OK;
  }

  @Override
  public void doPing()
  {
    NrioMessage rsp = send(new NrioMessage(getAddress(), MSG_PING, NULL_BA));
    if (ok(rsp)) pingOk();
    else pingFail(rsp == null ? "no response" : "ping error " + rsp.getStatus());
  }

  public void doSetPingOk()
  {
    pingOk();
  }

  /**
   * Give the module with this device's uid this device's address, then ping it.
   */
  public void doSetAddressAndPing()
  {
    byte[] u = getUid().copyBytes();
    byte[] data = new byte[u.length + 1];
    System.arraycopy(u, 0, data, 0, u.length);
    data[u.length] = (byte)getAddress();
    NrioMessage req = new NrioMessage(BROADCAST_ADDR, MSG_SET_LOGICAL_ADDRESS, data);
    send(req);
    doPing();
  }

////////////////////////////////////////////////////////////////
// Polling
////////////////////////////////////////////////////////////////

  public BPollFrequency getPollFrequency() { return BPollFrequency.fast; }

  public void doEnablePolling()
  {
    BNrioNetwork net = nrioNetwork();
    if (net != null) net.getPollScheduler().subscribe(this);
  }

  public void doDisablePolling()
  {
    BNrioNetwork net = nrioNetwork();
    if (net != null) net.getPollScheduler().unsubscribe(this);
  }

  /**
   * Poll the module's io status and hand it to the points.
   */
  public void poll()
  {
    if (!isRunning() || isDisabled()) return;
    pollIoStatus(isSecondary() ? SECONDARY : NULL_BA);
  }

  /**
   * A secondary module (in a dual module's io34Sec slot) answers at its primary's address; its
   * requests say they are for the secondary.
   */
  public boolean isSecondary() { return getParent() instanceof BNrio34Module; }

  /** The io status request of a secondary module. */
  static final byte[] SECONDARY = { 1 };

  /**
   * Ask the module for its io status; true when a whole status was read.
   */
  protected boolean pollIoStatus(byte[] request)
  {
    NrioMessage rsp = send(new NrioMessage(getAddress(), MSG_IO_STATUS, request));
    if (!ok(rsp))
    {
      pingFail(rsp == null ? "no io status" : "io status error " + rsp.getStatus());
      return false;
    }
    if (isDown()) pingOk();
    return readIoStatus(rsp.getByteArray());
  }

  /**
   * Take the io status message (header and data) into the io status and update the points.
   */
  public boolean readIoStatus(byte[] msg)
  {
    BStruct status = getIoStatus();
    if (status instanceof BINrioIoStatus)
    {
      if (msg.length < 58 || !((BINrioIoStatus)status).readIoStatus(msg, 0, msg.length)) return false;
    }
    else
    {
      status = new BIoStatus(msg, 0, msg.length);
      set(ioStatus, status, null);
    }
    updateProxyValues();
    return true;
  }

  /**
   * Give the points the current io values.
   */
  public void updateProxyValues()
  {
    getPoints().setDynamicPoints();
  }

  /**
   * Another point of this device whose proxy uses the same kind of channel and instance, or null.
   */
  public BControlPoint checkForProxyExtConflicts(BControlPoint point)
  {
    BAbstractProxyExt ext = point.getProxyExt();
    if (!(ext instanceof BNrio16ProxyExt)) return null;
    BNrio16ProxyExt mine = (BNrio16ProxyExt)ext;
    boolean output = point.isWritablePoint();
    for (BControlPoint other : getPoints().getPoints())
    {
      if (other == point || !(other.getProxyExt() instanceof BNrio16ProxyExt)) continue;
      BNrio16ProxyExt theirs = (BNrio16ProxyExt)other.getProxyExt();
      if (theirs.getEnabled() && theirs.getInstance() == mine.getInstance() && other.isWritablePoint() == output)
        return other;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Outputs
////////////////////////////////////////////////////////////////

  /**
   * Set one relay output (instance 1..8) and write the outputs to the module; 0 when the module
   * took them.
   */
  public synchronized int setDoValue(boolean value, int instance)
  {
    if (instance < 1 || instance > 8) return 2;
    if (value) doBits |= 1 << (instance - 1);
    else doBits &= ~(1 << (instance - 1));
    return writeOutputs();
  }

  /**
   * Set one analog output (instance 1..4) to a 12 bit raw value (0..4095 for 0..10 volts) and
   * write the outputs to the module; 0 when the module took them.
   */
  public synchronized int setAoValue(int raw, int instance)
  {
    if (instance < 1 || instance > aoRaw.length) return 2;
    aoRaw[instance - 1] = raw & 0xfff;
    return writeOutputs();
  }

  /**
   * Write the module's whole output image: the relay bits (bit 0 for output 1), then each analog
   * output's raw value, low byte first.
   */
  private int writeOutputs()
  {
    byte[] data = new byte[1 + 2 * aoRaw.length];
    data[0] = (byte)doBits;
    for (int i = 0; i < aoRaw.length; i++)
    {
      data[1 + 2 * i] = (byte)aoRaw[i];
      data[2 + 2 * i] = (byte)(aoRaw[i] >> 8);
    }
    NrioMessage rsp = send(new WriteIoMessage(getAddress(), data));
    return rsp == null ? 1 : rsp.getStatus();
  }

  /** The relay outputs as last written, bit 0 for output 1. */
  public synchronized int getDoBits() { return doBits; }

  /**
   * Turn the wink output on for the wink duration.
   */
  public void doWinkDevice()
  {
    cancelWink();
    setDoValue(true, getWinkOutput());
    winkTicket = Clock.schedule(this, getWinkDuration(), winkTimeout, null);
  }

  public void doWinkTimeout()
  {
    winkTicket = null;
    setDoValue(false, getWinkOutput());
  }

  public void doWinkCancel()
  {
    if (cancelWink()) setDoValue(false, getWinkOutput());
  }

  private boolean cancelWink()
  {
    Clock.Ticket t = winkTicket;
    winkTicket = null;
    if (t != null) t.cancel();
    return t != null;
  }

////////////////////////////////////////////////////////////////
// Module memory and configuration
////////////////////////////////////////////////////////////////

  public void doDumpIoMap()
  {
    log().message(getName() + " io map: " + getIoStatus().toString(null));
  }

  public void doReadInfoMemory()
  {
    NrioMessage rsp = send(new NrioMessage(getAddress(), MSG_RD_INFO_MEMORY, NULL_BA));
    if (ok(rsp)) log().message(getName() + " info memory: " + ByteArrayUtil.toHexString(rsp.getData()));
    else log().message(getName() + " info memory not read");
  }

  public void doClearInfoMemory()
  {
    send(new NrioMessage(getAddress(), MSG_CLEAR_INFO_MEMORY, NULL_BA));
  }

  /**
   * Read the module's build (firmware version) into the available version.
   */
  public void readBuildInfo()
  {
    NrioMessage rsp = send(new NrioMessage(getAddress(), MSG_RD_BUILD_INFO, NULL_BA));
    if (ok(rsp)) setAvailableVersion(new String(rsp.getData(), StandardCharsets.US_ASCII).trim());
  }

  /** Download: write the module's configuration and output defaults. */
  public void doDownload(BDownloadParameters params)
  {
    doWriteOutputDefaultInfo();
  }

  /** Upload: read the module's build information. */
  public void doUpload(BUploadParameters params)
  {
    readBuildInfo();
  }

  /**
   * Write the output defaults (failsafe values) to the module.
   */
  public void doWriteOutputDefaultInfo()
  {
    sendOutputConfig();
  }

  /**
   * Send the output default configuration; 0 when the module took it (a module without output
   * defaults has none to send).
   */
  public int sendOutputConfig()
  {
    return 0;
  }

  public boolean isWriteOutputDefaultsInProgress() { return false; }

  protected javax.baja.log.Log log()
  {
    BNrioNetwork net = nrioNetwork();
    return net != null ? net.getLog() : javax.baja.log.Log.getLog("nrio");
  }

  private int doBits;
  private final int[] aoRaw = new int[4];
  private volatile Clock.Ticket winkTicket;
}
