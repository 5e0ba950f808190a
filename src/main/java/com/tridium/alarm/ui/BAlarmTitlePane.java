/*
 * Frames a content widget under a title bar that shows a title on the left and, once a table is
 * set, that table's source and alarm counts on the right. setTable links the table's tableModified
 * topic to this pane's tableModified action, so each table change reaches doTableModified.
 * doTableModified reads the counts from the ConsoleTableModel under the table's DynamicTableModel
 * and then lays the pane out again. The nested AuxSupport draws a small pair of up or down
 * chevrons and toggles the content's visibility when pressed.
 */
package com.tridium.alarm.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.util.BAuxWidget;
import javax.baja.ui.util.UiLexicon;

/**
 * BAlarmTitlePane titles a content pane and, once a table is set,
 * shows the source and alarm counts of that table.
 *
 */
public class BAlarmTitlePane
  extends BEdgePane
{

/////////////////////////////////////////////////////////////////
// Definitions
/////////////////////////////////////////////////////////////////
  
  public static final Action tableModified = newAction(0, null, null);
  /**
   * Invoking the action runs doTableModified; the table link invokes it on every table
   * modification.
   */
  public void tableModified() { invoke(tableModified, null, null); }

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmTitlePane.class);

/////////////////////////////////////////////////////////////////
// Factory
/////////////////////////////////////////////////////////////////

  public static BAlarmTitlePane makePane(String title, BTable table)
  {
    // The table is both the framed content and the source of the counts.
    BAlarmTitlePane pane = new BAlarmTitlePane(title, table);
    pane.setTable(table);
    return pane;
  }
  
/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public BAlarmTitlePane(String title, BWidget content)
  {
    this.content = content;
    setStyleId("alarm-title-pane");
    
    label = new BLabel(title);
    label.setFont(Theme.widget().getBoldText());
    label.setForeground(BColor.white.toBrush());
    top = new BEdgePane();
    top.setLeft(label);
    
    // The border draws only the top, left and right edges, and withoutIcon gives the title bar its
    // inner padding.
    BBorderPane topBorder = new BBorderPane(top, BBorder.make("top(1) left(1) right(1)"), withoutIcon);
    topBorder.setFill(Theme.pane().getControlBackground(this));
    
    BEdgePane edge = new BEdgePane();
    edge.setTop(topBorder);
    edge.setCenter(content);
    setCenter(new BBorderPane(edge, BBorder.none, BInsets.DEFAULT));
  }
  
  /**
   * The no-argument form leaves the label, title bar, content and table fields null.
   */
  public BAlarmTitlePane() {}

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  public void setTitleVisible(boolean visible)
  {
    // Hides or shows the title bar's bordered wrapper, not only the edge pane inside it.
    top.getParentWidget().setVisible(visible);
  }
  
  public void setTitle(String title)
  {
    label.setText(title);
  }
  
  public void setTable(BTable table)
  {
    this.table = table;
    // The info label is created once and reused by later setTable calls.
    if (info == null)
    {
      info = new BLabel("");
      info.setFont(Theme.widget().getBoldText());
      info.setForeground(BColor.white.toBrush());
      top.setRight(info);
    }
    // The old link is removed first, so only the newest table drives the counts; for example,
    // setTable(a) then setTable(b) leaves one "tableLink", from b.
    if (get("tableLink") != null)
      remove("tableLink");
    linkTo("tableLink", table, BTable.tableModified, tableModified);
    // Runs once now, so the counts show before the table is first modified.
    doTableModified();
      
  }
  
  public void doTableModified()
  {
    int sourceCount = 0;
    int alarmCount = 0;
    // Any failure, such as a model that is not a ConsoleTableModel, leaves both counts at 0; for
    // example, 3 sources and 12 alarms show as "3 " + sourceText + " / 12 " + alarmText.
    try 
    {
      DynamicTableModel dtm = (DynamicTableModel)table.getModel();
      ConsoleTableModel ctm = (ConsoleTableModel)dtm.getRootModel();
      sourceCount = ctm.getSourceCount();
      alarmCount = ctm.getAlarmCount();
    }
    catch(Exception ignore) {}
    info.setText(sourceCount+ " " + sourceText + " / " + alarmCount + " " + alarmText);
    // Laying out again lets the pane adjust to the new width of the info text.
    relayout();
  }

////////////////////////////////////////////////////////////////
// AuxSupport
////////////////////////////////////////////////////////////////
  
  class AuxSupport extends BAuxWidget.Support
  {
    /**
     * A fixed preferred size of 10 by 16 for the chevron icon.
     */
    public BSize getPreferredSize() { return size; }
    final BSize size = BSize.make(10, 16);
    
    public void paint(Graphics g, double w, double h)
    {
      g.setBrush(BColor.white);
      double x = 2;
      double y = 5;
      // With x=2 and y=5, the visible case draws two upward chevrons, the first from (2,7) up to
      // (4,5) and down to (6,7); the hidden case draws them pointing down.
      if (content.isVisible())
      {
        g.strokeLine(x, y+2, x+2, y);
        g.strokeLine(x+2, y, x+4, y+2);
        g.strokeLine(x+1, y+2, x+2, y+1);
        g.strokeLine(x+2, y+1, x+3, y+2);
        
        g.strokeLine(x, y+6, x+2, y+4);
        g.strokeLine(x+2, y+4, x+4, y+6);
        g.strokeLine(x+1, y+6, x+2, y+5);
        g.strokeLine(x+2, y+5, x+3, y+6);
      }
      else
      {
        g.strokeLine(x, y, x+2, y+2);
        g.strokeLine(x+2, y+2, x+4, y);
        g.strokeLine(x+1, y, x+2, y+1);
        g.strokeLine(x+2, y+1, x+3, y);
        
        g.strokeLine(x, y+4, x+2, y+6);
        g.strokeLine(x+2, y+6, x+4, y+4);
        g.strokeLine(x+1, y+4, x+2, y+5);
        g.strokeLine(x+2, y+5, x+3, y+4);
      }
    }
    
    public void mousePressed(BMouseEvent event)
    {
      // Toggling the content's visibility flips the chevron direction on the next paint, and
      // laying out again frees or restores the content's space.
      content.setVisible(!content.getVisible());
      relayout();
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmConsole.class);
  /**
   * The count labels come from the alarm.sources and alarm.alarms keys of the BAlarmConsole
   * lexicon.
   */
  static String sourceText = lexicon.getText("alarm.sources");
  static String alarmText = lexicon.getText("alarm.alarms");
  static BInsets withIcon = BInsets.make(1, 4, 1, 2); 
  static BInsets withoutIcon = BInsets.make(2, 4, 2, 4); 
  
  BWidget content;
  BLabel label;
  BLabel info;
  BEdgePane top;
  BTable table;
}
