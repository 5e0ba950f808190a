/*
 * Tags a control point with its history id as a string. The parent class finds the id and calls
 * makeTag only when one exists.
 */
package com.tridium.tagdictionary.tag;

import javax.baja.data.BIDataValue;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

@NiagaraType
public class BHistoryIdTag extends BAbstractHistoryTag
{
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryIdTag.class);

//endregion Type

//region Abstract methods

  @Override
  protected Tag makeTag(Id tagId, BHistoryId historyId)
  {
    // The history id's text form becomes the tag value.
    return new Tag(tagId, BString.make(historyId.toString()));
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is the text form of the null history id, which keeps the same string type.
    return BString.make(BHistoryId.NULL.toString());
  }

//endregion Abstract methods
}
