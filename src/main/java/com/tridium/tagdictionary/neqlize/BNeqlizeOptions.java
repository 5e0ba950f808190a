/*
 * Struct of settings that decide which tags and relations neqlize excludes. For tags and for
 * relations alike it keeps a read-only default list, a flag for using that list, and a custom list
 * a user can edit. getExcludedTags and getExcludedRelations merge these into newline-separated
 * text, and the filter getters pass that text to FilteredTagsMap to be parsed into sets. Both
 * default lists start empty here.
 */
package com.tridium.tagdictionary.neqlize;

import java.util.Set;
import java.util.StringJoiner;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct containing options for the neqlize feature.
 */
@NiagaraType
@NiagaraProperties({
  // Declares the six properties whose slots, getters and setters follow in the class body; each
  // Property definition below repeats the flags, defaults and facets given here.
  @NiagaraProperty(
    name = "defaultExcludedRelations",
    type = "String",
    flags = Flags.READONLY,
    defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE" )
  ),
  @NiagaraProperty(
    name = "useDefaultExcludedRelations",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name="BFacets.TRUE_TEXT", value="BString.make(\"%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.true)%\")"),
      @Facet(name="BFacets.FALSE_TEXT", value="BString.make(\"%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.false)%\")")
    }
  ),
  @NiagaraProperty(
    name = "customExcludedRelations",
    type = "String",
    defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE" )
  ),
  @NiagaraProperty(
    name = "defaultExcludedTags",
    type = "String",
    flags = Flags.READONLY,
    defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE" )
  ),
  @NiagaraProperty(
    name = "useDefaultExcludedTags",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name="BFacets.TRUE_TEXT", value="BString.make(\"%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.true)%\")"),
      @Facet(name="BFacets.FALSE_TEXT", value="BString.make(\"%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.false)%\")")
    }
  ),
  @NiagaraProperty(
    name = "customExcludedTags",
    type = "String",
    defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE" )
  )
})
public final class BNeqlizeOptions
  extends BStruct
{
  public String getDefaultExcludedRelations() { return getString(defaultExcludedRelations); }
  public void setDefaultExcludedRelations(String v) { setString(defaultExcludedRelations, v, null); }
  // Read-only, so a user cannot edit this list; it can only be set through code, and it starts
  // empty.
  public static final Property defaultExcludedRelations = newProperty(Flags.READONLY, "", BFacets.make("multiLine", BBoolean.TRUE));

  public boolean getUseDefaultExcludedRelations() { return getBoolean(useDefaultExcludedRelations); }
  public void setUseDefaultExcludedRelations(boolean v) { setBoolean(useDefaultExcludedRelations, v, null); }
  // The true and false text facets show lexicon labels for the flag in place of plain true and
  // false.
  public static final Property useDefaultExcludedRelations = newProperty(0, true,
    BFacets.make(
      BFacets.make(BFacets.TRUE_TEXT, BString.make("%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.true)%")),
      BFacets.make(BFacets.FALSE_TEXT, BString.make("%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.false)%"))));

  public String getCustomExcludedRelations() { return getString(customExcludedRelations); }
  public void setCustomExcludedRelations(String v) { setString(customExcludedRelations, v, null); }
  // Multi-line text, with entries separated by lines; the merge with the defaults adds a newline
  // between the default and custom blocks.
  public static final Property customExcludedRelations = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));

  public String getDefaultExcludedTags() { return getString(defaultExcludedTags); }
  public void setDefaultExcludedTags(String v) { setString(defaultExcludedTags, v, null); }
  public static final Property defaultExcludedTags = newProperty(Flags.READONLY, "", BFacets.make("multiLine", BBoolean.TRUE));

  public boolean getUseDefaultExcludedTags() { return getBoolean(useDefaultExcludedTags); }
  public void setUseDefaultExcludedTags(boolean v) { setBoolean(useDefaultExcludedTags, v, null); }
  public static final Property useDefaultExcludedTags = newProperty(0, true,
    BFacets.make(
      BFacets.make(BFacets.TRUE_TEXT, BString.make("%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.true)%")),
      BFacets.make(BFacets.FALSE_TEXT, BString.make("%lexicon(tagdictionary:neqlizeOptions.useDefaultExcluded.false)%"))));

  public String getCustomExcludedTags() { return getString(customExcludedTags); }
  public void setCustomExcludedTags(String v) { setString(customExcludedTags, v, null); }
  public static final Property customExcludedTags = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));

  public String getExcludedTags()
  {
    // Trimmed so that blank custom text adds no empty line to the merged result.
    String custom = getCustomExcludedTags().trim();
    if (getUseDefaultExcludedTags())
    {
      String defaultTags = getDefaultExcludedTags().trim();
      // Example: default "a\nb" and custom "c" give "a\nb\nc"; if both are blank, the result is
      // the empty string.
      return joinDefaultAndCustom(defaultTags, custom);
    }
    else
    {
      // With defaults switched off, only the custom text is used, even when it is empty.
      return custom;
    }
  }

  public Set<String> getExcludedTagFilters()
  {
    // FilteredTagsMap splits the merged text into individual tag exclusions.
    return FilteredTagsMap.getTagExclusions(getExcludedTags());
  }

  public String getExcludedRelations()
  {
    // Same merge rules as for tags, applied to the relation lists and their own use flag.
    String custom = getCustomExcludedRelations().trim();
    if (getUseDefaultExcludedRelations())
    {
      String defaultRels = getDefaultExcludedRelations().trim();
      return joinDefaultAndCustom(defaultRels, custom);
    }
    else
    {
      return custom;
    }
  }

  public Set<String> getExcludedRelationFilters()
  {
    // FilteredTagsMap splits the merged text into individual relation exclusions.
    return FilteredTagsMap.getRelationExclusions(getExcludedRelations());
  }

  // Empty parts are skipped, so the result never starts or ends with a newline; callers pass text
  // that is already trimmed and not null.
  private static String joinDefaultAndCustom(String defaultValues, String customValues)
  {
    StringJoiner joiner = new StringJoiner("\n");
    if (!defaultValues.isEmpty()) joiner.add(defaultValues);
    if (!customValues.isEmpty()) joiner.add(customValues);
    return joiner.toString();
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BNeqlizeOptions.class);

  // Shared instance with every property at its default: both default lists are empty and both use
  // flags are true, so both merged lists come out as the empty string.
  public static final BNeqlizeOptions DEFAULT = new BNeqlizeOptions();
}
