/*
 * Shared helper that turns a status value into a tag: a null status becomes the string "null",
 * data values pass through as they are, and any other value becomes its toString(null) text.
 */
package com.tridium.haystack;

import javax.baja.data.BIDataValue;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

public final class HaystackUtil
{
  private HaystackUtil()
  {
  }

  private static final BString NULL_STRING = BString.make("null");

  public static Tag makeTagForStatusValue(Id tagId, BStatusValue statusValue)
  {
    if (statusValue.getStatus().isNull())
    {
      return new Tag(tagId, NULL_STRING);
    }
    BValue value = statusValue.getValueValue();
    if (value instanceof BIDataValue)
    {
      return new Tag(tagId, (BIDataValue) value);
    }
    else
    {
      // Non-data values cannot be tag values directly, so their text form is wrapped in a string.
      return new Tag(tagId, BString.make(value.toString(null)));
    }
  }
}
