/*
 * Serves one live trend as a two-column chart series: timestamps in column 0 and values in column
 * 1. The constructor copies column metadata and the timestamp range from a `TableSeries`, then
 * loads its rows into a circular buffer of `maxSize` slots that overwrites the oldest sample once
 * full. `addData` stores a new sample, marks samples with an invalid status as hidden, widens the
 * time and value ranges, and calls `modified` unless the chart is zoomed. When delta is both
 * enabled and shown, the value column reports each sample minus its predecessor. The time axis
 * range comes from the editor, running from its min time to min time plus its time window.
 */
package com.tridium.history.ui.chart;

import javax.baja.chart.BChartPane;
import javax.baja.chart.Series;
import javax.baja.chart.TableSeries;
import javax.baja.chart.TrendFlags;
import javax.baja.chart.binding.BAxisBound;
import javax.baja.gx.BBrush;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.Type;

/**
 * LiveChartSeries extends Series for live charts, keeping its data in a fixed-size circular
 * buffer. Every time a new data is dropped in, it checks to see if its axis min/max bounds
 * need to be adjusted.
 */
public class LiveChartSeries extends Series
{
  private BLiveHistoryChartEditor historyChart;
  
  /**
   * Only these two column indexes are valid; the accessors reject any other.
   */
  private static final int TIMESTAMP_COLUMN = 0;
  private static final int VALUE_COLUMN = 1;
  
  private SeriesColumn[] seriesCol;
  private SeriesData seriesData;
  private String seriesName;
  private int maxSize;
  private boolean showDelta;
  private boolean deltaEnabled;
  private BBrush brush;
  private BChartPane pane;
  
  private BAxisBound minAxisBound;
  private BAxisBound maxAxisBound;
  
  /**
   * The min and max axis bounds are not set here, so they must be set through their setters before
   * `getMin` or `getMax` is called with delta enabled but not shown.
   */
  public LiveChartSeries(BLiveHistoryChartEditor historyChart, BChartPane pane, TableSeries tableSeries, String seriesName, int maxSize, boolean deltaEnabled, boolean showDelta)
  {
    this.historyChart = historyChart;
    setName(seriesName);
    setPane(pane);
    // Must be set before `initializeSeries`, because the buffer allocates its arrays with
    // `getMaxSize()` on the first sample.
    setMaxSize(maxSize);
    setDeltaEnabled(deltaEnabled);
    setShowDelta(showDelta);
    
    seriesCol = new SeriesColumn[2];
    seriesCol[TIMESTAMP_COLUMN] = new SeriesColumn();
    seriesCol[VALUE_COLUMN] = new SeriesColumn();
    
    seriesCol[TIMESTAMP_COLUMN].setName(tableSeries.getColumnName(TIMESTAMP_COLUMN));
    seriesCol[TIMESTAMP_COLUMN].setDisplayName(tableSeries.getColumnDisplayName(TIMESTAMP_COLUMN));
    seriesCol[TIMESTAMP_COLUMN].setType(tableSeries.getColumnType(TIMESTAMP_COLUMN));
    seriesCol[TIMESTAMP_COLUMN].setFacets(tableSeries.getColumnFacets(TIMESTAMP_COLUMN));
    // Only the timestamp range is copied from the table; the value range is computed from the
    // buffered data by `initializeSeries`.
    seriesCol[TIMESTAMP_COLUMN].setMin(tableSeries.getMin(TIMESTAMP_COLUMN));
    seriesCol[TIMESTAMP_COLUMN].setMax(tableSeries.getMax(TIMESTAMP_COLUMN));
    
    seriesCol[VALUE_COLUMN].setName(tableSeries.getColumnName(VALUE_COLUMN));
    seriesCol[VALUE_COLUMN].setDisplayName(tableSeries.getColumnDisplayName(VALUE_COLUMN));
    seriesCol[VALUE_COLUMN].setType(tableSeries.getColumnType(VALUE_COLUMN));
    seriesCol[VALUE_COLUMN].setFacets(tableSeries.getColumnFacets(VALUE_COLUMN));
    
    initializeSeries(tableSeries);
  }
  
  public void initializeSeries(TableSeries tableSeries)
  {
    // A fresh buffer receives the rows in table order. A table with more rows than `maxSize`
    // leaves only its last `maxSize` rows.
    seriesData = new SeriesData();
    for (int index = 0; index < tableSeries.getRowCount(); index++)
    {
      seriesData.addData(tableSeries.getValue(index, TIMESTAMP_COLUMN), tableSeries.getValue(index, VALUE_COLUMN), tableSeries.getTrendFlags(index));
    }
    
    computeMinMaxValue();       
  }
  
