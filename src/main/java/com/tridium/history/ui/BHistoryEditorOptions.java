package com.tridium.history.ui;

import javax.baja.history.BTrendFlags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * Options for the history editor, kept as Baja properties so they load and save with other UI
 * options. Defaults: a surrounding window of 2, a percent standard deviation of 200, the "avg"
 * rollup algorithm, quantize off, no excluded records, and excluded trend flags built from
 * outOfOrder.
 */
public class BHistoryEditorOptions
    extends BOptions
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "surroundingWindow"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>surroundingWindow</code> property.
   * @see #getSurroundingWindow
   * @see #setSurroundingWindow
   */
  public static final Property surroundingWindow = newProperty(0, 2,null);
/* ------------ Slot methods for 'surroundingWindow' property ------------ */
  
 
  /**
   * Get the <code>surroundingWindow</code> property.
   * @see #surroundingWindow
   */
  public int getSurroundingWindow() { return getInt(surroundingWindow); } 
  /**
   * Set the <code>surroundingWindow</code> property.
   * @see #surroundingWindow
   */
  public void setSurroundingWindow(int v) { setInt(surroundingWindow,v,null); }

////////////////////////////////////////////////////////////////
// Property "percentStdDev"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>percentStdDev</code> property.
   * @see #getPercentStdDev
   * @see #setPercentStdDev
   */
  public static final Property percentStdDev = newProperty(0, 200,null);
/* ------------ Slot methods for 'percentStdDev' property ------------ */
  
 
  /**
   * Get the <code>percentStdDev</code> property.
   * @see #percentStdDev
   */
  public float getPercentStdDev() { return getFloat(percentStdDev); } 
  /**
   * Set the <code>percentStdDev</code> property.
   * @see #percentStdDev
   */
  public void setPercentStdDev(float v) { setFloat(percentStdDev,v,null); }

////////////////////////////////////////////////////////////////
// Property "rollupAlgorithm"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>rollupAlgorithm</code> property.
   * @see #getRollupAlgorithm
   * @see #setRollupAlgorithm
   */
  public static final Property rollupAlgorithm = newProperty(0, "avg",null);
/* ------------ Slot methods for 'rollupAlgorithm' property ------------ */
  
 
  /**
   * Get the <code>rollupAlgorithm</code> property.
   * @see #rollupAlgorithm
   */
  public String getRollupAlgorithm() { return getString(rollupAlgorithm); } 
  /**
   * Set the <code>rollupAlgorithm</code> property.
   * @see #rollupAlgorithm
   */
  public void setRollupAlgorithm(String v) { setString(rollupAlgorithm,v,null); }

////////////////////////////////////////////////////////////////
// Property "quantize"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>quantize</code> property.
   * @see #getQuantize
   * @see #setQuantize
   */
  public static final Property quantize = newProperty(0, false,null);
/* ------------ Slot methods for 'quantize' property ------------ */
  
 
  /**
   * Get the <code>quantize</code> property.
   * @see #quantize
   */
  public boolean getQuantize() { return getBoolean(quantize); } 
  /**
   * Set the <code>quantize</code> property.
   * @see #quantize
   */
  public void setQuantize(boolean v) { setBoolean(quantize,v,null); }

////////////////////////////////////////////////////////////////
// Property "excludedRecords"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>excludedRecords</code> property.
   * @see #getExcludedRecords
   * @see #setExcludedRecords
   */
  public static final Property excludedRecords = newProperty(0, BTrendFlags.make(),null);
/* ------------ Slot methods for 'excludedRecords' property ------------ */
  
 
  /**
   * Get the <code>excludedRecords</code> property.
   * @see #excludedRecords
   */
  public BTrendFlags getExcludedRecords() { return (BTrendFlags)get(excludedRecords); } 
  /**
   * Set the <code>excludedRecords</code> property.
   * @see #excludedRecords
   */
  public void setExcludedRecords(BTrendFlags v) { set(excludedRecords,v,null); }

////////////////////////////////////////////////////////////////
// Property "excludedTrendFlags"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>excludedTrendFlags</code> property.
   * @see #getExcludedTrendFlags
   * @see #setExcludedTrendFlags
   */
  public static final Property excludedTrendFlags = newProperty(0, BTrendFlags.outOfOrder.set(4,true),null);
/* ------------ Slot methods for 'excludedTrendFlags' property ------------ */
  
 
  /**
   * Get the <code>excludedTrendFlags</code> property.
   * @see #excludedTrendFlags
   */
  public BTrendFlags getExcludedTrendFlags() { return (BTrendFlags)get(excludedTrendFlags); } 
  /**
   * Set the <code>excludedTrendFlags</code> property.
   * @see #excludedTrendFlags
   */
  public void setExcludedTrendFlags(BTrendFlags v) { set(excludedTrendFlags,v,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public Type getType() { return TYPE; }
  /**
   * The type that getType reports and that getDefault passes to load.
   */
  public static final Type TYPE = Sys.loadType(BHistoryEditorOptions.class);
  
  /**
   * Stays null until the first getDefault call fills it, and is never cleared afterwards.
   */
  private static BHistoryEditorOptions options;

  /**
   * Returns the shared options instance, loading it on first use.
   */
  public static BHistoryEditorOptions getDefault()
  {
    // The first call loads the options and caches them. Later calls return that same object, so a
    // setter called through it is seen by every later caller of getDefault.
    if(options == null)
    {
      // The cast holds because the load is keyed by this class's own type.
      options = (BHistoryEditorOptions) load(BHistoryEditorOptions.TYPE);
    }
    return options;
  }
}
