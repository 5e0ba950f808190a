/*
 * Marks a control point that has a history with a marker tag. The parent class calls makeTag only
 * when it finds a history id, so the id itself is not used here.
 */
package com.tridium.tagdictionary.tag;

import javax.baja.data.BIDataValue;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

@NiagaraType
public class BHistoryMarkerTag extends BAbstractHistoryTag {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryMarkerTag.class);

  @Override
  protected Tag makeTag(Id tagId, BHistoryId historyId)
  {
    return new Tag(tagId, BMarker.MARKER);
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default matches the marker value that makeTag produces.
    return BMarker.MARKER;
  }
}
