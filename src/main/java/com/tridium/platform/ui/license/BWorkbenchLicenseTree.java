/*
 * Shows the local license database as a two-level, multi-select tree of host IDs and their
 * licenses, and offers commands to import, export, delete and sync licenses online. The Model
 * keeps an array of HostNode roots sorted by host ID. Each HostNode builds its LicenseNode
 * children lazily from LicenseDatabase.LOCAL_INSTANCE and reconciles them in place on later loads.
 * Commands and drag-and-drop imports change the database first, then call load or reload; these
 * diff the tree against the database and fire valueUpdated only when something changed. Selection
 * changes run doHandleSelectionModified, which toggles the delete command and also fires
 * valueUpdated.
 */
package com.tridium.platform.ui.license;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.ExtPathFilter;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.util.ArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * BWorkbenchLicenseTree is the tree for the license view in workbench.
 */
public class BWorkbenchLicenseTree extends BTree
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "handleSelectionModified"

  /**
   * Slot for the {@code handleSelectionModified} action.
   * @see com.tridium.platform.ui.license.BWorkbenchLicenseTree#handleSelectionModified()
   */
  public static final Action handleSelectionModified = newAction(0, null);

  /**
   * Invoke the {@code handleSelectionModified} action.
   * @see com.tridium.platform.ui.license.BWorkbenchLicenseTree#handleSelectionModified
   */
  public void handleSelectionModified() { invoke(handleSelectionModified, null, null); }

  //endregion Action "handleSelectionModified"

  //region Topic "valueUpdated"

  /**
   * Slot for the {@code valueUpdated} topic.
   * @see com.tridium.platform.ui.license.BWorkbenchLicenseTree#fireValueUpdated(BValue event)
   */
  public static final Topic valueUpdated = newTopic(0, null);

  /**
   * Fire an event for the {@code valueUpdated} topic.
   * @see com.tridium.platform.ui.license.BWorkbenchLicenseTree#valueUpdated
   */
  public void fireValueUpdated(BValue event) { fire(valueUpdated, event, null); }

  //endregion Topic "valueUpdated"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorkbenchLicenseTree.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BWorkbenchLicenseTree()
  {
    // The command fields already exist here because Java runs field initializers before the
    // constructor body.
    setModel(new Model());
    setMultipleSelection(true);
    // Each selectionModified event invokes the handleSelectionModified action, which ends in
    // doHandleSelectionModified to enable or disable delete.
    linkTo(null, this, selectionModified, handleSelectionModified);
  }

  /**
   * Returns a license's saved text only when exactly one node is selected and it is a LicenseNode.
   * A host node, several nodes or an empty selection all give an empty string.
   */
  public String getDetailsText() throws Exception
  {
    TreeNode[] selected = getSelection().getNodes();
    if(selected.length == 1 && selected[0] instanceof LicenseNode)
    {
      return ((LicenseNode)selected[0]).getContents();
    }
    else return "";
  }

/// Imports the given license archive and reloads the tree

  public void importLicenseArchive(BLicenseArchiveFile file, Context cx) throws Exception
  {
    // The import goes straight into the shared local database. load then diffs the tree against it
    // using the given context, which also replaces the model's stored context.
    LicenseDatabase.LOCAL_INSTANCE.importFile(file);
    this.load(cx);
    BDialog.message(this, LEX.getText("WorkbenchLicenseTree.importFile.success"));
  }
  
