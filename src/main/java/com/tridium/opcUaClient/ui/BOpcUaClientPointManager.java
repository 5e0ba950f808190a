/*
 * Provides the point manager view for OPC UA client point folders and device point extensions,
 * joining a Model, a Controller and a Learn built by the make methods. Learn fills the discovery
 * tree from the device's learned points and shows only entries that are addable or have an addable
 * descendant. Controller adds discovered entries; for an object entry it builds a folder and, when
 * the confirm dialog returns 4, copies the discovery subtree into it as points and subfolders.
 * Model gives each new control point an OPC UA proxy extension. The sync command walks the
 * discovery tree to the node behind the selected point's proxy and selects that row.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.ndriver.discover.BINDiscoveryLeaf;
import com.tridium.ndriver.ui.NMgrLearn;
import com.tridium.ndriver.ui.point.BNPointManager;
import com.tridium.ndriver.ui.point.NPointController;
import com.tridium.ndriver.ui.point.NPointModel;
import com.tridium.opcUaClient.BOpcUaDevice;
import com.tridium.opcUaClient.point.BOpcUaClientPointFolder;
import com.tridium.opcUaClient.point.BOpcUaClientProxyExt;
import com.tridium.opcUaClient.point.BOpcUaLearnBase;
import com.tridium.opcUaClient.point.BOpcUaMethod;
import com.tridium.opcUaClient.point.BOpcUaMethodProxyExt;
import com.tridium.opcUaClient.point.BOpcUaNodeLearnEntry;
import com.tridium.opcUaClient.point.BOpcUaObject;
import com.tridium.util.CompUtil;

import java.util.ArrayList;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.gx.RectGeom;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BOpcUaClientPointManager is the Class used to represent an agent on points for an OPC client
 * component.
 */
