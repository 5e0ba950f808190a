/*
 * Builds the learn (discovery) side of the BACnet device manager, turning devices found by a
 * discover job into learn-table rows and into new device rows. jobComplete is the entry point.
 * When a discover job finishes it stores the job's BDiscoveryDevice children in lastLearn and
 * pushes them to the table, and other job types end in a dialog. isExisting matches a discovered
 * device to a BBacnetDevice by object id. toRow copies discovery data into the cells of the
 * manager model's public columns. The column classes read each row through disc(), so every learn
 * row must be a BDiscoveryDevice.
 */
package com.tridium.bacnet.ui.device;

import com.tridium.bacnet.asn.AsnConst;
import com.tridium.bacnet.job.BBacnetDiscoverDevicesJob;
import com.tridium.bacnet.job.BChangeDeviceIdJob;
import com.tridium.bacnet.job.BDiscoveryDevice;
import com.tridium.bacnet.job.BTimeSynchJob;
import com.tridium.bacnet.job.BWhoHasJob;
import com.tridium.bacnet.services.unconfirmed.IHaveRequest;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.link.BBacnetLinkLayer;
import com.tridium.bacnet.stack.link.ethernet.BBacnetEthernetLinkLayer;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;
import com.tridium.bacnet.stack.link.mstp.BBacnetMstpLinkLayer;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.text.MessageFormat;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BacnetDeviceLearn is the base class to implements BacnetDevice
 * Learn for devices discovered on the network.
 *
 */
