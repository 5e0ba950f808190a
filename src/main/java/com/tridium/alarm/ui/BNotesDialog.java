/*
 * Modal dialog that shows existing alarm notes above an entry area for a new note, with Add and
 * Close buttons. Add sets a flag and closes, while Close and the window's close button only close.
 * After the dialog closes, callers read getNewNotes, which yields the entered text under a heading
 * line, or null if Add was not pressed.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;

public class BNotesDialog extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotesDialog.class);
  
  /**
   * Always throws, so the dialog can only be built through the four-argument constructor.
   */
  public BNotesDialog()
  {
    throw new IllegalStateException();
  }
  
  public BNotesDialog(BWidget widget, String notesText, String username, boolean canModify)
  {
    super(widget,lexicon.getText("alarm.notes"),true);
    this.widget = widget;
    this.username = username;
    
    this.historyPane = new BTextEditorPane(notesText, 12, 80, false);
    this.addPane = new BTextEditorPane("", 6, 80, true);
    
    this.addCmd = new AddCmd(this);
    // Without modify rights the Add button stays disabled, leaving only Close usable.
    if ( !canModify )
      addCmd.setEnabled(false);
    this.closeCmd = new CloseCmd(this);
    BButton addBtn = new BButton(addCmd, true, true);
    BButton closeBtn = new BButton(closeCmd, true, true);
    
    BGridPane toolBar = new BGridPane(2);
    toolBar.setColumnAlign(BHalign.fill);
    toolBar.setUniformColumnWidth(true);
    toolBar.add("add", addBtn);
    toolBar.add("close", closeBtn);
    
    BEdgePane pane = new BEdgePane();
    pane.setTop(new BBorderPane(historyPane));
    pane.setCenter(new BBorderPane(addPane));
    pane.setBottom(new BBorderPane(toolBar));
    
    this.setContent(pane);
  }
  
  public void open()
  {
    // Resetting the flag before every open stops an earlier Add from leaking into a later session.
    // Focus goes to the entry pane so the user can type at once.
    this.newNotes = false;
    this.addPane.getEditor().requestFocus();
    
    super.open();
  }
  
  /**
   * Closing from the window frame behaves like Close, so no new note is reported.
   */
  public void windowClosing(BWindowEvent e)
  {
    this.close();
  }
  
  public String getNewNotes()
  {
    if ( !newNotes )
      return null;
    StringBuffer notes = new StringBuffer();
    // The heading holds the current time and the user name between double hash marks, and a blank
    // line follows the text so successive notes stay separated.
    notes.append("## " + BAbsTime.now() + " - " + this.username + " ##\n");
    notes.append(this.addPane.getText());
    notes.append("\n\n");
    return notes.toString();
  }
  
  BWidget widget;
  String username;
  BTextEditorPane historyPane;
  BTextEditorPane addPane;
  Command addCmd;
  Command closeCmd;
  
  boolean newNotes = false;
  
  class AddCmd extends Command
  {
    AddCmd(BWidget owner)
    {
      super(owner, lexicon, "commands.addNote");
    }

    public CommandArtifact doInvoke()
    {
      BNotesDialog.this.newNotes = true;
      BNotesDialog.this.close();
      return null;
    }
  }
  
  class CloseCmd extends Command
  {
    CloseCmd(BWidget owner)
    {
      super(owner, UiLexicon.bajaui(), "commands.close");
    }

    public CommandArtifact doInvoke()
    {
      BNotesDialog.this.close();
      return null;
    }
  }
  
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BNotesDialog.class);

}
