package com.tridium.px.editor;

import com.tridium.ui.util.LabelUtil;

import java.nio.charset.StandardCharsets;

import javax.baja.agent.BPxView;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BNewPxViewDialog adds a px view to a component: it asks for the view's name and its px file
 * (by default px/&lt;name&gt;.px under the station's files); a file that does not exist yet is made
 * as an empty canvas page, and the view (a px view child of the component) is added.
 */
public class BNewPxViewDialog
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNewPxViewDialog.class);

  public BNewPxViewDialog() { super(2); }

  private BNewPxViewDialog(BComponent c)
  {
    super(2);
    String name = "PxView";
    for (int i = 1; c.getSlot(name) != null; i++) name = "PxView" + i;
    viewName = new BTextField(name, 30);
    pxFile = new BTextField("file:^px/" + name + ".px", 40);
    LabelUtil.addLabelWidgetPair(this, BPxEditorPane.text("newView.name"), viewName);
    LabelUtil.addLabelWidgetPair(this, BPxEditorPane.text("newView.file"), pxFile);
  }

  /**
   * Asks for the new view of the component; on OK the px file is made when missing and the view
   * added. Returns the view, or null when cancelled.
   */
  public static BPxView invoke(BWidget owner, BComponent c)
    throws Exception
  {
    BNewPxViewDialog dlg = new BNewPxViewDialog(c);
    if (BDialog.open(owner, BPxEditorPane.text("newView.title"), dlg, BDialog.OK_CANCEL) != BDialog.OK) return null;

    String name = dlg.viewName.getText().trim();
    if (!SlotPath.isValidName(name) || c.getSlot(name) != null)
    {
      BDialog.error(owner, BPxEditorPane.text("newView.badName") + ": " + name);
      return null;
    }
    String ordText = dlg.pxFile.getText().trim();
    if (!ordText.startsWith("file:") || !ordText.endsWith(".px"))
    {
      BDialog.error(owner, BPxEditorPane.text("newView.badFile") + ": " + ordText);
      return null;
    }
    FilePath path = new FilePath(ordText.substring("file:".length()));
    BIFile file = BFileSystem.INSTANCE.findFile(path);
    if (file == null)
    {
      file = BFileSystem.INSTANCE.makeFile(path);
      file.write(EMPTY_PAGE.getBytes(StandardCharsets.UTF_8));
    }

    BPxView view = new BPxView();
    view.setPxFile(BOrd.make(ordText));
    c.add(name, view);
    return view;
  }

  /** A new page: an empty canvas. */
  static final String EMPTY_PAGE =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<px version=\"1.0\">\n" +
    "  <content>\n" +
    "    <CanvasPane name=\"content\" viewSize=\"500,400\"/>\n" +
    "  </content>\n" +
    "</px>\n";

  private BTextField viewName;
  private BTextField pxFile;
}
