/*
 * Shows a supervisor's licenses as a two-level tree of host ids and the licenses held for each
 * host, and offers commands to import, export, delete and sync them online. The Model keeps a
 * sorted array of HostNode roots. Each HostNode builds its LicenseNode children lazily from the
 * BSupervisorLicenses it reads through the model. load and reload compare the current licenses
 * with the existing nodes, so unchanged nodes are kept and the tree is redrawn only when something
 * changed. Every command that changes licenses ends by calling reload so the tree matches the
 * stored licenses again.
 */
package com.tridium.provisioningNiagara.ui.license;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.platform.license.BCertificateSummary;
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
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * The BSupervisorLicenseTree displays the hosts and licenses assigned to those
 * hosts for a BSupervisorLicenses.
 *
 */
public class BSupervisorLicenseTree extends BTree {

  ////////////////////////////////////////////////////////////////
  // Action
  ////////////////////////////////////////////////////////////////

  public static final Action handleSelectionModified = newAction(0, null);
  /**
   * Runs doHandleSelectionModified through the action framework; the constructor links the tree's
   * selectionModified topic to this action.
   */
  public void handleSelectionModified() { invoke(handleSelectionModified, null, null); }

  /**
   * Fired with a null event whenever the selection changes or load finds changes, so listeners can
   * re-read the tree's state.
   */
  public static final Topic valueUpdated = newTopic(0, null);
  public void fireValueUpdated(BValue event) { fire(valueUpdated, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorLicenseTree.class);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public BSupervisorLicenseTree()
  {
    // The model must be set before load is called, because load, reload and getSupervisorLicenses
    // all cast getModel() to Model.
    setModel(new Model());
    setMultipleSelection(true);
    // Without this link the delete command would stay disabled, since only
    // doHandleSelectionModified enables it.
    linkTo(null, this, BTree.selectionModified, handleSelectionModified);
  }

  ////////////////////////////////////////////////////////////////
  // accessors
  ////////////////////////////////////////////////////////////////

  public String getDetailsText()
    throws Exception
  {
    // Only a single selected license yields text; a host node, several nodes or an empty selection
    // all give "".
    TreeNode[] selected = getSelection().getNodes();
    if (selected.length == 1 && selected[0] instanceof LicenseNode) {
      return ((LicenseNode)selected[0]).getContents();
    }
    return "";
  }

  public void importLicenseArchive(BLicenseArchiveFile file, Context cx)
    throws Exception
  {
    // The tree is rebuilt only after the import returns; if the import throws, neither the reload
    // nor the success message happens.
    getSupervisorLicenses().importLicenseFile(file);
    reload();
    BDialog.message(this, LEX.getText("SupervisorLicenseTree.importFile.success"));
  }

  public void load(BSupervisorLicenses value, Context cx)
    throws Exception
  {
    ((Model)getModel()).load(value, cx);
  }

  public void reload()
    throws Exception
  {
    ((Model)getModel()).reload();
  }

///////////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////////

  public Command[] getCommands()
  {
    // Returns the same four command instances on each call, so enabling or disabling one (as with
    // delete) shows wherever the commands are used.
    return new Command[] { importFile, exportFile, delete, syncOnline };
  }

///////////////////////////////////////////////////////////////////
// Drag And Drop
///////////////////////////////////////////////////////////////////

  public BSupervisorLicenses getSupervisorLicenses()
  {
    // Returns null until load has been called.
    return ((Model)getModel()).getSupervisorLicenses();
  }

  /**
   * Accepts only copy drags whose mark holds at least one license or license archive file; the
   * first such value returns 16, otherwise 0.
   */
  public int dragOver(TransferContext cx)
  {
    if (cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark)) {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      for (BObject value : mark.getValues()) {
        if (value instanceof BLicenseFile || value instanceof BLicenseArchiveFile) {
          return 16;
        }
      }
    }
    return 0;
  }

  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    // Imports each license or archive file in the mark in order and skips other values; an
    // exception stops the remaining imports and skips the reload.
    if (cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark)) {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      boolean anyImported = false;
      for (BObject value : mark.getValues()) {
        if (value instanceof BLicenseFile || value instanceof BLicenseArchiveFile) {
          getSupervisorLicenses().importLicenseFile((BIFile)value);
          anyImported = true;
        }
      }
      // Reloads and shows the message once for the whole drop, not once per file.
      if (anyImported) {
        reload();
        BDialog.message(this, LEX.getText("SupervisorLicenseTree.importFile.success"));
      }
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Event Support
  ////////////////////////////////////////////////////////////////

  public void doHandleSelectionModified()
  {
    // Any non-empty selection, hosts or licenses, enables delete.
    TreeNode[] selected = getSelection().getNodes();
    delete.setEnabled(selected.length > 0);
    fireValueUpdated(null);
  }

  /**
   * Collects the host of each selected node; selecting a license counts as selecting its whole
   * host. The set removes duplicates, so a host and one of its licenses selected together give one
   * id, and the order of the returned ids is not defined.
   */
  private String[] getSelectedHostIds()
  {
    Set<String> hostIdSet = new HashSet<>();
    for (TreeNode node : getSelection().getNodes()) {
      if (node instanceof HostNode) {
        hostIdSet.add(((HostNode)node).getHostId());
      }
      else {
        // The tree holds only HostNode and LicenseNode objects, so anything that is not a host is
        // a license.
        hostIdSet.add(((LicenseNode)node).getHostId());
      }
    }

    String[] result = new String[hostIdSet.size()];
    hostIdSet.toArray(result);
    return result;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes - Model
  ////////////////////////////////////////////////////////////////

  private class Model extends TreeModel
  {
    /**
     * Updates the root array from the host ids returned by getLicensedHostIds. Existing HostNodes
     * are reused and asked to update their children, new ids get new nodes, and ids no longer
     * listed are dropped. The value and context are kept for reload.
     */
    public synchronized void load(BSupervisorLicenses value, Context cx)
      throws Exception
    {
      supervisorLicenses = value;
      this.cx = cx;

      String[] hostIds = supervisorLicenses.getLicensedHostIds();
      // A TreeMap keeps the host ids sorted, so a rebuilt root array is in host-id order.
      Map<String, HostNode> hostNodesByHostId = new TreeMap<>();
      boolean anyUpdates = false;
      boolean rebuildArray = false;
      Set<String> hostIdsToRemove = new TreeSet<>(); // start as all, remove ones that exist

      // start by adding existing nodes to the map
      for (HostNode hostNode : hostNodes) {
        // Every existing host starts as a removal candidate; ids still returned below are taken
        // out of the set.
        hostNodesByHostId.put(hostNode.getHostId(), hostNode);
        hostIdsToRemove.add(hostNode.getHostId());
      }

      // process host ids
      for (String hostId : hostIds) {
        // already configured?
        HostNode node = hostNodesByHostId.get(hostId);
        if (node == null) {
          // A new host node has no children yet; they are built when the tree first asks for them.
          hostNodesByHostId.put(hostId, new HostNode(this, hostId, cx));
          rebuildArray = true;
        } else {
          hostIdsToRemove.remove(hostId);
          anyUpdates = node.update() || anyUpdates; // need code on right so update will happen
        }
      }

      // trim the old ones
      for (String id : hostIdsToRemove) {
        // Example: old hosts {a, b} and new ids {b, c}: b is kept and updated, c is added, a stays
        // in this set and is removed here.
        hostNodesByHostId.remove(id);
        rebuildArray = true; // removing
      }

      // rebuild array if we have removed any nodes (TreeModel does not allow for sparse array)
      if (rebuildArray) {
        anyUpdates = true; // signal update
        // A new array is built instead of nulling entries, because the tree cannot handle null
        // roots.
        hostNodes = new HostNode[hostNodesByHostId.size()];
        hostNodesByHostId.values().toArray(hostNodes);
      }

      if (anyUpdates) {
        // When nothing was added, removed or changed, the tree is left as is and no event is
        // fired.
        updateTree();
        fireValueUpdated(null);
      }
    }

    public synchronized void reload()
      throws Exception
    {
      // Uses the value and context stored by the last load, so load must have been called first.
      load(supervisorLicenses, cx);
    }

    @Override public int getRootCount()
    {
      return hostNodes.length;
    }

    @Override
    public TreeNode getRoot(int index)
    {
      // The index must be below getRootCount; no range check is done here.
      return hostNodes[index];
    }

    public BSupervisorLicenses getSupervisorLicenses()
    {
      return supervisorLicenses;
    }

    /*
     * NOTE that TreeModel does not allow us to do a sparse array, so do not set the array
     * element to null as the tree will break.
     */
    private HostNode[] hostNodes = new HostNode[0];
    /**
     * Context from the last load, reused by reload and handed to new host nodes.
     */
    private Context cx;
    private BSupervisorLicenses supervisorLicenses = null;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes - TreeNode
  ////////////////////////////////////////////////////////////////

  private class HostNode extends TreeNode
  {
    /**
     * The context is kept to build the summary text of each child license.
     */
    public HostNode(TreeModel model, String hostId, Context cx)
    {
      super(model);
      this.hostId = hostId;
      this.cx = cx;
    }

    @Override public String getText()
    {
      return getHostId();
    }

    @Override public BImage getIcon()
    {
      // Makes a new image from the static icon on each call.
      return BImage.make(HOST_ICON);
    }

    public String getHostId()
    {
      return hostId;
    }

    @Override
    public int getChildCount()
    {
      // Calling this builds the children on first use, which reads the licenses for this host.
      return getChildren().length;
    }

    @Override
    public TreeNode getChild(int index)
    {
      return getChildren()[index];
    }

    /**
     * Brings existing children in line with the current licenses for this host and returns true
     * when any child was added, removed or replaced. Children are matched by their summary text,
     * so two licenses with the same text share one node after a rebuild.
     */
    public synchronized boolean update()
      throws Exception
    {
      // Children never built yet have nothing to compare; getChildren will later build them from
      // current data, so no update is reported.
      if (children == null) { return false; }

      Map<String, LicenseNode> childrenByText = new TreeMap<>();
      Set<String> textToRemove = new TreeSet<>();
      boolean anyUpdates = false;
      boolean rebuildArray = false;

      // start by adding existing child nodes to map
      for (LicenseNode child : children) {
        // Every old child starts as a removal candidate keyed by its text; texts found again below
        // are taken out.
        textToRemove.add(child.getText());
        childrenByText.put(child.getText(), child);
      }

      // now the licenses
      for (VendorLicense license : getSupervisorLicenses().getLicenses(hostId)) {
        // The text key must be built the same way as LicenseNode.getText, or every child would
        // look new and old ones removed on each update.
        String text = LicenseInfo.getSummaryText(license, cx);
        LicenseNode node = childrenByText.get(text);
        if (node == null) {
          childrenByText.put(text, new LicenseNode(this, license, cx));
          anyUpdates = true;
          rebuildArray = true;
        } else {
          // An existing node is replaced only when the license signature differs; update runs
          // before the || so it is never skipped.
          anyUpdates = node.update(license) || anyUpdates;
          textToRemove.remove(node.getText());
        }
      }

      //trim old
      for (String text : textToRemove) {
        // Any leftover text is a license no longer held for this host, so its node is dropped and
        // the array rebuilt.
        childrenByText.remove(text);
        rebuildArray = true;
        anyUpdates = true;
      }

      // rebuild array if we have removed/added nodes (TreeModel does not allow for sparse array)
      if (rebuildArray) {
        // The rebuilt array follows the TreeMap order, sorted by summary text, while the first
        // build in getChildren keeps the order from getLicenses.
        children = new LicenseNode[childrenByText.size()];
        childrenByText.values().toArray(children);
      }
      return anyUpdates;
    }

    /**
     * Builds the children on first call from the licenses for this host and caches them. Checked
     * exceptions are wrapped in BajaRuntimeException because tree callbacks cannot throw them;
     * runtime exceptions pass through unchanged.
     */
    public LicenseNode[] getChildren()
    {
      try {
        if (children == null) {
          VendorLicense[] licenses = getSupervisorLicenses().getLicenses(hostId);
          children = new LicenseNode[licenses.length];
          for (int i = 0; i < licenses.length; ++i) { children[i] = new LicenseNode(this, licenses[i], cx); }
        }
        return children;
      } catch (RuntimeException re) {
        throw re;
      } catch (Exception e) {
        throw new BajaRuntimeException(e);
      }
    }

    public BSupervisorLicenses getSupervisorLicenses()
    {
      // Reads through the model so a node always sees the value of the latest load.
      return ((Model)getModel()).getSupervisorLicenses();
    }

    /**
     * Null means not built yet; update and getChildren both rely on this.
     */
    private LicenseNode[] children = null;

    private String hostId;
    private Context cx;
  }

  private class LicenseNode extends TreeNode
  {
    /**
     * The first update call always stores the license, since vendorLicense is still null. The
     * context is set after it, which works because update does not use it.
     */
    public LicenseNode(HostNode parent, VendorLicense vendorLicense, Context cx)
    {
      super(parent);
      update(vendorLicense);
      this.cx = cx;
    }

    @Override public String getText()
    {
      // Built from the current license, so the text changes when update replaces the license.
      return LicenseInfo.getSummaryText(vendorLicense, cx);
    }

    public boolean update(VendorLicense value)
    {
      // Returns true only on the first assignment or when the new license's signature differs; an
      // equal signature keeps the old object and returns false.
      if (vendorLicense == null || !value.getSignature().equals(vendorLicense.getSignature())) {
        vendorLicense = value;
        return true;
      }
      return false;
    }

    @Override
    public BImage getIcon()
    {
      return BImage.make(LICENSE_ICON);
    }

    @Override
    public int getChildCount()
    {
      // Licenses are leaves, so getChild is never called for a valid index.
      return 0;
    }

    @Override
    public TreeNode getChild(int index)
    {
      throw new ArrayIndexOutOfBoundsException();
    }

    public VendorLicense getVendorLicense()
    {
      return vendorLicense;
    }

    public String getHostId()
    {
      // Reads the host from the license, not from the parent node.
      return getVendorLicense().getHostId();
    }

    public String getContents()
      throws Exception
    {
      // Writes the license through its save method into memory and turns the bytes into a string
      // with the platform default charset.
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      vendorLicense.save(bytesOut);
      return bytesOut.toString();
    }

    private VendorLicense vendorLicense;
    private Context cx;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Classes - Action Commands
  ////////////////////////////////////////////////////////////////

  private class ImportFile extends Command
  {
    public ImportFile()
    {
      // The label and description come from the module lexicon.
      super(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.importFile.label"), null, null, LEX.getText("SupervisorLicenseTree.importFile.description"));
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Starts in the directory last saved under the larDir key and offers both license and
      // archive files.
      BIFile file = BFileChooserDialog.chooseFile(BSupervisorLicenseTree.this, null, LEX.getText("SupervisorLicenseTree.importFile.title"),
                                                  LEX.getText("SupervisorLicenseTree.importFile.message"),
                                                  FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null),
                                                  LICENSE_FILTER, LICENSE_FILTER);
      // A cancelled chooser returns null, and nothing is imported.
      if (file == null) { return null; }
      getSupervisorLicenses().importLicenseFile(file);
      reload();
      BDialog.message(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.importFile.success"));
      return null;
    }

  }

  private class ExportFile extends Command
  {
    public ExportFile()
    {
      super(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.exportFile.label"), null, null, LEX.getText("SupervisorLicenseTree.exportFile.description"));
    }

    /**
     * With no selection, asks first and then exports all licenses; otherwise exports every license
     * of each host that has a selected node. It lets the user pick the target file, asks before
     * replacing an existing file, and saves the chosen directory for next time.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      TreeNode[] selected = getSelection().getNodes();
      if (selected.length == 0) {
        // Any result other than 8 goes on to export everything.
        if (8 == BDialog.confirm(BSupervisorLicenseTree.this,
                                 LEX.getText("SupervisorLicenseTree.exportFile.confirmTitle"),
                                 LEX.getText("SupervisorLicenseTree.exportFile.confirmMessage"))) {
          return null;
        }
      }
      BDirectory initialDir = FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null);
      // Offers licenses.lar as the default file name and limits choices to the lar extension.
      FilePath path = BFileChooserDialog.chooseFilePath(BSupervisorLicenseTree.this,
                                                        null,
                                                        LEX.getText("SupervisorLicenseTree.exportFile.title"),
                                                        LEX.getText("SupervisorLicenseTree.exportFile.message"),
                                                        initialDir,
                                                        LAR_FILTER,
                                                        LAR_PATH_FILTER,
                                                        null,
                                                        "licenses.lar");
      if (path == null) { return null; }

      // don't want to overwrite without permission
      BIFile dest = BFileSystem.INSTANCE.findFile(path);
      // A new file is created only when none exists; an existing file is written over only after
      // the replace confirmation.
      if (dest == null) {
        dest = BFileSystem.INSTANCE.makeFile(path);
      }
      else if (8 == BDialog.confirm(BSupervisorLicenseTree.this,
                                    LEX.getText("SupervisorLicenseTree.exportFile.replaceTitle"),
                                    LEX.getText("SupervisorLicenseTree.exportFile.replaceMessage", new Object[] { path.getName() }))) {
        return null;
      }

      // The target's parent becomes the starting directory for the next import or export.
      FavoriteDirectory.savePath(TYPE.toString(), "larDir", (BDirectory)dest.getNavParent());
      OutputStream out = dest.getOutputStream();
      try {
        if (selected.length == 0) {
          getSupervisorLicenses().exportLicenses(out);
        } else {
          // Host ids rather than single licenses are passed, so selecting one license exports all
          // licenses of its host.
          getSupervisorLicenses().exportLicenses(getSelectedHostIds(), out);
        }
        BDialog.message(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.exportFile.success"));
      }
      finally {
        // The stream is closed even when the export throws; a failure while closing is ignored so
        // it cannot hide the export error.
        try { out.close(); } catch (Exception e) {  /* ignore */ }
      }
      return null;
    }
  }

  private class Delete extends Command
  {
    public Delete()
    {
      super(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.delete.label"), null, null, LEX.getText("SupervisorLicenseTree.delete.description"));
      // Starts disabled; doHandleSelectionModified enables it once something is selected.
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      TreeNode[] selected = getSelection().getNodes();
      // Also guards against a call with an empty selection, as the command's enabled state may
      // change after the selection does.
      if (selected.length <= 0) { return null; }

      // Nothing is removed unless the confirmation returns 4.
      if (4 != BDialog.confirm(BSupervisorLicenseTree.this,
                               LEX.getText("SupervisorLicenseTree.delete.confirmTitle"),
                               LEX.getText("SupervisorLicenseTree.delete.confirmMessage"))) {
        return null;
      }

      for ( TreeNode aSelected : selected )
      {
        if ( aSelected instanceof HostNode )
        {
          // Removing a host removes every license under it; getChildCount builds the children
          // first if needed.
          for ( int ixChild = 0; ixChild < aSelected.getChildCount(); ++ixChild )
            getSupervisorLicenses().remove( ( (LicenseNode)aSelected.getChild( ixChild ) ).getVendorLicense() );
        }
        else
        {
          getSupervisorLicenses().remove( ( (LicenseNode)aSelected ).getVendorLicense() );
        }
      }
      // The selection is cleared before reload replaces the nodes, so no removed node stays
      // selected.
      getSelection().deselectAll();
      reload();
      return null;
    }
  }

  private class CancelSync extends Command
  {
    public CancelSync()
    {
      // Label from the shared UI lexicon; the command is shown only in the sync progress dialog.
      super(BSupervisorLicenseTree.this, UiLexicon.bajaui().getText("cancel"), null, null, null);
    }

    public CommandArtifact doInvoke()
    {
      // Only sets the flag; the sync loop checks it before taking each license, so a request
      // already sent still finishes.
      syncOnline.canceled = true;
      return null;
    }
  }

  /**
   * Updates licenses and vendor certificates from the portal and from the local databases, then
   * saves any newer ones into the supervisor's licenses.
   */
  private class SyncOnline extends AsyncCommand
  {
    public SyncOnline()
    {
      super(BSupervisorLicenseTree.this, LEX.getText("SupervisorLicenseTree.syncOnline.label"), null, null, LEX.getText("SupervisorLicenseTree.syncOnline.description"));
    }

    public void doInvokeAsync()
    {
      // The work runs inside doPrivileged so its permission checks use this class's permissions
      // rather than those of the calling code.
      AccessController.doPrivileged(
        (PrivilegedAction<Void>)() -> {
          SyncOnline.this.doInvokeAsyncPrivileged();
          return null;
        });
    }

    /**
     * Collects certificate updates first, then syncs either all licenses in batches with a
     * cancellable progress dialog, or only the licenses under the current selection. Counts
     * include only items whose add returned true. Any exception ends the sync and is reported
     * through CommandUtil.error.
     */
    public void doInvokeAsyncPrivileged()
    {
      int updatedLicenses = 0;
      int updatedCerts = 0;

      try
      {
        TreeNode[] selected = BSupervisorLicenseTree.this.getSelection().getNodes();

        List<VendorCertificate> certUpdates = new ArrayList<>();
        Set<String> updatedCertVendors = new HashSet<>();
        // Certificate updates are found before the confirmation, so portal certificates are
        // already stored in the local certificate database even if the user then declines.
        BCertificateSummary[] certSummaries = getSupervisorLicenses().getCertificateSummaries();
        // portal
        if (PortalLicenseUtil.requestLicensesOnline())
        {
          // Portal certificates are stored locally at once, and their vendors are recorded so the
          // local ones below do not replace them.
          for ( VendorCertificate portalCert : PortalLicenseUtil.getPortalUpdates( certSummaries ) )
          {
            certUpdates.add( portalCert );
            CertificateDatabase.LOCAL_INSTANCE.add( portalCert );
            updatedCertVendors.add( portalCert.getVendor() );
          }
        }

        // windstation
        VendorCertificate[] wbCerts = PortalLicenseUtil.getUpdatedCertificates( certSummaries,
                                                                                CertificateDatabase.LOCAL_INSTANCE );
        // A local certificate is kept only when the portal gave none for its vendor.
        for ( VendorCertificate wbCert : wbCerts )
        {
          // never overwrite
          if ( !updatedCertVendors.contains( wbCert.getVendor() ) )
          {
            certUpdates.add( wbCert );
          }
        }


        // An empty selection means all licenses, which needs confirmation and shows progress.
        if ( selected.length == 0 )
        {
          if ( 4 != BDialog.confirm(
            BSupervisorLicenseTree.this,
            LEX.getText(  "SupervisorLicenseTree.syncAll.confirmTitle" ),
            LEX.getText(  "SupervisorLicenseTree.syncAll.confirmMessage" ) ) )
          {
            return;
          }

          // Reset before each full sync so a cancel from an earlier run does not stop this one.
          canceled = false;
          BLabel progressLabel = new BLabel(  LEX.getText(  "SupervisorLicenseTree.syncAll.working", new Object[] { "0" } ) );
          progressLabel.setHalign( BHalign.left );
          // Non-modal dialog with a cancel button, so the user can set the cancel flag while the
          // sync runs.
          BDialog dialog = new BDialog(  getOwner(),
                                         LEX.getText("SupervisorLicenseTree.syncAll.workingTitle"),
                                         false,
                                         new BEdgePane( new BBox( 300, 0 ) ,
                                                        new BBorderPane( new BButtonPane( new Command[] { new CancelSync() } ) , 0, 10, 10, 10 ),
                                                        null,
                                                        null,
                                                        new BBorderPane( progressLabel, 10, 10, 10, 10 ) ) );
          dialog.setBoundsCenteredOnOwner();
          dialog.open();
          try
          {
            // all the licenses
            List<VendorLicense> pending = new ArrayList<>();
            // Walks every license the supervisor holds and sends them in groups.
            Iterator<VendorLicense> licenses = getSupervisorLicenses().licenseIterator();


            while ( licenses.hasNext() )
            {
              if ( canceled )
              {
                // On cancel the unsent batch is dropped, licenses in batches already sent stay
                // updated, and the certificate updates below are still saved.
                pending.clear();
                break;
              }
              pending.add( licenses.next() );
              if ( pending.size() >= 100 ) // limit to 100 per request
              {
                // Example: 250 licenses are sent as two batches of 100 inside the loop and a last
                // batch of 50 after it.
                BEnvLicenseSummary[] summaries = BEnvLicenseSummary.make( pending.toArray(new VendorLicense[pending.size()]) );
                pending.clear();

                // portal
                if (PortalLicenseUtil.requestLicensesOnline())
                {
                  for ( VendorLicense update : PortalLicenseUtil.getPortalUpdates( summaries ) )
                  {
                    // Each portal update is saved to the local license database whether or not the
                    // supervisor accepts it.
                    LicenseDatabase.LOCAL_INSTANCE.add( update ); // save to windstation
                    if ( getSupervisorLicenses().add( update ) )
                    {
                      ++updatedLicenses;
                      progressLabel.setText(  LEX.getText(  "SupervisorLicenseTree.syncAll.working", new Object[] { String.valueOf( updatedLicenses ) } ) );
                    }
                  }
                }

                // windstation
                VendorLicense[] wbLicenses = PortalLicenseUtil.getUpdatedLicenses(summaries, LicenseDatabase.LOCAL_INSTANCE);
                for ( VendorLicense wbLicense : wbLicenses )
                {
                  if ( getSupervisorLicenses().add( wbLicense ) )
                  {
                    ++updatedLicenses;
                    progressLabel.setText(  LEX.getText(  "SupervisorLicenseTree.syncAll.working", new Object[] { String.valueOf( updatedLicenses ) } ) );
                  }
                }
              }
            }

            // last batch of less than 100 in the batch
            if ( pending.size() > 0 )
            {
              // Handles the remaining licenses with the same portal-then-local steps as a full
              // batch.
              BEnvLicenseSummary[] summaries = BEnvLicenseSummary.make( pending.toArray(new VendorLicense[pending.size()]) );
              pending.clear();

              // portal
              if (PortalLicenseUtil.requestLicensesOnline())
              {
                for ( VendorLicense update : PortalLicenseUtil.getPortalUpdates( summaries ) )
                {
                  LicenseDatabase.LOCAL_INSTANCE.add( update ); // save to windstation
                  if ( getSupervisorLicenses().add( update ) )
                  {
                    ++updatedLicenses;
                    progressLabel.setText(  LEX.getText(  "SupervisorLicenseTree.syncAll.working", new Object[] { String.valueOf( updatedLicenses ) } ) );
                  }
                }
              }

              // windstation
              VendorLicense[] wbLicenses = PortalLicenseUtil.getUpdatedLicenses(summaries, LicenseDatabase.LOCAL_INSTANCE);
              for ( VendorLicense wbLicense : wbLicenses )
              {
                if ( getSupervisorLicenses().add( wbLicense ) )
                {
                  ++updatedLicenses;
                  progressLabel.setText(  LEX.getText(  "SupervisorLicenseTree.syncAll.working", new Object[] { String.valueOf( updatedLicenses ) } ) );
                }
              }
            }

            // bulk save
            for ( VendorCertificate certUpdate : certUpdates )
            {
              // Certificates are saved after all licenses, and still saved when the license sync
              // was cancelled.
              if ( getSupervisorLicenses().add( certUpdate ) )
              {
                ++updatedCerts;
                progressLabel.setText(  LEX.getText(  "SupervisorLicenseTree.syncAll.cert.working", new Object[] { String.valueOf( updatedCerts ) } ) );
              }
            }
          }
          finally
          {
            // The progress dialog is closed even when a step throws.
            dialog.close();
          }
          // The tree is reloaded only when something was saved, but the summary message is shown
          // either way.
          if ( updatedLicenses > 0 || updatedCerts > 0 )
          {
            reload();
          }
          BDialog.message(  getOwner(),
                            LEX.getText("SupervisorLicenseTree.syncOnline.completeTitle"),
                            new BEdgePane( new BBox( 300, 1 ), null, null, null, new BLabel( LEX.getText(  "SupervisorLicenseTree.syncOnline.completeMessage", new Object[] { String.valueOf( updatedLicenses ), String.valueOf( updatedCerts ) } ), BHalign.left ) ) );
        }
        else
        {
          // Each selected host adds all its licenses; a host and one of its licenses selected
          // together add that license twice to the request.
          List<BEnvLicenseSummary> pending = new ArrayList<>();
          for ( TreeNode aSelected : selected )
          {
            if ( aSelected instanceof HostNode )
            {
              HostNode hostNode = (HostNode)aSelected;
              for ( LicenseNode kid : hostNode.getChildren() )
                pending.add( BEnvLicenseSummary.make( kid.getVendorLicense() ) );
            }
            else
            {
              LicenseNode licenseNode = (LicenseNode)aSelected;
              pending.add( BEnvLicenseSummary.make( licenseNode.getVendorLicense() ) );
            }
          }

          // All selected licenses go in one request with no batching, progress dialog or cancel.
          BEnvLicenseSummary[] summaries = pending.toArray(new BEnvLicenseSummary[pending.size()]);

          // portal
          if (PortalLicenseUtil.requestLicensesOnline())
          {
            for ( VendorLicense update : PortalLicenseUtil.getPortalUpdates( summaries ) )
            {
              LicenseDatabase.LOCAL_INSTANCE.add( update ); // save to windstation
              if ( getSupervisorLicenses().add( update ) )
              {
                ++updatedLicenses;
              }
            }
          }

          // windstation
          VendorLicense[] wbLicenses = PortalLicenseUtil.getUpdatedLicenses(summaries, LicenseDatabase.LOCAL_INSTANCE);
          for ( VendorLicense wbLicense : wbLicenses )
          {
            if ( getSupervisorLicenses().add( wbLicense ) )
            {
              ++updatedLicenses;
            }
          }

          // save certificate updates
          for ( VendorCertificate certUpdate : certUpdates )
          {
            if ( getSupervisorLicenses().add( certUpdate ) )
            {
              ++updatedCerts;
            }
          }

          if ( updatedLicenses > 0 || updatedCerts > 0 )
          {
            reload();
          }
          BDialog.message(  getOwner(),
                            LEX.getText(  "SupervisorLicenseTree.syncOnline.completeTitle" ),
                            LEX.getText(  "SupervisorLicenseTree.syncOnline.completeMessage", new Object[] { String.valueOf( updatedLicenses ), String.valueOf( updatedCerts ) } ) );
        }
      } catch (Exception e) {
        // Reports the error from here so it is shown even though the command runs asynchronously.
        CommandUtil.error(this, e);
      }
    }

    /**
     * Set by CancelSync and read by the full-sync loop; reset at the start of each full sync.
     */
    public boolean canceled = false;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final BIcon HOST_ICON = BIcon.std("host.png");
  /**
   * Icons are shared by all nodes; a new image is made from them on each getIcon call.
   */
  private static final BIcon LICENSE_ICON = BIcon.std("file.png");
  private static final IFileFilter LAR_FILTER = new ExtFileFilter("TODO", "lar");
  /**
   * Path filter used by the export chooser so only lar file names are offered.
   */
  private static final IFilePathFilter LAR_PATH_FILTER = new ExtPathFilter("lar");
  private static final IFileFilter LICENSE_FILTER = new ExtFileFilter("TODO", "license,lar");
  /**
   * Module lexicon for all labels, titles and messages in this tree.
   */
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");

  /**
   * Built once per tree and returned by getCommands.
   */
  private Command importFile = new ImportFile();
  private Command exportFile = new ExportFile();
  private Command delete = new Delete();
  /**
   * Typed as SyncOnline rather than Command so CancelSync can set its canceled flag.
   */
  private SyncOnline syncOnline = new SyncOnline();
}
