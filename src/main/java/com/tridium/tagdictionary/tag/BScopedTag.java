/*
 * Gives a component a tag inherited from the nearest ancestor that carries a search tag, unless an
 * out-of-scope tag is met first on the way up. Three single-tag lists configure it. The search tag
 * defaults to this tag's own id, the out-of-scope tag stops the walk, and an optional value-source
 * tag on the matching ancestor can supply the value instead. Each lookup reads either the
 * ComponentTags view or the full tags() view of a component.
 */
package com.tridium.tagdictionary.tag;

import com.tridium.sys.tag.ComponentTags;
import com.tridium.tagdictionary.BSingletonTagInfoList;
import com.tridium.tagdictionary.condition.BIsTypeCondition;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagInfo;
import javax.baja.tag.Tags;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "validity",
    type = "BTagRuleCondition",
    defaultValue = "new BIsTypeCondition(BComponent.TYPE)",
    override = true
  ),
  @NiagaraProperty(
    name = "searchTagList",
    type = "BSingletonTagInfoList",
    defaultValue = "new BSingletonTagInfoList()"
  ),
  @NiagaraProperty(
    name = "outOfScopeTagList",
    type = "BSingletonTagInfoList",
    defaultValue = "new BSingletonTagInfoList()"
  ),
  @NiagaraProperty(
    name = "valueSourceTagList",
    type = "BSingletonTagInfoList",
    defaultValue = "new BSingletonTagInfoList()"
  ),
})
public class BScopedTag extends BTagInfo
{
  //////////////////////////////////////////////////////////////////////////
  // Property "validity"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BComponent.TYPE), null);

  //////////////////////////////////////////////////////////////////////////
  // Property "searchTagList"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code searchTagList} property.
   * @see #getSearchTagList
   * @see #setSearchTagList
   */
  public static final Property searchTagList = newProperty(0, new BSingletonTagInfoList(), null);

  /**
   * Get the {@code searchTagList} property.
   * @see #searchTagList
   */
  public BSingletonTagInfoList getSearchTagList() { return (BSingletonTagInfoList)get(searchTagList); }

  /**
   * Set the {@code searchTagList} property.
   * @see #searchTagList
   */
  public void setSearchTagList(BSingletonTagInfoList v) { set(searchTagList, v, null); }

  //////////////////////////////////////////////////////////////////////////
  // Property "outOfScopeTagList"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outOfScopeTagList} property.
   * @see #getOutOfScopeTagList
   * @see #setOutOfScopeTagList
   */
  public static final Property outOfScopeTagList = newProperty(0, new BSingletonTagInfoList(), null);

  /**
   * Get the {@code outOfScopeTagList} property.
   * @see #outOfScopeTagList
   */
  public BSingletonTagInfoList getOutOfScopeTagList() { return (BSingletonTagInfoList)get(outOfScopeTagList); }

  /**
   * Set the {@code outOfScopeTagList} property.
   * @see #outOfScopeTagList
   */
  public void setOutOfScopeTagList(BSingletonTagInfoList v) { set(outOfScopeTagList, v, null); }

  //////////////////////////////////////////////////////////////////////////
  // Property "valueSourceTagList"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code valueSourceTagList} property.
   * @see #getValueSourceTagList
   * @see #setValueSourceTagList
   */
  public static final Property valueSourceTagList = newProperty(0, new BSingletonTagInfoList(), null);

  /**
   * Get the {@code valueSourceTagList} property.
   * @see #valueSourceTagList
   */
  public BSingletonTagInfoList getValueSourceTagList() { return (BSingletonTagInfoList)get(valueSourceTagList); }

  /**
   * Set the {@code valueSourceTagList} property.
   * @see #valueSourceTagList
   */
  public void setValueSourceTagList(BSingletonTagInfoList v) { set(valueSourceTagList, v, null); }

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScopedTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if (!(entity instanceof BComponent)) return null;

