/*
 * Builds the Haystack enum tag for discrete points as a comma-separated list of state labels in
 * ordinal order. Boolean points take their labels from the falseText and trueText facets. Other
 * discrete points read their labels from the enum range facet. The tag is omitted when no labels
 * can be found.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import java.util.StringJoiner;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BDiscretePoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Haystack enum tag.
 */
@NiagaraType
@NiagaraProperty(
  name="validity",
  type="BTagRuleCondition",
  defaultValue="new BIsTypeCondition(BDiscretePoint.TYPE)",
  override=true
)
public class BEnumTag extends BTagInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BDiscretePoint )
    {
      BDiscretePoint point = (BDiscretePoint)entity;
      BFacets facets = point.getFacets();
      String enumText;
      StringJoiner enumJoiner = new StringJoiner(",");

      // False is added before true, so the label at position 0 stands for ordinal 0 (false) and
      // the label at position 1 stands for ordinal 1. If the facets are absent, the result is
      // "false,true".
      if( point instanceof BBooleanPoint ) // Ensure falseText and trueText point correctly to ordinal values
      {
        enumJoiner.add(facets.gets("falseText", "false"));
        enumJoiner.add(facets.gets("trueText", "true"));
      }
      else
      {
        // A point with no range facet gets no labels from this branch, and the joined text stays
        // empty.
        BEnumRange range = (BEnumRange)facets.get("range");
        if( range != null )
        {
          // Labels follow the order that getOrdinals returns. For example, ordinals 0, 1 and 2
          // tagged off, on and auto give "off,on,auto".
          for( int ordinal : range.getOrdinals() )
            enumJoiner.add(range.getTag(ordinal));
        }
      }
      enumText = enumJoiner.toString();
      // An empty list, such as a missing range or a range with no ordinals, produces no tag rather
      // than an empty string.
      if( (enumText == null) || enumText.isEmpty() )
        return null;
      else
        return new Tag(getTagId(), BString.make(enumText));
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue() { return BString.DEFAULT; }

//region Properties

  public static final Property validity = newProperty(0, new BIsTypeCondition(BDiscretePoint.TYPE), null);

//endregion Properties
}
