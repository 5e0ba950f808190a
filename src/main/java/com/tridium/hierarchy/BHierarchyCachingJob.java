/*
 * Builds a hierarchy's cache as a background job through an IHierarchyCacheBuilder and hands the
 * result to the hierarchy. The job must be made with the two-argument constructor, because the
 * default constructor leaves the builder null and both submit and run then throw. submit stores
 * the hierarchy name as a property, cancels any live caching job for the same hierarchy instance,
 * then submits. run sets the caching status, builds the tree, checks that the job is still alive
 * and passes the root and its statistics to the hierarchy. On any failure it sets cachingFailed
 * and rethrows, and the finally block clears both references.
 */
package com.tridium.hierarchy;

import javax.baja.hierarchy.BHierarchy;
import javax.baja.hierarchy.BLevelDef;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.job.BJobService;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Async process for caching a hierarchy.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "hierarchyName",
  type = "String",
  defaultValue = "",
  flags = 7
)
public class BHierarchyCachingJob extends BSimpleJob
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "hierarchyName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code hierarchyName} property.
   * @see BHierarchyCachingJob#getHierarchyName
   * @see BHierarchyCachingJob#setHierarchyName
   */
  public static final Property hierarchyName = newProperty(7, "", null);

  /**
   * Get the {@code hierarchyName} property.
   * @see BHierarchyCachingJob#hierarchyName
   */
  public String getHierarchyName() { return getString(hierarchyName); }

  /**
   * Set the {@code hierarchyName} property.
   * @see BHierarchyCachingJob#hierarchyName
   */
  public void setHierarchyName(String v) { setString(hierarchyName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }

  /** Singleton type instance */
  public static final Type TYPE = Sys.loadType(BHierarchyCachingJob.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BHierarchy hierarchy;
  /**
   * Set only by the two-argument constructor and cleared when run ends, so it is null both before
   * a proper construction and after the job has run.
   */
  private IHierarchyCacheBuilder cacheBuilder;

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BHierarchyCachingJob()
  {
    this.hierarchy = null;
    this.cacheBuilder = null;
  }

  /**
   * Constructor.
   *
   * @param hierarchy the hierarchy to cache
   * @param cacheBuilder the builder that creates the cache tree
   */
  public BHierarchyCachingJob(final BHierarchy hierarchy, final IHierarchyCacheBuilder cacheBuilder)
  {
    this.hierarchy = hierarchy;
    this.cacheBuilder = cacheBuilder;
  }

  ////////////////////////////////////////////////////////////////
  // BIJob
  ////////////////////////////////////////////////////////////////

  @Override
  public BOrd submit(final Context cx)
  {
    // A null builder means the job was not made with the two-argument constructor, or has already
    // run and cleared its fields, so there is nothing to cache.
    if (cacheBuilder == null)
    {
      throw new IllegalStateException("Must submit through hierarchy createCache action");
    }

    if (hierarchy != null)
    {
      // The name is kept in a property so that toString can still show it after run has cleared
      // the hierarchy reference.
      setHierarchyName(hierarchy.getName());
    }

    final BComponent jobService = BJobService.getService();

    // cancel any running caching job for the same hierarchy
    for (final BHierarchyCachingJob sub : jobService.getChildren(BHierarchyCachingJob.class))
    {
      if (sub.isAlive())
      {
        // This is an identity comparison, so only a job holding the same BHierarchy instance is
        // cancelled. A job that has finished has a null hierarchy and never matches a non-null
        // one.
        if (hierarchy == sub.hierarchy)
        {
          log().message("hierarchy", "hierarchyCachingJob.cancellingExisting");
          sub.cancel();
        }
      }
    }

    // The older job is cancelled first; this job is then submitted in every case.
    return super.submit(cx);
  }

  ////////////////////////////////////////////////////////////////
  // BSimpleJob
  ////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  @Override
  public void run(final Context cx)
    throws Exception
  {
    if (cacheBuilder == null)
    {
      throw new IllegalStateException("Must submit through hierarchy createCache action");
    }

    // The name is captured before the try block so the finally block can still log it after the
    // hierarchy field is set to null.
    final String displayName = hierarchy.getDisplayName(cx);

    log().start("hierarchy", "hierarchyCachingJob.startJob", new String[] { displayName });
    try
    {
      hierarchy.setCacheStatus(BHierarchyCacheStatus.caching);

      final BLevelElem hierarchyRoot = cacheBuilder.buildCache(cx);

      // The build can take a long time. If the job was cancelled meanwhile, the JobCancelException
      // goes through the catch block, which marks the status cachingFailed and rethrows, and the
      // built tree is dropped.
      if (!isAlive())
      {
        throw new JobCancelException();
      }
      else
      {
        int elemCount = 0;
        long cacheSizeEstimate = 0;
        // These defaults are used for builders other than HierarchyCacheBuilder: zero elements, a
        // zero size estimate and no level defs.
        BLevelDef[] levelDefs = EMPTY_LEVEL_DEFS;

        if (cacheBuilder instanceof HierarchyCacheBuilder)
        {
          final HierarchyCacheBuilder hierCacheBuilder = (HierarchyCacheBuilder)cacheBuilder;
          elemCount = hierCacheBuilder.getElemCount();
          cacheSizeEstimate = hierCacheBuilder.getCacheSizeEstimate();
          levelDefs = hierCacheBuilder.getLevelDefs();
        }

        // hand the built cache to the hierarchy through its framework call
        hierarchy.fw(1304, hierarchyRoot, elemCount, cacheSizeEstimate, levelDefs);
      }

      log().endSuccess("baja", "success", null);
    }
    catch (final Throwable ex)
    {
      // Catching Throwable means errors as well as exceptions set the failed status, and the
      // rethrow lets the job framework record the failure.
      hierarchy.setCacheStatus(BHierarchyCacheStatus.cachingFailed);

      log().endFailed("baja", "failed", null, ex);

      throw ex;
    }
    finally
    {
      // Clearing the fields releases the hierarchy and the builder once the job ends. It also
      // makes a second call to run throw IllegalStateException.
      hierarchy = null;
      cacheBuilder = null;
      log().message("hierarchy", "hierarchyCachingJob.endJob", new String[]{ displayName });
    }
  }

  ////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  @Override
  public String toString(final Context cx)
  {
    // Uses the stored property because the hierarchy field may already be null.
    return super.toString(cx) + " - " + getHierarchyName();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final BLevelDef[] EMPTY_LEVEL_DEFS = new BLevelDef[0];
}
