/*
 * Shows a modal dialog for picking software versions to install from the software summaries held
 * by the provisioning network extension of a job target. The dialog has a header, a text filter, a
 * multi-select tree and OK/Cancel buttons. Each top-level node stands for one software summary,
 * and its children are that summary's installable specs, each labelled by version. Each edit to
 * the filter rebuilds the tree's roots and selects again the specs that match the previous
 * selection by name and version. After the modal dialog closes, the caller reads the specs that
 * are still selected.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.install.ModuleSignatureStatusEnum;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platDaemon.ui.BModuleView;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BInstallableSummary;
import com.tridium.ui.theme.Theme;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

/**
 * The two actions exist as slots so that linkTo can route widget events from the filter field to
 * doUpdateNavTree and doSearchKeyEvent.
 */
@NiagaraType
@NiagaraActions(
{
  @NiagaraAction(
    name = "updateNavTree"
  ),
  @NiagaraAction(
    name = "searchKeyEvent",
    parameterType = "BKeyEvent",
    defaultValue = "new BKeyEvent()"
  )
})
public class BInstallSoftwareDialog
  extends BDialog
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "updateNavTree"
  /**
   * Slot for the {@code updateNavTree} action.
   * @see com.tridium.provisioningNiagara.ui.software.BInstallSoftwareDialog#updateNavTree()
   */
  public static final Action updateNavTree = newAction(0, null);

  /**
   * Invoke the {@code updateNavTree} action.
   * @see com.tridium.provisioningNiagara.ui.software.BInstallSoftwareDialog#updateNavTree
   */
  public void updateNavTree() { invoke(updateNavTree, null, null); }
  //endregion Action "updateNavTree"

  //region Action "searchKeyEvent"
  /**
   * Slot for the {@code searchKeyEvent} action.
   * @see com.tridium.provisioningNiagara.ui.software.BInstallSoftwareDialog#searchKeyEvent(BKeyEvent parameter)
   */
  public static final Action searchKeyEvent = newAction(0, new BKeyEvent(), null);

  /**
   * Invoke the {@code searchKeyEvent} action.
   * @see com.tridium.provisioningNiagara.ui.software.BInstallSoftwareDialog#searchKeyEvent
   */
  public void searchKeyEvent(BKeyEvent parameter) { invoke(searchKeyEvent, parameter, null); }
  //endregion Action "searchKeyEvent"

  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallSoftwareDialog.class);
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BInstallSoftwareDialog(BWidget owner, BObject jobTarget)
  {
    // The third argument makes the dialog modal, so open() in show() blocks until OK or Cancel
    // closes it.
    super(owner, LEX.getText("InstallSoftwareFactory.title"), true);
    // The constructor builds the whole widget tree at once, and show() only positions and opens
    // it.
    setContent(buildDialog(jobTarget));
  }

  private BWidget buildDialog(BObject jobTarget)
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    // The button pane must be built before the body, because buildButtonPane assigns okButton and
    // buildBody passes okButton's command to the tree's selection and controller.
    pane.setBottom(buildButtonPane());
    pane.setCenter(buildBody(jobTarget));

    return pane;
  }

  private BWidget buildHeader()
  {
    return new BWizardHeader(null, LEX.getText("InstallSoftwareFactory.chooseSoftware.dlgTitle"), LEX.getText("InstallSoftwareFactory.chooseSoftware.dlgMessage"));
  }

  private BWidget buildBody(BObject jobTarget)
  {
      // The extension is resolved through the job target's service ord, and the Model reads the
      // software list from it.
      BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(jobTarget);

      BGridPane contentPane = new BGridPane(1);
      contentPane.setHalign(BHalign.center);
      contentPane.setColumnAlign(BHalign.center);

      // The custom renderer draws a hint only while the field holds no text. The hint is never
      // stored as text, so getText() stays empty and filtering is unaffected.
      searchField.setRenderer(new TextRenderer()
      {
        public void paintLine(Graphics g, LineInfo info)
        {
          if (info.line.segments.length == 0)
          {
// when the field is empty, render the filter hint text in a placeholder segment
            LineInfo info2 = new LineInfo();
            info2.lineIndex = 0;
            info2.selectionStartColumn = 0;
            info2.selectionEndColumn = 0;

            String filterText = LEX.getText("InstallSoftwareFactory.filter");
            // One segment spans the whole hint, from column 0 to its length. The type -1 marks it
            // so getForeground can tell it apart from real text.
            info2.line = new Line(filterText.toCharArray(),
                new Segment[] { new Segment(-1, 0, filterText.length()) });

            super.paintLine(g, info2);
          }
          else
          {
            super.paintLine(g, info);
          }
        }

        public BBrush getForeground(Segment seg)
        {
          // Only the placeholder segment uses type -1, so only the hint is drawn with the disabled
          // brush and typed text keeps the normal colour.
          if (seg.type == -1)
          {
            return Theme.textEditor().getDisabledTextBrush();
          }
          else
          {
            return super.getForeground(seg);
          }
        }
      });

      // Every text change calls updateNavTree, so the tree is filtered again on each keystroke,
      // not on Enter.
      linkTo(searchField, BTextField.textModified, updateNavTree);
      // Every key event also goes to doSearchKeyEvent, which passes only navigation and confirm
      // keys on to the tree.
      linkTo(searchField, BWidget.keyEvent, searchKeyEvent);

      BGridPane searchFieldGrid = new BGridPane(2);
      searchFieldGrid.add(null, new BLabel(BImage.make(BIcon.std("filter.png"))));
      searchFieldGrid.add(null, searchField);

      BGridPane searchGrid = new BGridPane(1);
      searchGrid.add(null, new BLabel(LEX.getText("InstallSoftwareFactory.filterMessage")));
      searchGrid.add(null, searchFieldGrid);
      // This empty label only adds vertical space between the filter row and the multi-select
      // hint.
      searchGrid.add(null, new BLabel("   "));
      searchGrid.add(null, new BLabel(LEX.getText("InstallSoftwareFactory.multiSelect")));

      tree = new BTree(new Model(ext));

      // The Selection enables or disables the OK command as the selection changes. The Controller
      // invokes the same command when a version node is activated.
      tree.setSelection(new Selection(okButton.getCommand()));
      tree.setController(new Controller(okButton.getCommand()));
      tree.setMultipleSelection(true);

      // The scroll pane sizes itself from the dialog's current size, so the tree fills the space
      // left after the header, filter and buttons.
      treePane = new BTreePane(tree)
      {
        public void computePreferredSize()
        {
          if (needsLayout())
          {
            // Before the first layout no real sizes exist yet, so a fixed 400 by 400 start size is
            // used.
            setPreferredSize(DIALOG_INIT_W, DIALOG_INIT_H);
            return;
          }
          double searchHeight = BInstallSoftwareDialog.this.containerPane.getTop().getHeight();
          double dialogHeight = BInstallSoftwareDialog.this.getHeight();
          double dialogWidth = BInstallSoftwareDialog.this.getWidth();
          BWidget contentWidget = BInstallSoftwareDialog.this.getContent();
          if (!(contentWidget instanceof BEdgePane))
          {
            // This fallback applies only when the content is not the BEdgePane that buildDialog
            // creates. It keeps 10 px of width and subtracts the filter area plus 100 px from the
            // height.
            setPreferredSize(dialogWidth-10, dialogHeight - searchHeight - 100);  //always cache the remaining space available in treePane
            return;
          }
          BEdgePane contentPane = (BEdgePane)contentWidget;
          double contentCenter = contentPane.getCenter().getHeight();
          double contentTop = contentPane.getTop().getHeight();
          double contentBottom = contentPane.getBottom().getHeight();
          double insets = 14;
          // Example: width 600, center 500, top 80 and bottom 40 give a preferred size of 590 by
          // 500-80-40-14 = 366.
          setPreferredSize(dialogWidth-10, contentCenter-contentTop-contentBottom-insets); //always cache the remaining space available in treePane
        }
      };

      // The filter controls sit at the top and the tree fills the center. computePreferredSize
      // reads the height of this pane's top.
      containerPane = new BEdgePane(searchGrid, null, null, null, new BBorderPane(treePane, BBorder.inset, BInsets.make(10, 0, 4, 0)));

      contentPane.add(null, containerPane);

      return contentPane;
  }
  
  private BWidget buildButtonPane()
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    // OK starts enabled, and Selection.updateTree later switches it by whether the primary
    // selected node is a version node.
    okButton.setEnabled(true);
    Command ok = new OkCommand(okButton);
    Command cancel = new CancelCommand(cancelButton);
    okButton.setCommand(ok, true, false);
    cancelButton.setCommand(cancel, true, false);
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);
    return new BBorderPane(buttonPane, INSETS);
  }

  // Selected nodes are copied before the model rebuilds its roots, because filtering and reset
  // create new SummaryNodes whose version children are built afresh. The old node objects are then
  // only used for matching by name and version.
  public void doUpdateNavTree()
  {
      TreeSelection selection = tree.getSelection();
      List<TreeNode> selectedNodes = new ArrayList<>();
      if (selection != null)
      {
          selectedNodes = new ArrayList<>(Arrays.asList(selection.getNodes()));
      }

      Model currentModel = (Model) tree.getModel();
      // An empty filter restores all summaries. Any other text is lowercased and applied as a
      // pattern.
      if (searchField.getText().length() == 0)
      {
          currentModel.reset();
      }
      else
      {
          currentModel.filterModel(searchField.getText().toLowerCase());
      }
      selection.deselectAll();

      int currentRootCount = currentModel.getRootCount();
      // With no earlier selection, or no roots left after filtering, nothing is selected again and
      // the tree just refreshes.
      if (!selectedNodes.isEmpty() && currentRootCount > 0 )
      {
          for (int i=0; i<currentRootCount; i++)
          {
              List<TreeNode> filteredSelectedNodes = checkChildren(currentModel.getRoot(i), selectedNodes);
              filteredSelectedNodes.forEach(treeNode -> selection.select(treeNode));
          }
      }

      // updateTree runs after the selection is restored, and then the scroll pane is laid out
      // again for the new node count.
      tree.getModel().updateTree();
      treePane.doLayout(treePane.getChildWidgets());

  }

    // The method walks the children of parentNode and marks as selected each version node whose
    // name and version equal those of a node in selectedNodes, expanding its path so it is
    // visible. It returns the matches among parentNode's direct children, and the recursive calls'
    // results are not added to that list.
    private List<TreeNode> checkChildren(TreeNode parentNode, List<TreeNode> selectedNodes) {
        List<TreeNode> filteredSelectedNodes = new ArrayList<>();

        for (int i=0; i<parentNode.getChildCount(); i++)
        {
            TreeNode childNode = parentNode.getChild(i);

            if (childNode instanceof SpecNode)
            {
                selectedNodes.forEach(node -> {
                    if (node instanceof SpecNode)
                    {
                        BInstallableSpec childSpec = ((SpecNode) childNode).getInstallableSpec();
                        BInstallableSpec nodeSpec = ((SpecNode) node).getInstallableSpec();

                        // Versions are compared with compareTo equal to zero rather than by
                        // identity, since the old and new SpecNodes wrap specs from different
                        // rebuilds.
                        if (childSpec.getInstallableName().equals(nodeSpec.getInstallableName()) && (childSpec.getVersion().compareTo(nodeSpec.getVersion())==0))
                        {
                            // Every node on the path from the root is expanded, so a summary that
                            // was collapsed after filtering shows its selected version.
                            List<TreeNode> expandNodes = new ArrayList<>(Arrays.asList(childNode.getPathFromRoot()));
                            for (TreeNode expandNode : expandNodes)
                            {
                                expandNode.setExpanded(true);
                            }
                            childNode.setSelected(true);
                            filteredSelectedNodes.add(childNode);
                        }
                    }
                });
            }
            if (childNode.hasChildren())
            {
                checkChildren(childNode, selectedNodes);
            }
        }

        return filteredSelectedNodes;
    }

    // The search field keeps focus while the user types, so these keys are passed on so the tree
    // can be navigated, and a selection confirmed or the dialog dismissed, without leaving the
    // field.
    public void doSearchKeyEvent(BKeyEvent event)
    {
        // forward enter, escape, down, up, home, end, page up and page down to the tree
        if (event.getKeyCode() == 10 || event.getKeyCode() == 27 ||
                event.getKeyCode() == 40 || event.getKeyCode() == 38 ||
                event.getKeyCode() == 36 || event.getKeyCode() == 35 ||
                event.getKeyCode() == 33 || event.getKeyCode() == 34)
        {
            tree.fireKeyEvent(event);
        }
    }

  // The method returns null when nothing is selected, which is also the outcome after Cancel
  // because it deselects everything. Selected summary nodes are skipped, so selecting only
  // summaries yields an empty list, not null.
  private List<BInstallableSpec> getResult()
  {
    if (tree.getSelection() == null) return null;

    TreeSelection nodes = tree.getSelection();
    if (nodes == null || nodes.getNodes().length == 0) return null;

    List<BInstallableSpec> specs = new ArrayList<>();

    for (TreeNode node : nodes.getNodes())
    {
      if (node instanceof SpecNode)
      {
        specs.add(((SpecNode)node).getInstallableSpec());
      }
    }

    return specs;
  }

  // This is the entry point for callers. It blocks in open() until the dialog closes, then returns
  // the specs left selected.
  public static List<BInstallableSpec> show(BWidget owner, BObject jobTarget)
  {
    BInstallSoftwareDialog dialog = new BInstallSoftwareDialog(owner, jobTarget);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();

    return dialog.getResult();
  }

