/*
 * Modal dialog that asks for a history name, checks it, and reports the result through isCancelled
 * and getHistoryName once closed. The OK, Cancel and list buttons are linked to actions handled by
 * doOk, doCancel and doToggleList. doOk escapes the typed text and rejects an invalid name, or one
 * that already exists for the given device, with a red message in the lower pane; otherwise it
 * stores the name and closes. The toggle button shows or hides a table of existing history names,
 * fetched by a BQL query under the owner shell's active ord and kept after the first successful
 * build.
 */
package com.tridium.history.ui;

import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BITable;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 *  Dialog for entering a history name, with an optional list of existing histories.
 */

public class BHistoryNameDialog
  extends BDialog
{

///////////////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////////////

  public static final Action ok = newAction(0,null);
  /**
   * Invoking each action through its slot reaches the matching doOk, doCancel or doToggleList
   * method below.
   */
  public void ok() { invoke(ok, null, null); }

  public static final Action cancel = newAction(0,null);
  public void cancel() { invoke(cancel, null, null); }

  public static final Action toggleList = newAction(0,null);
  public void toggleList() { invoke(toggleList, null, null); }

///////////////////////////////////////////////////////////////////////////
// Type 
///////////////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNameDialog.class);
     
///////////////////////////////////////////////////////////////////////////
// Construction 
///////////////////////////////////////////////////////////////////////////

  public BHistoryNameDialog()
  {
    // A dialog needs an owner widget, so the no-argument constructor is refused.
    throw new UnsupportedOperationException();
  }

  
  public BHistoryNameDialog(BWidget owner)
  {
    // With an empty initial name, pressing OK on an unchanged empty field matches initName and
    // closes as cancelled. Without a device name, the uniqueness check always passes.
    this(owner, "", null); 
    setResizable(false);
  }
  
  public BHistoryNameDialog(BWidget owner, String initName, String deviceName)
  {
    super(owner, lex.getText("historyName.set.title"), true);
    setResizable(false);  
    this.deviceName = deviceName;
    this.initName = initName;
     
    // The field shows the unescaped form. doOk escapes the text again before comparing it with
    // initName, so initName is expected in escaped form.
    nameField = new BTextField(SlotPath.unescape(initName), 24); 
    
    BLabel icon = new BLabel(BImage.make(BOrd.make("module://icons/x32/question.png")));
    BGridPane labelAndField = new BGridPane(1);
    labelAndField.add("label", new BLabel(lex.getText("enter.historyName")));
    labelAndField.add("nameField",nameField);
    
    BFlowPane top = new BFlowPane(); 
    top.add("icon",icon);
    top.add("name",labelAndField);
    
    BButton okButton      = new BButton(bajauiLex.getText("action.ok"));
    listButton   = new BToggleButton(lex.getText("action.listHistories")); 
    BButton cancelButton  = new BButton(bajauiLex.getText("action.cancel"));
    BGridPane buttons = new BGridPane(3);
    buttons.add("ok",okButton);
    buttons.add("cancel",cancelButton);
    buttons.add("list",listButton);
    
    BEdgePane collapsed = new BEdgePane();
    collapsed.setTop(new BBorderPane(top,0,40,0,0));
    collapsed.setBottom(new BBorderPane(buttons,4,0,0,0));
    
    main = new BEdgePane();
    main.setCenter(new BBorderPane(collapsed,0,0,4,2));
    // extra is the lower area: its top holds error messages and its bottom holds the optional
    // history list.
    extra = new BEdgePane(); 
    main.setBottom(extra);
    
    setContent(main);
    
    add("okLink",    new BLink(okButton,     BButton.actionPerformed, ok));
    add("cancelLink",new BLink(cancelButton, BButton.actionPerformed, cancel)); 
    add("listLink",  new BLink(listButton,   BButton.actionPerformed, toggleList)); 
    
    getShell().setDefaultButton(okButton);
      
  }
  
  /**
   * Resets the result each time the window opens, so a reused dialog does not report a previous
   * outcome.
   */
  public void windowOpened(BWindowEvent event)
  {
    historyName = null; 
    cancelled = false;
  }
  
  public boolean isCancelled() { return cancelled;  }
  public String getHistoryName() { return historyName;  } 
  
  private boolean isUnique(String testName)
  { 
    // Without a device name there is no id to test, so every name counts as unique.
    if(deviceName == null)
      return true; 
    
    BOrd authority = ((BWbShell)getOwner().getShell()).getActiveOrd();
      
    BOrd historySpaceOrd = null;
    // "history:" is appended to the active ord of the owner's shell and normalized, giving that
    // session's history space.
    historySpaceOrd = BOrd.make(authority, "history:"); 
    historySpaceOrd = historySpaceOrd.normalize();  
    BHistorySpace space = (BHistorySpace)historySpaceOrd.get();
    if(space == null)
      return true; 
    
    // The connection is closed by try-with-resources, and the name is unique when no history
    // exists with this device and name. Lookup failures are printed and treated as unique.
    try (final HistorySpaceConnection conn = space.getConnection(null);)
    {
      return !conn.exists(BHistoryId.make(deviceName,testName));
    }
    catch(Exception e)
    { 
      e.printStackTrace(); 
      return true; 
    }
  }

  public void doOk() 
  {
    // The text is trimmed and escaped, so the value that is compared, validated and returned is in
    // slot path form.
    String entry = SlotPath.escape(nameField.getText().trim());

    // An unchanged name is reported as a cancel and leaves historyName null.
    if (initName!=null && initName.equals(entry)) // not a change
    {
      cancelled = true;  
      close();
    }
    else 
    {
      // Each rejection replaces the message in extra's top and resizes the dialog to fit; the
      // dialog stays open for another try.
      if( !BHistoryId.isValidName(entry) )
      { 
        BLabel label = new BLabel(lex.getText("historyName.error.invalid", new Object[]{entry}));
        label.setForeground(BColor.red.toBrush()); 
        extra.setTop(label); 
        this.setScreenSizeToPreferredSize();
      } 
      else if(!isUnique(entry)) 
      { 
        BLabel label = new BLabel(lex.getText("historyName.error.notUnique", new Object[]{entry}));
        label.setForeground(BColor.red.toBrush()); 
        extra.setTop(label); 
        this.setScreenSizeToPreferredSize();
      } 
      else 
      {  
        // historyName is set only here, so a non-null result is a changed name that passed both
        // checks.
        historyName = entry;
        close();
      } 
    }
  }

  public void doCancel() 
  { 
    cancelled = true; 
    close(); 
  } 
  
  public void doToggleList() 
  { 
    // The toggle button's selected state decides whether the list is shown. When it is hidden, an
    // empty widget takes its place, and the dialog is resized either way.
    boolean show = listButton.isSelected();
    if (show)
    {
      extra.setBottom(getNameList());
    }
    else
    {
      extra.setBottom(new BNullWidget());   
    }    
    this.setScreenSizeToPreferredSize();
  } 
  private BWidget getNameList(){
    // The list is built only while nameList is null or reports isNull, so a table that was built
    // successfully is reused on later toggles.
    if (nameList == null || nameList.isNull())
    {
      try 
      {
        BOrd authority = ((BWbShell)getOwner().getShell()).getActiveOrd();
        StringBuffer s = new StringBuffer(128);
        // For example, device "dev1" gives the ord text history:|bql:select id.historyName from
        // sys.histories where id.deviceName='dev1'. Without a device name, all histories are
        // listed.
        s.append("history:|bql:select id.historyName from sys.histories");
        if (deviceName != null)
        {
          s.append(" where id.deviceName='").append(deviceName).append("'");
        }
        BOrd bqlOrd = BOrd.make(authority, s.toString()).normalize(); 
        @SuppressWarnings("unchecked")
		  final BITable<? extends BIObject> nameTable = (BITable<? extends BIObject>)bqlOrd.resolve().get();
        final NameListTableModel model = new NameListTableModel(nameTable);
        // The table's height is held between MIN_LIST_HEIGHT (100) and MAX_LIST_HEIGHT (200), and
        // the pane is then given a border of 4 on each side.
        nameList = new BConstrainedPane(new BTable(model));
        ((BConstrainedPane)nameList).setMinHeight(MIN_LIST_HEIGHT);
        ((BConstrainedPane)nameList).setMaxHeight(MAX_LIST_HEIGHT);
        nameList = new BBorderPane(nameList, 4,4,4,4); 
      }
      catch (final Exception e) 
      { 
        // Any failure while resolving the query or building the table falls back to an empty
        // widget.
        nameList = new BNullWidget();
      }
    } 
    return nameList;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // NameListTableModel
  ///////////////////////////////////////////////////////////////////////////  
  private class NameListTableModel extends CollectionTableModel
  {
    public NameListTableModel(BITable<? extends BIObject> table)
    {
      super(table, null); 
    }
    
    @Override
    public Object getValueAt(final int row, final int col)
    {
      // Each cell is cast to String, so every column value must be a string; names are shown
      // unescaped.
      final String s = (String)super.getValueAt(row, col); 
      return SlotPath.unescape(s); 
    }
  } 
 
  private static Lexicon lex = Lexicon.make("history");
  private static Lexicon bajauiLex = Lexicon.make("bajaui");
  private static final int MAX_LIST_HEIGHT = 200;
  private static final int MIN_LIST_HEIGHT = 100;

  private String deviceName;
  private String initName;

  private BTextField nameField;
  private BToggleButton listButton;
  private BWidget nameList; 
  
  private BEdgePane main;
  
  /**
   * cancelled and historyName together form the dialog's result, and both are reset in
   * windowOpened.
   */
  private boolean cancelled = false;    
  private String historyName;

  private BEdgePane extra = new BEdgePane();

}