  public void addData(Object time, Object value, int status, boolean isZoomed)
  {
    int trendFlags = 0;
    // samples with an invalid status are stored as hidden
    if (!BStatus.make(status).isValid())
      trendFlags = 4;

    seriesData.addData(time, value, trendFlags);

    // Hidden samples are still stored and counted in the row count, but they never move the time
    // or value range.
    if (!TrendFlags.isHidden(trendFlags))
    {
      if (SortUtil.compare(time, seriesCol[TIMESTAMP_COLUMN].getMin()) < 0)
        seriesCol[TIMESTAMP_COLUMN].setMin(time);
      if (SortUtil.compare(time, seriesCol[TIMESTAMP_COLUMN].getMax()) > 0)
        seriesCol[TIMESTAMP_COLUMN].setMax(time);
      
      // TODO: Adjust min and max value only if it's within the zoomed range
      int index = seriesData.getSize() - 1;
      if (index < 0)
        index = 0;
      // Reads the newest sample back through `getValue` so that, with delta shown, the range is
      // widened by the delta rather than the raw value. Ranges only grow here; evicted samples
      // shrink them only when `computeMinMaxValue` runs.
      Object val = seriesData.getValue(index, true);
      if (SortUtil.compare(val, seriesCol[VALUE_COLUMN].getMin()) < 0)
        seriesCol[VALUE_COLUMN].setMin(val);
      if (SortUtil.compare(val, seriesCol[VALUE_COLUMN].getMax()) > 0)
        seriesCol[VALUE_COLUMN].setMax(val);
      
      /*
       * In case of zoomed in state, just update the min/max, do not refresh the chart.
       */
      if (!isZoomed)
      {
        // When zoomed, only the ranges are updated; `refresh` repaints the pane later.
        modified();  
      }
    }
  }
  
  public String getName() { return seriesName; }
  
  public void setName(String seriesName)
  {
    this.seriesName = seriesName;
  }
  
  /**
   * Unlike the type and facets accessors, an unknown column yields a placeholder name instead of
   * an exception.
   */
  public String getColumnName(int col)
  {
    if (col == TIMESTAMP_COLUMN || col == VALUE_COLUMN)
      return seriesCol[col].getName();
    else
      return "Error-" + col;
  }
  
  public String getColumnDisplayName(int col)
  {
    if (col == TIMESTAMP_COLUMN || col == VALUE_COLUMN)
      return seriesCol[col].getDisplayName();
    else
      return getColumnName(col);
  }
  
  public Type getColumnType(int col)
  {
    if (col == TIMESTAMP_COLUMN || col == VALUE_COLUMN)
      return seriesCol[col].getType();
    else
      throw new IllegalArgumentException();
  }
  
  public BFacets getColumnFacets(int col)
  {
    if (col == TIMESTAMP_COLUMN || col == VALUE_COLUMN)
      return seriesCol[col].getFacets();
    else
      throw new IllegalArgumentException();
  }
  
  /**
   * Grows with each sample up to `maxSize` and then stays there.
   */
  public int getRowCount() { return seriesData.getSize(); }
  
  public int getMaxSize() { return maxSize; }
  
  public void setMaxSize(int maxSize)
  {
    this.maxSize = maxSize;
  }
  
  public int getTrendFlags(int row)
  {
    return seriesData.getTrendFlags(row);
  }
  
  public Object getValue(int row, int col)
  {
    if (col == TIMESTAMP_COLUMN)
      return seriesData.getTime(row);
    else if (col == VALUE_COLUMN)
      return seriesData.getValue(row, true /*checkForDelta*/);
    else
      throw new IllegalArgumentException();    
  }
  
  /**
   * Simply returns the last value added without taking into account delta.
   */
  public Object getLastValue()
  {
    return seriesData.getLastValue();
  }
  
  /**
   * The time minimum comes from the editor, not the buffer. A fixed value bound applies only when
   * delta is enabled but not shown and that bound is not auto; otherwise the computed column
   * minimum is used.
   */
  public Object getMin(int col)
  {
    if (col == TIMESTAMP_COLUMN)
    {
      return historyChart.getMinTime();
    }
    else if (col == VALUE_COLUMN)
    {
      if (deltaEnabled)
      {
        if (!showDelta)
          if (!minAxisBound.isAuto())
            return minAxisBound.getValue().asObject();
      }
      return seriesCol[col].getMin();
    }
    else
      throw new IllegalArgumentException();
  }
  
