package com.tridium.history.ui;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BHistorySystemTagsDialog provides a system tags chooser.
 */
public class BHistorySystemTagsDialog
  extends BDialog
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "replace"
  
  /**
   * Slot for the {@code replace} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doReplace()
   */
  public static final Action replace = newAction(0, null);
  
  /**
   * Invoke the {@code replace} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doReplace()
   */
  public void replace() { invoke(replace, null, null); }
  
  //endregion Action "replace"
  
  //region Action "append"
  
  /**
   * Slot for the {@code append} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doAppend()
   */
  public static final Action append = newAction(0, null);
  
  /**
   * Invoke the {@code append} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doAppend()
   */
  public void append() { invoke(append, null, null); }
  
  //endregion Action "append"
  
  //region Action "cancel"
  
  /**
   * Slot for the {@code cancel} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doCancel()
   */
  public static final Action cancel = newAction(0, null);
  
  /**
   * Invoke the {@code cancel} action.
   * @see com.tridium.history.ui.BHistorySystemTagsDialog#doCancel()
   */
  public void cancel() { invoke(cancel, null, null); }
  
  //endregion Action "cancel"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySystemTagsDialog.class);
  
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * Default constructor.
   */
  public BHistorySystemTagsDialog()
  {
    // Only the owner constructors are usable; a dialog needs an owner widget.
    throw new UnsupportedOperationException();
  }

  /**
   * Constructor with parent owner widget.
   */
  public BHistorySystemTagsDialog(BWidget owner)
  {
    // Starts with an empty tag list.
    this(owner, BNameList.NULL);
    setResizable(false);
  }

  /**
   * Constructor with parent owner widget and initial system tags.
   */
  public BHistorySystemTagsDialog(BWidget owner, BNameList systemTags)
  {
    super(owner, lex.getText("historySystemTags.set.title"), true);
    setResizable(false);

    // A null tag list is treated as empty, so the editor is never built for null.
    this.systemTags = systemTags != null ? systemTags : BNameList.NULL;
    systemTagsEditor = BWbFieldEditor.makeFor(this.systemTags);
    systemTagsEditor.loadValue(this.systemTags);

    // Icon on the left, prompt and tag editor stacked to its right.
    BLabel icon = new BLabel(BImage.make(BOrd.make("module://icons/x32/question.png")));
    BGridPane bottom = new BGridPane(1);
    bottom.add("label", new BLabel(lex.getText("enter.systemTags")));
    bottom.add("systemTagsEditor", systemTagsEditor);
    BFlowPane top = new BFlowPane();
    top.add("icon", icon);
    top.add("name", bottom);

    BButton append = new BButton(lex.getText("action.appendSystemTags"));
    BButton replace = new BButton(lex.getText("action.replaceSystemTags"));
    BButton cancel = new BButton(bajauiLex.getText("action.cancel"));

    BGridPane buttons = new BGridPane(3);
    buttons.add("append", append);
    buttons.add("replace", replace);
    buttons.add("cancel", cancel);


    BEdgePane main = new BEdgePane();
    main.setTop(new BBorderPane(top, 5, 30, 5, 5));
    main.setBottom(new BBorderPane(buttons, 2, 0, 5, 5));
    setContent(main);

    // Each button's actionPerformed is linked to the matching action, so clicks run doAppend,
    // doReplace or doCancel.
    add("appendLink", new BLink(append, BButton.actionPerformed, BHistorySystemTagsDialog.append));
    add("replaceLink", new BLink(replace, BButton.actionPerformed, BHistorySystemTagsDialog.replace));
    add("cancelLink", new BLink(cancel, BButton.actionPerformed, BHistorySystemTagsDialog.cancel));

    // Enter triggers append, the non-destructive choice, rather than replace.
    getShell().setDefaultButton(append);
  }
  
  /**
   * Resets the result fields each time the window opens, so a reused dialog never reports the
   * previous choice; the editor itself keeps its loaded tags.
   */
  public void windowOpened(BWindowEvent pe)
  {
    systemTags = BNameList.NULL;
    cancelled = false;
    replaceTags = false;
  }

  public boolean isCancelled() { return cancelled; }
  public boolean isReplaceSystemTags() { return replaceTags; }
  public BNameList getSystemTags() { return systemTags; }

  /**
   * Append and replace differ only in the replaceTags flag; the caller reads isReplaceSystemTags
   * to decide how to merge the tags.
   */
  public void doAppend() throws Exception
  {
    replaceTags = false;
    // If saveValue throws, the dialog stays open and replaceTags has already been set.
    systemTags = (BNameList)systemTagsEditor.saveValue();
    close();
  }

  public void doReplace() throws Exception
  {
    replaceTags = true;
    systemTags = (BNameList)systemTagsEditor.saveValue();
    close();
  }

  /**
   * Cancel leaves systemTags as last set, so callers must check isCancelled before using
   * getSystemTags.
   */
  public void doCancel()
  {
    cancelled = true;
    close();
  }

  static Lexicon lex = Lexicon.make("history");
  static Lexicon bajauiLex = Lexicon.make("bajaui");

  private BNameList systemTags = BNameList.NULL;
  private BWbFieldEditor systemTagsEditor;
  private boolean cancelled = false;
  private boolean replaceTags = false;
}
