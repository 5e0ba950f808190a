package com.tridium.haystack;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BNumericPoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.units.BUnit;

/**
 * Unit tag for numeric points, taken from the "units" facet.
 */
@NiagaraType
public class BUnitTag
  extends BNumericFacetTag
{

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BUnitTag.class);

  /**
   * Returns the units facet of a numeric point as the {@link Tag} value.
   *
   * @param entity - the given {@link Entity}.
   * @return {@link Tag} or null if this {@link Entity} does not support the given tag
   */
  @Override
  public Tag getTag(Entity entity)
  {
    if (entity instanceof BNumericPoint)
    {
      try
      {
        // BUnit.NULL stands in when the facets carry no units entry.
        BUnit units = (BUnit) ((BNumericPoint) entity).getFacets().get("units", BUnit.NULL);
        return new Tag(getTagId(), units);
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "BUnitTag#getTag", e);
        return new Tag(getTagId(), BUnit.NULL);
      }
    }
    // Non-numeric entities get no unit tag.
    return null;
  }

  /**
   * The default dynamic tag value.
   */
  @Override
  public BIDataValue getDefaultValue()
  {
    return BUnit.NULL;
  }

  private static final Logger LOGGER = Logger.getLogger("tag.haystack");
}
