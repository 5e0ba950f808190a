package com.tridium.nd.util;

import com.tridium.fox.sys.NiagaraStation;
import com.tridium.fox.sys.data.BIPostQueryFilter;
import com.tridium.fox.sys.data.BIPreQueryValidator;
import com.tridium.fox.sys.data.BTranslateOrdPostQueryFilter;
import com.tridium.fox.sys.data.EntityExportSource;
import com.tridium.fox.sys.data.TranslatedEntity;
import com.tridium.nd.BNSpaceScheme;
import com.tridium.sys.station.BStationScheme;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;

/**
 * Query filter that is appended at end of remote query operation, 
 * when queried data is available on source station.
 */
@NiagaraType
@NiagaraProperties
({
  @NiagaraProperty(
    name =  "translateOrds",
    type =  "boolean",
    defaultValue = "false",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name =  "failWhenFindExport",
    type =  "boolean",
    defaultValue = "false",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name =  "persistCategoryMask",
    type =  "boolean",
    defaultValue = "false",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name =  "allowVirtuals",
    type =  "boolean",
    defaultValue = "false",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name =  "tagsThatExcludeEntities",
    type =  "String",
    defaultValue = "systemIndex:excluded",
    flags = Flags.READONLY
  )
})
public class BNiagaraRemoteQueryFilter
  extends BStruct
  implements BIPreQueryValidator, BIPostQueryFilter {

////////////////////////////////////////////////////////////////
// Property "translateOrds"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code translateOrds} property.
   * If set to true, the ord in the tag dictionary will be translated with respect to its place in the container heirarchy.
   * @see #getTranslateOrds
   * @see #setTranslateOrds
   */
  public static final Property translateOrds = newProperty(Flags.READONLY, false, null);
  
  /**
   * Get the {@code translateOrds} property.
   * If set to true, the ord in the tag dictionary will be translated with respect to its place in the container heirarchy.
   * @see #translateOrds
   */
  public boolean getTranslateOrds() { return getBoolean(translateOrds); }
  
  /**
   * Set the {@code translateOrds} property.
   * If set to true, the ord in the tag dictionary will be translated with respect to its place in the container heirarchy.
   * @see #translateOrds
   */
  public void setTranslateOrds(boolean v) { setBoolean(translateOrds, v, null); }

////////////////////////////////////////////////////////////////
// Property "failWhenFindExport"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code failWhenFindExport} property.
   * If set to true, the queryer will throw a remote query exception if the source station has a system index export setup.
   * @see #getFailWhenFindExport
   * @see #setFailWhenFindExport
   */
  public static final Property failWhenFindExport = newProperty(Flags.READONLY, false, null);
  
  /**
   * Get the {@code failWhenFindExport} property.
   * If set to true, the queryer will throw a remote query exception if the source station has a system index export setup.
   * @see #failWhenFindExport
   */
  public boolean getFailWhenFindExport() { return getBoolean(failWhenFindExport); }
  
  /**
   * Set the {@code failWhenFindExport} property.
   * If set to true, the queryer will throw a remote query exception if the source station has a system index export setup.
   * @see #failWhenFindExport
   */
  public void setFailWhenFindExport(boolean v) { setBoolean(failWhenFindExport, v, null); }

////////////////////////////////////////////////////////////////
// Property "persistCategoryMask"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code persistCategoryMask} property.
   * If set to true, any remotely discovered BICategorizable will also have its category mask persisted
   * @see #getPersistCategoryMask
   * @see #setPersistCategoryMask
   */
  public static final Property persistCategoryMask = newProperty(Flags.READONLY, false, null);
  
  /**
   * Get the {@code persistCategoryMask} property.
   * If set to true, any remotely discovered BICategorizable will also have its category mask persisted
   * @see #persistCategoryMask
   */
  public boolean getPersistCategoryMask() { return getBoolean(persistCategoryMask); }
  
  /**
   * Set the {@code persistCategoryMask} property.
   * If set to true, any remotely discovered BICategorizable will also have its category mask persisted
   * @see #persistCategoryMask
   */
  public void setPersistCategoryMask(boolean v) { setBoolean(persistCategoryMask, v, null); }

////////////////////////////////////////////////////////////////
// Property "allowVirtuals"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code allowVirtuals} property.
   * If set to true, filtered network results will not remove virtual components
   * @see #getAllowVirtuals
   * @see #setAllowVirtuals
   */
  public static final Property allowVirtuals = newProperty(Flags.READONLY, false, null);
  
  /**
   * Get the {@code allowVirtuals} property.
   * If set to true, filtered network results will not remove virtual components
   * @see #allowVirtuals
   */
  public boolean getAllowVirtuals() { return getBoolean(allowVirtuals); }
  
  /**
   * Set the {@code allowVirtuals} property.
   * If set to true, filtered network results will not remove virtual components
   * @see #allowVirtuals
   */
  public void setAllowVirtuals(boolean v) { setBoolean(allowVirtuals, v, null); }

////////////////////////////////////////////////////////////////
// Property "tagsThatExcludeEntities"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code tagsThatExcludeEntities} property.
   * Remove any {@link javax.baja.tag.Entity Entities} that have {@link javax.baja.tag.Tags Tags} with matching
   * {@link javax.baja.tag.Id Ids}.
   * <p>
   * This property allows setting individual values (separated by semicolons).
   * Intended to use a semicolon-separated list, such as "{@code nre:fox;nre:a;nre:fox}".
   * @see #getTagsThatExcludeEntities
   * @see #setTagsThatExcludeEntities
   */
  public static final Property tagsThatExcludeEntities = newProperty(Flags.READONLY, "systemIndex:excluded", null);
  
  /**
   * Get the {@code tagsThatExcludeEntities} property.
   * Remove any {@link javax.baja.tag.Entity Entities} that have {@link javax.baja.tag.Tags Tags} with matching
   * {@link javax.baja.tag.Id Ids}.
   * <p>
   * This property allows setting individual values (separated by semicolons).
   * Intended to use a semicolon-separated list, such as "{@code nre:fox;nre:a;nre:fox}".
   * @see #tagsThatExcludeEntities
   */
  public String getTagsThatExcludeEntities() { return getString(tagsThatExcludeEntities); }
  
  /**
   * Set the {@code tagsThatExcludeEntities} property.
   * Remove any {@link javax.baja.tag.Entity Entities} that have {@link javax.baja.tag.Tags Tags} with matching
   * {@link javax.baja.tag.Id Ids}.
   * <p>
   * This property allows setting individual values (separated by semicolons).
   * Intended to use a semicolon-separated list, such as "{@code nre:fox;nre:a;nre:fox}".
   * @see #tagsThatExcludeEntities
   */
  public void setTagsThatExcludeEntities(String v) { setString(tagsThatExcludeEntities, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /** Type for {@code BNiagaraRemoteQueryFilter}. */
  public static final Type TYPE = Sys.loadType(BNiagaraRemoteQueryFilter.class);
  
  /**
   * Create preconfigured query filter for remote query source.
   * @param translateOrds should ords be translated for queryer, useful for importing network data
   * @param failWhenFindExport should queries fail when they discover a query source has a data export
   * @return configured Filter struct
   */
  public static BNiagaraRemoteQueryFilter make(boolean translateOrds, boolean failWhenFindExport)
  {
	  BNiagaraRemoteQueryFilter fil = new BNiagaraRemoteQueryFilter();
	  fil.setTranslateOrds(translateOrds);
	  fil.setFailWhenFindExport(failWhenFindExport);
	  return fil;
  }
  
  /**
   * Create preconfigured query filter for remote query source.
   * 
   * @param translateOrds if {@code true} then ords will be translated
   * @param failWhenFindExport If set to true, the queryer will throw a remote query exception if
   *   the source station has a system index export setup
   * @param persistCategoryMask if {@code true}, category mask will be persisted
   * 
   * @return configured Filter struct
   */
  public static BNiagaraRemoteQueryFilter make(boolean translateOrds, boolean failWhenFindExport, boolean persistCategoryMask)
  {
    BNiagaraRemoteQueryFilter fil = new BNiagaraRemoteQueryFilter();
    fil.setTranslateOrds(translateOrds);
    fil.setFailWhenFindExport(failWhenFindExport);
    fil.setPersistCategoryMask(persistCategoryMask);
    return fil;
  }
  
  /**
   * Verify if the query data source has an export, and if it should be refused.
   * @param querySourceStation station being queried
   * @param queryOrds query that will be run against the source station
   * @param offset query result offset
   * @param limit query result limit
   * @param cx context
   */
  @Override
  public void validateRemoteQuery(
    NiagaraStation querySourceStation,
    BOrdList queryOrds,
    int offset,
    int limit,
    Context cx)
  {
    if (getFailWhenFindExport() && hasEnabledEntityExportSource(querySourceStation))
    {
      throw new LocalizableRuntimeException("niagaraDriver", "niagaraSystemIndex.illegalImportAndExport");
    }
  }

  // Applies the exclusion steps in order (virtuals, then excluded tag ids) and then wraps the
  // survivors for ord translation when translateOrds is set. Each step only chains a lazy
  // operation, so nothing runs until the caller consumes the returned stream.
  @Override
  public Stream<Entity> postQueryFilter(Stream<Entity> queryResults, Context cx)
  {
    /*
     * Default to the initial stream. If the stream needs to be filtered, this initial stream will
     * be replaced with a filtered stream.
     */
    Stream<Entity> filteredResults = queryResults;

    // Filter out virtuals:
    if(!getAllowVirtuals()) {
      filteredResults = filteredResults.filter(
          entity -> !(entity instanceof BVirtualGateway)
              && !(entity instanceof BVirtualComponent)
      );
    }

    // Filter out any Entities with Tags that match configured Ids.
    final Set<Id> filteredIds = NiagaraDriverUtil.parseIds(getTagsThatExcludeEntities());
    // An empty set means the property was null, blank or held no parseable qName, and then no tag
    // filter is chained.
    if (!filteredIds.isEmpty()) {
      filteredResults = filteredResults.filter(entity -> !NiagaraDriverUtil.hasAnyMatchingTagId(entity.tags(), filteredIds));
    }
    
    if (getTranslateOrds())
    {
      // Only BICategorizable entities get the category-aware wrapper; a plain TranslatedEntity
      // would hide the masks from category checks on the queryer side.
      if (getPersistCategoryMask()) {
        return filteredResults.map(entity ->
        {
          if (entity instanceof BICategorizable) {
            return new CategorizableTranslatedEntity(entity, BNiagaraRemoteQueryFilter::translateOrd);
          }
          return new TranslatedEntity(entity, BNiagaraRemoteQueryFilter::translateOrd);
        });
      }
      
      // Without persistCategoryMask every result becomes a plain TranslatedEntity, so category
      // masks are not carried over even for categorizable entities.
      return filteredResults.map(entity -> new TranslatedEntity(entity, BNiagaraRemoteQueryFilter::translateOrd));
    }
    
    // With translateOrds off, entities are returned as the remote station produced them, apart
    // from the filtering above.
    return filteredResults;
  }
  
  /**
   * Is there an export from that station? 
   * @param station station to check export setup
   * @return true if export is detected on station, false if not
   */
  private static boolean hasEnabledEntityExportSource(NiagaraStation station)
  {
    // Export sources are looked for only among the station's own properties; a station that is not
    // a BComplex is always reported as having no export.
    if (station instanceof BComplex)
    {
      SlotCursor<Property> c = ((BComplex) station).getProperties();
      // The cursor stops only on properties whose value is an EntityExportSource, so the cast
      // below cannot fail.
      while (c.next(EntityExportSource.class))
      {
        final EntityExportSource source = (EntityExportSource) c.get();
        // A configured but disabled export does not count, so it never makes validateRemoteQuery
        // refuse the query.
        if (source.isEntityExportEnabled())
        {
          return true;
        }
      }
    }
    return false;
  }
  
  // Rewrites a translated ord so that it resolves from this station through its nspace base. A
  // station: first query is replaced by the base, an nspace: ord is left as is, and any other ord
  // gets the base in front.
  private static BOrd translateOrd(BOrd ord, BObject base)
  {
    // Null ords are returned unchanged because there is nothing to parse or prefix.
    if (ord.isNull())
    {
      return ord;
    }
    BOrd translatedOrd = BTranslateOrdPostQueryFilter.translateOrd(ord, base);
    final OrdQuery[] queries = translatedOrd.parse();
    
    if (queries.length > 0)
    {
      String firstQueryScheme = queries[0].getScheme();
      if (BStationScheme.INSTANCE.getId().equals(firstQueryScheme))
      {
        // The leading station query is dropped, so "station:|slot:/a" becomes the nspace base
        // followed by "slot:/a".
        translatedOrd = BOrd.make(NspaceBaseHolder.nspaceBase, BOrd.make(queries, 1, queries.length));
      }
      else if (!BNSpaceScheme.INSTANCE.getId().equals(firstQueryScheme))
      {
        // Prefix any other ord with the host station's nspace base.
        translatedOrd = BOrd.make(NspaceBaseHolder.nspaceBase, translatedOrd);
      }
    }
    return translatedOrd;
  }
  
  
///////////////////////////////////////////////////////////////////////////
// NspaceBaseHolder - computed lazily, only when ords are translated
///////////////////////////////////////////////////////////////////////////
  
  private static final class NspaceBaseHolder
  {
    /**
     * Holder class: the station name is read only when the first ord is translated. It is fixed
     * for the life of the class, so a later rename of the station is not reflected.
     */
    public static final BOrd nspaceBase = BOrd.make(BNSpaceScheme.INSTANCE.getId() + ':' + Sys.getStation().getStationName());
  }

///////////////////////////////////////////////////////////////////////////
// CategorizableTranslatedEntity
///////////////////////////////////////////////////////////////////////////
  
  private static class CategorizableTranslatedEntity
    extends TranslatedEntity
    implements BICategorizable
  {
    /**
     * The masks are copied when the entity is wrapped, so later mask changes on the source entity
     * are not seen through this wrapper.
     */
    public CategorizableTranslatedEntity(
      Entity categorizableEntity,
      BiFunction<BOrd, BObject, BOrd> ordTranslationFunction)
    {
      super(categorizableEntity, ordTranslationFunction);
      
      BICategorizable categorizable = (BICategorizable) categorizableEntity;
      this.categoryMask = categorizable.getCategoryMask();
      this.appliedCategoryMask = categorizable.getAppliedCategoryMask();
    }
    
    @Override
    public BCategoryMask getAppliedCategoryMask()
    {
      return appliedCategoryMask;
    }
    
    @Override
    public BCategoryMask getCategoryMask()
    {
      return categoryMask;
    }
    
    /**
     * Only the Entity and category accessors work on this wrapper; every BIObject-style call
     * throws so that it is not handled as a real component.
     */
    public <T extends BIObject> T as(Class<T> cls)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public BIDataValue toDataValue()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public String toString(Context cx)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public boolean equivalent(Object obj)
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public Type getType()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
    public BObject asObject()
    {
      throw new UnsupportedOperationException("Only Entity and Category APIs are valid");
    }
    
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
    
    private final BCategoryMask appliedCategoryMask;
    private final BCategoryMask categoryMask;
  }

}