////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  /**
   * Load the tree using the given context.
   */
  public void load(Context cx)
    throws Exception
  {
    ((Model)getModel()).load(cx);
  }
  
  /**
   * Reload the tree using the previously supplied context.
   */
  public void reload()
    throws Exception
  {
    ((Model)getModel()).reload();
  }
  
  /**
   * Return the commands supported by this widget.
   */
  public Command [] getCommands()
  {
    // syncOnline is offered only when online license requests are enabled; the command object is
    // built either way because it is a field.
    if (PortalLicenseUtil.requestLicensesOnline())
    {
      return new Command[] { importFile, exportFile, delete, syncOnline };
    }
    else
    {
      return new Command[] { importFile, exportFile, delete };
    }
  }

  /**
   * Accepts only copy drags that carry a mark. Returns 16 as soon as one value in the mark is a
   * license or license archive file, and 0 otherwise, so a mark holding only unrelated files is
   * refused.
   */
  public int dragOver(TransferContext cx)
  {
    if (cx.isCopy())
    {
      if(cx.getEnvelope().supports(TransferFormat.mark))
      {
        Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
        for (BObject value : mark.getValues())
        {
          if (value instanceof BLicenseFile || value instanceof BLicenseArchiveFile)
          {
            return 16;
          }
        }
      }
    }
    return 0;
  }

  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    if (cx.isCopy())
    {
      if(cx.getEnvelope().supports(TransferFormat.mark))
      {
        Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
        // Tracks whether any value qualified, so a drop of only unrelated files neither reloads
        // the tree nor shows the success message.
        boolean anyImported = false;
        
        for (BObject value : mark.getValues())
        {
          if (value instanceof BLicenseFile || value instanceof BLicenseArchiveFile)
          {
            // Each qualifying file is imported on its own. An exception from one import ends the
            // drop with earlier files already in the database and the tree not reloaded.
            LicenseDatabase.LOCAL_INSTANCE.importFile((BIFile)value);
            anyImported = true;
          }
        }
        
        if (anyImported)
        {
          // The transfer context becomes the model's stored context, which later reload calls
          // reuse.
          load(cx);
          BDialog.message(this, LEX.getText("WorkbenchLicenseTree.importFile.success"));
        }
      }
    }
    // Returns null in every case, including after a successful import.
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////

  private class Model
    extends TreeModel
  {
    /**
     * Load this model from the given context.
     */
    public synchronized void load(Context cx)
      throws Exception
    {
      // Stored so that reload can repeat the load with the same context. Existing HostNodes keep
      // the context they were created with.
      this.cx = cx;
      
      // update the children
      String[] hostIds = LicenseDatabase.LOCAL_INSTANCE.getHostIds();
      // The TreeMap keeps host IDs in natural string order, so the rebuilt root array is sorted
      // whatever order the database returns.
      TreeMap<String,HostNode> hostNodesByHostId = new TreeMap<>();
      boolean anyUpdates = false;
      boolean rebuildArray = false;

      // build mutable set of hostIds to be removed
      TreeSet<String> hostIdsToRemove = new TreeSet<>();
      // Every existing host starts out marked for removal; hosts still present in the database are
      // unmarked in the next loop.
      for (HostNode hostNode : hostNodes)
      {
        hostNodesByHostId.put(hostNode.getHostId(), hostNode);
        hostIdsToRemove.add(hostNode.getHostId());
      }

      // create new host nodes or update existing nodes
      for (String hostId : hostIds)
      {
        // Example: for existing roots [A, B] and database IDs [B, C], B is found, unmarked and
        // updated, C gets a new HostNode, and A stays marked and is dropped, giving roots [B, C].
        HostNode node = hostNodesByHostId.get(hostId);
        if (node == null)
        {
          hostNodesByHostId.put(hostId, new HostNode(this, hostId, cx));
          rebuildArray = true;
        }
        else
        {
          hostIdsToRemove.remove(hostId);
          // update is called before the || test, so it runs for every kept host even after
          // anyUpdates is already true.
          anyUpdates = node.update() || anyUpdates;
        }
      }

      // remove any now unnecessary host nodes
      for (String hostIdToRemove : hostIdsToRemove)
      {
        hostNodesByHostId.remove(hostIdToRemove);
        rebuildArray = true;
      }

      // rebuild array if necessary
      if (rebuildArray)
      {
        // Adding or removing any host changes the root set, so a rebuild always counts as an
        // update even when no kept host changed.
        anyUpdates = true;
        hostNodes = new HostNode[hostNodesByHostId.size()];
        hostNodesByHostId.values().toArray(hostNodes);
      }

      // update the tree if necessary
      if (anyUpdates)
      {
        // When nothing changed, the tree is not refreshed and valueUpdated listeners are not
        // notified.
        updateTree();
        fireValueUpdated(null);
      }
    }

    /**
     * Reload this model from the context supplied
     * by its preceding load() call.
     */
    public synchronized void reload()
      throws Exception
    {
      // Before any load call the stored context is null, and it is passed on as null.
      load(cx);
    }

    public int getRootCount()
    {
      return hostNodes.length;
    }

    public TreeNode getRoot(int index)
    {
      // Indexes straight into the sorted root array; an index outside it throws.
      return hostNodes[index];
    }
    
    public Context getContext()
    {
      return cx;
    }

    /**
     * Starts empty, so the tree shows no roots until load runs.
     */
    private HostNode[] hostNodes = new HostNode[0];
    private Context cx;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes - tree nodes
  // //////////////////////////////////////////////////////////////

  private class HostNode
    extends TreeNode
  {
    /**
     * The context is kept for building LicenseNodes, and their summary text, long after
     * construction.
     */
    public HostNode(TreeModel model, String hostId, Context cx)
    {
      super(model);
      this.hostId = hostId;
      this.cx = cx;
    }

    public String getHostId() { return hostId; }
    public String getText() { return getHostId(); }
    public BImage getIcon() { return BImage.make(HOST_ICON); }
    public int getChildCount() { return getChildren().length; }
    public TreeNode getChild(int index) { return getChildren()[index]; }

    /**
     * Reconciles the cached children with the database and reports whether any node was added,
     * removed or given a new license.
     */
    public synchronized boolean update()
      throws Exception
    {
      // Children that were never built are left alone and reported as unchanged, since getChildren
      // reads fresh licenses on its first call.
      if (children == null) return false;

      // Children are matched by summary text, so licenses with equal text share one node after an
      // update. The map also orders the rebuilt array by that text.
      TreeMap<String,LicenseNode> childrenByText = new TreeMap<>();
      TreeSet<String>   allTextToRemove = new TreeSet<>();
      boolean           anyUpdates = false;
      boolean           rebuildArray = false;

      // build set of all child licenses
      for (LicenseNode child : children)
      {
        allTextToRemove.add(child.getText());
        childrenByText.put(child.getText(), child);
      }

      // iterate through licenses matching to child nodes
      VendorLicense[] licenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId);
      for (VendorLicense nextLicense : licenses)
      {
        String text = LicenseInfo.getSummaryText(nextLicense, cx);
        LicenseNode node = childrenByText.get(text);
        if (node == null)
        {
          childrenByText.put(text, new LicenseNode(this, nextLicense, cx));
          anyUpdates = true;
          rebuildArray = true;
        }
        else
        {
          // A matched node whose license signature differs takes the new license. update runs
          // before the || test, so every matched node is refreshed.
          anyUpdates = node.update(nextLicense) || anyUpdates;
          allTextToRemove.remove(node.getText());
        }
      }

      // remove all children no longer present
      for (String textToRemove : allTextToRemove)
      {
        childrenByText.remove(textToRemove);
        rebuildArray = true;
        anyUpdates = true;
      }

      // rebuild array if necessary
      if (rebuildArray)
      {
        children = new LicenseNode[childrenByText.size()];
        childrenByText.values().toArray(children);
      }
 
      return anyUpdates;
    }

    /**
     * On the first call, builds one LicenseNode per license in database order and caches them;
     * later database changes reach this array only through update.
     */
    public LicenseNode[] getChildren()
    {
      // lazily construct children
      try
      {
        // Checked exceptions from the database are wrapped in BajaRuntimeException because this
        // method declares none; runtime exceptions pass through unchanged.
        if (children == null)
        {
          VendorLicense[] licenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId);
          children = new LicenseNode[licenses.length];

          for (int i = 0; i < licenses.length; ++i) { children[i] = new LicenseNode(this, licenses[i], cx); }
        }

        return children;
      }
      catch(RuntimeException re) { throw re; }
      catch(Exception e) { throw new BajaRuntimeException(e); }
    }

    private String hostId;
    private LicenseNode[] children = null;
    private Context cx;
  }

  private class LicenseNode
    extends TreeNode
  {
    public LicenseNode(HostNode parent, VendorLicense vendorLicense, Context cx)
    {
      super(parent);
      update(vendorLicense);
      this.cx = cx;
    }

    /**
     * Recomputed from the current license and context on each call, so the text follows any
     * license swapped in by update.
     */
    public String getText() { return LicenseInfo.getSummaryText(vendorLicense, cx); }

    /**
     * Updates the tree by replacing the license node value.
     *
     * @return true if the value has been updated, false otherwise.
     */
    public boolean update(VendorLicense value)
    {
      // The first call, from the constructor, always stores the value. Later calls replace it only
      // when the signatures differ, so an equal signature keeps the old object and reports no
      // change.
      if (vendorLicense == null || !value.getSignature().equals(vendorLicense.getSignature()))
      {
        vendorLicense = value;
        return true;
      }
      return false;
    }

    public BImage getIcon() { return BImage.make(LICENSE_ICON); }
    public int getChildCount() { return 0; }
    /**
     * Leaf node: the child count is 0, so any child request is out of range.
     */
    public TreeNode getChild(int index) { throw new ArrayIndexOutOfBoundsException(); }

    public VendorLicense getVendorLicense() { return vendorLicense; }
    public String getHostId() { return getVendorLicense().getHostId(); }

    /**
     * Serializes the license into memory and decodes the bytes with the platform default charset,
     * giving the text returned by getDetailsText.
     */
    public String getContents() throws Exception
    {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      vendorLicense.save(bytesOut);
      return bytesOut.toString();
    }

    private VendorLicense vendorLicense;
    private Context cx;
  }

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////
  
  private class ImportFile
    extends Command
  {
    public ImportFile()
    {
      super(BWorkbenchLicenseTree.this,
        LEX.getText("WorkbenchLicenseTree.importFile.label"),
        null, null,
        LEX.getText("WorkbenchLicenseTree.importFile.description"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The chooser opens in the directory remembered under larDir, which ExportFile also writes,
      // and filters to .license and .lar files. A cancelled dialog returns null.
      BIFile file = BFileChooserDialog.chooseFile(
        BWorkbenchLicenseTree.this,
        null,
        LEX.getText("WorkbenchLicenseTree.importFile.title"),
        LEX.getText("WorkbenchLicenseTree.importFile.message"),
        FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null),
        LICENSE_FILTER,
        LICENSE_FILTER);
      if(file == null) return null;

      LicenseDatabase.LOCAL_INSTANCE.importFile(file);

      // reload uses the context from the last load, unlike importLicenseArchive, which passes its
      // own.
      reload();
      BDialog.message(BWorkbenchLicenseTree.this, LEX.getText("WorkbenchLicenseTree.importFile.success"));
      
      return null;
    }
  }
  
  private class ExportFile
    extends Command
  {
    public ExportFile()
    {
        super(BWorkbenchLicenseTree.this,
          LEX.getText("WorkbenchLicenseTree.exportFile.label"),
          null, null,
          LEX.getText("WorkbenchLicenseTree.exportFile.description"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // An empty selection means everything will be exported, so the user confirms first. Only a
      // NO answer stops the export; any other answer carries on.
      TreeNode[] selected = getSelection().getNodes();
      if(selected.length == 0)
      {
        int result;
        result = BDialog.confirm(
            BWorkbenchLicenseTree.this,
            LEX.getText("WorkbenchLicenseTree.exportFile.confirmTitle"),
            LEX.getText("WorkbenchLicenseTree.exportFile.confirmMessage"));
        if(result == BDialog.NO) return null;
      }

      BDirectory initialDir = FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null);
      // Only .lar paths are offered, with licenses.lar as the suggested name; null means the user
      // cancelled.
      FilePath path = BFileChooserDialog.chooseFilePath(
        BWorkbenchLicenseTree.this,
        null,
        LEX.getText("WorkbenchLicenseTree.exportFile.title"),
        LEX.getText("WorkbenchLicenseTree.exportFile.message"),
        initialDir,
        LAR_FILTER, LAR_PATH_FILTER,
        null,
        "licenses.lar");
      if (path == null) return null;
      BIFile dest = BFileSystem.INSTANCE.findFile(path);

      // A missing file is created. An existing one is overwritten only after the user confirms the
      // replace, and again only a NO answer stops.
      if (dest == null)
      {
        dest = BFileSystem.INSTANCE.makeFile(path);
      }
      else
      {
        int result;
        result = BDialog.confirm(
            BWorkbenchLicenseTree.this,
            LEX.getText("WorkbenchLicenseTree.exportFile.replaceTitle"),
            LEX.getText("WorkbenchLicenseTree.exportFile.replaceMessage", new Object[] { path.getName() }));
  
        if (result == BDialog.NO) return null;
      }

      // The chosen folder is remembered under larDir before writing, so later import and export
      // dialogs start there even if the write fails.
      FavoriteDirectory.savePath(TYPE.toString(), "larDir", (BDirectory)dest.getNavParent());
    
      // try-with-resources closes the stream even if exporting throws. The success message appears
      // only when the export returned normally.
      try(OutputStream out = dest.getOutputStream())
      {
        if (selected.length == 0) {
          LicenseDatabase.LOCAL_INSTANCE.exportLicenses(out);
        } else {
          // The selection is reduced to host IDs, so selecting a single license passes its whole
          // host's ID.
          LicenseDatabase.LOCAL_INSTANCE.exportLicenses(getSelectedHostIds(), out);
        }

        BDialog.message(BWorkbenchLicenseTree.this, LEX.getText("WorkbenchLicenseTree.exportFile.success"));
      }
      
      return null;
    }
  }

  private class Delete
    extends Command
  {
    public Delete()
    {
      super(BWorkbenchLicenseTree.this,
        LEX.getText("WorkbenchLicenseTree.delete.label"),
        null, null,
        LEX.getText("WorkbenchLicenseTree.delete.description"));

      // Starts disabled; doHandleSelectionModified enables it whenever at least one node is
      // selected.
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      TreeNode[] selectedNodes = getSelection().getNodes();
      if (selectedNodes.length > 0)
      {
        if (BDialog.YES != BDialog.confirm(BWorkbenchLicenseTree.this,
            LEX.getText("WorkbenchLicenseTree.delete.confirmTitle"),
            LEX.getText("WorkbenchLicenseTree.delete.confirmMessage")))
        {
          return null;
        }

        // A host node removes every license under it, and getChildCount here builds the host's
        // children if they were never expanded. Any node that is not a HostNode is cast to
        // LicenseNode.
        for (TreeNode node : selectedNodes)
        {
          if (node instanceof HostNode)
          {
            for (int ixChild = 0; ixChild < node.getChildCount(); ++ixChild)
            {
              LicenseDatabase.LOCAL_INSTANCE.remove(((LicenseNode)node.getChild(ixChild)).getVendorLicense());
            }
          }
          else
          {
            LicenseDatabase.LOCAL_INSTANCE.remove(((LicenseNode)node).getVendorLicense());
          }
        }

        // Clearing the selection also disables delete through the selection link; reload then
        // drops the removed licenses from the tree.
        getSelection().deselectAll();
        reload();
      }
      return null;
    }
  }

  private class CancelSync extends Command
  {
    public CancelSync()
    {
      super(BWorkbenchLicenseTree.this,
        UiLexicon.bajaui().getText("cancel"),
        null, null, null);
    }

    public CommandArtifact doInvoke()
    {
      // Only sets the flag. The running full sync checks it before adding each license to the next
      // batch.
      syncOnline.canceled = true;

      return null;
    }
  }

  private class SyncOnline
    extends AsyncCommand
  {
    /**
     * Written by CancelSync and read by the all-licenses loop; reset at the start of each full
     * sync.
     */
    public boolean canceled = false;

    public SyncOnline()
    {
      super(BWorkbenchLicenseTree.this,
        LEX.getText("WorkbenchLicenseTree.syncOnline.label"),
        null, null,
        LEX.getText("WorkbenchLicenseTree.syncOnline.description"));
    }

    /**
     * With no selection, syncs every license in batches behind a progress dialog with a cancel
     * button. Otherwise sends only the selected licenses, with no dialog. Certificates are synced
     * in full either way, and any exception is reported through CommandUtil.error.
     */
    public void doInvokeAsync()
    {
      try
      {
        TreeNode[] selected = getSelection().getNodes();

        int updatedLicenses = 0;
        int updatedCerts = 0;

        if(selected.length == 0)
        {
          if(BDialog.YES != BDialog.confirm(BWorkbenchLicenseTree.this,
              LEX.getText("WorkbenchLicenseTree.syncAll.confirmTitle"),
              LEX.getText("WorkbenchLicenseTree.syncAll.confirmMessage")))
          {
            return;
          }
  
          // Reset here so a cancel left over from an earlier run does not stop this one at once.
          canceled = false;
  
          BLabel progressLabel = new BLabel(LEX.getText("WorkbenchLicenseTree.syncAll.working", new Object[] { "0" }));
          progressLabel.setHalign(BHalign.left);
  
          BDialog dialog = new BDialog(getOwner(),
              LEX.getText("WorkbenchLicenseTree.syncAll.workingTitle"),
              false,
              new BEdgePane(
                  new BBox(300, 0),
                  new BBorderPane(
                      new BButtonPane(new Command[] { new CancelSync() }),
                      0, 10, 10, 10),
                  null, null,
                  new BBorderPane(
                      progressLabel,
                      10, 10, 10, 10)
                  ));
          dialog.setBoundsCenteredOnOwner();
          dialog.open();
  
          try
          {
            List<VendorLicense> pending = new ArrayList<>();
  
            // Licenses are sent in batches of 100: 250 licenses make two calls inside the loop and
            // one call for the last 50 below. The label counts only updates the database reports
            // as added.
            for(Iterator<VendorLicense> licenses = LicenseDatabase.LOCAL_INSTANCE.iterator(); licenses.hasNext(); )
            {
              // Cancelling discards the unsent batch so the tail call below is skipped. Batches
              // already sent stay applied, and the certificate pass still runs.
              if(canceled)
              {
                pending.clear();
                break;
              }
              
              pending.add(licenses.next());
  
              // request updates in batches of 100 licenses
              if(pending.size() >= 100)
              {
                VendorLicense[] updates = PortalLicenseUtil.getPortalUpdates(ArrayUtil.arrayFromCollection(pending, VendorLicense[]::new));
                for(VendorLicense update : updates)
                {
                  if(LicenseDatabase.LOCAL_INSTANCE.add(update))
                  {
                    progressLabel.setText(LEX.getText("WorkbenchLicenseTree.syncAll.working", new Object[] { String.valueOf(++updatedLicenses) }));
                  }
                }
  
                pending.clear();
              }
            }
  
            if(pending.size() > 0)
            {
              VendorLicense[] updates = PortalLicenseUtil.getPortalUpdates(ArrayUtil.arrayFromCollection(pending, VendorLicense[]::new));
              for(VendorLicense update : updates)
              {
                if(LicenseDatabase.LOCAL_INSTANCE.add(update))
                {
                  progressLabel.setText(LEX.getText("WorkbenchLicenseTree.syncAll.working", new Object[] { String.valueOf(++updatedLicenses) }));
                }
              }
            }
  
            // All local certificates go out in one request, whatever the selection.
            VendorCertificate[] updates = PortalLicenseUtil.getPortalUpdates(CertificateDatabase.LOCAL_INSTANCE.getCertificates());
            for(VendorCertificate certUpdate : updates)
            {
              if(CertificateDatabase.LOCAL_INSTANCE.add(certUpdate))
              {
                progressLabel.setText(LEX.getText("WorkbenchLicenseTree.syncAll.cert.working", new Object[] { String.valueOf(++updatedCerts) }));
              }
            }
          }
          finally
          {
            // Closed in finally so the progress dialog does not stay open when a portal call or
            // database add throws.
            dialog.close();
          }
  
          // The tree is reloaded only when at least one license or certificate was added.
          if(updatedLicenses > 0 || updatedCerts > 0)
          {
            reload();
          }
  
          BEdgePane msgBox = new BEdgePane(new BBox(300, 1), null, null, null,
              new BLabel(LEX.getText("WorkbenchLicenseTree.syncOnline.completeMessage", new Object[] { String.valueOf(updatedLicenses), String.valueOf(updatedCerts)}), BHalign.left));
          BDialog.message(getOwner(), LEX.getText("WorkbenchLicenseTree.syncOnline.completeTitle"), msgBox);
        }
        else
        {
          // Selected hosts expand to all their licenses. If a host and one of its licenses are
          // both selected, that license is added to the list twice.
          List<BEnvLicenseSummary> pending = new ArrayList<>();
          
          for(TreeNode aSelected : selected)
          {
            if(aSelected instanceof HostNode)
            {
              HostNode hostNode = (HostNode) aSelected;
              
              LicenseNode[] kids = hostNode.getChildren();
              for(LicenseNode kid : kids)
              {
                pending.add(BEnvLicenseSummary.make(kid.getVendorLicense()));
              }
            }
            else
            {
              LicenseNode licenseNode = (LicenseNode) aSelected;
              pending.add(BEnvLicenseSummary.make(licenseNode.getVendorLicense()));
            }
          }
          
          // Unlike the full sync, the selected licenses go out in a single request with no
          // batching and no cancel.
          VendorLicense[] updates = PortalLicenseUtil.getPortalUpdates(ArrayUtil.arrayFromCollection(pending, BEnvLicenseSummary[]::new));
          for(VendorLicense update : updates)
          {
            if(LicenseDatabase.LOCAL_INSTANCE.add(update))
            {
              updatedLicenses++;
            }
          }

          VendorCertificate[] certUpdates = PortalLicenseUtil.getPortalUpdates(CertificateDatabase.LOCAL_INSTANCE.getCertificates());
          for(VendorCertificate certUpdate : certUpdates)
          {
            if(CertificateDatabase.LOCAL_INSTANCE.add(certUpdate))
            {
              updatedCerts++;
            }
          }

          if(updatedLicenses > 0 || updatedCerts > 0)
          {
            reload();
          }
  
          BDialog.message(getOwner(),
              LEX.getText("WorkbenchLicenseTree.syncOnline.completeTitle"),
              LEX.getText("WorkbenchLicenseTree.syncOnline.completeMessage", new Object[] { String.valueOf(updatedLicenses), String.valueOf(updatedCerts)}));
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Private Methods
  ////////////////////////////////////////////////////////////////

  public void doHandleSelectionModified()
  {
    // Delete needs at least one selected node. valueUpdated is fired on every selection change,
    // even when the tree content is unchanged.
    TreeNode[] selected = getSelection().getNodes();
    delete.setEnabled(selected.length > 0);
    fireValueUpdated(null);
  }

  private String [] getSelectedHostIds()
  {
    // The set removes duplicates: selecting host H and one of its licenses yields H once, in no
    // set order. Nodes that are not HostNodes are cast to LicenseNode.
    HashSet<String> hostIdSet = new HashSet<>();
    TreeNode[] selection = getSelection().getNodes();
    for(TreeNode aSelected : selection)
    {
      if(aSelected instanceof HostNode)
      {
        hostIdSet.add(((HostNode)aSelected).getHostId());
      }
      else
      {
        hostIdSet.add(((LicenseNode)aSelected).getHostId());
      }
    }
    String [] result = new String[hostIdSet.size()];
    hostIdSet.toArray(result);
    return result;
  }


////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  private static final BIcon HOST_ICON = BIcon.std("host.png");
  private static final BIcon LICENSE_ICON = BIcon.std("file.png");
  private static final IFileFilter LAR_FILTER = new ExtFileFilter("TODO", "lar");
  private static final IFilePathFilter LAR_PATH_FILTER = new ExtPathFilter("lar");
  private static final IFileFilter LICENSE_FILTER = new ExtFileFilter("TODO", "license,lar");
  /**
   * Supplies every label, title and message used by the tree and its commands.
   */
  private static final Lexicon LEX = Lexicon.make("platform");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Command importFile = new ImportFile();
  private Command exportFile = new ExportFile();
  /**
   * Kept as a field so doHandleSelectionModified can enable and disable it.
   */
  private Command delete = new Delete();
  /**
   * Typed as SyncOnline so that CancelSync can set its canceled flag.
   */
  private SyncOnline syncOnline = new SyncOnline();
}
