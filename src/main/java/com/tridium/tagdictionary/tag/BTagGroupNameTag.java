/*
 * Represents a tag group as a tag info whose default value is a marker. Its id and dictionary come
 * from the TagGroupInfo passed to the constructor. It adds no getTag or validity override of its
 * own.
 */
package com.tridium.tagdictionary.tag;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
public class BTagGroupNameTag
  extends BTagInfo
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagGroupNameTag.class);

////////////////////////////////////////////////////////////////
// BTagGroupNameTag
////////////////////////////////////////////////////////////////

  public BTagGroupNameTag()
  {
    // The no-argument form leaves the group info null. getTagId and getDictionary both read it, so
    // they need an instance built with a group info.
    tagGroupInfo = null;
  }

  public BTagGroupNameTag(TagGroupInfo tagGroupInfo)
  {
    this.tagGroupInfo = tagGroupInfo;
  }

////////////////////////////////////////////////////////////////
// BTagInfo
////////////////////////////////////////////////////////////////

  @Override
  public BIDataValue getDefaultValue()
  {
    return BMarker.MARKER;
  }

  @Override
  public Id getTagId()
  {
    // The id comes from the group, so this tag is named after the group it stands for.
    return tagGroupInfo.getGroupId();
  }

  @Override
  public Optional<TagDictionary> getDictionary()
  {
    // The dictionary is also taken from the group info rather than from this object.
    return tagGroupInfo.getDictionary();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final TagGroupInfo tagGroupInfo;
}