public class BacnetDeviceLearn
  extends MgrLearn
  implements AsnConst
{

  /**
   * The typed manager reference is kept because toRow and toTypes need bacModel() and toTypes(),
   * which the base MgrLearn reference does not expose.
   */
  public BacnetDeviceLearn(BBacnetDeviceManager mgr)
  {
    super(mgr);
    this.mgr = mgr;
  }

//////////////////////////////////////////////////////////////////
// Job Info
//////////////////////////////////////////////////////////////////

  protected final BWidget makeJobBar()
  {
    // Final, so subclasses cannot supply a job bar, and returning null provides no widget for it.
    return null;
  }

//////////////////////////////////////////////////////////////////
// Table
//////////////////////////////////////////////////////////////////

  protected BDiscoveryDevice disc(Object o)
  {
    // Every row object handed to the columns and actions must be a BDiscoveryDevice, or this cast
    // throws ClassCastException.
    return (BDiscoveryDevice) o;
  }

  protected MgrColumn[] makeColumns()
  {
    // The order of dcols is the order of the columns in the learn table, and getColumnIndex
    // searches this same array.
    return dcols;
  }

//////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////

  public boolean isMatchable(Object dis, BComponent db)
  {
    // Any discovered item may be matched against any component; the actual test for an existing
    // device is left to isExisting.
    return true;
  }

  public boolean isExisting(Object dis, BComponent comp)
  {
    // A component counts as existing only if it is a BBacnetDevice whose object id equals the
    // discovered one, so non-device components never match.
    if (comp.getType().is(BBacnetDevice.TYPE))
      return ((BBacnetDevice) comp).getObjectId().equals((disc(dis)).getObjectId());
    else
      return false;
  }

  public BImage getIcon(Object dis)
  {
    // One static icon is shared by every discovered row.
    return bacnetDeviceIcon;
  }

  public MgrTypeInfo[] toTypes(Object dis)
  {
    // The types offered for a discovered device are the same list the device model offers for new
    // devices.
    return mgr.toTypes();
  }

  public void toRow(Object dis, MgrEditRow row)
    throws Exception
  {
    // Fills a new database row from the discovery record, writing through the manager model's
    // public columns so the values land in the device-manager cells.
    BDiscoveryDevice disc = disc(dis);
    BBacnetAddress addr = disc.getAddress();

    // Device names can contain characters not allowed in slot names, so the default name is
    // escaped first.
    row.setDefaultName(SlotPath.escape(disc.getDeviceName()));
    row.setCell(mgr.bacModel().colOid, disc.getObjectId());

    //Address Info
    row.setCell(mgr.bacModel().colNetNum, BInteger.make(addr.getNetworkNumber()));
    // The MAC text is formatted with the address type stored in the discovery address, whereas
    // AddrCol derives the type from the local port's link layer.
    row.setCell(
      mgr.bacModel().colMacAddr,
      BString.make(BBacnetAddress.bytesToString(addr.getAddressType(),
                                                addr.getMacAddress().getBytes())));

    //Services Supported
    boolean cov = disc.getServicesSupported().getBit(
      BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "subscribeCov"));
    // The services-supported bit is located by its name within the BacnetServicesSupported bit
    // string, so useCov starts true only when the device advertises subscribeCov.
    row.setCell(mgr.bacModel().colUseCov, BBoolean.make(cov));

    boolean covp = disc.getServicesSupported().getBit(
      BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "subscribeCovProperty"));
    // Same lookup for subscribeCovProperty, which sets the useCovProperty cell.
    row.setCell(mgr.bacModel().colUseCovProperty, BBoolean.make(covp));
  }

  public void jobComplete(BJob job)
  {
    // Job types are compared by identity, so a job whose type is none of the four below falls
    // through with no action.
    Type jobType = job.getType();

    //Discover Devices
    if (jobType == BBacnetDiscoverDevicesJob.TYPE)
    {
      // The lease keeps the job alive while its children are read.
      job.lease(1);                    //keep around for single lease
      // Each completed discovery replaces lastLearn and the table roots wholesale; results are not
      // merged with an earlier discovery.
      lastLearn = (BDiscoveryDevice[]) job.getChildren(BDiscoveryDevice.class);
      updateRoots(lastLearn);
    }
    //Time Synch
    else if (jobType == BTimeSynchJob.TYPE)
    {
      String msg = null;
      if (job.getJobState() == BJobState.success)
        msg = lex.getText("timeSynch.success");
      else
      {
        // A missing failureCause gives an empty cause string in the failure message rather than an
        // error.
        BString s = (BString) job.get("failureCause");
        String cause = (s != null) ? s.getString() : "";
        msg = MessageFormat.format(lex.getText("timeSynch.fail"), new Object[] { cause });
      }
      BDialog.message(getManager(), lex.getText("timeSynch.title"), msg);
    }
    //Who Has Job
    else if (jobType == BWhoHasJob.TYPE)
    {
      // Leased like the discover job, so its BString children can still be read.
      job.lease(1);
      //first child is shown as the heading of the results

      BTextEditorPane pane = new BTextEditorPane("", 20, 80, false);
      // At least one BString child is required, because index 0 is read unconditionally as the
      // heading.
      BString[] iHaves = (BString[]) job.getChildren(BString.class);
      StringBuffer sb = new StringBuffer("I-Have Responses for\n");
      sb.append(iHaves[0].getString());
      sb.append("\n\n");
      // Each child after the heading is converted by IHaveRequest.fromJob and appended with no
      // separator added here.
      for (int i = 1; i < iHaves.length; i++)
      {
        sb.append(IHaveRequest.fromJob(iHaves[i].getString()));
      }

      pane.setText(sb.toString());
      BDialog.message(getManager(), lex.getText("whoHas.label"), pane);
    }
    //BacnetChange Device Id
    else if (jobType == BChangeDeviceIdJob.TYPE)
    {
      String msg = null;
      if (job.getJobState() == BJobState.success)
        msg = lex.getText("changeId.success");
      else
      {
        // Same failure handling as time synch: a null failureCause becomes an empty string in the
        // formatted message.
        BString s = (BString) job.get("failureCause");
        String cause = (s != null) ? s.getString() : "";
        msg = MessageFormat.format(lex.getText("changeId.fail"), new Object[] { cause });
      }
      BDialog.message(getManager(), lex.getText("changeId.title"), msg);
    }
  }

  /**
   * Null until the first discover job completes.
   */
  public BDiscoveryDevice[] getLastLearn()
  {
    return lastLearn;
  }

  protected BLearnTable makeTable()
  {
    // The learn table is a BACnet-specific subclass built around this learn object.
    return new BBacnetLearnTable(this);
  }

  /**
   * Columns are matched by reference, not by name. A column missing from getColumns() throws
   * IllegalArgumentException.
   */
  public final int getColumnIndex(MgrColumn col)
  {
    MgrColumn[] cols = getColumns();
    for (int i = 0; i < cols.length; i++)
      if (col == cols[i])
        return i;

    throw new IllegalArgumentException("MgrColumn not found in getColumns()");
  }