@NiagaraType(agent=@AgentOn(types={ "opcUaClient:OpcUaClientPointDeviceExt","opcUaClient:OpcUaClientPointFolder" }))
public class BOpcUaClientPointManager
  extends BNPointManager
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientPointManager.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  @Override
  protected MgrModel makeModel()
  {
    // The model supplies the fixed column set and attaches an OPC UA proxy extension to every new
    // control point.
    return new Model(this);
  }

  @Override
  protected MgrController makeController()
  {
    return new Controller(this);
  }

  @Override
  protected MgrLearn makeLearn()
  {
    // Learn is also what Controller.doAdd asks for candidate types and what doSyncDiscovered casts
    // to for tree navigation, so it must stay this class.
    return new Learn(this);
  }

  // Adds the object-folder path to the add command, extra enable rules for discovery selections
  // and the sync popup command.
  class Controller
    extends NPointController
  {
    Controller(BNPointManager mgr)
    {
      super(mgr);
    }

    @Override
    public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
    {
      // The sync entry is enabled only when a subject was passed, so a popup without one shows it
      // disabled.
      menu = super.makePopup(table, subject, menu);

      // sync command
      menu.add("sync", new SyncDiscovered(table, (subject != null), "syncDisovered"));

      return menu;
    }

    @Override
    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {
      // The edit is made up front but is only invoked on the object-folder path; every other path
      // returns before using it.
      MgrEdit edit = makeEdit(add.getLabel());

      // Zero or several selected discoveries go straight to the generic add, so the folder logic
      // only runs for one entry.
      if (discovery.length != 1)
      {
        return (super.doAdd(discovery, cx));
      }

      BOpcUaLearnBase dis = (BOpcUaLearnBase)discovery[0];
      // Types come from Learn.toTypes, which yields an empty array for anything not a
      // BINDiscoveryLeaf, and in that case nothing is added.
      MgrTypeInfo[] types = getManager().getLearn().toTypes(dis);
      if (types == null || types.length == 0)
      {
        return null;
      }

      // Only a single candidate type is checked for being an object; with several types the
      // generic add lets the user pick.
      if (types.length == 1)
      {
        BComponent newComp = types[0].newInstance();

        // structured type, will have a folder...
        if (newComp.getType().is(BOpcUaObject.TYPE))
        {
          // The dialog appears before the node id is copied or anything is added, so answering
          // with any value other than 4 leaves the target unchanged.
          int confirm = BDialog.confirm(getManager(), "Add Child Points?");

          BComponent target = getManager().getTarget();
          String name = dis.getDiscoveryName();

          ((BOpcUaObject)newComp).setUaNodeId(dis.getUaNodeId());

          if (confirm == 4)
          {
            // The name is escaped on add, and the name the add returns must be used to read the
            // slot back, or the lookup misses.
            Property added = target.add(SlotPath.escape(name) + "?", newComp);
            // The target and the discovery entry are both leased before their slots are read back
            // and the subtree is walked.
            target.lease();

            dis.lease();
            BOpcUaObject folder = (BOpcUaObject)target.get(added.getName());
            addPointFolder(folder, dis);

            // The returned artifact comes from the edit made at the start of doAdd.
            return (edit.invoke(cx));
          }

          // Declining the dialog adds nothing and returns no artifact.
          return null;
        }
      }

      return (super.doAdd(discovery, cx));
    }

    // This method uses recursion
    private void addPointFolder(BOpcUaClientPointFolder folder, BOpcUaLearnBase dis)
    {
      // Each level leases its own discovery entry before reading its children, so the recursion
      // depth equals the depth of the discovery subtree.
      dis.lease();
      BOpcUaLearnBase[] children = dis.getChildren(BOpcUaLearnBase.class);
      for (BOpcUaLearnBase child : children)
      {
        // An array child adds one point per element and no point for the array itself; if
        // makePoint returns null for an element, that element is skipped.
        if (child.isArray())
        {
          BOpcUaLearnBase[] addArray = child.getArray();
          for (BOpcUaLearnBase addEntry : addArray)
          {
            BControlPoint addPoint = addEntry.makePoint();
            if (addPoint != null)
            {
              // Point names are escaped without a trailing "?", so unlike the folder add no unique
              // name is generated here.
              folder.add(SlotPath.escape(addEntry.getDiscoveryName()), addPoint);
            }
          }
        }
        else
        {
          BControlPoint addPoint = child.makePoint();
          if (addPoint != null)
          {
            folder.add(SlotPath.escape(child.getDiscoveryName()), addPoint);
          }
        }

        // A child can give both a point and a folder; the folder is added after the point, and
        // takes a unique name if the point already holds its escaped name.
        BOpcUaClientPointFolder addFolder = child.makePointFolder();
        if (addFolder != null)
        {
          String folderName = child.getDiscoveryName();
          Property folderProp = folder.add(SlotPath.escape(folderName) + "?", addFolder);

          // The subfolder is then filled by recursing with the child entry as the new discovery
          // root.
          BOpcUaClientPointFolder subFolder = (BOpcUaClientPointFolder)folder.get(folderProp.getName());
          addPointFolder(subFolder, child);
        }

      }
    }


    /**
     * Override updateCommands to pick up additional discovery types
     * specific for BOpcUaLearnBase.
     */
    @Override
    public void updateCommands()
    {
      // Any failure in the base update is swallowed so the discovery check below still runs.
      try
      {
        super.updateCommands();
      }
      catch (Exception e)
      {
      }

      // Determine what objects are selected
      MgrLearn learn = getLearn();
      // Without a learn table the base command state is left as it is.
      BLearnTable table = learn.getTable();
      if (table == null)
      {
        return;
      }
      Object[] selectedObjects = table.getSelectedObjects();

      // Nothing selected, do nothing
      if (selectedObjects.length == 0)
      {
        return;
      }

      // Check to see if its a point
      boolean enable = true;
      // Add stays enabled only if every selected OPC UA entry is an Object, a Method or has a type
      // spec; for example, a Variable with an empty type spec disables it. Objects of other
      // classes are not checked, and the result can only turn add off, never on.
      for (Object selectedObject : selectedObjects)
      {
        if (selectedObject instanceof BOpcUaLearnBase)
        {
          BOpcUaLearnBase selObj = (BOpcUaLearnBase)selectedObject;

          String typeSpec = selObj.getTypeSpec();
          String nodeClass = selObj.getNodeClass();

          boolean isUaObject = nodeClass.equals("Object") ||
                               nodeClass.equals("Method");
          if (!isUaObject && typeSpec.isEmpty())
          {
            enable = false;
            break;
          }

        }
      }
      // If everything can be added, then keep the add command enabled
      add.setEnabled(add.isEnabled() && enable);

    }

    /**
     * The command is rebuilt for each popup with its enable state fixed at construction.
     */
    private class SyncDiscovered extends MgrController.MgrCommand
    {
      SyncDiscovered(BWidget owner, boolean enable, String label)
      {
        super(owner, label);
        setEnabled(enable);
      }

      @Override
      public CommandArtifact doInvoke() throws Exception
      {
        return (doSyncDiscovered());
      }

      @Override
      public Command doMerge(Command c)
      {
        // Merging always keeps this instance, so repeated syncs are not combined.
        return this;
      }
    }

    /**
     * Acts only when the selected component is a control point whose proxy is a
     * BOpcUaClientProxyExt, and always returns null, so there is nothing to undo.
     */
    public CommandArtifact doSyncDiscovered() throws Exception
    {
      BComponent selectedComponent = getModel().getTable().getSelectedComponent();
      if (selectedComponent instanceof BControlPoint)
      {
        BAbstractProxyExt proxyExt = ((BControlPoint)selectedComponent).getProxyExt();
        if (proxyExt instanceof BOpcUaClientProxyExt)
        {
          BOpcUaClientProxyExt opcProxy = (BOpcUaClientProxyExt)proxyExt;
          // Do sync
          ((Learn)getLearn()).syncTo(opcProxy);
        }
      }

      return null;
    }

  }

  class Model extends NPointModel
  {
    Model(BNPointManager manager)
    {
      super(manager);
    }

    protected MgrColumn[] makeColumns()
    {
      // Returns the shared cols array, so its order is the table's column order.
      return cols;
    }

    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      BComponent newComp = type.newInstance();

      // Method nodes get a BOpcUaMethodProxyExt and every other type gets a BOpcUaClientProxyExt;
      // a new component that is not a control point gets no extension.
      BAbstractProxyExt proxyExt = new BOpcUaClientProxyExt();

      if (newComp instanceof BOpcUaMethod)
      {
        proxyExt = new BOpcUaMethodProxyExt();
      }

      if (newComp instanceof BControlPoint)
      {
        BControlPoint pt = (BControlPoint)newComp;

        pt.setProxyExt(proxyExt);
      }

      return (newComp);
    }
  }

  // Fills the discovery tree from the device and finds discovery entries that match existing
  // points.
  class Learn extends NMgrLearn
  {
    public Learn(BAbstractManager manager)
    {
      super(manager);
    }

    @Override
    public boolean isDepthExpandable(int depth)
    {
      // Every depth reports expandable; whether a node actually opens is left to hasChildren.
      return (true);
    }

    @Override
    public boolean hasChildren(Object discovery)
    {
      // Builds the full filtered child list just to test whether it is empty.
      if (getChildren(discovery).length > 0)
      {
        return (true);
      }

      return (false);
    }

    @Override
    public Object[] getChildren(Object discovery)
    {
      ArrayList<BOpcUaLearnBase> list = new ArrayList<>();

      BOpcUaLearnBase[] children = ((BComponent)discovery).getChildren(BOpcUaLearnBase.class);
      if (children == null)
      {
        return (new Object[0]);
      }

      for (BOpcUaLearnBase child : children)
      {
        // Entries with nothing addable at or below them are hidden, so branches that cannot yield
        // a point never show in the tree.
        if (child.isAddable() || child.getHasAddableDescendant())
        {
          list.add(child);
        }
      }

      return (list.toArray());
    }

    @Override
    public void jobComplete(BJob job)
    {
      // After a discovery job finishes, the first root is expanded so its top level is visible.
      super.jobComplete(job);

      BLearnTable table = getTable();
      TreeTableModel model = table.getTreeTableModel();
      if (model.getRootCount() > 0)
      {
        TreeTableNode root = model.getRoot(0);
        root.setExpanded(true);
      }
    }

    public void load(final BComponent target)
    {
      // The target argument is unused; loadLearnData reads getTarget itself.
      loadLearnData();
    }

    /**
     * Returns the slot path ord of the device's "serverRoot" slot when it holds a
     * BOpcUaNodeLearnEntry, otherwise BOrd.NULL.
     */
    private BOrd getLearnOrd()
    {
      BOrd retVal = BOrd.NULL;

      final BComponent target = getTarget();
      if (target instanceof BIPointFolder)
      {
        // The target's device is cast to BOpcUaDevice, so this view assumes it only manages points
        // under such a device.
        BOpcUaDevice device = (BOpcUaDevice)((BIPointFolder)target).getDevice();
        device.lease(Integer.MAX_VALUE);

        final BValue learnRoot = device.get("serverRoot");
        if (learnRoot != null && learnRoot instanceof BOpcUaNodeLearnEntry)
        {
          retVal = ((BOpcUaNodeLearnEntry)learnRoot).getSlotPathOrd();
        }
      }

      return (retVal);
    }

    public void loadLearnData()
    {

      final BComponent target = getTarget();
      if (target instanceof BIPointFolder)
      {
        BOpcUaDevice device = (BOpcUaDevice)((BIPointFolder)target).getDevice();
        device.lease(Integer.MAX_VALUE);

        final BValue learnRoot = device.get("serverRoot");
        if (learnRoot != null && learnRoot instanceof BOpcUaNodeLearnEntry)
        {
          // Roots are replaced with the device's learned points only when a server root entry
          // exists; otherwise the current roots stay.
          updateRoots(device.getLearnedPoints());
        }

        BLearnTable table = getTable();
        TreeTableModel model = table.getTreeTableModel();
        int rootCount = model.getRootCount();
        // The first root is expanded whether or not the roots were just replaced.
        if (rootCount > 0)
        {
          TreeTableNode root = model.getRoot(0);
          root.setExpanded(true);
        }
      }
    }

    /**
     * Get the controller's array of valid point types for the
     * specified discovery object.
     */
    @Override
    public MgrTypeInfo[] toTypes(Object discovery)
    {
      // Candidate point types are the leaf's valid database types; any other discovery gets an
      // empty array.
      if (discovery instanceof BINDiscoveryLeaf)
      {
        BINDiscoveryLeaf discoveryLeaf = (BINDiscoveryLeaf)discovery;
        TypeInfo[] validDbTypes = discoveryLeaf.getValidDatabaseTypes();
        return MgrTypeInfo.makeArray(validDbTypes);

      }
      return MgrTypeInfo.makeArray(new TypeInfo[]{});
    }

    public void syncTo(BOpcUaClientProxyExt proxyExt)
    {
      BLearnTable table = getTable();
      TreeTableModel model = table.getTreeTableModel();

      if (model.getRootCount() == 0)
      {
        return;
      }
      TreeTableNode root = model.getRoot(0);
      root.setExpanded(true);

      Object[] roots = getRoots();
      if (roots == null || roots.length == 0 || roots[0] == null)
      {
        return;
      }

      BOpcUaLearnBase matchNodeId = null;
      // Takes the first descendant of the first root whose node id equals the proxy's; an empty
      // proxy array index accepts any entry, while an index such as "2" needs an entry with index
      // "2".
      for (BOpcUaLearnBase learnBase : (BOpcUaLearnBase[])CompUtil.getDescendants((BComponent)roots[0], BOpcUaLearnBase.class))
      {
        String arrayIndex = proxyExt.getArrayIndex();
        if (learnBase.getUaNodeId().equals(proxyExt.getUaNodeId()))
        {
          if (arrayIndex.isEmpty() || arrayIndex.equals(learnBase.getArrayIndex()))
          {
            matchNodeId = learnBase;
            learnBase.getSlotPath();

            break;
          }
        }
      }

      if (matchNodeId != null)
      {
        // Names run from the match up through each BOpcUaLearnBase ancestor, then are joined in
        // reverse; for "Temp" under "Boiler" under "Objects" this gives "Objects/Boiler/Temp/",
        // which split turns into three names because trailing empty strings are dropped.
        ArrayList<String> names = new ArrayList<>();
        names.add(matchNodeId.getUaNodeName());

        for (BComplex parent = matchNodeId.getParent(); parent != null && parent instanceof BOpcUaLearnBase; parent = parent.getParent())
        {
          String name = ((BOpcUaLearnBase)parent).getUaNodeName();
          names.add(name);
        }

        int start = names.size() - 1;
        StringBuffer sb = new StringBuffer();
        for (int i = start; i >= 0; i--)
        {
          String nodeName = names.get(i);
          sb.append(nodeName).append('/');
        }
        String s = sb.toString();

        String[] namePath = s.split("/");

        int depth = 0;
        boolean done = false;
        boolean found = false;
        // At depth 0 the root's first column must equal the first name or the search stops; each
        // later step looks for the next name among the current node's children, expanding the
        // match and moving down. The loop ends when a level has no matching child, or when every
        // name has matched and that row is selected.
        while (!done && !found)
        {
          if (depth == 0)
          {
            String name = namePath[depth];
            String valueAt = root.getValueAt(0).toString();

            // This is the root node
            if (valueAt.equals(name))
            {
              root.setExpanded(true);
              depth++;
              continue;
            }
            else
            {
              done = true;
              continue;
            }
          }

          // Search the children of the current node for the next name in the path
          int childCount = root.getChildCount();
          boolean matched = false;

          for (int i = 0; i < childCount; i++)
          {
            TreeTableNode child = root.getChild(i);
            String valueAt = child.getValueAt(0).toString();
            if (valueAt.equals(namePath[depth]))
            {
              matched = true;
              child.setExpanded(true);
              root = child;
              depth++;
              if (depth == namePath.length)
              {
                found = true;

                int row = model.nodeToRow(child);

                table.getSelection().deselectAll();
                table.getSelection().select(row);

                model.isNodeVisibleRow(child);

                // The rectangle spans the manager's full width and height from the origin rather
                // than the bounds of the matched row.
                RectGeom r = new RectGeom(0., 0., BOpcUaClientPointManager.this.getWidth(), BOpcUaClientPointManager.this.getHeight());
                table.scrollToVisible(r);
              }
              break;
            }
          }
          if (!matched)
          {
            done = true;
          }
        }
      }
    }
  }

  static Lexicon lex = Lexicon.make(BOpcUaClientPointManager.class);

  // The integer arguments passed to these columns are kept exactly as given.
  MgrColumn colPath        = new MgrColumn.Path(2);
  MgrColumn colName        = new MgrColumn.Name();
  MgrColumn colType        = new MgrColumn.Type();

  MgrColumn colToString = new MgrColumn.ToString("Out", 0);

  // These columns read their values through the control point's proxy extension, using the OPC UA
  // proxy properties as the path.
  MgrColumn colNodeId           = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaClientProxyExt.uaNodeId }, 1);
  MgrColumn colArrayDimensions  = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaClientProxyExt.arrayDimensions }, 3);
  MgrColumn colArrayIndex       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaClientProxyExt.arrayIndex }, 1);
  MgrColumn colStatusCode       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BOpcUaClientProxyExt.uaStatusCode }, 4);
  MgrColumn colEnabled          = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.enabled }, 3);
  MgrColumn colFacets           = new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 3);
  MgrColumn colTuning           = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.tuningPolicyName }, 1);
  MgrColumn colDeviceFacets     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.deviceFacets }, 3);
  MgrColumn colConversion       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.conversion }, 3);
  MgrColumn colFaultCause       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 2);
  MgrColumn colReadValue        = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.readValue }, 2);
  MgrColumn colWriteValue       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue }, 2);

  // Model.makeColumns returns this array unchanged, so reordering or removing entries changes the
  // table directly.
  MgrColumn[] cols = {
    colPath,
    colName,
    colType,
    colToString,
    colNodeId,
    colArrayDimensions,
    colArrayIndex,
    colStatusCode,
    colEnabled,
    colFacets,
    colTuning,
    colDeviceFacets,
    colConversion,
    colFaultCause,
    colReadValue,
    colWriteValue,
  };

  // In the shown code Model.newInstance creates the proxy extensions itself rather than reading
  // this field.
  Type proxyExtType = BOpcUaClientProxyExt.TYPE;
}
