/*
 * Drives a Workbench point manager for a device's point folder: a database table of control
 * points, a learn table of discovered channel attributes, state kept across navigation, and a
 * discover command. The controller's doDiscover shows a configuration dialog, clears the discovery
 * list, submits a job through the device and attaches it to the learn view. While the job runs,
 * handleComponentEvent collects each "channelLearned" value into the shared discoveredPoints
 * vector and pushes the whole vector to the learn table. New points get a protocol proxy ext
 * chosen by point kind, and learned rows fill that ext's channel and attribute.
 */
package com.tridium.aapup.ui.point;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.datatypes.BPupPointDiscoveryConfig;
import com.tridium.aapup.job.BPupDiscoverPointsJob;
import com.tridium.aapup.job.BPupDiscoveryPoint;
import com.tridium.aapup.point.BPupBooleanProxyExt;
import com.tridium.aapup.point.BPupEnumProxyExt;
import com.tridium.aapup.point.BPupNumericProxyExt;
import com.tridium.aapup.point.BPupPointDeviceExt;
import com.tridium.aapup.point.BPupProxyExt;
import com.tridium.aapup.point.BPupStringProxyExt;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Vector;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BPupPointManager controller for Point Manager
 *
 */

public class BPupPointManager
  extends BPointManager
  implements AaPupConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupPointManager.class);

  protected MgrModel makeModel() { return new PupPointModel(this); }

  protected MgrLearn       makeLearn()      { return new PupPointLearn();       }
  protected MgrState       makeState()      { return new PupMgrState();         }
  /**
   * Each factory returns an inner class, so the model, learn view, state and controller all reach
   * this manager's columns, lexicon and discovery list.
   */
  protected MgrController  makeController() { return new PupPointController(this); }  // subclass

  MgrColumn colPath      = new MgrColumn.Path(2);
  MgrColumn colName      = new MgrColumn.Name();
  MgrColumn colType      = new MgrColumn.Type(3);
  MgrColumn colValue     = new MgrColumn.ToString(lexicon.getText("point.columnTitle.value"), 0);
  MgrColumn colFacets    = new MgrColumn.Prop(BControlPoint.facets, 3);
  /**
   * Columns of this kind read a property of the point's proxy ext, so they show values only for
   * points whose ext carries these BPupProxyExt properties.
   */
  MgrColumn colFaultCause= new MgrColumn.PropPath(lexicon.getText("point.columnTitle.faultCause"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.faultCause }, 4);
  MgrColumn colEnabled   = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.enabled"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.enabled }, 6);
  MgrColumn colReadValue = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.readValue"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.readValue }, 6);
  MgrColumn colWriteValue= new MgrColumn.PropPath(lexicon.getText("point.columnTitle.writeValue"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.writeValue }, 6);

  /**
   * These five columns are also the cells that toRow fills from a discovery, so a point added from
   * the learn table starts with its channel and attribute set in its proxy ext.
   */
  MgrColumn colChannel          = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.channel"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.channel }, 1);
  MgrColumn colChannelDesc      = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.channelDescription"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.channelDescription }, 1);
  MgrColumn colAttribute        = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.attribute"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.attribute }, 1);
  MgrColumn colAttributeType    = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.attributeType"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.attributeType }, 1);
  MgrColumn colAttributeValue   = new MgrColumn.PropPath(lexicon.getText("point.columnTitle.attributeValue"),
                                new Property[]{ BControlPoint.proxyExt, BPupProxyExt.attributeValue }, 1);

  /**
   * Shared by the model's makeColumns; the array order is the database table's column order, and
   * the learn table uses its own separate set.
   */
  MgrColumn[] cols = {
    colPath,
    colName,
    colType,
    colValue,
    colFacets,
    colFaultCause,
    colEnabled,
    colReadValue,
    colWriteValue,
    colChannel,
    colChannelDesc,
    colAttribute,
    colAttributeType,
    colAttributeValue,
  };

  public void handleComponentEvent(BComponentEvent event)
  {
    // The base manager handles the event first, so the normal table refresh still runs for every
    // event.
    super.handleComponentEvent(event);

    // Stays null until a discovery job is attached to the learn view; only events from that job
    // are handled below.
    BJob discJob = getLearn().getJob();

    if (discJob != null & event.getSourceComponent() == discJob)
    {
      int eventId = event.getId();

      if (eventId == 5)
      {
        String slotName = event.getSlotName();

        // Property events from the job are matched to the learned slot by name, ignoring case.
        if ("channelLearned".equalsIgnoreCase(slotName))
        {
          BPupDiscoveryPoint value = (BPupDiscoveryPoint)event.getValue();

          try
          {
            // lastElement throws NoSuchElementException on an empty vector; the catch below lets
            // the first learned point just be added.
            BPupDiscoveryPoint lastPoint = discoveredPoints.lastElement();
            
            // A value on the same channel as the last entry replaces it: with a channel 3 entry
            // last, a new channel 3 value leaves the size at one, while a channel 4 value makes it
            // two. Only the last entry is compared, so an earlier entry for the same channel
            // stays.
            if (lastPoint.getChannel() == value.getChannel())
            {
              // point found but attribute was not last point's attribute
              //    so, delete the last point row
              discoveredPoints.removeElement(lastPoint);
            }
          }
          catch (NoSuchElementException e) {} // catch and proceed

          // add a complete point row
          discoveredPoints.addElement(value);
          // The learn table is rebuilt from the full vector on each learned value, not just the
          // new one.
          updateDiscoveryRows();
        }
      }
    }
  }

  // Pushes the discovered points to the learn table as roots
  private void updateDiscoveryRows()
  {
    // With an empty list the learn roots are left unchanged, so earlier rows stay shown.
    if (discoveredPoints.size() > 0)
    {
      BPupDiscoveryPoint[] discoveredRows = new BPupDiscoveryPoint[discoveredPoints.size()];
      discoveredPoints.copyInto(discoveredRows);
      getLearn().updateRoots(discoveredRows);
    }
  }

  /**
   * Caches the folder's device ext before the base load so getDeviceExt has it during the load.
   * Any exception, including a failed cast, is printed and swallowed, and in that case the base
   * load does not run.
   */
  public void doLoadValue(BObject obj, Context cx)
  {
    try 
    {
      deviceExt = (BPupPointDeviceExt) ((BIPointFolder) obj).getDeviceExt();
      super.doLoadValue(obj,cx);
    }
    catch (Exception e)
    {
      e.printStackTrace();      
    }
  }  
  
  /**
   * Reads the device ext from the current value on first use if doLoadValue has not already cached
   * it.
   */
  public BPupPointDeviceExt getDeviceExt()
  {
    if (deviceExt == null)
    {
      deviceExt = (BPupPointDeviceExt)((BIPointFolder)getCurrentValue()).getDeviceExt();
    }

    return deviceExt;
  }
  
  public BPupDevice getDevice()
  {
    return (BPupDevice)getDeviceExt().getDevice();
  }

