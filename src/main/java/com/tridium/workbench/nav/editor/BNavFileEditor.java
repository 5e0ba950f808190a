package com.tridium.workbench.nav.editor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * BNavFileEditor edits a nav file: the tree of named nodes (each an ord and an icon) that a
 * user's nav tree and path bar show. The left table holds the file's tree; the right table lists
 * the px views of the station and the px files of its file system, which are dragged (or copied
 * and pasted) into the tree. Saving writes the tree back to the file.
 */
public class BNavFileEditor
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavFileEditor.class);

  public BNavFileEditor()
  {
    table = new BNavTable(this);
    table.setModel(model);
    source = new BSourceTable(this);
    BFlowPane toggles = new BFlowPane();
    toggles.add("showComponents", new BCheckBox(showComponents));
    toggles.add("showFiles", new BCheckBox(showFiles));
    BEdgePane right = new BEdgePane();
    right.setTop(toggles);
    right.setCenter(new BScrollPane(source));
    setContent(new BSplitPane(new BScrollPane(table), right));
  }

////////////////////////////////////////////////////////////////
// Load and save
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BIFile file = (BIFile)value;
    XElem doc;
    try (java.io.InputStream in = file.getInputStream())
    {
      doc = XParser.make(in).parse();
    }
    rootElem = doc.name();
    model.root = new Node(model, doc.get("name", rootElem), ord(doc), icon(doc));
    for (XElem kid : doc.elems())
      if (kid.name().equals("node")) load(model.root, kid);
    model.updateTreeTable(true);
  }

  private void load(Node parent, XElem e)
  {
    Node n = new Node(parent, e.get("name", "node"), ord(e), icon(e));
    parent.kids.add(n);
    for (XElem kid : e.elems())
      if (kid.name().equals("node")) load(n, kid);
  }

  private static BOrd ord(XElem e) { String s = e.get("ord", null); return s == null ? BOrd.NULL : BOrd.make(s); }
  private static BImage icon(XElem e) { return BImage.make(e.get("icon", null)); }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XWriter out = new XWriter(bytes);
    out.prolog();
    out.w("<").w(rootElem).w(" ").attr("version", "1.0").w(">").nl();
    for (Node kid : model.root.kids) save(out, kid, 1);
    out.w("</").w(rootElem).w(">").nl();
    out.flush();
    ((BIFile)value).write(bytes.toByteArray());
    return value;
  }

  private void save(XWriter out, Node n, int depth)
  {
    out.indent(depth).w("<node ").attr("name", n.name);
    if (n.ord != null && !n.ord.isNull()) out.w(" ").attr("ord", n.ord.toString());
    if (n.icon != null && !n.icon.isNull()) out.w(" ").attr("icon", n.icon.encodeToString());
    if (n.kids.isEmpty()) { out.w("/>").nl(); return; }
    out.w(">").nl();
    for (Node kid : n.kids) save(out, kid, depth + 1);
    out.indent(depth).w("</node>").nl();
  }

////////////////////////////////////////////////////////////////
// Transfer (called by the tables and TransferSupport)
////////////////////////////////////////////////////////////////

  /**
   * The drag image of the selected nodes, which become the nodes a drag or copy carries; null
   * when nothing but the root (or nothing) is selected.
   */
  DragRenderer makeDragRenderer()
  {
    List<Node> nodes = new ArrayList<>();
    for (int row : model.getSelection().getRows())
    {
      Node n = (Node)model.rowToNode(row);
      if (n != model.root) nodes.add(n);
    }
    if (nodes.isEmpty()) return null;
    dragNodes = nodes.toArray(new Node[0]);
    BImage[] icons = new BImage[dragNodes.length];
    String[] names = new String[dragNodes.length];
    for (int i = 0; i < dragNodes.length; i++)
    {
      icons[i] = dragNodes[i].icon;
      names[i] = dragNodes[i].name;
    }
    return new SimpleDragRenderer(icons, names);
  }

  /**
   * Insert what the transfer carries: a paste goes under the selected node, a drop under the node
   * of the row it falls on; either under the root when there is none.
   */
  CommandArtifact insertTransferData(TransferContext cx, boolean paste)
    throws Exception
  {
    int row = -1;
    if (paste)
    {
      int[] rows = model.getSelection().getRows();
      if (rows.length > 0) row = rows[0];
    }
    else row = table.getRowAt(cx.getY());
    Node target = row < 0 ? model.root : (Node)model.rowToNode(row);
    return txSupport.insert(target, cx);
  }

  /** The name, unique among the target's children: the name itself, else with 1, 2, ... added. */
  String getValidName(Node target, String name)
  {
    String result = name;
    for (int i = 1; has(target, result); i++) result = name + i;
    return result;
  }

  private static boolean has(Node target, String name)
  {
    for (Node n : target.kids) if (n.name.equals(name)) return true;
    return false;
  }

  /** The name a new node takes from a nav node: its display name (a file's without extension). */
  String toNodeName(BINavNode nav)
  {
    String name = nav.getNavDisplayName(getCurrentContext());
    if (nav instanceof BIFile)
    {
      String ext = ((BIFile)nav).getExtension();
      if (!ext.isEmpty() && name.endsWith("." + ext)) name = name.substring(0, name.length() - ext.length() - 1);
    }
    return name;
  }

  /** The names from the root down to the node. */
  String[] toPath(Node node)
  {
    List<String> path = new ArrayList<>();
    for (TreeTableNode n = node; n != null; n = n.getParent()) path.add(0, ((Node)n).name);
    return path.toArray(new String[0]);
  }

  /** The node of a path made by toPath. */
  Node findNode(String[] path)
  {
    Node n = model.root;
    for (int i = 1; i < path.length; i++)
    {
      Node next = null;
      for (Node kid : n.kids) if (kid.name.equals(path[i])) { next = kid; break; }
      if (next == null) throw new IllegalStateException("no node " + String.join("/", path));
      n = next;
    }
    return n;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  class Model
    extends TreeTableModel
  {
    public int getRootCount() { return root == null ? 0 : 1; }
    public TreeTableNode getRoot(int index) { return root; }
    public int getColumnCount() { return 2; }
    public String getColumnName(int col) { return col == 0 ? lex.getText("navFileEditor.name", "Name") : lex.getText("navFileEditor.ord", "Ord"); }

    Node root;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class ShowCommand
    extends ToggleCommand
  {
    ShowCommand(String key, boolean files)
    {
      super(BNavFileEditor.this, lex, key);
      this.files = files;
    }

    public void setSelected(boolean sel)
    {
      super.setSelected(sel);
      if (files) source.showFiles(sel); else source.showComponents(sel);
    }

    private final boolean files;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make("workbench");

  final Model model = new Model();
  final BNavTable table;
  final BSourceTable source;
  final TransferSupport txSupport = new TransferSupport(this);
  public final ToggleCommand showComponents = new ShowCommand("navFileEditor.showComponents", false);
  public final ToggleCommand showFiles = new ShowCommand("navFileEditor.showFiles", true);
  Node[] dragNodes = new Node[0];
  private String rootElem = "nav";
}
