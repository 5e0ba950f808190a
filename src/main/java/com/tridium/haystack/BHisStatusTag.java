/*
 * Computes the Haystack hisStatus tag for a control point from its first history extension. The
 * extension's status maps to disabled, fault or down. Otherwise the result is "pending" or "ok",
 * depending on whether a last record exists. Points without a history extension get no tag.
 * getDefaultValue reports "unknown".
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Haystack hisStatus tag.
 */
@NiagaraType
@NiagaraProperty(
  name="validity",
  type="BTagRuleCondition",
  defaultValue="new BIsTypeCondition(BControlPoint.TYPE)",
  override=true
)
public class BHisStatusTag extends BTagInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHisStatusTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BControlPoint )
    {
      // Get matching history ext and status to determine appropriate hisStatus tag value
      SlotCursor<Property> c = ((BControlPoint)entity).getProperties();
      // Only the first history extension found among the point's properties is consulted.
      if( c.next(BHistoryExt.class) )
      {
        BHistoryExt ext = (BHistoryExt)c.get();
        BStatus status = ext.getStatus();
        if( !status.isOk() ) // treat stale as ok
        {
          // The checks run in order and the first match wins, so a status that is both disabled
          // and faulted yields "disabled". A non-ok status matching none of the three continues to
          // the record check below.
          if( status.isDisabled() )
            return new Tag(getTagId(), DISABLED);
          else if( status.isFault() )
            return new Tag(getTagId(), FAULT);
          else if( status.isDown() )
            return new Tag(getTagId(), DOWN);
        }
        // Both a missing record and a record reporting itself null count as no data yet, giving
        // "pending". Any other record gives "ok".
        if( (ext.getLastRecord() == null) || ext.getLastRecord().isNull() )
          return new Tag(getTagId(), PENDING);
        else
          return new Tag(getTagId(), OK);
      }
    }
    // This line is reached for entities that are not control points and for points that carry no
    // history extension.
    return null;
  }

  @Override
  public BIDataValue getDefaultValue() { return UNKNOWN; }

// region HistoryStatusValues

  private static final BString OK = BString.make("ok");
  private static final BString FAULT = BString.make("fault");
  private static final BString DOWN = BString.make("down");
  private static final BString DISABLED = BString.make("disabled");
  private static final BString UNKNOWN = BString.make("unknown");
  private static final BString PENDING = BString.make("pending");
  private static final BString SYNCING = BString.make("syncing");

// endregion HistoryStatusValues

//region Properties

  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);

//endregion Properties
}