  public Object getMax(int col)
  {
    if (col == TIMESTAMP_COLUMN)
    {
      // The window end is the editor's min time plus its time window, in the editor's time zone.
      // For example, a 10:00 start with a one-hour window gives 11:00. The editor's min time must
      // be a `BAbsTime` for the cast.
      return BAbsTime.make(((BAbsTime)historyChart.getMinTime()).getMillis() + historyChart.getTimeWindow().getMillis(), historyChart.getTimeZone());
    }
    else if (col == VALUE_COLUMN)
    {
      if (deltaEnabled)
      {
        if (!showDelta)
          if (!maxAxisBound.isAuto())
            return maxAxisBound.getValue().asObject();
      }
      return seriesCol[col].getMax();
    }
    else
      throw new IllegalArgumentException();
  }
  
  /**
   * Row 0 is the buffer head, so this is the oldest sample still held.
   */
  public Object getMinTime()
  {
    return seriesData.getTime(0);
  }
  
  public Object getMaxTime()
  {
    // The largest timestamp recorded in the column range, which `addData` only ever widens.
    return seriesCol[TIMESTAMP_COLUMN].getMax();
  }
  
  public void computeMinMaxValue()
  {
    // Recomputes the value range from scratch. If every row is hidden, the previous min and max
    // are left unchanged.
    seriesCol[VALUE_COLUMN].computeMinMaxValue(seriesData);
  }
  
  public void refresh()
  {
    computeMinMaxValue();
    
    // Zoomed charts are repainted through the pane; otherwise `modified` notifies the chart.
    if (getPane().getCanvas().isZoomed())
    { 
      // Refresh the canvas if a value is added while zoomed in.
      getPane().refresh();
    }
    else
    {
      modified(); 
    }
  }
  
  public BBrush getBrush() { return brush; }
  
  public void setBrush(BBrush brush)
  {
    this.brush = brush;
  }
  
  public void setMinAxisBound(BAxisBound axisBound)
  {
    this.minAxisBound =  axisBound;
  }
  
  public void setMaxAxisBound(BAxisBound axisBound)
  {
    this.maxAxisBound =  axisBound;
  }
  
  public BChartPane getPane() { return pane; }
  
  public void setPane(BChartPane pane)
  {
    this.pane = pane;
  }
  
  public void setShowDelta(boolean showDelta) { this.showDelta = showDelta; }
  
  public boolean getShowDelta() { return showDelta; }

  public boolean getDeltaEnabled() { return deltaEnabled; }

  public void setDeltaEnabled(boolean deltaEnabled) { this.deltaEnabled = deltaEnabled; }
      
  /**
   * Metadata and the current min and max for one column.
   */
  private class SeriesColumn
  {
    String displayName;
    String name;
    Type type;
    BFacets facets;
    Object min;
    Object max;
    
    public String getName() { return name; }
    
    public String getDisplayName() { return displayName; }
    
    public Type getType() { return type; }
    
    public BFacets getFacets() { return facets; }
    
    public Object getMin() { return min; }
    
    public Object getMax() { return max; }
    
    public void setName(String name)
    {
      this.name = name;
    }
    
    public void setDisplayName(String name)
    {
      this.displayName = name;
    }
    
    public void setType(Type type)
    {
      this.type = type;
    }
    
    public void setFacets(BFacets facets)
    {
      this.facets = facets;
    }
    
    public void setMin(Object min)
    {
      this.min = min;
    }
    
    public void setMax(Object max)
    {
      this.max = max;
    }

    /**
     * Computes min and max value for this series column associated with the given series data.
     * @param seriesData
     */
    public void computeMinMaxValue(SeriesData seriesData)
    {
      boolean first = true;
      Object val;
      for (int row = 0; row < seriesData.getSize(); row++)
      {
        if (TrendFlags.isHidden(seriesData.getTrendFlags(row)))
          continue;
        
        val = seriesData.getValue(row, true);
        // The first visible row seeds both min and max, so hidden leading rows never affect the
        // range.
        if (first)
        {
          setMin(val);
          setMax(val);
          first = false;
        }
        else
        {
          if (SortUtil.compare(val, getMin()) < 0)
            setMin(val);
          if (SortUtil.compare(val, getMax()) > 0)
            setMax(val);
        }
      }
    }
    
  }
  
