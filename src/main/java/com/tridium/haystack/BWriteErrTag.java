/*
 * Supplies a tag holding the fault cause text of a writable control point's driver proxy
 * extension, trimmed, or the default string when no usable cause exists.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Tag that includes point fault cause string (where available) as its hsStr value
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BIWritablePoint.TYPE)",
  override = true
)

public class BWriteErrTag extends BTagInfo
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*@ The validity property. @*/
  @SuppressWarnings("unused")
  public static final Property validity = newProperty(0, new BIsTypeCondition(BIWritablePoint.TYPE), null);

////////////////////////////////////////////////////////////////
// Override
////////////////////////////////////////////////////////////////

  @Override
  public Tag getTag(Entity entity)
  {
    // Both checks are needed: the writable interface qualifies the point for this tag, while the
    // control point class provides getProxyExt. Any other entity gets null, meaning no tag.
    if (entity instanceof BIWritablePoint && entity instanceof BControlPoint)
    {
      BControlPoint point = (BControlPoint) entity;
      BAbstractProxyExt proxExt = point.getProxyExt();
      // Only a BProxyExt offers getFaultCause; points with any other proxy extension fall through
      // to the default value.
      if (proxExt instanceof BProxyExt)
      {
        String faultCause = ((BProxyExt) proxExt).getFaultCause();
        if (faultCause != null)
        {
          // Trimming makes a whitespace-only cause count as absent, for example "  " becomes ""
          // and the tag falls back to the default string.
          faultCause = faultCause.trim();
          if (!faultCause.isEmpty())
          {
            return new Tag(getTagId(), BString.make(faultCause));
          }
        }
      }

      // A writable point without a fault cause still gets the tag, just with the default string
      // rather than no tag at all.
      return new Tag(getTagId(), BString.DEFAULT);
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // Matches the fallback value getTag uses, so a dynamic tag and a point with no fault cause
    // look the same.
    return BString.DEFAULT;
  }

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWriteErrTag.class);
}
