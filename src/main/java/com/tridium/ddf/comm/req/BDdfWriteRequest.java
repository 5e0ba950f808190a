package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.defaultComm.DdfDefaultCommLexicon;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfWriteParams;
import com.tridium.ddf.point.BDdfProxyExt;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfWriteRequest
 *
 */
public abstract class BDdfWriteRequest 
  extends BDdfRequest
  implements BIDdfWriteRequest
{

  public BDdfWriteRequest ()
  {
  }

  public BDdfWriteRequest(BRelTime responseTimeout, int maxRetryCount,
      BDdfIdParams deviceId, BIDdfWriteParams writeParams)
  {
    super(responseTimeout, maxRetryCount, deviceId);
    // Stores a copy of the write parameters; writeParams must be a BDdfIdParams or the cast
    // throws.
    setWriteParameters((BDdfIdParams)((BDdfIdParams)writeParams).newCopy());
  }
  
  public BDdfWriteRequest(BRelTime responseTimeout, int maxRetryCount,
      BDdfProxyExt ddfProxyExt)
  {
    // Delegates with the proxy's device id and write parameters, then registers the proxy to
    // receive writeOk or writeFail.
    this(responseTimeout, maxRetryCount, ddfProxyExt.getDdfDevice().getDeviceId(),
      (BIDdfWriteParams)ddfProxyExt.getWriteParameters());
    setWritableSource(new IDdfWritable[] { ddfProxyExt } );
  }

  public BDdfWriteRequest(BDdfIdParams deviceId, BIDdfWriteParams writeParams)
  {
    super(deviceId);
    setWriteParameters((BDdfIdParams)((BDdfIdParams)writeParams).newCopy());
  }
  
  public BDdfWriteRequest(BDdfProxyExt ddfProxyExt)
  {
    this(ddfProxyExt.getDdfDevice().getDeviceId(),
        (BIDdfWriteParams)ddfProxyExt.getWriteParameters());
    setWritableSource(new IDdfWritable[] { ddfProxyExt } );
  }

  /**
   * Groupable only when the write parameters have at least one property; with zero it returns
   * false.
   */
  public boolean isGroupable()
  {
    return (getWriteParameters().getPropertiesArray().length > 0);
  }
  
  ////////////////////////////////////////////////////////////////
  // BIDdfWriteRequest
  ////////////////////////////////////////////////////////////////
  public boolean getAutoWriteOk()
  {
    // All four auto-write flags are fixed at true here.
    return true;
  }
  public boolean getAutoWriteOkLate()
  {
    return true;
  }
  public boolean getAutoWriteFailOnTimeout()
  {
    return true;
  }
  public boolean getAutoWriteFailOnError()
  {
    return true;
  }
  
  public IDdfWritable[] getWritableSource()
  {
    return writableSource;
  }

  /**
   * The components that want to be told about the write when the operation is complete.
   * @param writeableSource The components to tell about the write.
   */
  public void setWritableSource(IDdfWritable[] writeableSource)
  {
    // The array is kept as given, not copied.
    this.writableSource = writeableSource;
  }

  public BDdfIdParams getWriteParameters() { return (BDdfIdParams)get(writeParameters); }

  /**
   * Set the value of the 'writeParameters' property.
   */
  public void setWriteParameters(BDdfIdParams v) { set(writeParameters, v, null); }
  
  /**
   * Slot for the 'writeParameters' property.
   * @see #getWriteParameters
   * @see #setWriteParameters
   */
  public static final Property writeParameters = newProperty(0, new BDdfIdParams(), null);
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfWriteRequest.class);

  ////////////////////////////////////////////////////////////////
  // Raw value conversion
  ////////////////////////////////////////////////////////////////
  
  protected double getRawValue(IDdfWritable ddfWritable)
  {
    // First, try the current write value. If it is a numeric, enum, or
    // boolean type, we know what to do with it. Enums are converted to
    // their ordinal and booleans to 1.0 or 0.0
    BStatusValue writeValue  = ddfWritable.getWriteValue();
    // Checks run in the order numeric, enum, boolean, then string; a status type matching none of
    // these falls through to the final throw.
    if (writeValue instanceof BStatusNumeric)
    {
      return ((BStatusNumeric)writeValue).getNumeric();
    }
    else if (writeValue instanceof BStatusEnum)
    {
      // Enums send their ordinal rather than the tag text; ordinal 2 gives 2.0.
      return ((BStatusEnum)writeValue).getEnum().getOrdinal();
    }
    else if (writeValue instanceof BStatusBoolean)
    {
      return (((BStatusBoolean)writeValue).getBoolean() ? 1.0 : 0.0);
    }
    // if it is a string
    else if (writeValue instanceof BStatusString)
    {
      // try a double, then an integer, an enum tag and a boolean text
      String s = ((BStatusString)writeValue).getValue();
      // Order matters: any text Double.parseDouble accepts, such as "12.5" or "-3", is taken
      // before the radix facet is consulted.
      try
      {
        return Double.parseDouble(s);
      }
      catch(NumberFormatException nfe1)
      {
        // try an int
        try
        {
          // get the radix first if provided to see if it is a hex value
          // we don't want to use Integer.parseInt because of negative
          // hex numbers being returned as negative instead of unsigned value
          int radix = ddfWritable.getFacets().
                                    geti("radix", 10);
          // With radix facet 16, "FF" gives 255.0 and "FFFFFFFF" gives 4294967295.0; with no radix
          // facet the radix is 10.
          return Long.parseLong(s, radix);
        }
        catch(NumberFormatException nfe2)
        {
          // might be an enum, try to parse and return the value
          BEnumRange range = (BEnumRange)ddfWritable.getFacets().
                                      get("range", null);
          // A range facet that is present must be a BEnumRange, or the cast above throws; with no
          // range, the tag step is skipped.
          if (range != null)
          {
            try
            {
              int ordinal = range.tagToOrdinal(s);
              // The tag's ordinal is returned widened to double; a tag with ordinal 3 gives 3.0.
              return ordinal;
            }
            catch (InvalidEnumException iee1)
            {
              // not a tag of the range, try a boolean next
            }
          }

          // might be a boolean, convert back to a number
          String trueValue = ddfWritable.getFacets().
                                      gets("trueText", "True");
          // The match is exact and case-sensitive against the facet texts, which default to "True"
          // and "False", so "true" in lower case matches neither default.
          if (s.equals(trueValue))
          {
            return 1;
          }
          String falseValue = ddfWritable.getFacets().
                                      gets("falseText", "False");
          if (s.equals(falseValue))
          {
            return 0;
          }
          // else throw the exception
          throw new BajaRuntimeException(DdfDefaultCommLexicon.
            unsupportedStringFormat(
                ddfWritable.toString(), s));
        }
      }
    }
    // Reached for any write value type other than the four above; the message names the given
    // writable and its write value.
    throw new BajaRuntimeException(DdfDefaultCommLexicon.
                      unsupportedStringFormat(ddfWritable.toString(), 
                          ddfWritable.getWriteValue().toString()));
  }
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private IDdfWritable[] writableSource = null;

}
