/*
 * Marks control points that drive output. getTag adds a marker tag to a control point that is
 * writable and has a non-null proxy extension, and returns null for anything else. The validity
 * property defaults to a BControlPoint type condition and carries no read-only flag.
 */
package com.tridium.tagdictionary.tag;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BMarker;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BControlPoint.TYPE)",
  override = true
)
public class BOutputTag extends BTagInfo
{

  //////////////////////////////////////////////////////////////////////////
  // Property "validity"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    // Both instanceof tests run before the cast. A writable point whose proxy extension is null is
    // not counted as an output, so points without a proxy extension get no tag.
    boolean isOutput = entity instanceof BControlPoint &&
      entity instanceof BIWritablePoint &&
      !((BControlPoint) entity).getProxyExt().isNull();
    return isOutput ? new Tag(getTagId(), BMarker.MARKER) : null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is the same marker that getTag attaches.
    return BMarker.MARKER;
  }

}
