/*
 * A Workbench editor that lets the user pick non-string trend histories from a navigation tree and
 * collect them in a list. The user also sets a time range, title, grid lines and rollup. Those
 * choices are turned into a Px chart document, posted to the station through the history Fox
 * channel, and the shell then hyperlinks to the stored report. The constructor links each editor's
 * change topic to the stateChange action, whose handler copies the widget values into the current
 * State. States live in a static map keyed by the active target's ord, so load restores earlier
 * choices for the same target, and ignoreChanges mutes capture while restoring.
 */
package com.tridium.history.ui.chart;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.history.nav.BFilteredHistoryNavNode;
import com.tridium.history.rollup.BRollupInterval;
import com.tridium.ui.theme.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.binding.BColumnIdentifier;
import javax.baja.chart.binding.BDiscreteAxisSpec;
import javax.baja.chart.binding.BTableChartBinding;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.px.PxEncoder;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;

/**
 *  The chart builder GUI.  The user can select histories
 *  and configure the chart presentation.
 */
public class BChartEditor extends BEdgePane {

  /*-
  class BChartEditor
  {
    properties
    {
    }

    topics
    {
    }

    actions
    {
      buildChart()
      clear()
      stateChange()
    }
  }
  -*/

  // AUTO-GENERATED CODE BELOW
  // DO NOT MODIFY

  public static final Action buildChart = newAction(0, null);
  public void buildChart() { invoke(buildChart, null, null); }

  public static final Action clear = newAction(0, null);
  public void clear() { invoke(clear, null, null); }

