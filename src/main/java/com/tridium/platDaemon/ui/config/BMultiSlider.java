package com.tridium.platDaemon.ui.config;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.SliderTheme;
import com.tridium.ui.theme.Theme;

import java.text.NumberFormat;

import javax.baja.gx.Graphics;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BDouble;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BSlider;
import javax.baja.ui.event.BMouseEvent;

/**
 * Implements a multi-valued slider widget.
 * 
 */
@NiagaraType( 
)
@NiagaraProperties( 
  {    
    // thumbCount is the number of thumb values; the three vectors are kept with one entry per
    // thumb.
    @NiagaraProperty(     
      name = "thumbCount",     
      type = "int",
      defaultValue = "1"   
    )
  , @NiagaraProperty(   
      name = "thumbValues",   
      type = "BVector",
      defaultValue = "new BVector()"   
    )
  , @NiagaraProperty(   
      name = "minimumThumbValues",   
      type = "BVector",
      defaultValue = "new BVector()"   
    )
  , @NiagaraProperty(   
      name = "maximumThumbValues",   
      type = "BVector",
      defaultValue = "new BVector()"   
    )    
  }
)
@NiagaraTopic( 
  name = "valuesModified", 
  eventType = "BMultiSliderEvent" 
)
public class BMultiSlider
  extends BSlider
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.config.BMultiSlider(2342419011)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "thumbCount"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code thumbCount} property.
   * @see #getThumbCount
   * @see #setThumbCount
   */
  public static final Property thumbCount = newProperty(0, 1, null);
  
  /**
   * Get the {@code thumbCount} property.
   * @see #thumbCount
   */
  public int getThumbCount() { return getInt(thumbCount); }
  
  /**
   * Set the {@code thumbCount} property.
   * @see #thumbCount
   */
  public void setThumbCount(int v) { setInt(thumbCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "thumbValues"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code thumbValues} property.
   * @see #getThumbValues
   * @see #setThumbValues
   */
  public static final Property thumbValues = newProperty(0, new BVector(), null);
  
  /**
   * Get the {@code thumbValues} property.
   * @see #thumbValues
   */
  public BVector getThumbValues() { return (BVector)get(thumbValues); }
  
  /**
   * Set the {@code thumbValues} property.
   * @see #thumbValues
   */
  public void setThumbValues(BVector v) { set(thumbValues, v, null); }

////////////////////////////////////////////////////////////////
// Property "minimumThumbValues"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code minimumThumbValues} property.
   * @see #getMinimumThumbValues
   * @see #setMinimumThumbValues
   */
  public static final Property minimumThumbValues = newProperty(0, new BVector(), null);
  
  /**
   * Get the {@code minimumThumbValues} property.
   * @see #minimumThumbValues
   */
  public BVector getMinimumThumbValues() { return (BVector)get(minimumThumbValues); }
  
  /**
   * Set the {@code minimumThumbValues} property.
   * @see #minimumThumbValues
   */
  public void setMinimumThumbValues(BVector v) { set(minimumThumbValues, v, null); }

////////////////////////////////////////////////////////////////
// Property "maximumThumbValues"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maximumThumbValues} property.
   * @see #getMaximumThumbValues
   * @see #setMaximumThumbValues
   */
  public static final Property maximumThumbValues = newProperty(0, new BVector(), null);
  
  /**
   * Get the {@code maximumThumbValues} property.
   * @see #maximumThumbValues
   */
  public BVector getMaximumThumbValues() { return (BVector)get(maximumThumbValues); }
  
  /**
   * Set the {@code maximumThumbValues} property.
   * @see #maximumThumbValues
   */
  public void setMaximumThumbValues(BVector v) { set(maximumThumbValues, v, null); }

////////////////////////////////////////////////////////////////
// Topic "valuesModified"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code valuesModified} topic.
   * @see #fireValuesModified
   */
  public static final Topic valuesModified = newTopic(0, null);
  
  /**
   * Fire an event for the {@code valuesModified} topic.
   * @see #valuesModified
   */
  public void fireValuesModified(BMultiSliderEvent event) { fire(valuesModified, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type for this class */
  public static final Type TYPE = Sys.loadType(BMultiSlider.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  public BMultiSlider()
  {
  }

  /**
   * Constructs a new slider with the given minimum, maximum, 
   * increment and thumb values.  <code>value</code> will be initialized
   * to <code>min</code>.
   * 
   * @param min The minimum value of this slider.
   * @param max The maximum value of this slider.
   * @param inc The increment value of this slider.
   * @param thumbValues The initial values of the thumbs.
   * @param minimumThumbValues The minimum value of each thumb.
   * @param maximumThumbValues The maximum value of each thumb.
   */
  public BMultiSlider(double min, double max, double inc, double[] thumbValues, double[] minimumThumbValues, double[] maximumThumbValues)
  {
    // Make sure no values are less than zero
    if (min < 0 || max < 0)
      throw new BajaRuntimeException("Negative values disallowed for BMultiSlider");
      
    // Thumb values are segment lengths, not positions; each thumb is drawn at min plus the sum of
    // the values before it.
    setMin(min);
    setMax(max);
    setIncrement(inc);
    setValue(min);
    // thumbCount follows the length of thumbValues; the min and max arrays must have at least that
    // many entries or the copies below overflow.
    setThumbCount(thumbValues.length);
    
    // Sum of all thumb values, checked against max below.
    double total = 0;

    BVector minValues = new BVector();
    for(int i = 0; i < minimumThumbValues.length; i++)
      minValues.add("minThumb" + i, BDouble.make(minimumThumbValues[i]));
    setMinimumThumbValues(minValues);
    
    // Cached as plain arrays so mouseDragged can bound each thumb without walking the vector on
    // every event.
    thumbMinimumValuesAsArray = new double[getThumbCount()];
    int idx = 0;
    SlotCursor<Property> c = getMinimumThumbValues().getProperties();
    // Only BDouble slots are read, in insertion order, so the array index matches thumb i.
    while(c.next(BDouble.class))
      thumbMinimumValuesAsArray[idx++] = ((BDouble)c.get()).getDouble();
    
    BVector maxValues = new BVector();
    for(int i = 0; i < maximumThumbValues.length; i++)
      maxValues.add("maxThumb" + i, BDouble.make(maximumThumbValues[i]));
    setMaximumThumbValues(maxValues);
    
    thumbMaximumValuesAsArray = new double[getThumbCount()];
    idx = 0;
    c = getMaximumThumbValues().getProperties();
    while(c.next(BDouble.class))
      thumbMaximumValuesAsArray[idx++] = ((BDouble)c.get()).getDouble();
    
    BVector values = new BVector();
    for(int i = 0; i < thumbValues.length; i++)
    {
      // Every thumb must lie in 0..max and be a whole number of increments; with inc 5, a value of
      // 12 fails since 12/5 leaves 0.4.
      if (thumbValues[i] < 0)
        throw new BajaRuntimeException("Invalid thumb value: " + thumbValues[i] + ", must be >= 0");
      if (max < thumbValues[i])
        throw new BajaRuntimeException("Invalid thumb value: " + thumbValues[i] + " with max: " + max);
      if (((thumbValues[i] / inc) % 1) != 0)
        throw new BajaRuntimeException("Thumb value not evenly divisible by increment");
      values.add("thumb" + i, BDouble.make(thumbValues[i]));
      total += thumbValues[i]; 
    }
    
    // Make sure no invalid thumb values
    if (total > max)
      throw new BajaRuntimeException("Invalid thumb value total: " + total + " with max: " + max);
    
    // Set last, so nothing is stored if any check above throws.
    setThumbValues(values);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Rendering
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Paint the slider.
   */
  public void paint(Graphics g)
  {
    // Get the current theme
    SliderTheme theme = Theme.slider();
    
    // Paint the slider's track
    theme.paintTrack(g, this, track);
    
    // Get the thumb values out of the BVector
    double[] thumbValuesAsArray = new double[getThumbCount()];
    // Same vector-to-array walk as in the constructor; slot order gives thumb order.
    int idx = 0;
    SlotCursor<Property> c = getThumbValues().getProperties();
    while(c.next(BDouble.class))
      thumbValuesAsArray[idx++] = ((BDouble)c.get()).getDouble();
    
    // Paint the thumb above the slider's track
    double absPosition = getMin();
    // Don't need to paint the last thumb, hence the -1
    for(idx = 0; idx < getThumbCount() - 1; idx++)
    {
      // Values accumulate: with values 10, 20, 70 the thumbs sit at min+10 and min+30.
      absPosition += thumbValuesAsArray[idx];
      
      // Compute the x and y positions of the thumb
      int pos = (int) (((absPosition - getMin()) / realSize) * viewSize);
      // Vertical sliders grow upward, so pixel position is flipped from the bottom.
      if (!isHorizontal()) pos = (int) (viewSize - pos);
      
      // Set the bounds on the thumb
      if (isHorizontal())
        thumb.set(pos, 0, thumb.width, thumb.height);
      else
        thumb.set(0, pos, thumb.width, thumb.height);
  
      // Draw the thumb
      theme.paintThumb(g, this, thumb);
    }    
  }

  // Stay null with the no-arg constructor until mouseDragged fills them from the vectors.
  private double[] thumbMaximumValuesAsArray = null;
  private double[] thumbMinimumValuesAsArray = null;
  
  //////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Handle mouse dragged events on the multi-slider. 
   */
  public void mouseDragged(BMouseEvent event)
  {
    // Get the x/y position as a value from 0 to viewSize
    double viewPos = isHorizontal() ?
                       event.getX() - thumbPoint :
                       getHeight() - event.getY() - thumbPoint;
    
    // Bound the range
    if (viewPos < 0)        viewPos = 0;
    // Clamping to 0..viewSize keeps newValue within the slider's range, measured from min.
    if (viewPos > viewSize) viewPos = viewSize;
    
    // Translate to a new multislider value
    double newValue = (viewPos / viewSize) * realSize;
    // Pixels per value unit; divides a thumb's pixel half-size into value units below.
    double pixelSizeToRealSizeRatio = viewSize / realSize;
    
    // Get the thumb values out of the BVector into an array
    double[] thumbValuesAsArray = new double[getThumbCount()];
    int idx = 0;
    SlotCursor<Property> c = getThumbValues().getProperties();
    while(c.next(BDouble.class))
      thumbValuesAsArray[idx++] = ((BDouble)c.get()).getDouble();
    
    // Run through the thumbs, determine if we are "close" to one of them
    double thumbValuesSum = 0;
    // Don't need to check the last thumb, hence the -1
    for(idx = 0; idx < thumbValuesAsArray.length - 1; idx++)
    {
      // thumbValuesSum is the position of boundary idx, relative to min.
      thumbValuesSum += thumbValuesAsArray[idx];
      
      double currentThumbLowerBoundary;
      double currentThumbUpperBoundary; 
      if (isHorizontal())
      {
        // Thumb half-width in value units; with viewSize 200, realSize 100 and width 10, that is
        // 2.5 units each side.
        currentThumbLowerBoundary = thumbValuesSum - ((thumb.width / 2f) / pixelSizeToRealSizeRatio);
        currentThumbUpperBoundary = thumbValuesSum + ((thumb.width / 2f) / pixelSizeToRealSizeRatio);
      }
      else
      {
        currentThumbLowerBoundary = thumbValuesSum - ((thumb.height / 2f) / pixelSizeToRealSizeRatio);
        currentThumbUpperBoundary = thumbValuesSum + ((thumb.height / 2f) / pixelSizeToRealSizeRatio);
      }
      
      // Check if the new mouse position is within the boundaries of the current thumb
      if (newValue >= (currentThumbLowerBoundary - 5) &&  newValue <= (currentThumbUpperBoundary + 5))
        break;
      
      // If the new mouse position is less than the position of the current thumb,
      // then there is no possibility that a later thumb will be eligible
      if (newValue < thumbValuesSum)
        return;
    }
    
    // If after going through the thumbs, we did not find one that we are close to, return
    if (idx >= (thumbValuesAsArray.length - 1))
      return;
        
    // Round the value for the increment
    double inc = getIncrement();
    // Snaps to the nearest increment: with inc 5, 13 becomes 15 and 12 becomes 10.
    double temp = newValue % inc;
    if (temp > (inc/2))
      newValue = (newValue - temp) + inc;
    else
      newValue = (newValue - temp);
      
    // Get the current value of the current thumb
    double currentValueOfThumb = thumbValuesAsArray[idx];
    
    // Turns the absolute position back into a segment length for thumb idx.
    double sumOfAllThumbsBefore = 0;
    for(int i = 0; i < idx; i++)
      sumOfAllThumbsBefore += thumbValuesAsArray[i];
    
    // Subtract out all of the thumbs before this one 
    // so that we are dealing with the "new" value of the thumb
    newValue -= sumOfAllThumbsBefore;
    
    // This is the change this operation is doing to the current thumb
    double changeResult = currentValueOfThumb - newValue;
    
    double newThumbValue = newValue;
    double newThumbValueOfNext = thumbValuesAsArray[idx + 1] + changeResult;
    
    if (thumbMinimumValuesAsArray == null)
      thumbMinimumValuesAsArray = vectorToArray(getMinimumThumbValues());
    if (thumbMaximumValuesAsArray == null)
      thumbMaximumValuesAsArray = vectorToArray(getMaximumThumbValues());
    
    // As we are just messing with two thumbs, only check those two
    if (newThumbValue < thumbMinimumValuesAsArray[idx] ||
        newThumbValueOfNext < thumbMinimumValuesAsArray[idx + 1])
      return;
    
    if (newThumbValue > thumbMaximumValuesAsArray[idx] ||
        newThumbValueOfNext > thumbMaximumValuesAsArray[idx + 1])
        return;
    
    // Change thumb i and i + 1
    thumbValuesAsArray[idx] = newThumbValue;
    thumbValuesAsArray[idx + 1] = newThumbValueOfNext;
    // The base value mirrors the first segment.
    setValue(thumbValuesAsArray[0]);
    
    // Write the new values back into the BVector
    BVector values = new BVector();
    // A new vector is built and set so the property change is reported, not an in-place edit.
    for(int i = 0; i < thumbValuesAsArray.length; i++)
      values.add("thumb" + i, BDouble.make(thumbValuesAsArray[i]));
    setThumbValues(values);
    
    // Fire the valuesModified topic
    fireValuesModified(new BMultiSliderEvent(BMultiSliderEvent.VALUES_CHANGED, this, thumbValuesAsArray));
    
    // Repaint the widget
    repaint();
      
    // The bubble shows the moved thumb's new length, rounded to a whole number.
    String s = valueToString(newValue);
    UiEnv.get().updateBubbleHelp(this, event.getX(), event.getY() + 24, s);
  }    

  private double[] vectorToArray(BVector v)
  {
    double[] result = new double[getThumbCount()];
    int i = 0;
    SlotCursor<Property> c = v.getProperties();
    while(c.next(BDouble.class))
      result[i++] = ((BDouble)c.get()).getDouble();
    return result;
  }

  private String valueToString(double v)
  {
    // Locale-dependent formatting, so grouping separators follow the user's locale.
    NumberFormat format =  NumberFormat.getInstance();
    format.setMaximumFractionDigits(0);
    return format.format(v);
  }  
}
