package com.tridium.install;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.IFilter;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

/**
 * Provides convenience methods for specifying filters on
 * regular file names.  {@link PatternFilter} is a mechanism for
 * matching arbitrary patterns.  The FilenameFilterUtil is
 * a wrapper that presents an easier interface for the use of
 * handling regular file names in Niagara (e.g. "direct children of
 * a file path", "file names with a certain extension", or "arbitrary
 * file names that may include wildcards").
 *
 * @see PatternFilter
 */
public class FilenameFilterUtil
{
  //
  // Strategy accessors
  //

  /**
   * Filter out (exclude) file names matching any wildcard
   * contained in the delimited list parameter.  See the description
   * of PatternFilter for wildcard and parsing syntax details.
   *
   * @param list a comma-delimited list of case-insensitive wildcards.
   */
  public static IFilter makeExclude(String list)
  {
    return makeExclude(PatternFilter.parseList(list));
  }

  /**
   * Filter out (exclude) file names specified in the sep-delimited
   * list parameter.  See the description of PatternFilter for wildcard
   * and parsing syntax details.
   *
   * @param list a comma-delimited list of case-insensitive wildcards.
   * @param sep a list of token separator characters to be used in
   *            parsing the list parameter.
   */
  public static IFilter makeExclude(String list, String sep)
  {
    return makeExclude(PatternFilter.parseList(list, sep));
  }

  /**
   * Accept file names matching any wildcard in the includes list and none of
   * the wildcards in the excludes list. An empty or null list is ignored; if both
   * are empty, every file name is accepted.
   *
   * @param includes comma-delimited list of case-insensitive wildcards.
   * @param excludes comma-delimited list of case-insensitive wildcards.
   */
  public static IFilter make(String includes, String excludes)
  {
    // Whitespace-only lists count as absent, so make(" ", null) returns NULL_FILTER and accepts
    // everything.
    boolean hasIncludes = includes != null && includes.trim().length() != 0;
    boolean hasExcludes = excludes != null && excludes.trim().length() != 0;

    if( !hasIncludes )
    {
      if( !hasExcludes )
      {
        return NULL_FILTER;
      }
      else
      {
        return makeExclude(excludes);
      }
    }
    else
    {
      if( !hasExcludes )
      {
        return makeInclude(includes);
      }
      else
      {
        // Both lists present: a name must match some include wildcard and none of the exclude
        // wildcards.
        return makeAnd
          (
            new IFilter[]{
              makeInclude(includes), makeExclude(excludes) }
          );
      }
    }

  }

  /**
   * An exclude list is the AND of inverted patterns, so a name passes only when it matches none of
   * them. An empty parse result excludes nothing.
   */
  private static IFilter makeExclude(IFilter[] orig)
  {
    if( orig.length == 0 )
    {
      return NULL_FILTER;
    }

    IFilter[] inverses = new IFilter[orig.length];
    for( int i = 0; i < inverses.length; i++ )
    {
      inverses[i] = makeInverse(orig[i]);
    }

    return makeAnd(inverses);
  }

  public static IFilter makeInclude(String list)
  {
    return makeOr(PatternFilter.parseList(list));
  }

  /**
   * Filter in (include) file names specified in the sep-delimited
   * list parameter.  See the description of PatternFilter for wildcard
   * and parsing syntax details.
   *
   * @param list a comma-delimited list of case-insensitive wildcards.
   */
  public static IFilter makeInclude(String list, String sep)
  {
    return makeOr(PatternFilter.parseList(list, sep));
  }

  public static IFilter makeInverse(IFilter value)
  {
    return new NotFilenameFilter(value);
  }

  /**
   * An empty array gives NULL_FILTER, so an include list that parses to nothing accepts every name
   * rather than none.
   */
  public static IFilter makeOr(IFilter[] orig)
  {
    if( orig.length == 0 )
    {
      return NULL_FILTER;
    }

    return new OrFilenameFilter(orig);
  }

  public static IFilter makeAnd(IFilter[] orig)
  {
    if( orig.length == 0 )
    {
      return NULL_FILTER;
    }

    return new AndFilenameFilter(orig);
  }

  /**
   * Accepts a BIFile, a FilePath or a plain String name; any other object, including null, throws
   * IllegalArgumentException from accept.
   */
  private static String getFilename(Object obj)
  {
    if( obj instanceof BIFile )
    {
      return ((BIFile)obj).getFileName();
    }

    if( obj instanceof FilePath )
    {
      return ((FilePath)obj).getName();
    }

    if( obj instanceof String )
    {
      return (String)obj;
    }

    throw new IllegalArgumentException("unrecognized file object");
  }

  ////////////////////////////////////////////////////////////////
  // Inner classes
  ////////////////////////////////////////////////////////////////

  /**
   * Filter that always accepts.
   */
  private static class NullFilenameFilter
    implements IFilter
  {
    public boolean accept(Object file)
    {
      return true;
    }
  }

  public static class AndFilenameFilter
      implements IFilter
  {
    /**
     * A null or empty array is rejected here; use makeAnd, which maps an empty array to
     * NULL_FILTER.
     */
    public AndFilenameFilter(IFilter[] filters)
    {
      if( filters == null || filters.length == 0 )
      {
        throw new IllegalArgumentException();
      }
      this.filters = filters;
    }

    public boolean accept(Object file)
    {
      for( int i = 0; i < filters.length; i++ )
      {
        // Each sub-filter receives the bare file name string, not the original object, so nested
        // filters also go through getFilename.
        if( !filters[i].accept(getFilename(file)) )
        {
          return false;
        }
      }
      return true;
    }

    private IFilter[] filters;
  }

  public static class OrFilenameFilter
      implements IFilter
  {
    /**
     * A null or empty array is rejected here; use makeOr, which maps an empty array to
     * NULL_FILTER.
     */
    public OrFilenameFilter(IFilter[] filters)
    {
      if( filters == null || filters.length == 0 )
      {
        throw new IllegalArgumentException();
      }
      this.filters = filters;
    }

    public boolean accept(Object file)
    {
      for( int i = 0; i < filters.length; i++ )
      {
        if( filters[i].accept(getFilename(file)) )
        {
          return true;
        }
      }
      return false;
    }

    private IFilter[] filters;
  }

  public static class NotFilenameFilter
      implements IFilter
  {
    public NotFilenameFilter(IFilter invert)
    {
      this.invert = invert;
    }

    public boolean accept(Object file)
    {
      return !invert.accept(getFilename(file));
    }

    private IFilter invert;
  }


  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  public static final Lexicon lex =
    Lexicon.make("platform");

  /**
   * Do-nothing filter.
   */
  public static final IFilter NULL_FILTER = new NullFilenameFilter();

}
