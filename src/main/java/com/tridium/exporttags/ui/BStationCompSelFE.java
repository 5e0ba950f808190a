/*
 * A Workbench field editor for an ord, held as text in a field with two toolbar buttons beside it.
 * The picker button resolves the export tag named by the context's handleOrd facet and finds its
 * supervisor station through a BQL query. It then decodes the station file chosen in that
 * station's join profile and lets the user pick a component in a nav tree, writing the chosen slot
 * path back into the field. The hyperlink button runs the same lookup and opens that station file
 * in the shell. The handleOrd set in doLoadValue is shared by both commands, and saving turns the
 * field text into an ord.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinProfile;
import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.nd.BNiagaraStation;
import com.tridium.ui.BOptionDialog;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditorOptions;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeController;
import javax.baja.workbench.nav.tree.NavTreeNode;

/**
 * BStationCompSelFE edits a differnet type of ord to include station and slot picker.
 *
 */
public class BStationCompSelFE
    extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationCompSelFE.class);

  public BStationCompSelFE()
  {
    // Three columns: the text field takes all spare width, and the two buttons keep their own
    // size.
    BGridPane pane = new BGridPane(3);
    pane.setStretchColumn(0);
    // The renderer and parser together colour %...% runs in the text differently from plain
    // characters.
    stationOrdField.setRenderer(new Renderer());
    stationOrdField.setParser(new FormatParser());
    pane.add(null, stationOrdField);
    // Any typing marks the editor modified, so the host knows doSaveValue has something to save.
    linkTo(stationOrdField, BTextField.textModified, BWbFieldEditor.setModified);

    stationOrdButton.setButtonStyle(BButtonStyle.toolBar);
    pane.add(null, stationOrdButton);
    
    linkToStationBogButton.setButtonStyle(BButtonStyle.toolBar);
    pane.add(null, linkToStationBogButton);
    
    setContent(pane);
  }
  
  /**
   * This enables the buttons even when no handleOrd facet was loaded, so both commands check
   * handleOrd themselves and do nothing without it.
   */
  protected void doSetReadonly(boolean readonly)
  {
    stationOrdField.setEnabled(!readonly);
    stationOrdButton.setEnabled(!readonly);
    linkToStationBogButton.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
      throws Exception
  {
    // With a null context, handleOrd keeps its earlier value and the buttons are left as they are.
    if(cx != null)
    {
      handleOrd = (BString)cx.getFacet("handleOrd");
      if(handleOrd == null)
      {
        stationOrdButton.setEnabled(false);
        linkToStationBogButton.setEnabled(false);
      }      
    }
    // The field shows the ord's string form, which doSaveValue parses back with BOrd.make.
    stationOrdField.setText(value.toString());
    relayout();
  }

  protected BObject doSaveValue(BObject value, Context cx)
      throws CannotSaveException, Exception
  {
    String str = stationOrdField.getText();
    // Text is not trimmed, so "" gives BOrd.NULL but a single space is passed to BOrd.make.
    return str.length() <= 0 ? (BObject)BOrd.NULL : (BObject)BOrd.make(str);
  }

  /**
   * EditStationOrd command
   */
  private class EditStationOrd 
      extends Command
  {
    public EditStationOrd()
    {
      super(BStationCompSelFE.this, BStationCompSelFE.this.getType().getModule(),  "commands.editStation");
    }

    /**
     * The current field text is resolved against the first station in the decoded file, and the
     * tree opens at that component. Choosing OK replaces the text with the picked node's slot path
     * relative to that station.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BWidget owner = BStationCompSelFE.this;
      
      // The export tag is resolved from the active ord plus the handle facet; without the
      // facet the command does nothing.
      if (handleOrd == null) return null;
      // The handle is resolved relative to the shell's active ord, and any failure here propagates
      // unwrapped.
      BNiagaraExportTag tag = (BNiagaraExportTag)BOrd.make(
          BStationCompSelFE.this.getWbShell().getActiveOrd(), 
            handleOrd.toString()).get();
      tag.lease();
     
      if (tag.getSupervisorStation().getNames().length == 0)
      {
        BDialog.error(owner, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }
      
      BNiagaraStation supervisorStation =findSupervisorStation(tag);
      if (supervisorStation  == null)
      {
        BDialog.error(owner, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }
      
      supervisorStation.lease();
      
      //Get the join profile and station bog
      BJoinProfile profile = (BJoinProfile) supervisorStation.getMixIn(BJoinProfile.TYPE);
      profile.lease();
      BOrd stationFileOrd = profile.getProcessedStationFileOrd();

      if(stationFileOrd.isNull())
      {
        BDialog.error(owner, lex.getText("profileInfoFe.profileNoBogSelected"));
        return null;
      }

      // The file ord is resolved relative to the profile, and the whole file is decoded into a
      // detached component tree that is only browsed, never saved.
      BIFile stationFile = (BIFile)stationFileOrd.get(profile);
      ValueDocDecoder decoder = new ValueDocDecoder(stationFile);
      //get Station Comp from Station BOG
      BComponent root = (BComponent)decoder.decodeDocument();
      BNiagaraStation[] stats = 
          root.getChildren(BNiagaraStation.class);
      if(stats.length == 0)
      {
        BDialog.error(owner, lex.getText("profileInfoFe.bogNoNiagaraStation"));
        return null;
      }
      
      String str = stationOrdField.getText();
      BOrd stationOrd = str.length() <= 0 ? (BOrd)BOrd.NULL : (BOrd)BOrd.make(str);
      // Only the first NiagaraStation child of the decoded root is used; slot paths are read and
      // written relative to it.
      BNiagaraStation station = stats[0];
      BINavNode selection = null;
      
      if(! stationOrd.isNull())
      {
        try 
        {
          // Text that does not resolve leaves selection null, so the else branch below runs as if
          // the field were empty.
          selection = (BINavNode)stationOrd.get(station);
        }
        catch(Exception e){}
      }

      // The tree is rooted at the decoded root rather than the station, so the station itself is
      // one of the visible nodes.
      BNavTree navTree = new BNavTree(new DefaultNavTreeModel(root));
      navTree.setController(new TreeController());
      if(selection != null)
      {
        NavTreeNode treeNode = findTreeNode((NavTreeNode)navTree.getModel().getRoot(0), selection);
        if(treeNode != null)
        {
          navTree.expandToNode(treeNode);
          navTree.getSelection().select(treeNode);
        } 
      }
      else
      {
        // With nothing selected, the tree is expanded down to the station's first component child;
        // comp[0] assumes the station has at least one.
        BComponent[] comp = station.getChildren(BComponent.class);
        NavTreeNode treeNode = findTreeNode(
          (NavTreeNode)navTree.getModel().getRoot(0), comp[0]);
        if(treeNode != null)
          navTree.expandToNode(treeNode);
      }

      BConstrainedPane navPane = new BConstrainedPane(new BScrollPane(
          new BBorderPane(navTree, BBorder.inset, BInsets.make(0,0,0,0))));
      navPane.setMinSize(BSize.make(300,400));
      // ok/cancel dialog, 1 is ok
      if (BDialog.open(owner, lex.getText("profileInfoFe.selectParentTarget"),
          navPane, 3) == 1)
      {
        NavTreeNode selectedNode = (NavTreeNode)navTree.getSelection().getNode();
        // Pressing OK with no node selected clears the field, which doSaveValue then saves as
        // BOrd.NULL.
        if(selectedNode == null)
        {
          stationOrdField.setText("");
        }
        else
        {
          BComponent sel = (BComponent)selectedNode.getNavNode();
          // Storing the path relative to station matches how the text is resolved against station
          // when the picker is opened again.
          stationOrdField.setText(
            ExportTagUtil.getRelativeSlotPath(station, sel));
        }
      }
      return null;
    }

  }
  
  /**
   * Hyperlink to Station BOG file
   */
  private class HyperlinkToStationBogFile 
      extends Command
  {
    public HyperlinkToStationBogFile()
    {
      super(BStationCompSelFE.this, BStationCompSelFE.this.getType().getModule(), "commands.hyperlink");
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BWidget owner = BStationCompSelFE.this;
      if (handleOrd == null) return null;
      BNiagaraExportTag tag = null;
      try
      {
        // A failed lookup is rethrown as a BajaException that keeps the cause.
        tag = (BNiagaraExportTag)BOrd.make(
            BStationCompSelFE.this.getWbShell().getActiveOrd(), 
            handleOrd.toString()).get();
      }
      catch(Exception e)
      {
        throw new BajaException("Cannot find Niagara Export Tag Parent Component!", e);
      }
      tag.lease();
     
      if (tag.getSupervisorStation().getNames().length == 0)
      {
        BDialog.error(owner, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }
      
      BNiagaraStation supervisorStation =findSupervisorStation(tag);
      if (supervisorStation  == null)
      {
        BDialog.error(owner, lex.getText("profileInfoFe.selectSupervisorStation"));
        return null;
      }
      supervisorStation.lease();
      
      //Get the join profile and station bog 
      BJoinProfile profile = (BJoinProfile) supervisorStation.getMixIn(BJoinProfile.TYPE);
      profile.lease();
      // Unlike the picker, this path syncs the profile's component space before reading the
      // processed file ord.
      profile.getComponentSpace().sync();
      BOrd stationFileOrd = profile.getProcessedStationFileOrd();

      if(stationFileOrd.isNull())
      {
        BDialog.error(owner, lex.getText("profileInfoFe.profileNoBogSelected"));
        return null;
      }
      
      //Hyperlink to the station Bog in the Workbench
      BStationCompSelFE.this.getWbShell().hyperlink(
          BOrd.make(stationFileOrd.toString()+"|bog:|slot:/"));
      return null;
    }
  }

  /**
   * TreeController, used for implementing double-click 
   */
  private class TreeController 
      extends NavTreeController
  {
    /**
     * A double-click on a node presses OK on the enclosing option dialog, so the picker closes
     * with that node as the selection.
     */
    public void nodeDoubleClicked(BMouseEvent e, TreeNode node)
    {
      BWidgetShell shell = getShell();
      if (shell instanceof BOptionDialog)
      {
        BOptionDialog d = (BOptionDialog)shell;
        d.getOkButton().invokeAction();
        /* Simulate a mouse exit event on the station button */
        stationOrdButton.mouseExited(new BMouseEvent());
      }
    }
  }
  
  /**
   * Renderer for the text field.
   */
  private static class Renderer 
      extends TextRenderer
  {
    public BBrush getForeground(Segment seg)
    {
      // Each segment's colour comes from the text editor's colour coding for that segment's type.
      return BTextEditorOptions.make().getColorCoding().getColor(seg).toBrush();
    }
  }

  /**
   * Parser for the text field.
   */
  private static class FormatParser
      extends TextParser
  {
    /**
     * For example, "a %x% b" gives 'a' as type 0, whitespace, "%x%" as one type 6 segment,
     * whitespace, then 'b' as type 0. An unclosed "%x" runs to the end of the text as type 6.
     */
    protected Segment nextSegment()
    {
      Segment whitespace = parseWhitespace();
      if (whitespace != null) return whitespace;

      // text between '%' characters forms one segment of type 6
      if (current == '%')
      {
        while(true)
        {
          if (!advance()) return newSegment(6);
          // Advancing past the closing '%' puts it inside the type 6 segment.
          if (current == '%') { advance(); break;  }
        }
        return newSegment(6);
      }

      advance();
      // Each plain character outside %...% becomes its own type 0 segment.
      return newSegment(0);
    }
  }
  
  //find a treeNode
  private NavTreeNode findTreeNode( NavTreeNode node, BINavNode selection)
  {
    // This is a depth-first, pre-order search that compares nodes by equals and returns the first
    // match, or null when no node in the subtree matches.
    if( node.getNavNode().equals(selection))
    {
      return node;
    }
    
    NavTreeNode kids[] = node.getChildren();
    for (int i=0; i<kids.length; i++)
    {
      NavTreeNode newNode = findTreeNode(kids[i], selection);
      if(newNode != null)
      {
        return newNode;
      }
    }
    return null;
  }
  
  /**
   * Find Supervisor Station
   */
  private BNiagaraStation findSupervisorStation(BNiagaraExportTag tag)
  {
    if (tag.getSupervisorStation().getNames().length == 0)
      return null;
    
    // The query selects the handleOrd of the NiagaraStation in the NiagaraNetwork whose name
    // equals the tag's first supervisor-station name, and it is resolved relative to the tag.
    BITable<?> table =
        (BITable<?>)
          BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select handleOrd from niagaraDriver:NiagaraStation stop where name='"
              + tag.getSupervisorStation().getNames()[0]  +"'").get(tag);
    BNiagaraStation station = null;
    
    // The cursor is closed by try-with-resources, and only the first row is read.
    try (TableCursor<?> cur = table.cursor())
    {
      if (cur.next())
      {
        try
        {
          BObject obj = (BObject)cur.cell(table.getColumns().get(0));

          // The handle text from the query is turned back into an ord and resolved. Any failure is
          // swallowed and leaves null, which the callers report with an error dialog.
          station =  (BNiagaraStation) BOrd.make((obj.toString())).get(tag);
        }
        catch(Exception ex)
        {
        }
      }
    }
    return station;
  }
  
  private BTextField stationOrdField = new BTextField("", 60);
  /**
   * Field initializers run before the constructor body, so the buttons and their commands already
   * exist when the constructor styles and lays them out.
   */
  private BButton stationOrdButton = new BButton(new EditStationOrd());
  private BButton linkToStationBogButton = new BButton(new HyperlinkToStationBogFile());
  /**
   * This is set by doLoadValue from the context facet and read by both commands to find the export
   * tag.
   */
  private BString handleOrd;
  
  
  /**
   * Dialog titles and error texts are looked up in this lexicon under profileInfoFe keys.
   */
  private static final Lexicon lex = Lexicon.make(BStationCompSelFE.class);

}
