/*
 * Frozen enum of the five Box record kinds, with ordinals 0 to 4, and request as its default. The
 * two make methods look up instances by ordinal or by tag through the range shared by the
 * instances.
 */
package com.tridium.box;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxRecordType defines the type of a Box data record.
 *
 */
public final class BBoxRecordType
  extends BFrozenEnum
{
  /**
   * These constants are the ordinals passed to the private constructor, so make(REQUEST) returns
   * the request instance.
   */
  public static final int REQUEST = 0;
  public static final int RESPONSE = 1;
  public static final int ERROR = 2;
  public static final int STATUS = 3;
  public static final int UNSOLICITED = 4;

  public static final BBoxRecordType request = new BBoxRecordType(REQUEST);
  public static final BBoxRecordType response = new BBoxRecordType(RESPONSE);
  public static final BBoxRecordType error = new BBoxRecordType(ERROR);
  public static final BBoxRecordType status = new BBoxRecordType(STATUS);
  public static final BBoxRecordType unsolicited = new BBoxRecordType(UNSOLICITED);

  public static BBoxRecordType make(int ordinal)
  {
    // The lookup goes through the range of the request instance, which covers all five values.
    return (BBoxRecordType)request.getRange().get(ordinal, false);
  }

  public static BBoxRecordType make(String tag)
  {
    return (BBoxRecordType)request.getRange().get(tag);
  }

  private BBoxRecordType(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxRecordType.class);

  /**
   * The same instance as request, not a separate value.
   */
  public static final BBoxRecordType DEFAULT = request;
}