////////////////////////////////////////////////////////////////
// Member Classes
////////////////////////////////////////////////////////////////

  private static class Model extends TreeModel
  {
    /**
     * The constructor loads the software summaries once, and later filtering works from this
     * cached list rather than reading the extension again.
     */
    public Model(BProvisioningNiagaraNetworkExt ext)
    {
      this.ext = ext;
      this.softwareSummaries = new ArrayList<>();

      // The extension is leased before its software child's properties are iterated.
      ext.lease(4);
      SlotCursor<Property> c = ext.getSoftware().getProperties();
      while (c.next(BInstallableSummary.class))
      {
        softwareSummaries.add((BInstallableSummary)c.get());
      }

      roots = new ArrayList<>();
      // All summaries start as roots, so the tree shows everything before any filter is typed.
      reset();


      // The validator is trusted with the system trust store's anchors, and SpecNode.getIcon uses
      // it to check module signatures.
      certValidator = new CertificateChainValidator();
      // The crypto manager is fetched inside a privileged block, so the lookup runs with this
      // code's own permissions instead of those of every caller on the stack.
      final CoreCryptoManager mgr = AccessController.doPrivileged((PrivilegedAction<CoreCryptoManager>) () -> CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider()));

      ICoreTrustStore trustStore = mgr.getSystemTrustStore();

      certValidator.addTrustAnchors(trustStore);
    }

    /**
     * Roots are rebuilt as new SummaryNodes, so each kept summary loses its previously built
     * children and expansion state.
     */
    public void filterModel(String filter)
    {
        roots.clear();

        // Text with no '*' or '%' wildcard is made a prefix pattern, for example "bac" becomes
        // "bac*". Text that already has a wildcard is used as typed.
        if (filter.indexOf('*') == -1 && filter.indexOf('%') == -1)
        {
            filter = filter + "*";
        }
        PatternFilter patternFilter = new PatternFilter(filter);
        softwareSummaries.forEach(summary -> {
            if (patternFilter.accept(summary.toString()))
            {
                roots.add(new SummaryNode(this, summary));
            }
        });
    }

    /**
     * reset() rebuilds every root from the cached summaries. The constructor and doUpdateNavTree
     * call it when the filter text is empty.
     */
    public void reset()
    {
        roots.clear();
        softwareSummaries.forEach(summary -> roots.add(new SummaryNode(this, summary)));
    }

    public int getRootCount()
    {
      return roots.size();
    }

    public TreeNode getRoot(int index)
    {
      return roots.get(index);
    }

    public BProvisioningNiagaraNetworkExt getExt()
    {
      return this.ext;
    }

    public CertificateChainValidator getCertValidator()
    {
      return this.certValidator;
    }

    private CertificateChainValidator certValidator;
    private BProvisioningNiagaraNetworkExt ext;
    private List<BInstallableSummary> softwareSummaries;
    private List<SummaryNode> roots;
  }

  private static class SummaryNode extends TreeNode
  {
    public SummaryNode(Model model, BInstallableSummary summary)
    {
      super(model);
      this.summary = summary;
    }

    public String getText()
    {
      // Unlike the filter, which matches summary.toString(), the label uses the context form
      // toString(null).
      return summary.toString(null);
    }

    public int getChildCount()
    {
      return getChildren().size();
    }

    public TreeNode getChild(int index)
    {
      return getChildren().get(index);
    }

    public BImage getIcon()
    {
      return BImage.make(summary.getIcon());
    }

    /**
     * Children are built lazily on first access and then cached for the life of this node, one
     * SpecNode for each installable spec property of the summary.
     */
    private List<SpecNode> getChildren()
    {
      if (children == null)
      {
        children = new ArrayList<>();

        SlotCursor<Property> c = summary.getProperties();
        while (c.next(BInstallableSpec.class))
        {
          children.add(new SpecNode(this, (BInstallableSpec) c.get()));
        }
      }

      return children;
    }

    private BInstallableSummary summary;

    private List<SpecNode> children = null;
  }


  private static class SpecNode extends TreeNode
  {
    public SpecNode(SummaryNode parent, BInstallableSpec spec)
    {
      super(parent);
      this.spec = spec;
    }

    public String getText()
    {
      return spec.getVersion().toString(null);
    }

    /**
     * Version nodes are always leaves.
     */
    public int getChildCount()
    {
      return 0;
    }

    public TreeNode getChild(int index)
    {
      return null;
    }

    /**
     * The icon is computed once and cached. For modules it reflects signature status: any OK
     * status gives the high icon, otherwise an invalid signature gives the low icon, and
     * everything else gives the medium icon.
     */
    public BImage getIcon()
    {
      if (icon != null) return icon;

      if (spec.getInstallableType().equals(BModuleInstallable.TYPE.getTypeSpec()))
      {
        Model model = (Model)getModel();
        BProvisioningNiagaraNetworkExt ext = model.getExt();

        try
        {
          // Looking up the installable or its module part can fail. The exception is swallowed so
          // the node falls back to the spec's own icon below.
          BModuleInstallable installable = (BModuleInstallable) ext.getInstallableRegistry().findInstallable(spec.asDependency(), null);
          BModulePart part = installable.getModulePart();

          List<ModuleSignatureStatusEnum> statuses = part.getSignatureStatus(model.getCertValidator());
          if (statuses.contains(ModuleSignatureStatusEnum.OK))
          {
            icon = SECURITY_HIGH;
          }
          else if (statuses.contains(ModuleSignatureStatusEnum.INVALID_SIGNATURE))
          {
            icon = SECURITY_LOW;
          }
          else
          {
            icon = SECURITY_MEDIUM;
          }
        }
        catch (Exception e)
        {
          //let this fail
        }
      }

      // This fallback covers non-module installables and failed signature checks.
      if (icon == null)
      {
        icon = BImage.make(spec.getIcon());
      }

      return icon;
    }

    public BInstallableSpec getInstallableSpec()
    {
      return spec;
    }

    private BImage icon;
    private BInstallableSpec spec;

    private static final BImage SECURITY_HIGH = BImage.make("module://icons/x16/security-high.png");
    private static final BImage SECURITY_MEDIUM = BImage.make("module://icons/x16/security-medium.png");
    private static final BImage SECURITY_LOW = BImage.make("module://icons/x16/security-low.png");
  }

  private static class Controller extends TreeController
  {

    public Controller(Command command)
    {
      this.command = command;
    }

    /**
     * Activating a version node invokes the OK command, which closes the dialog with that node
     * still selected. Activating a summary node does nothing here.
     */
    protected void doSelectAction(TreeNode target, double x, double y)
    {
      if (target != null && target instanceof SpecNode)
      {
        command.invoke();
      }
    }

    /**
     * Only module version nodes get a context menu, with one Details entry. Other nodes get no
     * popup.
     */
    protected BMenu makePopup(TreeSubject subject)
    {
      TreeNode node = subject.getActiveNode();
      if (node instanceof SpecNode && ((SpecNode)node).getInstallableSpec().getInstallableType().equals(BModuleInstallable.TYPE.getTypeSpec()))
      {
        BMenu menu = new BMenu();
        // The OK command's owner is used as the owner of the Details command and its message
        // dialog.
        menu.add(null, new BActionMenuItem(new DetailCommand((SpecNode)node, command.getOwner())), null);
        return menu;
      }
      else
      {
        return null;
      }
    }

    private Command command;
  }

  private static class DetailCommand extends Command
  {
    public DetailCommand(SpecNode spec, BWidget owner)
    {
      super(owner, BInstallSoftwareDialog.TYPE.getModule(), "InstallSoftwareFactory.command.details");
      this.spec = spec;
    }

    /**
     * The command shows the module's details in a fixed-size view inside a message dialog. Any
     * failure in lookup or loading is reported through CommandUtil.error instead of escaping.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        Model model = ((Model)spec.getModel());
        BProvisioningNiagaraNetworkExt ext = model.getExt();
        BInstallable installable = ext.getInstallableRegistry().findInstallable(spec.getInstallableSpec().asDependency(), null);

        BModuleView view = new BModuleView();
        view.loadValue(installable);
        BConstrainedPane dlgContent = new BConstrainedPane(view);
        dlgContent.setFixedSize(DIALOG_WIDTH, DIALOG_HEIGHT);

        BDialog.message(getOwner(), "Software details", dlgContent);
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }

    private SpecNode spec;

    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 350;
  }

  private static class Selection extends TreeSelection
  {
    public Selection(Command command)
    {
      this.command = command;
    }

    /**
     * After each selection update, OK is enabled only when the primary selected node is a version
     * node, so selecting only a summary disables it.
     */
    public void updateTree()
    {
      super.updateTree();

      command.setEnabled(getNode() != null && getNode() instanceof SpecNode);
    }

    private Command command;
  }

