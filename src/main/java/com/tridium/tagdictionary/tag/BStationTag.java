/*
 * Tags a complex with the name of the station that its parent component belongs to. getTag takes
 * the component from getParentComponent and requires it to be mounted. In a bog file space it uses
 * the component space's root component as the root. Elsewhere it resolves a station root ord
 * relative to the component, and only a BStation root yields a tag.
 */
package com.tridium.tagdictionary.tag;

import com.tridium.file.types.bog.BBogSpace;
import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
    name = "validity",
    type="BTagRuleCondition",
    defaultValue="new BIsTypeCondition(BComplex.TYPE)",
    flags = Flags.READONLY | Flags.TRANSIENT,
    override = true
)
public class BStationTag
  extends BTagInfo
{
//region Property "validity"

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(Flags.READONLY | Flags.TRANSIENT, new BIsTypeCondition(BComplex.TYPE), null);

//endregion Property "validity"

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationTag.class);

////////////////////////////////////////////////////////////////
// BTagInfo
////////////////////////////////////////////////////////////////

  @Override
  public Tag getTag(Entity entity)
  {
    if (!(entity instanceof BComplex)) return null;

    BComplex complex=(BComplex)entity;
    BComponent comp = complex.getParentComponent();

    // An unparented or unmounted component has no station to report, so no tag is made.
    if (comp == null || !comp.isMounted()) return null;

    BObject root;
    // A bog space is not resolved through the station ord; its component space's root component is
    // used instead, and a null space gives a null root.
    if(comp.getSpace() instanceof BBogSpace)
    {
      BComponentSpace compSpace = comp.getComponentSpace();
      root = compSpace == null ? null : compSpace.getRootComponent();
    }
    else
      root = rootOrd.get(comp);

    // Only a BStation root yields a tag. Any other root, including null, gives null.
    return !(root instanceof BStation) ? null : new Tag(getTagId(), BString.make(((BStation)root).getStationName()));
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is an empty string, which matches the string type of the station name values.
    return BString.make("");
  }

  /**
   * This ord is resolved relative to each component, so it reaches the root of that component's
   * own station.
   */
  private static final BOrd rootOrd = BOrd.make("station:|slot:/");
}
