/*
 * Feeds values of the bound object into a live history chart editor, tagged with a fixed series
 * index. With a nonzero sample rate, bound schedules the sample action periodically, and doSample
 * forwards the current value only when the chart's current time is past the series' last time plus
 * the rate. With a zero rate it switches to change-of-value mode, and valueChanged forwards every
 * change. unbound cancels any timer, and null or non-value objects are dropped before reaching the
 * editor.
 */
package com.tridium.history.ui.chart;

import javax.baja.chart.Series;
import javax.baja.chart.binding.BChartBinding;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLiveValueChartBinding binds to queries a live 
 * query and then hands the result to the chart to display. 
 * Query types include COV and Sampling.  This chart handles
 * single value data points.
 */
public class BLiveValueChartBinding
  extends BChartBinding
{
///////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////

  public static final Action sample = newAction(4, null);
  public void sample() { invoke(sample, null, null); }
  public void doSample()
  {
    // All three times must exist; with a rate of 5000 ms and a last time of 10:00:00, a current
    // time of 10:00:06 samples while 10:00:04 skips.
    if( historyChart != null &&
        historyChart.getCurrentTime() != null &&
        historyChart.getLastTime(index) != null &&
        historyChart.getCurrentTime().isAfter(((BAbsTime)historyChart.getLastTime(index)).add(BRelTime.make(sampleRate))))
      {
        BObject value = get();
        getSample(value);
      } 
   }
///////////////////////////////////////////////////////////////
// Serialization
///////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLiveValueChartBinding.class);
  
  private BLiveHistoryChartEditor historyChart;
  private Clock.Ticket ticket;
  private int index;
  private long sampleRate;

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////
  /**
   * Zero arg constructor should not be used.
   */
  public BLiveValueChartBinding()
  {
    // Every instance must carry an editor, a rate and an index, so only the three-argument
    // constructor may be used.
    throw new UnsupportedOperationException();
  }  
  
  public BLiveValueChartBinding(BLiveHistoryChartEditor historyChart, long sampleRate, int index)
  {
    this.historyChart = historyChart;
    this.index = index;
    this.sampleRate = sampleRate;
  }
  
  public Series createSeries()
  {
    return null;
  }
 
  @Override
  protected void bound()
  {
    super.bound();
    // sample periodically, or on change of value when there is no sample rate
    if (sampleRate != 0) ticket = Clock.schedulePeriodically(this, BRelTime.make(sampleRate), sample, null);     
    else cov = true;
  }
 
  @Override
  protected void unbound()
  {
    // In change-of-value mode no ticket was scheduled, so there is nothing to cancel.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
    super.unbound();
  }

///////////////////////////////////////////////////////////////
// Callbacks
///////////////////////////////////////////////////////////////

  @Override
  protected void valueChanged()
  {
    if(cov)
    {
      BObject value = get();
      getSample(value);
    }
  }
  
  /**
   * Both the periodic sample path and valueChanged end here; the lock keeps their calls into the
   * editor from overlapping.
   */
  private synchronized void getSample(BObject value)
  { 
    if (value == null) return;
    if (value.isValue() == false) return;
    if (historyChart != null) historyChart.valueChanged(value, index);
  }
  
///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////  
  private boolean cov = false;
}
