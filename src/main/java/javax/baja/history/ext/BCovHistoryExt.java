/*
 * Base for change-of-value histories, which write a record only when a point's output differs from
 * the last value stored. pointChanged compares each new output with a private copy of the last
 * recorded value through isChange, and calls the subclass's writeRecord only on a difference.
 * activated and deactivated always write a record and reset that copy. The copy is created on
 * first use and then updated in place, so later comparisons use it as the baseline.
 */
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Change of value history collects samples if the point value changes.
 *
 */
public abstract class BCovHistoryExt 
  extends BHistoryExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /** Type for BCovHistoryExt */
  public static final Type TYPE = Sys.loadType(BCovHistoryExt.class);
  

////////////////////////////////////////////////////////////////
// Value Overrides
////////////////////////////////////////////////////////////////
  
  public void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
    // The first call makes a copy. Later calls overwrite the existing copy with copyFrom instead
    // of allocating a new one.
    if (lastValue == null)
      lastValue = (BStatusValue)value.newCopy(true);
    else
      lastValue.copyFrom(value);
    // Activation writes a record even if the value equals the previous one, which marks the start
    // of the active period.
    writeRecord(currentTime, value);
  }
  
  public void deactivated(BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
    if (lastValue == null)
      lastValue = (BStatusValue)value.newCopy(true);
    else
      lastValue.copyFrom(value);
    writeRecord(currentTime, value);
  }
  
  public final void pointChanged(BAbsTime timestamp, BStatusValue out) 
    throws IOException
  {
    // With nothing yet to compare against, the first output is always recorded.
    if (lastValue == null)
    {
      lastValue = (BStatusValue)out.newCopy(true);
      writeRecord(timestamp, out);
    }
    else
    {
      // If the stored value and the new output are equivalent, nothing is written and the baseline
      // stays the same. A changed value is written and becomes the new baseline.
      if (isChange(lastValue, out))
      {
        lastValue.copyFrom(out);
        writeRecord(timestamp, out);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Write Record
////////////////////////////////////////////////////////////////

  protected abstract void writeRecord(BAbsTime timestamp, BStatusValue out) throws IOException;

////////////////////////////////////////////////////////////////
// Change Logic
////////////////////////////////////////////////////////////////

  /** 
   * Return true if the value has changed between old and new.  By default
   * this is implemented as !equivalent().
   */
  protected boolean isChange(BStatusValue oldValue, BStatusValue newValue)
  {
    // Subclasses can override this to change which outputs pointChanged records.
    return !oldValue.equivalent(newValue);
  }
  

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BStatusValue lastValue;
}
