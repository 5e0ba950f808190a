/*
 * Edits a BBasicActivePeriod as two rows of child widgets: a days-of-week editor, then a start
 * time editor and an end time editor with a label between them. The constructor builds the
 * children and links each child editor's setModified to this editor's own. doLoadValue splits the
 * period into those editors, and doSaveValue reads them back and writes the days and time range
 * into the given period. computePreferredSize and doLayout use the same row arithmetic, with a
 * shared label column width and GAP between items, so the size reported matches the bounds that
 * are set.
 */
package com.tridium.history.ui;

import javax.baja.history.ext.BBasicActivePeriod;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBasicActivePeriodFE extends BWbFieldEditor
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicActivePeriodFE.class);
  
  /**
   * This is the default constructor. It creates the child
   * labels and editors and links their modifications
   * to this editor.
   */
  public BBasicActivePeriodFE()
  {
    // All label texts are looked up by key in the history lexicon.
    Lexicon lex = Lexicon.make("history");
    
    m_daysOfWeekLabel = new BLabel(lex.getText("basicActivePeriodFE.daysOfWeek"));
    add(null, m_daysOfWeekLabel);
    
    // The editor is chosen by the type of the default value passed, so this is a days-of-week
    // editor and the two below are time editors; doLoadValue replaces their contents.
    m_daysEditor = BWbFieldEditor.makeFor(BDaysOfWeekBits.DEFAULT);
    add(null, m_daysEditor);
    
    m_timeRangeLabel = new BLabel(lex.getText("basicActivePeriodFE.timeRange"));
    add(null, m_timeRangeLabel);
    
    m_toLabel = new BLabel(lex.getText("basicActivePeriodFE.to"));
    add(null, m_toLabel);
    
    m_startTimeEditor = BWbFieldEditor.makeFor(BTime.DEFAULT);
    add(null, m_startTimeEditor);
    
    m_endTimeEditor = BWbFieldEditor.makeFor(BTime.DEFAULT);
    add(null, m_endTimeEditor);
    
    // Only the three editors are linked, because the labels never change: an edit in any editor
    // marks this whole editor modified.
    linkTo(m_daysEditor, BWbFieldEditor.setModified, setModified);
    linkTo(m_startTimeEditor, BWbFieldEditor.setModified, setModified);
    linkTo(m_endTimeEditor, BWbFieldEditor.setModified, setModified);
  }
  
  /**
   * This is the loadValue callback. The subclass must 
   * display its component controls to display the new value.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    // The value must be a BBasicActivePeriod; any other type fails this cast.
    BBasicActivePeriod period = (BBasicActivePeriod) value; 
      
    m_daysEditor.loadValue(period.getDaysOfWeek());
    // Start and end are loaded separately from the same time range and are joined again into one
    // new BTimeRange in doSaveValue.
    m_startTimeEditor.loadValue(period.getTimeRange().getStartTime());
    m_endTimeEditor.loadValue(period.getTimeRange().getEndTime());
  }
  
  
  /**
   * This is the saveValue callback. The subclass must 
   * pack its component controls to return the new or
   * modified value (situation-dependent).
   */
  public BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // Each child's saveValue result is cast to the type the child was created for in the
    // constructor.
    BDaysOfWeekBits days = (BDaysOfWeekBits)m_daysEditor.saveValue();
    BTime startTime = (BTime)m_startTimeEditor.saveValue();
    BTime endTime = (BTime)m_endTimeEditor.saveValue();
    
    ((BBasicActivePeriod)value).setDaysOfWeek(days);
    ((BBasicActivePeriod)value).setTimeRange(new BTimeRange(startTime, endTime));
    
    // The period passed in is changed and then returned, so the caller's object already holds the
    // new days and time range.
    return value;
  }
  
  public void computePreferredSize()
  {
    // Each child must compute its own preferred size before its preferred width and height are
    // read below.
    m_daysOfWeekLabel.computePreferredSize();
    m_daysEditor.computePreferredSize();

    m_timeRangeLabel.computePreferredSize();
    m_toLabel.computePreferredSize();
    m_startTimeEditor.computePreferredSize();
    m_endTimeEditor.computePreferredSize();
    
    double w = 0.0;
    // Both rows share one label column as wide as the wider label, so the days editor and the
    // start time line up. Example: labels 60 and 70 wide give 70, and a 120 wide days editor gives
    // a first row of 70+4+120 = 194.
    double labelWidth = Math.max(m_daysOfWeekLabel.getPreferredWidth(), m_timeRangeLabel.getPreferredWidth());
    w = labelWidth+GAP+m_daysEditor.getPreferredWidth();

    // The second row holds the label column, start editor, 'to' label and end editor, with GAP
    // between each. With widths 70, 50, 15 and 50 it is 70+4+50+4+15+4+50 = 197, so w becomes the
    // larger value, 197.
    double timeWidth = labelWidth+GAP+m_startTimeEditor.getPreferredWidth()+GAP+m_toLabel.getPreferredWidth()+GAP+m_endTimeEditor.getPreferredWidth();
    w = Math.max(w, timeWidth);
    
    double h = 0.0;
    // Each row is as tall as its tallest item, and one GAP separates the two rows.
    h += Math.max(m_daysOfWeekLabel.getPreferredHeight(), m_daysEditor.getPreferredHeight());
    h += GAP;
    
    double timeHeight = m_timeRangeLabel.getPreferredHeight();
    timeHeight = Math.max(timeHeight, m_startTimeEditor.getPreferredHeight());
    timeHeight = Math.max(timeHeight, m_toLabel.getPreferredHeight());
    timeHeight = Math.max(timeHeight, m_endTimeEditor.getPreferredHeight());
    h += timeHeight;
    
    
    setPreferredSize(w, h);
  }

  /**
   * Repeats the measurements of computePreferredSize so positions here agree with the reported
   * size; each child gets its preferred size and is not stretched to fill the widget.
   */
  public void doLayout(BWidget[] kids)
  {
    // compute intrinsic sizes
    m_daysOfWeekLabel.computePreferredSize();
    m_daysEditor.computePreferredSize();
    
    m_timeRangeLabel.computePreferredSize();
    m_toLabel.computePreferredSize();
    m_startTimeEditor.computePreferredSize();
    m_endTimeEditor.computePreferredSize();
    
    double labelWidth = Math.max(m_daysOfWeekLabel.getPreferredWidth(), m_timeRangeLabel.getPreferredWidth());
    
    double x = 0.0;
    double y = 0.0;
    
    double daysHeight = Math.max(m_daysOfWeekLabel.getPreferredHeight(), m_daysEditor.getPreferredHeight());
    // Each child is centred vertically in its row: a 14 high label in a 20 high row starts 3 below
    // the row top.
    m_daysOfWeekLabel.setBounds(x, y+(daysHeight-m_daysOfWeekLabel.getPreferredHeight())/2, m_daysOfWeekLabel.getPreferredWidth(), m_daysOfWeekLabel.getPreferredHeight());
    // x advances by the shared label column width, not this label's own width, so the editors in
    // both rows start at the same x.
    x += labelWidth+GAP;
    m_daysEditor.setBounds(x, y+(daysHeight-m_daysEditor.getPreferredHeight())/2, m_daysEditor.getPreferredWidth(), m_daysEditor.getPreferredHeight());
    
    x = 0.0;
    // The second row starts below the first row's height plus GAP.
    y += daysHeight+GAP;
    double timeHeight = m_timeRangeLabel.getPreferredHeight();
    timeHeight = Math.max(timeHeight, m_startTimeEditor.getPreferredHeight());
    timeHeight = Math.max(timeHeight, m_toLabel.getPreferredHeight());
    timeHeight = Math.max(timeHeight, m_endTimeEditor.getPreferredHeight());

    m_timeRangeLabel.setBounds(x, y+(timeHeight-m_timeRangeLabel.getPreferredHeight())/2, m_timeRangeLabel.getPreferredWidth(), m_timeRangeLabel.getPreferredHeight());
    x += labelWidth+GAP;
    m_startTimeEditor.setBounds(x, y+(timeHeight-m_startTimeEditor.getPreferredHeight())/2, m_startTimeEditor.getPreferredWidth(), m_startTimeEditor.getPreferredHeight());
    x += m_startTimeEditor.getPreferredWidth()+GAP;
    m_toLabel.setBounds(x, y+(timeHeight-m_toLabel.getPreferredHeight())/2, m_toLabel.getPreferredWidth(), m_toLabel.getPreferredHeight());
    x += m_toLabel.getPreferredWidth()+GAP;
    m_endTimeEditor.setBounds(x, y+(timeHeight-m_endTimeEditor.getPreferredHeight())/2, m_endTimeEditor.getPreferredWidth(), m_endTimeEditor.getPreferredHeight());
  }
  
  /**
   * Space left between items in a row and between the two rows.
   */
  private static final double GAP = 4.0;
  private BLabel m_daysOfWeekLabel;
  private BWbFieldEditor m_daysEditor;
  private BLabel m_timeRangeLabel;
  private BLabel m_toLabel;
  private BWbFieldEditor m_startTimeEditor;
  private BWbFieldEditor m_endTimeEditor;
}