    Id thisId = getTagId();
    // A component that already holds this tag in its ComponentTags view keeps that tag, and no
    // inherited tag is produced over it.
    if (new ComponentTags((BComponent)entity).contains(thisId)) return null;

    Id searchId = getSingleTagId(getSearchTagList());
    // With no search tag configured, the walk looks for this tag's own id on ancestors, so a tag
    // set on a parent flows down to its descendants.
    if (searchId == null) searchId = thisId;

    Id outOfScopeId = getSingleTagId(getOutOfScopeTagList());
    // An out-of-scope tag equal to this tag or to the search tag would stop the walk at the very
    // ancestor it is meant to find. Such a setup therefore yields no tag at all.
    if (outOfScopeId != null && (outOfScopeId.equals(thisId) || outOfScopeId.equals(searchId)))
    {
      return null;
    }

    boolean searchDirectTagsOnly = false;
    boolean outOfScopeDirectTagsOnly = false;

    // When the dynamic searchDirectTagsOnly slot is true, both the out-of-scope check and the
    // search read only the ComponentTags view. Otherwise only a search for this tag's own id is
    // limited to that view, and the out-of-scope check sees the full view.
    if (isSearchDirectTagsOnlySet())
    {
      searchDirectTagsOnly = true;
      outOfScopeDirectTagsOnly = true;
    }
    else if (thisId.equals(searchId)) searchDirectTagsOnly = true;

    // Walks from the entity itself up through each parent until getParent returns null.
    for (BComponent component = (BComponent)entity; component != null; component = (BComponent)component.getParent())
    {
      Tags componentTags = outOfScopeDirectTagsOnly ? new ComponentTags(component) : component.tags();
      // The out-of-scope check also runs on the entity itself, so an entity carrying the
      // out-of-scope tag gets no tag.
      if (outOfScopeId != null && componentTags.contains(outOfScopeId)) return null;

      // The search skips the entity itself, so only ancestors supply the value.
      if (component != entity)
      {
        // This case is reached when only the search is limited. The out-of-scope check above used
        // the full view, so the view is switched before looking up the search id.
        if (!outOfScopeDirectTagsOnly && searchDirectTagsOnly) componentTags = new ComponentTags(component);
        Optional<BIDataValue> searchTagValue = componentTags.get(searchId);
        if (searchTagValue.isPresent())
        {
          Optional<BIDataValue> valueSourceValue = Optional.empty();
          Id valueSourceId = getSingleTagId(getValueSourceTagList());
          // A value-source tag equal to the search tag adds nothing, so it is ignored and the
          // search value is used.
          if (valueSourceId != null && !valueSourceId.equals(searchId))
          {
            // When the value source is this tag's own id, only the ancestor's ComponentTags view
            // is read.
            Tags valueSourceTags =
              valueSourceId.equals(thisId) ? new ComponentTags(component) : component.tags();
            valueSourceValue = valueSourceTags.get(valueSourceId);
          }

          // Example: with search tag s and value-source tag v, an ancestor holding s and v=3 gives
          // the entity this tag with value 3. If that ancestor lacks v, the tag takes the value of
          // s.
          return new Tag(thisId, valueSourceValue.orElse(searchTagValue.get()));
        }
      }
    }

    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    return BMarker.MARKER;
  }

  private static Id getSingleTagId(BSingletonTagInfoList tagInfoList)
  {
    // Returns null when the list holds no single tag, and callers treat that as not configured.
    TagInfo tagInfo = tagInfoList.getSingleTag();
    return tagInfo != null ? tagInfo.getTagId() : null;
  }

  private boolean isSearchDirectTagsOnlySet()
  {
    // The slot is looked up by name at run time because it is not a declared property. A missing
    // slot or a non-boolean value counts as false.
    BValue searchDirectTagsOnly = get("searchDirectTagsOnly");
    return (searchDirectTagsOnly != null) &&
      (searchDirectTagsOnly.getType() == BBoolean.TYPE) &&
      ((BBoolean) searchDirectTagsOnly).getBoolean();
  }

}
