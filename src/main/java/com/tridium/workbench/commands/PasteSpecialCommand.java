/*
 * Pastes the clipboard's copied components into the target component several times in one step.
 * doInvoke first rejects an empty clipboard, a payload that is not a mark, values that are not all
 * components, a pending move, or any copied component whose property tree holds the target. It
 * then asks for a copy count and options, builds a transfer context with a params component, and
 * calls TransferUtil.insert once per copy, shifting the origin annotation by (1, 1) each time. The
 * results come back as one compound artifact that refuses redo.
 */
package com.tridium.workbench.commands;

import com.tridium.sys.transfer.CompToComp;
import com.tridium.workbench.transfer.NTransferContext;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.gx.BImage;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CompoundCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.BWsAnnotation;

/**
 * PasteSpecialCommand is used to bulk paste multiple
 * copies of the clipboard components.
 */
public class PasteSpecialCommand
  extends Command
{

  public PasteSpecialCommand(BTransferWidget owner, BComponent target)
  {
    super(owner, UiLexicon.bajaui().module, "commands.pasteSpecial");
    this.target = target;
    // Enablement comes from the owning widget when the command is built.
    setEnabled(owner.isPasteSpecialEnabled());
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    BTransferWidget owner = (BTransferWidget)getOwner();
    UiLexicon lex = UiLexicon.bajaui();
    BImage icon   = BImage.make("module://icons/x32/pasteSpecial.png");

    // validate clipboard
    TransferEnvelope envelope = Clipboard.getDefault().getContents();
    if (envelope == null)
    {
      BDialog.error(owner, lex.getText("command.paste.emptyClipboard"));
      return null;
    }
    if (!envelope.supports(TransferFormat.mark))
    {
      BDialog.error(owner, lex.getText("command.paste.unsupportedFormat"));
      return null;
    }
    Mark mark = (Mark)envelope.getData(TransferFormat.mark);
    if (!mark.areAllValuesComponents())
    {
      BDialog.error(owner, lex.getText("command.paste.unsupportedFormat"));
      return null;
    }
    if (mark.isPendingMove())
    {
      BDialog.error(owner, lex.getText("pasteSpecial.copyOnly"));
      return null;
    }
    for (int i=0; i<mark.size(); ++i)
    {
      BComponent comp = (BComponent)mark.getValue(i);
      // Pasting a component into itself or into one of its descendants is refused before any
      // dialog opens.
      if (containsTarget(comp, target))
      {
        BDialog.error(owner, lex.getText("pasteSpecial.selfPaste"));
        return null;
      }
    }
    
    // prompt user for multiple paste options
    BTextField numCopiesField = new BTextField("1", 3);
    BGridPane numCopiesPane = new BGridPane(2);
    numCopiesPane.setColumnGap(14);
    numCopiesPane.add(null, new BLabel(lex.getText("pasteSpecial.numCopies")));
    numCopiesPane.add(null, numCopiesField);
    BCheckBox keepLinks = new BCheckBox(lex.getText("pasteSpecial.keepAllLinks"));
    BCheckBox keepRelations = new BCheckBox(lex.getText("pasteSpecial.keepAllRelations"));
    BGridPane prompt = new BGridPane(1);
    prompt.setRowGap(14);
    prompt.add(null, numCopiesPane);
    prompt.add(null, keepLinks);
    prompt.add(null, keepRelations);
    BEdgePane pane = new BEdgePane();
    pane.setTop(new BWizardHeader(icon, getLabel()));
    pane.setCenter(new BBorderPane(prompt));
    // ok and cancel buttons; continue only on ok
    int r = BDialog.open(owner, getLabel(), pane, 3);
    if (r != 1) return null;

    // validate num copies
    int numCopies = Integer.parseInt(numCopiesField.getText());
    if (numCopies < 1 || numCopies > 100) 
      throw new Exception("Invalid number of copies, 1-100 only");

    // make context
    TransferContext cx = owner.makeTransferContext(envelope);

    // set param options
    BComponent params = null;
    // The params of a workbench transfer context are reused when present, so the options go into
    // the context's own params; otherwise a fresh component holds them.
    if (cx instanceof NTransferContext)
      params = ((NTransferContext)cx).params;
    if (params == null) params = new BComponent();
    // The check box states are stored as boolean properties, and promptForName is always set
    // false.
    params.add("promptForName",      BBoolean.FALSE);
    params.add("keepAllLinks",       BBoolean.make(keepLinks.isSelected()));
    params.add("keepAllRelations",   BBoolean.make(keepRelations.isSelected()));

    // start origin off close to original
    BWsAnnotation origin = (BWsAnnotation)params.get("origin");
    if (origin == null)
    {
      // If the copied components' computed origin is (10, 5), the first copy gets (11, 6), the
      // second (12, 7), and so on.
      origin = CompToComp.computeOrigin(mark.getValues(), mark.size());
      origin = BWsAnnotation.make(origin.p + 1, origin.q + 1);
      params.add("origin", origin);
    }

    // paste multiple times
    CommandArtifact[] arts = new CommandArtifact[numCopies];
    // params is updated after each insert, so copy i is inserted with the origin set before it.
    for (int i=0; i<numCopies; ++i)
    {
      arts[i] = TransferUtil.insert(owner, cx, target, params);
      // increment origin
      origin = BWsAnnotation.make(origin.p + 1, origin.q + 1);
      params.set("origin", origin);
    }

    // All copies are returned as one compound artifact; redo is overridden to throw a localized
    // exception.
    return new CompoundCommand.Artifact(arts)
    {
      public void redo()
      {
        throw new LocalizableRuntimeException("bajaui", "pasteSpecial.redoUnsupported");
      }
    };
  }
  
  /**
   * Returns true when target is comp itself or is reachable through comp's component-valued
   * properties, searched depth first by recursion.
   */
  private boolean containsTarget(BComponent comp, BComponent target)
  {
    if (comp == target) return true;
    
    SlotCursor<Property> c = comp.getProperties();
    while(c.nextComponent()) 
    {
      if (containsTarget((BComponent)c.get(), target)) return true;
    }
    return false;
  }

  /**
   * Component that receives the pasted copies.
   */
  BComponent target;

}