  public static final Action stateChange = newAction(4, null);
  public void stateChange() { invoke(stateChange, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartEditor.class);

  // END AUTO-GENERATED CODE

  public BChartEditor() {}

  public BChartEditor(BHistoryChartBuilder builder)
  {
    this.builder = builder;
    // The State and its Model both point back at this editor, so Model.changed can call
    // doStateChange on it.
    state = new State();

    this.state.editor = this;
    Model m = new Model();
    m.editor = this;
    this.state.model = m;
    this.state.dividerPosition = 30;

    // A fresh editor starts on the today range until restoreState loads a saved one.
    this.state.timeRange = BDynamicTimeRange.make(BDynamicTimeRangeType.today);

    tree = new BNavTree();
    tree.setController(new Controller());
    historyList = new BHistoryList(this.state.model);

    timeRangeEd = BWbFieldEditor.makeFor(BDynamicTimeRange.DEFAULT);
    // The noTimeZone facets hide the time zone part of the range editor.
    timeRangeEd.loadValue(this.state.timeRange, noTimeZone);

    showGridEd = BWbFieldEditor.makeFor(BBoolean.TRUE);
    // These facets give the boolean editor show and hide labels instead of true and false.
    BFacets yesNo = BFacets.makeBoolean(BString.make(lex.getText("chartBuilder.show")),
      BString.make(lex.getText("chartBuilder.hide")));
    showGridEd.loadValue(BBoolean.TRUE, yesNo);

    rollupEd = new BRollupEditor();

    BFont font = Theme.widget().getBoldText();

    // Two columns hold a bold label and its editor on each row, and column 1 stretches to take the
    // spare width.
    BGridPane config = new BGridPane(2);
    config.setStretchColumn(1);
    config.setColumnGap(10);
    config.setHalign(BHalign.fill);

    config.add(null, new BLabel(lex.getText("chartBuilder.timeRange"), font));
    config.add(null, timeRangeEd);

    config.add(null, new BLabel(lex.getText("chartBuilder.title"), font));
    config.add(null, titleField = new BTextField("", 40));

    config.add(null, new BLabel(lex.getText("chartBuilder.gridLines"), font));
    config.add(null, showGridEd);

    config.add(null, new BLabel(lex.getText("chartBuilder.rollup"), font));
    config.add(null, rollupEd);

    BGridPane buttons = new BGridPane(2);
    BButton chartButton = new BButton(lex.getText("chartBuilder.buildChart"));
    BButton clearButton = new BButton(lex.getText("chartBuilder.clear"));
    buttons.add(null, chartButton);
    buttons.add(null, clearButton);


    String str2 = lex.getText("chartBuilder.histories");
    String str3 = lex.getText("chartBuilder.currentCharts");

    split = new BSplitPane();
    split.setDividerPosition(this.state.dividerPosition);
    split.setWidget1(new BTitlePane(str2, new BTreePane(tree)));
    split.setWidget2(new BTitlePane(str3, new BScrollPane(historyList)));

    setTop(new BBorderPane(config, BInsets.make(5)));
    setCenter(new BBorderPane(split, 5, 0, 0, 0));
    setBottom(new BBorderPane(buttons, 5, 0, 0, 0));

    // The buttons fire the buildChart and clear actions, and each change topic fires stateChange,
    // so State follows the widgets as the user edits.
    add("chartLink", new BLink(chartButton, BButton.actionPerformed, buildChart));
    add("clearLink", new BLink(clearButton, BButton.actionPerformed, clear));
    add("divChange", new BLink(split, BSplitPane.dividerMoved, stateChange));
    add("titleChange", new BLink(titleField, BTextField.textModified, stateChange));
    add("gridChange", new BLink(showGridEd, BWbFieldEditor.setModified, stateChange));
    add("timeChange", new BLink(timeRangeEd, BWbFieldEditor.setModified, stateChange));
    add("rollupChange", new BLink(rollupEd, BRollupEditor.modified, stateChange));
  }

  /**
   *  Load the histories under the given object into the tree.
   *
   *@param  obj  the object whose histories are shown.
   *
   */
  public void load(BObject obj)
  {
    // The tree root is a filtered view of obj, so only histories that HistoryFilter accepts appear
    // as leaves.
    tree.setModel(new DefaultNavTreeModel(
      BFilteredHistoryNavNode.make(obj, null, new HistoryFilter(), null)));

    // Runs after the new model is set, because restoreState expands tree roots by matching their
    // text against this model.
    restoreState();

    tree.relayout();
  }

  public BTransferWidget getTransferWidget()
  {
    return historyList;
  }

  public void doBuildChart()
  {
    // The active ord is the base both for the history service lookup and for the report ord built
    // after posting.
    BOrd activeOrd = builder.getWbShell().getActiveOrd();
    BHistoryChannel channel = null;
    try
    {
      // If lookup fails, an error dialog is shown and the build stops.
      BHistoryService service = (BHistoryService)BOrd.make(activeOrd, "service:history:HistoryService").resolve().get();
      BISession session = service.getSession();
      BFoxClientConnection conn = ((BFoxSession)session).getConnection();
      // The channel registered as "history" on the Fox connection is the one that accepts the
      // report bytes.
      channel = (BHistoryChannel)conn.getChannels().get("history", BHistoryChannel.TYPE);
    }
    catch(Exception e)
    {
      BDialog.error(this, "Cannot build chart.", e);
      return;
    }

    try
    {
      //  Build a Baja widget tree based on the UI selections.
      BWidget root = buildWidgetTree();

      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      PxEncoder encoder = new PxEncoder(out);
      // The chart widget tree is encoded as a Px document into memory, and its bytes form the
      // posted report.
      encoder.encodeDocument(root);
      out.flush();

      //  Post to the server
      int id = channel.postReport(out.toByteArray());

      // The id returned by the channel is put in the view query, so an id of 7 opens the
      // HistoryChartBuilder view with ?id=7 under the active ord.
      BOrd reportOrd = BOrd.make(activeOrd, "history:|view:history:HistoryChartBuilder?id=" + id).normalize();
      builder.getWbShell().hyperlink(reportOrd);
    }
    catch(Exception e)
    {
      BDialog.error(this, lex.getText("chartBuilder.cannotBuildChart"),
              lex.getText("chartBuilder.buildError"), e);
    }

  }

  public void doClear()
  {
    historyList.getModel().clear();
  }

  public BWidget buildWidgetTree()
  {
    // Consecutive items with the same chart type share one BChart. Item types line, line, bar,
    // line give three charts holding two, one and one bindings, because only the previous chart is
    // checked.
    List<BChart> charts = new ArrayList<BChart>(1);
    BChart lastChart = null;

    for (int i=0; i<state.model.size(); i++)
    {
      HistoryItem item = state.model.get(i);
      BTypeSpec chartType = item.getChartType();
      boolean doRollup = rollupEd.isRollup();

      BChart chart = null;

      if (lastChart != null && lastChart.getType().getTypeSpec().equals(chartType))
        chart = lastChart;
      else
      {
        chart = (BChart)chartType.getInstance();
        charts.add(chart);
        lastChart = chart;
      }

      BTableChartBinding binding = new BTableChartBinding();

      BDynamicTimeRange timeRange = null;
      try
      {
        // The range is read again for each item. An invalid range shows a dialog and throws, which
        // ends the loop, and doBuildChart then catches the exception and shows its own dialog.
        timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
      }
      catch(Exception e)
      {
        BDialog.error(this, lex.getText("timerange.error"),
                      lex.getText("timerange.checkRange"), e);
        throw new BajaRuntimeException(e);
      }

      StringBuffer buf = new StringBuffer();
      BIHistory history = item.getHistory(builder.getHistorySpace());
      buf.append(history.getOrdInSession().toString());
      // Each binding ord is the history's session ord plus a query from toOrdParams, such as
      // "?period=today".
      buf.append("?").append(toOrdParams(timeRange, history.getConfig().getTimeZone()));

      if (doRollup)
      {
        BRollupInterval interval = rollupEd.getInterval();
        // The Object casts let the compiler accept a test against BRelTime, a type unrelated to
        // BRollupInterval. A relative interval is passed as milliseconds, so 15 minutes becomes
        // '900000'.
        if ((Object)interval instanceof BRelTime)
        {
          BRelTime relInterval = (BRelTime)(Object)interval;
          buf.append("|bql:history:HistoryRollup.rollup(baja:RelTime");
          buf.append(" '").append(relInterval.getMillis()).append("')");
        }
        else if(interval instanceof BRollupInterval)
        {
          try
          {
            buf.append("|bql:history:HistoryRollup.rollup(history:RollupInterval");
            buf.append(" '").append(interval.encodeToString()).append("')");
          }
          catch(IOException ioe)
          {
            // An encoding failure is only logged, and the chart is still built from what buf
            // holds.
            Logger.getLogger("history").log(Level.SEVERE, "Failed to encode BRollupInterval to String", ioe);
          }
        }
      }

      binding.setOrd(BOrd.make(buf.toString()));
      binding.setXColumn(BColumnIdentifier.makeTableColumn("timestamp"));
      // With rollup the y column is named after the chosen algorithm, and without it the raw
      // "value" column is plotted.
      binding.setYColumn(BColumnIdentifier.makeTableColumn(doRollup ? rollupEd.getAlgorithm() : "value"));
      binding.setBrush(item.getBrush());
      // Rolled-up rows are plotted on a discrete x axis instead of the chart's default axis.
      if(doRollup) binding.setXAxis(new BDiscreteAxisSpec());

      chart.add(null, binding);
    }

    BChartPane pane = new BChartPane();

    String title = titleField.getText().trim();
    // A title that is blank after trimming leaves the pane header's title untouched.
    if (title.length() != 0)
      pane.getHeader().setTitle(title);

    try
    {
      // Grid lines are turned on only when the editor returns the TRUE instance, and a failing
      // saveValue leaves them off.
      if(showGridEd.saveValue() == BBoolean.TRUE)
      {
        pane.getCanvas().setShowHorizontalGridLines(true);
        pane.getCanvas().setShowVerticalGridLines(true);
      }
    }
    catch(Exception ignore) {}
    
    // Charts are added in the order their first item appeared in the list.
    for (int i=0; i<charts.size(); i++)
    {
      pane.add(null, charts.get(i));
    }

    return pane;
  }

  public String toOrdParams(BDynamicTimeRange timeRange, BTimeZone timeZone)
  {
    BDynamicTimeRangeType rangeType = timeRange.getRangeType();

    // Any range type other than a fixed timeRange is sent as its tag alone, for example
    // period=today, so the station resolves it.
    if (rangeType != BDynamicTimeRangeType.timeRange)
    {
      return "period=" + rangeType.getTag();
    }

    StringBuffer s = new StringBuffer(32);

    s.append("period=").append(rangeType.getTag());

    BAbsTime start = timeRange.getFixedStartTime();
    // A fixed range adds ";start=" and ";end=" parts, and each part is left out when that time is
    // null or the null time.
    if (start != null && !start.isNull())
    {
      // stringify the ord using the history's time zone rather than
      // the time zone chosen via the time range
      start = BAbsTime.make(start.getMillis(), timeZone);
      s.append(';').append("start=").append(start.encodeToString());
    }

    BAbsTime end = timeRange.getFixedEndTime();
    if (end != null && !end.isNull())
    {
      // Like the start, the end keeps its instant but is encoded in the history's zone.
      end = BAbsTime.make(end.getMillis(), timeZone);
      s.append(';').append("end=").append(end.encodeToString());
    }

    return s.toString();
  }

  private String toKey()
  {
    // Null when no shell is present, and restoreState then neither restores nor stores any state.
    BWbShell shell = builder.getWbShell();
    if (shell == null)
      return null;
    // Dropping the view query lets different views of the same target share one saved State.
    return ""+ shell.getActiveOrdTarget().getOrdWithoutViewQuery();
  }

  public void doStateChange()
  {
    // True while restoreState loads values into widgets, which fire their change topics, so
    // half-restored values are not copied back into state.
    if (ignoreChanges)
      return;

    try
    {
      // If saveValue fails, showGridLines keeps its previous value.
      state.showGridLines = (showGridEd.saveValue() == BBoolean.TRUE);
    }
    catch(Exception ignore) {}
    state.dividerPosition = split.getDividerPosition();
    state.title = titleField.getText();
    // The rollup editor's settings are stored as an int array, which restoreState passes back
    // through unpickle.
    state.rollup = rollupEd.pickle();
    try
    {
      state.timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
    }
    catch(Exception e)
    {
      // A range that cannot be saved is printed and leaves the previous timeRange in state.
      e.printStackTrace();
    }
  }

  private void restoreState()
  {
    String key = toKey();
    if (key == null) return;

    ignoreChanges = true;

    try
    {
      State oldState = states.get(key);
      if (oldState != null)
      {
        // A saved state may come from an earlier editor instance, so its back-references are
        // pointed at this editor before copying.
        oldState.editor = this;
        if (oldState.model instanceof Model)
          ((Model)oldState.model).editor = this;
        // The copy becomes the live state, and the put below replaces the stored object with it.
        state = oldState.copy();

        titleField.setText(state.title);

        timeRangeEd.loadValue(state.timeRange, noTimeZone);
        historyList.setModel(state.model);
        // Saved names are matched only against root node text, and the first root with equal text
        // is expanded.
        Iterator<String> i = state.expandedDevices.iterator();
        while(i.hasNext())
        {
          String nodeText = i.next();
          TreeModel model = tree.getModel();
          int rootCount = model.getRootCount();
          for(int r=0; r<rootCount; r++)
          {
            TreeNode node = model.getRoot(r);
            if(nodeText.equals(node.getText()))
            {
              tree.setExpanded(node, true);
              break;
            }
          }
        }

        BFacets yesNo = BFacets.makeBoolean(BString.make(lex.getText("chartBuilder.show")),
          BString.make(lex.getText("chartBuilder.hide")));
        showGridEd.loadValue(BBoolean.make(state.showGridLines), yesNo);

        split.setDividerPosition(state.dividerPosition);

        rollupEd.unpickle(state.rollup);
      }
      else if (tree.getModel().getRootCount() == 1)
        tree.setExpanded(tree.getModel().getRoot(0), true);
    }
    finally
    {
      ignoreChanges = false;
    }

    // The live state object is stored even when it is new, so later edits to it are what a future
    // load restores.
    states.put(key, state);
  }

//////////////////////////////////////////////////////////////////////////
// State
//////////////////////////////////////////////////////////////////////////

  static class State
  {
    BChartEditor editor;
    public HistoryListModel model;
    public BDynamicTimeRange timeRange;
    /**
     * The model is deep-copied through Model.copy and the time range is shared. The rollup copy
     * needs the source array to hold at most two ints, the size of the fresh array.
     */
    public State copy()
    {
      State copy = new State();
      copy.editor = editor;
      copy.model = model.copy();
      copy.title = title;
      copy.timeRange = timeRange;
      copy.expandedDevices = new HashSet<String>(expandedDevices);
      copy.showGridLines = showGridLines;
      copy.dividerPosition = dividerPosition;
      System.arraycopy(rollup, 0, copy.rollup, 0, rollup.length);
      return copy;
    }
    public String title = "";
    public Set<String> expandedDevices = new HashSet<String>();
    public boolean showGridLines = true;
    public double dividerPosition;
    /**
     * Holds rollupEd.pickle output, and the default is two zeros.
     */
    public int[] rollup = new int[] { 0, 0 };
  }

//////////////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////////////

  private class Controller extends TreeController
  {
    @Override
    public void expanded(TreeNode node)
    {
      // Nodes are remembered by display text, so two nodes with the same text share one entry.
      state.expandedDevices.add(node.getText());
    }

    @Override
    public void collapsed(TreeNode node)
    {
      state.expandedDevices.remove(node.getText());
    }

    @Override
    public void nodeDoubleClicked(BMouseEvent event, TreeNode node)
    {
      // Only a double-click on a history node adds anything to the list, and other nodes are
      // ignored.
      BINavNode navNode = ((NavTreeNode)node).getNavNode();
      if (navNode instanceof BIHistory)
        historyList.getModel().add((BIHistory)navNode);
    }
  }

//////////////////////////////////////////////////////////////////////////
// HistoryFilter
//////////////////////////////////////////////////////////////////////////

  private class HistoryFilter implements IFilter
  {
    @Override
    public boolean accept(Object o)
    {
      // Rejects non-histories, histories whose record type is not a trend record, records whose
      // value property is a String, and anything that throws while checking.
      if (!(o instanceof BIHistory)) return false;
      BIHistory history = (BIHistory)o;
      try
      {
        BTypeSpec recTypeSpec = history.getRecordType();
        Type type = recTypeSpec.getResolvedType();
        if (!type.is(BTrendRecord.TYPE)) return false;
        // The record type is instantiated only to inspect its value property's type.
        BTrendRecord rec = (BTrendRecord)type.getInstance();
        return rec.getValueProperty().getType() != BString.TYPE;
      }
      catch(Exception ex)
      {
        return false;
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  static class Model extends HistoryListModel
  {
    BChartEditor editor;

    @Override
    public void changed()
    {
      // Listeners are notified first, and then the editor's state is refreshed from its widgets.
      super.changed();
      editor.doStateChange();
    }

    @Override
    public void add(BIHistory[] histories)
    {
      // All or nothing: if any history is missing from the history space, none are added and
      // changed is not fired.
      for(int i = 0; i < histories.length; i++)
      {
        if(!isHistoryValidToAdd(histories[i]))
          return;
      }

      for(int i = 0; i < histories.length; i++)
        doAdd(new HistoryItem(histories[i]));

      changed();
    }

    @Override
    public void add(HistoryItem[] items)
    {
      for(int i = 0; i < items.length; i++)
      {
        // Items are resolved against the builder's history space before the existence check.
        if(!isHistoryValidToAdd(items[i].getHistory(editor.builder.getHistorySpace())))
          return;
      }

      for(int i = 0; i < items.length; i++)
        doAdd(items[i]);

      changed();
    }

    @Override
    public void add(BIHistory history)
    {
      if(!isHistoryValidToAdd(history))
        return;

      doAdd(new HistoryItem(history));
      changed();
    }

    @Override
    public void add(HistoryItem item)
    {
      if(!isHistoryValidToAdd(item.getHistory(editor.builder.getHistorySpace())))
        return;

      doAdd(item);
      changed();
    }

    @Override
    public HistoryListModel copy()
    {
      // Each item is copied into the new list, and the editor reference is kept so changed still
      // reaches doStateChange.
      Model copy = new Model();
      copy.editor = editor;
      for (int i=0; i<size(); i++)
        copy.list.add(get(i).copy());
      return copy;
    }

    private final boolean isHistoryValidToAdd(BIHistory history)
    {
      // Each check opens its own connection, closed by try-with-resources, so adding n histories
      // opens n connections.
      try (HistorySpaceConnection conn = editor.builder.getHistorySpace().getConnection(null))
      {
        return conn.exists(history.getId());
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private static HashMap<String,State> states = new HashMap<String,State>();
  private static Lexicon lex = Lexicon.make("history");

  BHistoryChartBuilder builder;
  private State state;
  private BNavTree tree;
  private BSplitPane split;
  private BWbFieldEditor timeRangeEd;
  private BTextField titleField;
  private BWbFieldEditor showGridEd;
  private BRollupEditor rollupEd;
  private BHistoryList historyList;
  /**
   * Set only inside restoreState and cleared in its finally block.
   */
  private boolean ignoreChanges = false;
  /**
   * Passed to the time range editor at each load to hide the time zone field.
   */
  private static BFacets noTimeZone = BFacets.make("showTimeZone", BBoolean.FALSE);

}
