/*
 * Computes the Haystack equipRef tag for a control point as the handle ord of the nearest
 * enclosing device. getTag asks getParentOfType to walk up the component tree. It returns
 * BOrd.NULL when no device is found, so any control point still gets a tag.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Haystack equipRef tag.
 */
@NiagaraType
@NiagaraProperty(
  name="validity",
  type="BTagRuleCondition",
  defaultValue="new BIsTypeCondition(BControlPoint.TYPE)",
  override=true
)
public class BEquipRefTag extends BTagInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEquipRefTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BControlPoint )
    {
      // This stays BOrd.NULL when the point sits outside any device, and the tag is still returned
      // with that value.
      BOrd rtnOrd = BOrd.NULL;
      BComponent device;
      BControlPoint point = ((BControlPoint)entity);

      if( (device = getParentOfType(point, BDevice.TYPE)) != null )
        rtnOrd = device.getHandleOrd();
      return new Tag(getTagId(), rtnOrd);
    }
    return null;
  }

  /**
   * The search starts at the parent, so the component itself is never matched. The method returns
   * null once the root is passed without finding a match.
   */
  BComponent getParentOfType(BComponent comp, Type parentType)
  {
    BComplex parent = comp.getParent();
    // Type.is accepts subtypes, so any device subclass stops the walk at the nearest such
    // ancestor.
    while( (parent != null) && !parent.getType().is(parentType) )
    {
      parent = parent.getParent();
    }
    return (parent != null) ? parent.asComponent() : null;
  }

  @Override
  public BIDataValue getDefaultValue() { return BOrd.DEFAULT; }

//region Properties

  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);

//endregion Properties
}