////////////////////////////////////////////////////////////////
// Command Classes
////////////////////////////////////////////////////////////////

  class OkCommand
    extends Command
  {
    public OkCommand(BWidget owner)
    {
      super(owner, UiLexicon.bajaui().getText("dialog.ok"));
    }

    //////////////////////////////////////////////////////////////
    // Command
    //////////////////////////////////////////////////////////////

    public CommandArtifact doInvoke()
    {
      // OK only closes the dialog. getResult reads the selection afterwards.
      close();
      return null;
    }
  }

  class CancelCommand
    extends Command
  {
    public CancelCommand(BWidget owner)
    {
      super(owner, UiLexicon.bajaui().getText("dialog.cancel"));
    }

    //////////////////////////////////////////////////////////////
    // Command
    //////////////////////////////////////////////////////////////

    public CommandArtifact doInvoke()
    {
      // Clearing the selection before closing makes getResult return null, so the caller can tell
      // a cancel apart from a choice.
      tree.getSelection().deselectAll();
      close();
      return null;
    }
  }


////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
  private static final Logger LOG = Logger.getLogger( "provisioningNiagara" );


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BInsets INSETS = BInsets.make(7);

  // These are the starting width and height of the tree pane before the first layout gives real
  // sizes.
  private static final int DIALOG_INIT_W = 400;
  private static final int DIALOG_INIT_H = 400;

  // The field is created at construction so buildBody can attach its renderer and links. The 40
  // sets its width in columns.
  private BTextField searchField = new BTextField("", 40);
  private BButton okButton;
  private BTree tree;

  // The tree pane and container pane are fields because computePreferredSize and doUpdateNavTree
  // read them after the dialog is built.
  BScrollPane treePane;

  BEdgePane containerPane;
}
