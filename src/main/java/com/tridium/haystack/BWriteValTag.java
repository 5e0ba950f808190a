/*
 * Supplies a writable control point's write value as a tag. When the point's proxy extension is a
 * driver BProxyExt its write value is used, otherwise the point's out value.
 * HaystackUtil.makeTagForStatusValue turns that status value into the tag, so null statuses and
 * non-data values are handled there.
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
import javax.baja.status.BStatusValue;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Tag that includes the point's write value (the proxy write value where available,
 * otherwise the out value)
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BIWritablePoint.TYPE)",
  override = true
)
public class BWriteValTag
  extends BTagInfo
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
    // Other entities get null, meaning no tag.
    if (entity instanceof BIWritablePoint && entity instanceof BControlPoint)
    {
      BControlPoint point = (BControlPoint) entity;
      BAbstractProxyExt proxExt = point.getProxyExt();
      BStatusValue statusValue;
      // Any proxy extension that is not a BProxyExt has no write value to read, so those points
      // report their out value instead.
      if (proxExt instanceof BProxyExt)
      {
        statusValue = ((BProxyExt) proxExt).getWriteValue();
      }
      else
      {
        statusValue = point.getOutStatusValue();
      }
      // A value whose status is null becomes the string "null"; data values keep their own type,
      // and anything else becomes text.
      return HaystackUtil.makeTagForStatusValue(getTagId(), statusValue);
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is a string even though getTag can yield numbers or other data types for real
    // points.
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

  public static final Type TYPE = Sys.loadType(BWriteValTag.class);
}
