/*
 * Charts one or more histories live in a workbench widget. A split pane shows a check list of
 * history names on the left and, on the right, a chart pane that is rebuilt whenever the checked
 * set changes. load() turns the initiating component, either a history point list or a single
 * history extension, into a ChartItems array. It then resolves each item's extension,
 * batch-resolves the histories and fills the list, and finally builds one chart per checked,
 * enabled item. Each chart starts from a history query table wrapped in a LiveChartSeries, and a
 * live binding on the extension's parent control point feeds later values back through
 * valueChanged. The index into chartItems is shared by list rows, resolved ords and bindings, so
 * these must stay aligned.
 */
package com.tridium.history.ui.chart;

import com.tridium.bql.util.BDynamicTimeRange;

import java.util.ArrayList;
import java.util.List;

import javax.baja.chart.BAbsTimeAxis;
import javax.baja.chart.BAxis;
import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.BDiscreteLineChart;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.SimpleChartModel;
import javax.baja.chart.TableSeries;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPen;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryPointList;
import javax.baja.history.BHistoryPointListItem;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BSampleRate;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BStringCovHistoryExt;
import javax.baja.history.ext.BStringIntervalHistoryExt;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BLiveHistoryChartEditor extends BWidget
{

  /**
   * Read while the constructor assembles the header and again on every chart build, where a true
   * value makes the time range editor's value replace timeRange.
   */
  public boolean getShowTimeRangeEditor() { return getBoolean(showTimeRangeEditor); }

  public void setShowTimeRangeEditor(boolean v) { setBoolean(showTimeRangeEditor, v, null); }

  public static final Property showTimeRangeEditor = newProperty(0, false, null);

  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange) get(defaultTimeRange); }

  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);

  /**
   * Linked to the check list's selectionModified event in the constructor, so each check or
   * uncheck rebuilds the whole chart pane through doBuildChart.
   */
  public void buildChart() { invoke(buildChart, null, null); }

  public static final Action buildChart = newAction(0, null);

  public void selectAll() { invoke(selectAll, null, null); }

  public static final Action selectAll = newAction(0, null);

  /**
   * Invoked by the delta toggle command; it refreshes the existing series in place instead of
   * rebuilding charts.
   */
  public void recalculateRange() { invoke(recalculateRange, null, null); }

  public static final Action recalculateRange = newAction(0, null);

  /**
   * Fired by the header button through the BLink added in the constructor; it shows or hides the
   * item list.
   */
  public void toggleItemListView() { invoke(toggleItemListView, null, null); }

  public static final Action toggleItemListView = newAction(0, null);

  @Override
  public Type getType()
  { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLiveHistoryChartEditor.class);

  /**
   * Builds a bare widget with no child panes or chart items; the layout and every method that
   * touches split, historyList or chartPane depend on the builder constructor below.
   */
  public BLiveHistoryChartEditor()
  {
  }

  /**
   * Assembles the layout: the split pane holds the check list on the left and the chart pane on
   * the right, with a header row above the chart area. The builder supplies the workbench shell
   * used later to find the history space and the history service.
   */
  public BLiveHistoryChartEditor(BLiveHistoryChart builder)
  {
    this.builder = builder;

    split = new BSplitPane();
    // A divider position of 0.0 starts with the item list hidden; the first toggle restores
    // SPLIT_DEFAULT_POSITION because splitDividerPosition still holds that default.
    split.setDividerPosition(0.0);

    config = new BEdgePane();

    historyList = new BCheckList();
    linkTo("listLink", historyList, BCheckList.selectionModified, buildChart);

    config.setCenter(new BScrollPane(historyList));
    split.setWidget1(config);
    add("split", split);

    chartPane = new BEdgePane();

    // Two columns with column 1 stretched: the delta button and the list toggle share the first
    // row, and the optional label and editor fill the second.
    BGridPane header = new BGridPane(2);
    header.setStretchColumn(1);
    header.setColumnGap(4);
    header.setHalign(BHalign.fill);

    timeRange = BDynamicTimeRange.DEFAULT;

    // Must run before the toggle button is built, because that button is constructed around
    // deltaCmd.
    initCommands();

    BToggleButton deltaEd = new BToggleButton(deltaCmd, false, true);
    deltaEd.setSelected(false);
    deltaEd.setVisible(true);
    header.add(null, deltaEd);

    BButton toggleItemListViewButton = new BButton(lex.getText("chartBuilder.toggleItemListView"));
    header.add(null, toggleItemListViewButton);
    add("toggleItemListViewLink", new BLink(toggleItemListViewButton, BButton.actionPerformed, toggleItemListView));

    if (getShowTimeRangeEditor())
    {
      header.add(null, new BLabel(lex.getText("chartBuilder.timeRange")));

      timeRangeEd = BWbFieldEditor.makeFor(BDynamicTimeRange.DEFAULT);
      timeRangeEd.loadValue(timeRange);
      header.add(null, timeRangeEd);
    }

    chartPane.setTop(new BBorderPane(header, BInsets.make(0, 0, 4, 0)));
    split.setWidget2(chartPane);
  }

  /**
   * Initialize the Commands
   */
  private void initCommands()
  {
    // Toggling delta only calls recalculateRange, which pushes the new flag into each checked
    // series and refreshes it, so chart structure and axes stay as built.
    deltaCmd = new ToggleCommand(this, lex.module, "command.delta")
    {
      public CommandArtifact doInvoke()
      {
        recalculateRange();
        return null;
      }
    };

  }

  /**
   * Walks the items by index and trusts that list row i belongs to chartItems[i], which holds
   * because addHistoryListItems adds exactly one row per item in order.
   */
  public void refreshView()
  {
    ListSelection selection = historyList.getSelection();

    int i = 0;
    for (i = 0; i < chartItems.length; i++)
      if (selection.isSelected(i) && chartItems[i].enabled)
      {
        chartItems[i].liveChartSeries.setShowDelta(deltaCmd.isSelected());
        chartItems[i].liveChartSeries.refresh();
      }
  }

  /**
   * While loading is true, doBuildChart returns at once, so any build triggered by rows being
   * added and preselected is skipped. A single build then runs after the list is complete and the
   * flag is cleared.
   */
  public void load(BComponent initiatingComponent)
  {
    loading = true;
    buildLiveHistoryChart(initiatingComponent);
    historyList.relayout();
    loading = false;
    doBuildChart();
  }

  /**
   * Runs three steps in order: create chart items, resolve and lease their extensions, then
   * resolve the histories and fill the list. Any exception is printed and stops the remaining
   * steps, which can leave the list only partly filled.
   */
  private void buildLiveHistoryChart(BComponent initiatingComponent)
  {
    BComponent[] historyExtensions = null;
    try
    {
      initializeChartItems(initiatingComponent);

      if (chartItems.length == 0) return;

      // step 1: get history extensions into array
      if ((historyExtensions = getHistoryExtensions(initiatingComponent)) == null)
        return;

      if ((historyExtensions == null) || (historyExtensions.length == 0))
        return;

      //step 2: pass historyExtensions array of one or more components and subscribe to those components
      List<BComponent> resolvedExtensions = new ArrayList<>();
      // Null entries mark items whose extension could not be resolved; they are dropped only for
      // the lease. historyExtensions itself keeps them, so getHistories can still match position i
      // to chartItems[i].
      for (BComponent ext : historyExtensions)
        if (ext != null)
          resolvedExtensions.add(ext);
      lease(resolvedExtensions.toArray(new BComponent[resolvedExtensions.size()]), 1);

      //step 3:  get actual histories and add to History List
      BatchResolve batchResolveOrds = null;

      // get actual histories
      if ((batchResolveOrds = getHistories(initiatingComponent, historyExtensions)) != null)
        addHistoryListItems(initiatingComponent, batchResolveOrds);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      historyExtensions = null;
    }
  }

  /**
   * Handles two kinds of initiating component. A point list supplies chart-wide settings plus one
   * item per child, while a lone history extension becomes a single item with defaults. Anything
   * else yields an empty array, which makes buildLiveHistoryChart return early.
   */
  private void initializeChartItems(BComponent initiatingComponent)
  {
    try
    {
      // sets maxSamples
      if (initiatingComponent instanceof BHistoryPointList)
      {
        BHistoryPointListItem[] historyPointListItems = null;

        //set composites defaults for maxSamples, maxVisible, timeWindow
        maxSamples = ((BHistoryPointList) initiatingComponent).getMaxSamples();
        maxVisible = ((BHistoryPointList) initiatingComponent).getMaxVisible();
        timeWindow = ((BHistoryPointList) initiatingComponent).getTimeWindow();

        backgroundColor = ((BHistoryPointList) initiatingComponent).getBackground();
        showHorizontalGridLines = ((BHistoryPointList) initiatingComponent).getShowHorizontalGridLines();
        showVerticalGridLines = ((BHistoryPointList) initiatingComponent).getShowVerticalGridLines();

        // loop through all children returned
        if ((historyPointListItems = (BHistoryPointListItem[]) initiatingComponent.getChildren(BHistoryPointListItem.class)) == null) return;

        chartItems = new ChartItems[historyPointListItems.length];

        // lease the history components
        lease(historyPointListItems, 0);

        // create a chart item for each history point list item
        for (int i=0; i < historyPointListItems.length; i++)
        {
          try
          {
            chartItems[i] = new ChartItems();
            chartItems[i].name = SlotPath.unescape(historyPointListItems[i].getName());
            chartItems[i].historyExtensionOrd = historyPointListItems[i].getHistoryExtension();
            chartItems[i].displayOnStartup = historyPointListItems[i].getDisplayOnStartup();
            chartItems[i].startTime = historyPointListItems[i].getStartTime();
            chartItems[i].sampleRate = historyPointListItems[i].getSampleRate();
            chartItems[i].lineColor = historyPointListItems[i].getLineColor();
            chartItems[i].pen = historyPointListItems[i].getPen();
            chartItems[i].minAxisBound = historyPointListItems[i].getMinValueRange();
            chartItems[i].maxAxisBound = historyPointListItems[i].getMaxValueRange();
          }
          catch (Exception e)
          {
            // A failing getter leaves this item with only the fields set before it; a null
            // historyExtensionOrd is later treated as unresolvable and the item gets an error row.
            e.printStackTrace();
          }
        }
      }
      else if (initiatingComponent instanceof BHistoryExt)
      {
        // A start time of DEFAULT_START_TIME (0) makes buildChart query by timeRange, and the auto
        // axis bounds make getValueAxis give this item its own numeric axis.
        chartItems = new ChartItems[1];
        chartItems[0] = new ChartItems();
        chartItems[0].name = SlotPath.unescape(initiatingComponent.getName());
        chartItems[0].historyExtensionOrd = initiatingComponent.getAbsoluteOrd();
        chartItems[0].displayOnStartup = true;
        chartItems[0].startTime = BRelTime.make(DEFAULT_START_TIME);
        chartItems[0].sampleRate = BSampleRate.makeAuto();
        chartItems[0].lineColor = DEFAULT_COLOR;
        chartItems[0].pen = BPen.DEFAULT;
        chartItems[0].minAxisBound = BAxisBound.DEFAULT;
        chartItems[0].maxAxisBound = BAxisBound.DEFAULT;

        // With only one history there is nothing to choose, so the item list stays hidden.
        split.setDividerPosition(0);

        //Check if the history component is valid for history chart
        if(!isValidHistoryExtension((BHistoryExt) initiatingComponent))
        {
          BDialog.error(this, lex.getText("historyChart.noChartableValue"));
        }
      }
      else
        chartItems = new ChartItems[0];
    }
    catch (Exception e)
    {
      // Any failure outside the per-item loop resets to an empty array so later loops over
      // chartItems do not touch a half-built array.
      e.printStackTrace();
      chartItems = new ChartItems[0];
    }
  }
  /**
   * Resolve the history extensions referenced by the chart items.
   */
  private BComponent[] getHistoryExtensions(BComponent initiatingComponent)
  {
    List<BObject> extensions = new ArrayList<>();
    for(int i = 0; i < chartItems.length; i++)
    {
      try
      {
        if ((chartItems[i].historyExtensionOrd != null) && (!chartItems[i].historyExtensionOrd.isNull()))
          extensions.add(chartItems[i].historyExtensionOrd.resolve(initiatingComponent).get());
        else
          extensions.add(null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        extensions.add(null);
      }
    }
    if (extensions.isEmpty())
      return null;

    return extensions.toArray(new BComponent[extensions.size()]);
  }
  /**
   * Batch resolve the histories of the given history extensions.
   */
  private BatchResolve getHistories(BComponent initiatingComponent, BComponent[] historyExtensions)
  {
    BOrd base = null;
    List<BObject> ords = null;

    base = initiatingComponent.getNavOrd();
    ords = new ArrayList<>();
    for(int i = 0; i < historyExtensions.length; i++)
    {
      boolean validHistoryExt = false;
      try
      {
        // A null entry throws inside the try and so reaches the fallback below like any other
        // non-chartable entry.
        if (historyExtensions[i].getType().is(BHistoryExt.TYPE) && isValidHistoryExtension((BHistoryExt) historyExtensions[i]))
        {
          validHistoryExt = true;
          BHistoryExt histExt = (BHistoryExt) historyExtensions[i];
          BHistoryConfig cfg = histExt.getHistoryConfig();
          BHistoryId id = cfg.getId();
          BOrd ord = BOrd.make(base, "history: " + id);
          ords.add(ord);
        }
      }
      catch (Exception e)
      {
        // nothing to do
      }

      // Adding something for every position keeps index i of the batch tied to chartItems[i] in
      // addHistoryListItems.
      if(!validHistoryExt)
        ords.add(chartItems[i].historyExtensionOrd);
    }

    // batch resolve the history ords
    BOrd[] historyOrds = ords.toArray(new BOrd[ords.size()]);
    BatchResolve batchResolveOrds = new BatchResolve(historyOrds);
    batchResolveOrds.resolve(BLocalHost.INSTANCE);
    return batchResolveOrds;
  }

  /*
  * Method to add history list items to the UI
  * @param initiatingComponent
  * @param batchResolveOrds
  * */
  private void addHistoryListItems(BComponent initiatingComponent, BatchResolve batchResolveOrds)
  {
    for(int i = 0; i < chartItems.length; i++)
    {
      boolean success = false;
      boolean added = false;
      try
      {
        // check that our histories array is long enough to avoid AOOBEs
        if ((i < batchResolveOrds.size()) && batchResolveOrds.isResolved(i))
        {
          chartItems[i].history = (BIHistory) batchResolveOrds.get(i);

          chartItems[i].enabled = true;
          chartItems[i].isValid = true;
          historyList.addItem(chartItems[i].name);
          added = true;

          if (chartItems[i].displayOnStartup)
          {
            ListSelection selection = historyList.getSelection();
            selection.select(i);
          }

          BTypeSpec recTypeSpec = chartItems[i].history.getRecordType();
          Type type = recTypeSpec.getResolvedType();
          if (type.is(BNumericTrendRecord.TYPE))
            chartItems[i].deltaEnabled = true;

          // Only the first item that gets this far sets the time zone; getCurrentTime then uses
          // that zone for every series and query.
          if (timeZone == null)
            getHistoryTimeZone((BHistoryExt) chartItems[i].historyExtensionOrd.resolve(initiatingComponent).get());

          success = true;
        }
      }
      catch (Exception e)
      {
        // Histories[i] doesn't exist.  Mark and proceed
      }
      if (!success)
      {
        // Histories[i] doesn't exist.  Mark and proceed
        chartItems[i].enabled = false;
        // If the row was already added before the failure, it is replaced rather than added again,
        // so the row count still matches chartItems.
        if (added)
          historyList.setItem(i, BImage.make("module://icons/x16/error.png"), chartItems[i].name);
        else
          historyList.addItem(BImage.make("module://icons/x16/error.png"), chartItems[i].name);
      }
    }
  }

  public BTransferWidget getTransferWidget()
  {
    return historyList;
  }

  /**
   * Checks every row, including error rows; buildChartPane still skips items whose enabled flag is
   * false.
   */
  public void doSelectAll()
  {
    ListSelection selection = historyList.getSelection();
    selection.selectAll();
    doBuildChart();
  }

  public void doRecalculateRange()
  {
    refreshView();
  }

  /**
   * Stores the visible divider position before collapsing so the next toggle can restore it. For
   * example, a divider at 20.0 is stored and set to 0.0, and the next call sets it back to 20.0.
   */
  public void doToggleItemListView()
  {
    if (split.getDividerPosition() > 0)
    {
      splitDividerPosition = split.getDividerPosition();
      split.setDividerPosition(0.0);
    }
    else
      split.setDividerPosition(splitDividerPosition);
    
    split.relayout();
  }
  
  /**
   * Replaces the chart area with a brand-new chart pane on each call, and reports failures in an
   * error dialog instead of throwing.
   */
  public void doBuildChart()
  {
    try
    {
      if (loading)
        return;
      BWidget root = buildChartPane();
      chartPane.setCenter(root);
    }
    catch (Exception e)
    {
      BDialog.error(this, lex.getText("chartBuilder.cannotBuildChart"), lex.getText("chartBuilder.buildError"), e);
    }
  }

  /**
   * A new BChartPane is made each time. Unchecked or disabled items drop their series, so checking
   * them again starts a fresh series with fresh history data. Items still checked keep theirs,
   * because alreadySelected is only updated after buildChart has read the previous build's value.
   */
  private BWidget buildChartPane()
  {
    List<BChart> charts = new ArrayList<>(1);
    ListSelection selection = historyList.getSelection();

    int i = 0;

    pane = new BChartPane();

    if (!backgroundColor.isNull())
      pane.getCanvas().setFill(backgroundColor.toBrush());

    try
    {
      pane.getCanvas().setShowHorizontalGridLines(showHorizontalGridLines);
      pane.getCanvas().setShowVerticalGridLines(showVerticalGridLines);
    }
    catch (Exception e)
    {
    }

    for (i = 0; i < chartItems.length; i++)
    {
      if (selection.isSelected(i) && chartItems[i].enabled)
      {
        charts.add(buildChart(pane, i));
        chartItems[i].alreadySelected = true;
      }
      else
      {
        chartItems[i].liveChartSeries = null;
        chartItems[i].alreadySelected = false;
      }
    }

    // Charts are added only after all are built, so the pane receives them in item order.
    for (i=0; i<charts.size(); i++)
    {
      // Null entries from failed builds are skipped.
      if (charts.get(i) != null)
        pane.add(null, charts.get(i));
    }

    // A new pane starts unzoomed; valueChanged passes the canvas zoom state on to each series with
    // every live value.
    pane.getCanvas().setZoomed(false);

    return pane;
  }

  /**
   * Queries the history, falling back to its last record if the query is empty, and creates or
   * reuses the item's live series. It then picks a line or discrete chart and value axis, works
   * out the live update frequency and binds the parent control point. Any exception is printed and
   * the chart built so far, possibly null, is returned.
   */
  private BChart buildChart(BChartPane pane, int index)
  {
    BChart chart = null;
    BAxis valueAxis;

    try
    {
      BIHistory history = chartItems[index].history;
      BITable<? extends BIObject> result = null;

      BOrd historyOrd = history.getOrdInSession();
      // startTime is an offset back from now in the history's time zone; for example, a one-hour
      // offset at 10:00 queries from 09:00 onward.
      BAbsTime startTime = getCurrentTime().subtract(chartItems[index].startTime);

      // without a start time query the time range, otherwise everything from the start time on
      BOrd historyQuery = null;
      // A zero offset means no start time was configured, so the query uses the timeRange ord
      // parameters instead of the "period=timeRange;start=" form.
      if (chartItems[index].startTime.getMillis() == 0L)
        historyQuery = BOrd.make(historyOrd.toString() + "?" + timeRange.toOrdParams());
      else
        historyQuery = BOrd.make(historyOrd.toString() + "?period=timeRange;start=" + startTime.encodeToString());
      BOrd ord = BOrd.make(history.getAbsoluteOrd(), historyQuery).normalize();

      result = (BITable) ord.resolve().get();
      try (TableCursor<? extends BIObject> cursor = result.cursor())
      {
        // An empty result would give an empty chart, so the history space behind the shell's
        // active ord is asked for the last timestamp. A query from that instant to itself then
        // returns just the latest record.
        if (!cursor.next())
        {
          // no records in the queried range, so use the last record of the history
          BOrd activeOrd = builder.getWbShell().getActiveOrd();
          BHistorySpace historySpace = (BHistorySpace) BOrd.make(activeOrd, "history:").resolve().get();
          try (HistorySpaceConnection conn = historySpace.getConnection(null))
          {
            BAbsTime lastTimestamp = conn.getLastTimestamp(history);
            result = conn.timeQuery(history, lastTimestamp, lastTimestamp);
          }
        }
      }

      // A series that survived the previous build only has its pane replaced, which keeps its
      // accumulated live data. A new series resets firstLiveData and wraps the query table using
      // its timestamp and value columns.
      if (!chartItems[index].alreadySelected)
      {
        chartItems[index].firstLiveData = true;
        TableSeries tableSeries =
          new TableSeries((String) null, (BITable) result, "timestamp", "value");
        chartItems[index].liveChartSeries =
          new LiveChartSeries(this, pane, tableSeries, chartItems[index].name, maxSamples, chartItems[index].deltaEnabled, deltaCmd.isSelected());
      }
      else
        chartItems[index].liveChartSeries.setPane(pane);

      BAxis vAxis = null;
      ColumnList cols = result.getColumns();
      Column valueColumn = cols.get("value");
      // Without a value column nothing can be plotted; the null chart returned here is skipped by
      // buildChartPane.
      if (valueColumn == null)
      {
        BDialog.error(this, lex.getText("historyChart.noChartableValue"));
        return chart;
      }

      // Numeric trend records get a line chart whose numeric axis may be shared with an earlier
      // item. Every other record type gets a discrete chart whose axis lists the enum or distinct
      // values found.
      if (history.getConfig().getRecordType().equals(BTypeSpec.make(BNumericTrendRecord.TYPE)))
      {
        valueAxis = getValueAxis(index);

        chart = new BLineChart();
      }
      else
      {
        valueAxis = new BDiscreteAxis();
        ((BDiscreteAxis)valueAxis).setRange(getEnumRange(result, valueColumn));

        chart = new BDiscreteLineChart();
      }

      SimpleChartModel model = new SimpleChartModel();

      if (getShowTimeRangeEditor())
      {
        try
        {
          // The edited range is stored in timeRange, which the query of the next item built reads.
          timeRange = (BDynamicTimeRange) this.timeRangeEd.saveValue();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      // Sets the binding's update period in milliseconds. It stays 0 without an extension, for an
      // irregular collection interval under an auto rate, or for a COV rate. Otherwise it is the
      // collection interval for an auto rate (a 15-minute interval gives 900000) or the configured
      // rate's own period.
      long frequency = 0;
      BHistoryExt historyExt = getHistoryExtension(history);

      if (historyExt == null)
        frequency = 0;
      else if (chartItems[index].sampleRate.isAuto())
      {
        BCollectionInterval cInterval = historyExt.getHistoryConfig().getInterval();
        if (!cInterval.isIrregular())
          frequency = cInterval.getInterval().getMillis();
      }
      else if (!chartItems[index].sampleRate.isCov())
        frequency = chartItems[index].sampleRate.getValue().getMillis();

      BControlPoint controlPoint = (historyExt == null) ? null : historyExt.getParentPoint();

      chartItems[index].liveChartSeries.setBrush(chartItems[index].lineColor.toBrush());
      chartItems[index].liveChartSeries.setPen(chartItems[index].pen);
      chartItems[index].liveChartSeries.setMinAxisBound(chartItems[index].minAxisBound);
      chartItems[index].liveChartSeries.setMaxAxisBound(chartItems[index].maxAxisBound);

      if (controlPoint != null)
      {
        // The binding carries the item index so valueChanged can find this item's series. A slot
        // path ord without the station scheme is prefixed with "station:|", so
        // "slot:/Drivers/Point" becomes "station:|slot:/Drivers/Point".
        BLiveValueChartBinding binding = new BLiveValueChartBinding(this, frequency, index);
        if (!controlPoint.getSlotPathOrd().toString().contains("station:|"))
          binding.setOrd(BOrd.make("station:|" + controlPoint.getSlotPathOrd().toString()));
        else
          binding.setOrd(controlPoint.getSlotPathOrd());
        chart.add(null, binding);
      }

      // A single time axis is created from the first charted history's time zone and reused by
      // every chart in this and later builds.
      if (absTimeAxis == null)
      {
        absTimeAxis = new BAbsTimeAxis(history.getConfig().getTimeZone());
      }
      model.add(new ChartSpec(chartItems[index].liveChartSeries, absTimeAxis, valueAxis));
      chart.setModel(model);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return chart;
  }

  /**
   * An item with an auto bound gets its own new numeric axis. An item with both bounds fixed
   * reuses the axis of an earlier checked item with equal bounds, so items 0 and 2 that are both
   * fixed at 0 to 100 share one scale. The axis is stored on the item so later items can find it.
   */
  private BAxis getValueAxis(int index)
  {
    BAxis valueAxis = null;

    try
    {
      if ((chartItems[index].minAxisBound.isAuto()) || (chartItems[index].maxAxisBound.isAuto()))
      {
        valueAxis = null;
      }
      else
      {
        for(int i = 0; i < index; i++)
        {
          if (chartItems[i].alreadySelected &&
            chartItems[i].minAxisBound.equals(chartItems[index].minAxisBound) &&
            chartItems[i].maxAxisBound.equals(chartItems[index].maxAxisBound))
          {
            valueAxis = chartItems[i].valueAxis;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (valueAxis == null)
    {
      chartItems[index].valueAxis = new BNumericAxis();
      valueAxis = chartItems[index].valueAxis;
    }

    return valueAxis;
  }

  /**
   * Picks the discrete axis values in this order. First a facet enum range with ordinals, merged
   * with the data. Then the enum range of the first record's value. Then, when the first value is
   * not an enum, the distinct values themselves. With no records, a frozen enum column type still
   * supplies its range; otherwise the result is empty.
   */
  private BIObject[] getEnumRange(BITable<? extends BIObject> table, Column col)
  {
    BFacets facets = col.getFacets();
    BObject range = null;
    if (facets != null)
      range = facets.get("range");

    if (range instanceof BEnumRange)
    {
      BEnumRange enumRange = ((BEnumRange) range);
      if (enumRange.getOrdinals().length != 0)
        return extractEnumRange((BEnumRange) range, table, col);
    }

    try (TableCursor<? extends BIObject> cursor = table.cursor())
    {
      if (cursor.next())
      {
        BIObject value = cursor.cell(col);
        if (value instanceof BEnum)
        {
          BEnumRange enumRange = ((BEnum) value).getRange();
          return extractEnumRange(enumRange, table, col);
        }

        return extractRange(table, col);
      }

      Type type = col.getType();
      if(!type.isAbstract() && type.is(BFrozenEnum.TYPE))
      {
        return extractEnumRange(((BEnum)type.getInstance()).getRange(), table, col);
      }
    }

    // no records so nothing to range over
    return new BIObject[0];
  }

  /**
   * Keys the map by ordinal, seeding it with every tag in the given range and then adding any
   * ordinal found in the data but missing from the range. For example, range ordinals {0, 1} plus
   * a record with ordinal 5 give three sorted values. Each column cell is cast to BEnum.
   */
  private static BIObject[] extractEnumRange(BEnumRange range, BITable<? extends BIObject> table, Column column)
  {
    //first find out what ordinals are already defined in range
    int[] ordinals = range.getOrdinals();

    // we can't base range on BEnumRange because we don't know if any enums in the column extend it
    IntHashMap ordMap = new IntHashMap(Math.max(7, ordinals.length));
    for(int ordinal : ordinals)
      ordMap.put(ordinal, range.get(ordinal));

    try (TableCursor<? extends BIObject> cursor = table.cursor())
    {
      // add all the enums that are not contained in the range
      while (cursor.next())
      {
        BEnum value = (BEnum)cursor.cell(column);
        if(ordMap.get(value.getOrdinal()) == null)
          ordMap.put(value.getOrdinal(), value);
      }
    }

    // now do a more robust sort of the range
    BEnum[] values = (BEnum[])ordMap.toArray(new BEnum[ordMap.size()]);
    SortUtil.sort(values);
    return (BIObject[])values;
  }

  /**
   * Collects distinct values in first-seen order with a linear contains check per record. The
   * array is sorted only when its first element is Comparable.
   */
  private static BIObject[] extractRange(BITable<? extends BIObject> table, Column column)
  {
    ArrayList<BIObject> temp = new ArrayList<>();
    try (TableCursor<? extends BIObject> cursor = table.cursor())
    {
      while (cursor.next())
      {
        BIObject value = cursor.cell(column);
        if (!temp.contains(value))
          temp.add(value);
      }
    }

    BIObject[] range = temp.toArray(new BIObject[temp.size()]);
    if (range[0] instanceof Comparable)
      SortUtil.sort(range);

    return range;
  }

  /**
   * Uses the time zone taken from the first resolved history; before any history resolves,
   * timeZone is still null.
   */
  public BAbsTime getCurrentTime() { return BAbsTime.make(System.currentTimeMillis(), timeZone); }

  public BTimeZone getTimeZone() { return timeZone; }

  /**
   * Return the common start time of all selected charts, limited by the time window
   * @return BAbsTime start time
   */
  public Object getMinTime()
  {
    ListSelection selection = historyList.getSelection();

    int i = 0;
    boolean first = true;
    Object value = null;
    Object minValue = null;
    BAbsTime minRange = getCurrentTime().subtract(getTimeWindow());
    
    for (i = 0; i < chartItems.length; i++)
      if (selection.isSelected(i) && chartItems[i].enabled && (chartItems[i] != null) && (chartItems[i].liveChartSeries != null))
        if ((value = chartItems[i].liveChartSeries.getMinTime()) != null)
        {
          if (first)
          {

            if(((BAbsTime)value).isAfter(minRange))
              minValue = value;
            else
              minValue = minRange;

            first = false;
          }
          else if (SortUtil.compare(value, minValue) > 0)
            minValue = value;
        }
    return minValue;
  }

  public BRelTime getTimeWindow()
  { return timeWindow; }

  /**
   * Used with the index carried by a live binding; it assumes that item currently has a series.
   */
  public Object getLastTime(int index) { return chartItems[index].liveChartSeries.getMaxTime(); }

  /**
   * Appends the live value to the item's series only if the value is a control point and the item
   * has a series. The sample is stamped with the current time in the history's zone and carries
   * the point's status bits and the canvas zoom state. Exceptions are printed and the value is
   * dropped.
   */
  public void valueChanged(BObject value, int index)
  {
    try
    {
      if ((value.getType().is(BControlPoint.TYPE)) && (chartItems[index] != null) && (chartItems[index].liveChartSeries != null))
        if (isValidValue(value, index))
          chartItems[index].liveChartSeries.addData(getCurrentTime(), ((BControlPoint) value).getStatusValue().getValueValue(), ((BControlPoint) value).getStatus().getBits(), pane.getCanvas().isZoomed());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Return a boolean value indicating if the component subscribed is in a valid state
   * @param value
   * @return boolean value
   */
  public boolean isValidValue(BObject value, int index)
  {
    try
    {
      if (BStatus.make(((BControlPoint) value).getStatus().getBits()).isValid())
      {
        if (!chartItems[index].isValid)
        {
          historyList.setItem(index, chartItems[index].name);
          chartItems[index].isValid = true;
        }
      }
      else
      {
        if (chartItems[index].isValid)
        {
          historyList.setItem(index, BImage.make("module://icons/x16/error.png"), chartItems[index].name);
          chartItems[index].isValid = false;
        }
      }

      if (!chartItems[index].firstLiveData)
      {
        return true;
      }
      else
      {
        chartItems[index].firstLiveData = false;
        return true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Returns the BHistoryExt that backs this BIHistory.
   */
  protected BHistoryExt getHistoryExtension(BIHistory history)
  {
    try
    {
      BHistoryConfig cfg = history.getConfig();
      BOrd ord = cfg.getSourceHandle();

      if ((ord == null) || (ord.isNull()))
        return null;
      BWbShell shell = builder.getWbShell();
      if (shell == null)
        return null;

      BComponent historyService = (BComponent) shell.getActiveOrd().get();
      if (historyService == null)
        return null;

      return (BHistoryExt) ord.resolve(historyService).get();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns timeZone from the source history.
   */
  private BTimeZone getHistoryTimeZone(BHistoryExt historyExt)
  {
    try
    {
      timeZone = BTimeZone.DEFAULT;

      if (historyExt != null)
      {
        BHistoryConfig historyConfig = historyExt.getHistoryConfig();

        if (historyConfig != null)
          timeZone = historyConfig.getTimeZone();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return timeZone;
  }

  /**
   * Method to return whether the history extension is valid for History Chart
   * @param component
   * @return boolean value
   */
  private boolean isValidHistoryExtension(BHistoryExt component)
  {
    Type type = component.getType();
    if (type.is(BStringCovHistoryExt.TYPE) || 
        type.is(BStringIntervalHistoryExt.TYPE) || 
        !component.getEnabled())
    {
      return false;
    }
    return true;  
  }

  @Override
  public void computePreferredSize()
  {
    split.computePreferredSize();
    setPreferredSize(split.getPreferredWidth(), split.getPreferredHeight());
  }

  /**
   * The split pane is the only child laid out here, and it fills the whole widget.
   */
  public void doLayout(BWidget[] kids)
  {
    this.split.setBounds(0, 0, getWidth(), getHeight());
  }

  /**
   * Per-history state indexed like the list rows. The first group is filled at runtime by
   * resolution, chart builds and live values. The second group is copied from the point list item,
   * or set to defaults for a lone extension, and is read when charts are built. valueAxis lets
   * later items with equal fixed bounds share an axis.
   */
  private class ChartItems
  {
    private LiveChartSeries liveChartSeries;
    private BIHistory history;
    private boolean enabled;
    private boolean alreadySelected;
    private boolean deltaEnabled;
    private boolean firstLiveData;
    private boolean isValid;

    private String name;
    private BOrd historyExtensionOrd;
    private boolean displayOnStartup;
    private BRelTime startTime;
    private BSampleRate sampleRate;
    private BColor lineColor;
    private BPen pen;
    private BAxisBound minAxisBound;
    private BAxisBound maxAxisBound;
    private BAxis valueAxis;
  }
  
  private static BColor DEFAULT_COLOR = BColor.blue;
  /**
   * 0 means no start offset, which makes buildChart query by timeRange instead.
   */
  private static long DEFAULT_START_TIME = 0;
  /**
   * Ten minutes in milliseconds; used as the time window unless a point list supplies its own.
   */
  private static long DEFAULT_TIME_WINDOW = 600000;
  /**
   * Divider position restored the first time the item list is shown, because the constructor
   * starts it at 0.
   */
  private static double SPLIT_DEFAULT_POSITION = 20.0;

  private BLiveHistoryChart builder;
  private BCheckList historyList;
  private BSplitPane split;
  public BDynamicTimeRange timeRange;
  private BWbFieldEditor timeRangeEd;
  private BEdgePane config;
  private BEdgePane chartPane;
  private BChartPane pane;

  private static Lexicon lex = Lexicon.make("history");

  /**
   * Passed to each new LiveChartSeries; a point list overrides this default.
   */
  private int maxSamples = 5000;
  private int maxVisible = 5000;
  private BRelTime timeWindow = BRelTime.make(DEFAULT_TIME_WINDOW);

  private BColor backgroundColor = BColor.NULL;
  private boolean showHorizontalGridLines = true;
  private boolean showVerticalGridLines = true;

  /**
   * Null until load runs; most methods index it directly and expect its length to match the list
   * rows.
   */
  private ChartItems[] chartItems;
  private BTimeZone timeZone;
  private BAbsTimeAxis absTimeAxis;
  private double splitDividerPosition = SPLIT_DEFAULT_POSITION;
  private ToggleCommand deltaCmd;
  /**
   * Set only for the duration of load so that selection-driven builds wait until the list is
   * complete.
   */
  private boolean loading = false;
}