  /**
   * Circular buffer holding the times, values and trend flags of the series.
   */
  private class SeriesData
  {
    /**
     * Parallel arrays are allocated on the first sample. `head` is the slot of the oldest sample
     * and `tail` is the next slot to write.
     */
    Object[] time;
    Object[] value;
    Object lastValue;
    Object firstDeltaValue;
    int[] trendFlags;
    int head = 0;
    int tail = 0;
    /**
     * Becomes true once `tail` first wraps; from then on the size stays at `maxSize`, and `head`
     * advances with every write.
     */
    boolean bufferWrapped = false;
    
    public int getSize()
    {
      // For example, with `maxSize` 3, two samples give `tail` 2 minus `head` 0, which is 2; after
      // the third sample the buffer has wrapped and the size is 3.
      if (!bufferWrapped)
        return getTail() - getHead();
      else
        return getMaxSize();
    }

    public Object getTime(int index)
    {
      if (time != null)
        return time[getAdjustedPosition(index)];
      else
        return null;
    }

    public Object getValue(int index, boolean checkForDelta)
    {
      if (value == null)
        return null;
      
      // Delta is the current value minus `getPreviousValue`, returned as a `BDouble`; a missing
      // previous value yields null.
      if (checkForDelta && getShowDelta() && getDeltaEnabled())
      {
        BNumber currentValue = (BNumber)value[getAdjustedPosition(index)];
        BNumber previousValue = (BNumber)getPreviousValue(index);
        if (previousValue == null)
          return null;
        return BDouble.make(currentValue.getNumeric() - previousValue.getNumeric());
      }
      else
        return value[getAdjustedPosition(index)];
    }

    public Object getLastValue()
    {
      return lastValue;
    }

    public int getTrendFlags(int index)
    {
      if (trendFlags != null)
        return trendFlags[getAdjustedPosition(index)];
      else
        return 0;
    }

    /**
     * Adds a sample to the buffer, overwriting the oldest one once the buffer is full.
     */
    public void addData(Object newTime, Object newValue, int newTrendFlags)
    {
      try
      {
        // The size is 0 only before the first sample, so the arrays are allocated once. With
        // `maxSize` 0 the write that follows throws, is caught below, and nothing is stored.
        if (getSize() == 0)
        {
          time = new Object[getMaxSize()];
          value = new Object[getMaxSize()];
          trendFlags = new int[getMaxSize()];
          firstDeltaValue = newValue;       
        }
        else
        {
          // TODO: Today the Chart deltas to the first visible point, but it should be the point
          // before the chart's start time (the actual prev value).
          firstDeltaValue = value[getAdjustedPosition(0)];
        }
        
        // Writes at `tail` before advancing, so `tail` always names the next free or oldest slot.
        time[getTail()] = newTime;
        value[getTail()] = newValue;
        trendFlags[getTail()] = newTrendFlags;
        lastValue = newValue;
        incrementHeadAndTail();
      }
      catch (Exception e)
      {
        // Any exception while storing is printed and swallowed, so the caller carries on as if the
        // sample had been added.
        e.printStackTrace();
      }
    }
    
    /**
     * Row 0 uses `firstDeltaValue`. A row that starts a range, or whose predecessor is hidden, is
     * paired with itself, which gives a delta of 0.
     */
    private Object getPreviousValue(int index)
    {
      if (value == null)
        return null;
      
      if (index == 0)
        return firstDeltaValue;// TODO: Prev point in time before start
      
      int i = index - 1;
      if (TrendFlags.isStart(getTrendFlags(index)) || TrendFlags.isHidden(getTrendFlags(i)) )
        return value[getAdjustedPosition(index)];// If prev point is hidden or if this is a start of range, return this point
      else 
        return value[getAdjustedPosition(i)];
    }

    private int getHead() { return head; }

    private int getTail() { return tail; }

    /**
     * Maps a logical row to an array slot. For example, with `maxSize` 3 and `head` 1, row 2 gives
     * position 3, which wraps to slot 0.
     */
    private int getAdjustedPosition(int index)
    {
      int position = 0;
      position = getHead() + index;
      if (position >= getMaxSize())
        position -= getMaxSize();
      return position;
    }

    /**
     * `head` stays at 0 until the buffer has wrapped, and afterwards advances in step with `tail`
     * so it keeps pointing at the oldest sample.
     */
    private void incrementHeadAndTail()
    {
      if (bufferWrapped)
      {
        head = getHead() + 1;
        if (head >= getMaxSize())
          head = 0;
      }
      
      tail = getTail() + 1;
      if (tail >= getMaxSize())
      {
        bufferWrapped = true;
        tail = 0;
      }
    }
  }
}