/* ****************************************************************
   INNER CLASSES
 **************************************************************** */

  class PupMgrState
    extends MgrState
  {
    /**
     * The learn job held when the view was left, so discovery results can be shown again on
     * return.
     */
    BJob lastJob;

    protected void saveForOrd(BAbstractManager manager)
    {
      super.saveForOrd(manager);

      BPupPointManager ptManager = (BPupPointManager) manager;
      // Saved whether or not a discovery has been run; it may be null.
      this.lastJob = ptManager.getLearn().getJob();

    }

    protected void restoreForOrd(BAbstractManager manager)
    {
      super.restoreForOrd(manager);

      BPupPointManager ptManager = (BPupPointManager) manager;

      // A job that is null or no longer mounted is ignored, so the learn table then starts empty.
      if (lastJob != null && lastJob.isMounted())
      {
        BPupDiscoverPointsJob discJob = (BPupDiscoverPointsJob)lastJob;
        ptManager.getLearn().setJob(this.lastJob);
        ptManager.discoveredPoints.removeAllElements();
        // Rebuilds the list from the job's learned-points children, not from events, so the order
        // is the job's child order.
        BPupDiscoveryPoint[] jobPoints = (BPupDiscoveryPoint[])(discJob.getLearnedPoints().getChildren(BPupDiscoveryPoint.class));

        // The learn roots are only replaced when the job holds at least one point.
        if (jobPoints.length > 0)
        {
          for (int i = 0; i < jobPoints.length; i++)
          {
            ptManager.discoveredPoints.addElement(jobPoints[i]);
          }
          ptManager.updateDiscoveryRows();
        }
      }
    }
  }

  class PupPointModel
    extends PointModel
  {
    PupPointModel()
    {
      super(BPupPointManager.this);
    }

    PupPointModel(BPupPointManager mgr)
    {
      super(mgr);
    }

    public int getSubscribeDepth() { return 3; }  // subscribe to this & children (3)

    /**
     * Make the columns
     */
    protected MgrColumn[] makeColumns() { return cols; }
    
    /**
     * Picks the proxy ext by point kind: boolean, numeric, enum and string points get their
     * matching protocol ext, and any other type keeps a BNullProxyExt.
     */
    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      BControlPoint pt = (BControlPoint)type.newInstance();

      Object proxyExt = new BNullProxyExt();

      if (pt instanceof BBooleanPoint) proxyExt = new BPupBooleanProxyExt();
      else if (pt instanceof BNumericPoint) proxyExt = new BPupNumericProxyExt();
      else if (pt instanceof BEnumPoint) proxyExt = new BPupEnumProxyExt();
      else if (pt instanceof BStringPoint) proxyExt = new BPupStringProxyExt();

      // Only a BProxyExt gets device facets, taken as a copy of the new point's own facets, so
      // later changes to one do not alter the other.
      if (proxyExt instanceof BProxyExt)
      {
        BFacets deviceFacets = (BFacets)pt.getFacets().newCopy();
        ((BProxyExt)proxyExt).setDeviceFacets(deviceFacets);
      }

      pt.setProxyExt((BAbstractProxyExt) proxyExt);

      return pt;
    }
    
    /**
     * Formats a value as upper-case hex padded to at least four digits: 26 gives "001A", while
     * 0x12345 gives "12345" unpadded.
     */
    public String hexInt(int value)
    {
      String hex = Integer.toHexString(value).toUpperCase();
      if (hex.length() == 1) return "000" + hex;
      if (hex.length() == 2) return "00" + hex;
      if (hex.length() == 3) return "0" + hex;

      return hex;
    }

  }

  class PupPointLearn
    extends MgrLearn
  {
    PupPointLearn(BPupPointManager mgr)
    {
      super(mgr);
    }
    PupPointLearn()
    {
      super(BPupPointManager.this);
    }
    protected MgrColumn[] makeColumns()
    {
      // Learn columns read the discovery point's own properties, separate from the database
      // columns that read through the proxy ext.
      MgrColumn[] cols =
      {
        new MgrColumn.Prop(BPupDiscoveryPoint.channel, 0),
        new MgrColumn.Prop(BPupDiscoveryPoint.channelDescription, 0),
        new MgrColumn.Prop(BPupDiscoveryPoint.attribute, 0),
        new MgrColumn.Prop(BPupDiscoveryPoint.attributeType, 0),
        new MgrColumn.Prop(BPupDiscoveryPoint.attributeValue, 0)
      };
      return cols;
    }


    /**
     * Chooses the point types offered for a discovery from its attribute type code: the listed
     * numeric codes allow numeric, boolean or enum points, the bits code allows boolean points
     * only, and every other code yields string points only.
     */
    public MgrTypeInfo[] toTypes(Object discovered)
    {
      BPupDiscoveryPoint disc = (BPupDiscoveryPoint)discovered;
      switch (disc.getAttributeType())
      {
        case    0://Signed_8bits:
        case    2://Signed_long:
        case    1://Signed_word:
        case  224://Spt_float:
        case  229://Spt_float_0:
        case  237://Spt_lsb_input_status:
        case  232://Spt_received_snvt:
        case  235://Spt_msb_input_status:
        case  238://Spt_output_command:
        case  242://Spt_r1:
        case  243://Spt_r2:
        case  244://Spt_r3:
        case  245://Spt_r4:
        case  233://spt_send_snvt
        case  234://Spt_setpoint_vector
        case  236://mask
        case  239://Spt_overall_error_status
        case  240://Status
        case  241://Spt_manualauto_flags

        case  247://Unsigned16_Temperature16_Delta
        case  248://Unsigned8
        case  246://Unsigned16_Percent16
        case  249://Unsigned16
        case  250://Unsigned24
        case  251://Unsigned32
        case  252://Signed8_Temperature8_Delta
        case  253://Signed8_Percent8
        case  254://Unsigned8_Percent16
        case  255://Signed16
          
          return new MgrTypeInfo[]
          {
            MgrTypeInfo.make(BNumericPoint.TYPE),
            MgrTypeInfo.make(BNumericWritable.TYPE),
            MgrTypeInfo.make(BBooleanPoint.TYPE),
            MgrTypeInfo.make(BBooleanWritable.TYPE),
            MgrTypeInfo.make(BEnumPoint.TYPE),
            MgrTypeInfo.make(BEnumWritable.TYPE)
          };

        //Spt_bits represents one binary input point
        case  7://Spt_Bits:
          return new MgrTypeInfo[]
          {
            MgrTypeInfo.make(BBooleanPoint.TYPE),
            MgrTypeInfo.make(BBooleanWritable.TYPE)
          };

        // These two codes allow both a read-only and a writable string point.
        case  223:
        case  256:
          return new MgrTypeInfo[]
          {
            MgrTypeInfo.make(BStringPoint.TYPE),
            MgrTypeInfo.make(BStringWritable.TYPE)
          };

        // Unlike the case above, these codes offer only a read-only string point.
        case  230://Spt_receivedata:
        case  231://Spt_transmitData:
          return new MgrTypeInfo[]
          {
            MgrTypeInfo.make(BStringPoint.TYPE)
          };

        default:
          return new MgrTypeInfo[]
          {
            MgrTypeInfo.make(BStringPoint.TYPE),
          };
        }
    }

    /**
     * Every depth may expand; hasChildren decides per node whether an arrow is shown.
     */
    public boolean isDepthExpandable(int depth)
    {
      return true;
    }

    public boolean hasChildren(Object discovery)
    {
      // Calls getChildren, so the null guard there also keeps this check safe.
      if (this.getChildren(discovery).length > 0)
        return true;

      return false;
    }

    public Object[] getChildren(Object discovery)
    {
      Object[] children = ((BPupDiscoveryPoint)discovery).getChildren(BPupDiscoveryPoint.class);

      // Returns an empty array rather than null so callers can always take its length.
      if (children == null)
      {
        return new Object[0];
      }

      return children;
    }


    public void toRow(Object discovered, MgrEditRow row)
    {
      BPupDiscoveryPoint discPt = (BPupDiscoveryPoint) discovered;
      // Default name joins the capitalised prefix and the attribute, e.g. prefix "temp" and
      // attribute "Setpoint" give "TempSetpoint", then escapes it into a legal slot name.
      String prefix = TextUtil.capitalize(discPt.getPrefix())+discPt.getAttribute();
      row.setDefaultName(SlotPath.escape(prefix));
      // Cells are keyed by the database columns, so the values land in the new point's proxy ext
      // properties.
      row.setCell(colChannel, BInteger.make(discPt.getChannel()));
      row.setCell(colChannelDesc, BString.make(discPt.getChannelDescription()));
      row.setCell(colAttribute, BString.make(discPt.getAttribute()));
      row.setCell(colAttributeType, BInteger.make(discPt.getAttributeType()));
      row.setCell(colAttributeValue, BString.make(discPt.getAttributeValue()));
    }

    /**
     * Discoveries are never matched to existing points, which is why the controller removes the
     * match commands.
     */
    public boolean isMatchable(Object discovery, BComponent database) { return false; }

    /**
     * A discovery counts as already present when a point's protocol proxy ext has the same channel
     * and an equal attribute, with Objects.equals so a null attribute on both sides also matches.
     */
    public boolean isExisting(Object discovery, BComponent comp)
    {
      if (comp instanceof BControlPoint)
      {
        BPupDiscoveryPoint dp = (BPupDiscoveryPoint)discovery;
        BControlPoint cp = (BControlPoint)comp;
        BAbstractProxyExt proxy = cp.getProxyExt();

        if (proxy instanceof BPupProxyExt)
        {
          BPupProxyExt ppe = (BPupProxyExt)proxy;
          return ((ppe.getChannel() == dp.getChannel()) && Objects.equals(ppe.getAttribute(), dp.getAttribute()));
        }
      }

      return false;
    }

    public void jobComplete(BJob job)
    {
      // After the base completion handling, the learn rows are refreshed from the collected list.
      super.jobComplete(job);
      updateDiscoveryRows();
    }
  }
  
  class PupPointController extends PointController
  {
    public PupPointController(BPupPointManager manager)
    {
      super(manager);
    }

    /** Show discover configuration dialog. */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      // Runs the base discover handling before the protocol dialog is shown.
      super.doDiscover(cx);

      // The dialog is prefilled with the device's manufacturer and controller type and the
      // network's current channel list.
      BPupPointDiscoveryConfig config = new BPupPointDiscoveryConfig();
      config.setCm(getDevice().getManufacturer());
      config.setCt(getDevice().getControllerType());
      BPupNetwork network = findNetwork(getDevice());
      config.setChannelList(network.getDeviceTypesFile());

      BPupPointDiscoveryConfig params =
        (BPupPointDiscoveryConfig)BWbFieldEditor.dialog(getManager(), lexicon.get("point.discover.configDialog"), config);
      // A cancelled dialog returns null, so no list is cleared and no job is started.
      if (params == null) return null;

      //Must clear out the current list where discovered point stored
      //since the rows in the manager rely upon them
      discoveredPoints.removeAllElements();

      // The chosen channel list is written back to the network, so the next dialog starts from it.
      network.setDeviceTypesFile(params.getChannelList());

      BOrd ordToDiscoveryJob = getDevice().submitPointDiscoveryJob(params);
      // Attaching the job is what lets handleComponentEvent accept its events.
      getLearn().setJob(ordToDiscoveryJob);
      
      return null;
    }

    protected IMgrCommand[] makeCommands()
    {
      IMgrCommand[] ancestor = super.makeCommands();
      // The capacity is only an initial size; the loop decides the final count.
      Vector<IMgrCommand> filtered = new Vector<IMgrCommand>(ancestor.length - 1);
      for (int i=0; i<ancestor.length; i++)
        if (ancestor[i] != match && ancestor[i] != quickMatch)
          filtered.addElement(ancestor[i]);
      IMgrCommand[] commands = new IMgrCommand[filtered.size()];
      filtered.copyInto(commands);
      return commands;
    }
  }

/* ****************************************************************
   CLASS MEMBERS
 **************************************************************** */

  private static BPupNetwork findNetwork(BComplex obj)
  {
    // Walks up the parent chain from the given object and returns the first network found, or null
    // when the top is reached without one.
    if (obj == null) return null;
    if (obj instanceof BPupNetwork) return (BPupNetwork)obj;

    return findNetwork(obj.getParent());
  }

/* ****************************************************************
   MEMBERS
 **************************************************************** */

    
  private static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BPupPointManager.class);

  /**
   * Cached by doLoadValue or on first getDeviceExt call, and replaced on each load.
   */
  private BPupPointDeviceExt deviceExt;

  /**
   * Learned points in arrival order, shared by the event handler, the restored state and the
   * discover command; it backs the learn table's roots.
   */
  private Vector<BPupDiscoveryPoint> discoveredPoints = new Vector<BPupDiscoveryPoint>();
}
