/*
 * Tree widget over a BSoftwareContainer. Each BInstallableSummary child becomes a root node, and
 * each of that summary's versions becomes a leaf holding the matching BInstallableSpec. Nodes are
 * built from the container on every model query. load and any component event ask the model to
 * refresh. Both buttons, which getButtons exposes to the owner, act only on a selected version
 * leaf and go through the owning BSupervisorSoftwareManager. One shows the spec. The other finds
 * the spec's installable in the network's registry and checks stations against it.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.provisioningNiagara.software.BInstallableSummary;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;

/**
 * BSoftwareContainerTree is the tree of the software the supervisor keeps for
 * provisioning: one node an installable, under it one node a version. Its
 * buttons show the selected version's details and check which stations have
 * it.
 */
@NiagaraType
public class BSoftwareContainerTree
  extends BTree
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareContainerTree.class);

  /**
   * With a null manager the tree still shows the container, but both buttons do nothing.
   */
  public BSoftwareContainerTree() { this(null); }

  public BSoftwareContainerTree(BSupervisorSoftwareManager manager)
  {
    this.manager = manager;
    setModel(new Model());
    buttons.add(null, new BButton(new Details()));
    buttons.add(null, new BButton(new CheckStations()));
  }

  public BWidget getButtons() { return buttons; }

  public void load(BSoftwareContainer container)
  {
    this.container = container;
    // The container is stored before updateTree because the model reads it on each query.
    getModel().updateTree();
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    // The event itself is not inspected; any event rebuilds the whole tree from the container.
    getModel().updateTree();
  }

  /** The version the selection is on, or null. */
  BInstallableSpec getSelectedSpec()
  {
    TreeNode n = getSelection().getNode();
    // A selected root node yields null, so the commands act only when a version leaf is selected.
    return n instanceof VersionNode ? ((VersionNode)n).spec : null;
  }

  private class Model extends TreeModel
  {
    public int getRootCount() { return summaries().length; }
    public TreeNode getRoot(int index) { return new SummaryNode(this, summaries()[index]); }
    private BInstallableSummary[] summaries()
    {
      // Before load, or after load(null), the tree has zero roots instead of failing.
      return container == null ? new BInstallableSummary[0] : container.getChildren(BInstallableSummary.class);
    }
  }

  private static class SummaryNode extends TreeNode
  {
    SummaryNode(TreeModel model, BInstallableSummary summary) { super(model); this.summary = summary; }
    public int getChildCount() { return summary.getVersions().length; }
    public TreeNode getChild(int index)
    {
      BVersion v = summary.getVersions()[index];
      // The version at this index is mapped back to its spec through the summary, so the leaf
      // carries the spec that the Details command passes to showSpec.
      return new VersionNode(this, summary.getInstallableSpec(v));
    }
    public String getText() { return summary.getInstallableName(); }
    private final BInstallableSummary summary;
  }

  private static class VersionNode extends TreeNode
  {
    VersionNode(TreeNode parent, BInstallableSpec spec) { super(parent); this.spec = spec; }
    public int getChildCount() { return 0; }
    public TreeNode getChild(int index) { return null; }
    public String getText() { return String.valueOf(spec.getVersion()); }
    private final BInstallableSpec spec;
  }

  private class Details extends Command
  {
    Details() { super(BSoftwareContainerTree.this, lex, "SupervisorSoftwareManager.details"); }
    public CommandArtifact doInvoke()
    {
      BInstallableSpec spec = getSelectedSpec();
      if (spec != null && manager != null) manager.showSpec(spec);
      return null;
    }
  }

  private class CheckStations extends Command
  {
    CheckStations() { super(BSoftwareContainerTree.this, lex, "SupervisorSoftwareManager.checkStations"); }
    public CommandArtifact doInvoke() throws Exception
    {
      BInstallableSpec spec = getSelectedSpec();
      if (spec == null || manager == null) return null;
      // The spec becomes a dependency that is looked up, with no listener, in the registry of the
      // container's network extension. The result goes to checkStations as found.
      BInstallable installable = container.getNetworkExt().getInstallableRegistry().findInstallable(spec.asDependency(), null);
      manager.checkStations(installable);
      return null;
    }
  }

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private final BSupervisorSoftwareManager manager;
  private BSoftwareContainer container;
  private final BFlowPane buttons = new BFlowPane();
}
