/*
 * Stores a numeric trend record's value as a full 64-bit double. Reading and writing must stay
 * symmetric so that stored records read back unchanged.
 */
package com.tridium.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Numeric trend record which stores its value as a 64-bit double.
 *
 */
public class BNumeric64BitTrendRecord
  extends BNumericTrendRecord
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumeric64BitTrendRecord.class);


////////////////////////////////////////////////////////////////
// TrendRecord
////////////////////////////////////////////////////////////////

  @Override
  protected void doReadTrend(DataInput in) throws IOException
  {
    // Reads exactly the eight bytes that writeDouble produces in doWriteTrend.
    setValue(in.readDouble());
  }

  @Override
  protected void doWriteTrend(DataOutput out) throws IOException
  {
    out.writeDouble(getValue());
  }
}