//////////////////////////////////////////////////////////////////
// Columns
//////////////////////////////////////////////////////////////////

  class NetworkCol extends MgrColumn
  {
    public NetworkCol(String displayName)
    {
      super(displayName);
    }

    public Object get(Object row)
    {
      // The network number is shown as plain text, not as a BInteger.
      return String.valueOf(disc(row).getAddress().getNetworkNumber());
    }
  }

  class AddrCol extends MgrColumn
  {
    public AddrCol(String displayName)
    {
      super(displayName);
    }

    public Object get(Object row)
    {
      BBacnetStack stack = (BBacnetStack) ((BBacnetDeviceManager) getManager()).getNetwork().getBacnetComm();

      BDiscoveryDevice dev = disc(row);

      // Looks up the local network port that serves the device's network number; no match leaves
      // port null.
      BNetworkPort port = stack.getNetwork().getPortByNetwork(dev.getAddress().getNetworkNumber());

      byte[] mac = dev.getAddress().getMacAddress().getBytes();


      // The MAC type code comes from the link layer class of that port. A null port or an unlisted
      // link layer keeps 0, so the bytes are formatted as the null type.
      int macType = 0;               //default to 'null'
      if (port != null)
      {
        BBacnetLinkLayer link = port.getLink();
        if (link instanceof BBacnetIpLinkLayer) macType = 2;               //IP
        else if (link instanceof BBacnetEthernetLinkLayer) macType = 1;    //Ethernet
        else if (link instanceof BBacnetMstpLinkLayer) macType = 3;        //MS/TP
      }
      return BBacnetAddress.bytesToString(macType, mac);
    }
  }

  class SizeCol
    extends MgrColumn
  {
    public SizeCol(String displayName)
    {
      super(displayName);
    }

    public Object get(Object row)
    {
      // A list size of zero or less is shown as the unknown text instead of a number.
      return disc(row).getListSize() > 0 ? String.valueOf(disc(row).getListSize()) : lexUnknown;
    }
  }

  static BImage bacnetDeviceIcon = BImage.make("module://icons/x16/device.png");
  /**
   * Written by jobComplete and read by getLastLearn.
   */
  BDiscoveryDevice[] lastLearn;
  BBacnetDeviceManager mgr;
  protected boolean jobComplete;
  /**
   * All column labels are looked up once from this lexicon at class load and shared by every
   * instance.
   */
  static Lexicon lex = UiLexicon.makeUiLexicon(BacnetDeviceLearn.class);
  static String lexName = lex.getText("deviceManager.name");
  static String lexDeviceId = lex.getText("deviceManager.deviceId");
  static String lexNet = lex.getText("deviceManager.network");
  static String lexAddr = lex.getText("deviceManager.mac");
  static String lexVendorName = lex.getText("deviceManager.vendorName");
  static String lexModelName = lex.getText("deviceManager.modelName");
  static String lexMaxApdu = lex.getText("deviceManager.maxApdu");
  static String lexSeg = lex.getText("deviceManager.segmentation");
  static String lexVendorId = lex.getText("deviceManager.vId");
  static String lexSize = lex.getText("deviceManager.size");
  static String lexCset = lex.getText("deviceManager.charSet");
  static String lexUnknown = lex.getText("deviceManager.unknown");
  static String lexFwRev = lex.getText("deviceManager.fwRev");
  static String lexAppSwVer = lex.getText("deviceManager.appSwVer");
  static String lexDup = lex.getText("deviceManager.dup");
  MgrColumn dcolName = new MgrColumn.Prop(lexName, BDiscoveryDevice.deviceName, 0);
  MgrColumn dcolObjectId = new MgrColumn.Prop(lexDeviceId, BDiscoveryDevice.objectId, 0);
  MgrColumn dcolNetwork = new NetworkCol(lexNet);
  MgrColumn dcolAddr = new AddrCol(lexAddr);
  MgrColumn dcolVendorName = new MgrColumn.Prop(lexVendorName, BDiscoveryDevice.vendorName, 0);
  MgrColumn dcolModelName = new MgrColumn.Prop(lexModelName, BDiscoveryDevice.modelName, 0);
  MgrColumn dcolMaxApdu = new MgrColumn.Prop(lexMaxApdu, BDiscoveryDevice.maxApduLengthAccepted, 2);
  MgrColumn dcolSeg = new MgrColumn.Prop(lexSeg, BDiscoveryDevice.segmentationSupported, 2);
  MgrColumn dcolVendorId = new MgrColumn.Prop(lexVendorId, BDiscoveryDevice.vendorId, 2);
  MgrColumn dcolSize = new SizeCol(lexSize);
  MgrColumn dcolCharset = new MgrColumn.Prop(lexCset, BDiscoveryDevice.encoding, 2);
  MgrColumn dcolFwRev = new MgrColumn.Prop(lexFwRev, BDiscoveryDevice.firmwareRevision, 2);
  MgrColumn dcolAppSwVer = new MgrColumn.Prop(lexAppSwVer, 
          BDiscoveryDevice.applicationSoftwareVersion, 2);
  MgrColumn dcolDup = new MgrColumn.Prop(lexDup, BDiscoveryDevice.duplicate, 2);
  /**
   * Order of the learn-table columns. The duplicate flag sits right after the address, and fields
   * such as vendor name come after it.
   */
  MgrColumn[] dcols = {dcolName, dcolObjectId, dcolNetwork, dcolAddr, dcolDup, dcolVendorName, dcolModelName, dcolMaxApdu, dcolSeg, dcolVendorId, dcolSize, dcolCharset, dcolFwRev, dcolAppSwVer};
}
