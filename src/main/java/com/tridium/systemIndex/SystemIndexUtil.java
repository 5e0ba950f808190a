package com.tridium.systemIndex;

import com.tridium.fox.sys.NiagaraStation;
import com.tridium.util.ThrowableUtil;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Localizable;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.tag.Id;
import javax.baja.tag.Tags;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SystemIndexUtil
{
  private SystemIndexUtil() {}

  private static final Logger LOGGER = Logger.getLogger( "systemIndex" );
  private static final Id N_TYPE_ID = Id.newId( "n", "type" );

  /**
   * This method will determine if the entity represented by these Tags is
   * a virtual entity type.
   *
   * Checking that the n:type tag is referring to a sub-type of BVirtualGateway
   * or BVirtualComponent covers the virtual entities.
   *
   * @param tags The {@link Tags} that may include an n:type tag.
   * @return true if there is a n:type tag and it is either BVirtualComponent
   *              or BVirtualGateway, otherwise false (also when the type
   *              cannot be resolved).
   */
  public static boolean hasVirtualTypeTag( Tags tags )
  {
    // Null tags are not an error and are simply treated as not virtual.
    if ( tags == null ) return false;

    final BIDataValue typeTagValue = (BIDataValue)tags.get( N_TYPE_ID ).orElse( null );

    // Only a string-typed n:type value is parsed as a type spec; any other value type counts as
    // not virtual.
    if( ( typeTagValue != null ) && ( typeTagValue.getType() == BString.TYPE ) )
    {
      try
      {
        // An unknown or unparsable type spec throws; that is logged at FINE and the method returns
        // false.
        final TypeInfo typeInfo = BTypeSpec.make( typeTagValue.toString() ).getTypeInfo();

        return typeInfo.is( BVirtualGateway.TYPE ) || typeInfo.is( BVirtualComponent.TYPE );
      } catch( Exception e )
      {
        LOGGER.log( Level.FINE, e, () -> "When determining whether an entity is a virtual type, " +
            " could not convert the type tag value " + typeTagValue + " to a type." );
      }
    }
    return false;
  }

  /**
   * This method is used for things like determining if a set of {@link Tags} contains
   * a specific set of IDs that represent something like a point type supported by
   * System Index.
   *
   * @param tags The {@link Tags} to check.
   * @param nIds The IDs to check to see if they are in tags.
   * @return true if tags includes any one of the nIds.
   */
  public static boolean hasAnyMatchingTagId( Tags tags, Set<Id> nIds )
  {
    // A null argument means no match rather than an exception.
    if( ( tags == null ) || ( nIds == null ) )
    {
      return false;
    }
    // Stops at the first matching id; an empty set always returns false.
    for( Id tagId : nIds )
    {
      if( tags.contains( tagId ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Used by the various general system index exception catches that want to
   * log "something" about the error and throw a more human friendly exception.
   *
   * @param error The error that occurred.
   * @param source The component the operation was run against.
   * @return The error itself when it is localizable, otherwise a localizable wrapper of it.
   */
  public static Throwable processAndLogSystemIndexError( Throwable error, BComponent source )
  {
    // Localizable errors are already readable and are returned unwrapped.
    final boolean isLocalizable = ( error instanceof LocalizableException ) ||
        ( error instanceof LocalizableRuntimeException );
    String name = null;
    // Name lookup is skipped only when the error is localizable and WARNING is off; a
    // non-localizable error always gets a name for the wrapper message.
    if( !isLocalizable || LOGGER.isLoggable( Level.WARNING ) )
    {
      if( source instanceof NiagaraStation )
      {
        name = ( (NiagaraStation)source ).getStationName();
      } else
      {
        // A null context is passed, so the display path is not localised for any user.
        name = source.toDisplayPathString( null );
      }
    }

    Throwable t = isLocalizable
        ? error : new LocalizableRuntimeException( "systemIndex",
        "systemIndex.unexpectedFailure", new String[]{name}, error );

    if( name != null )
    {
      if( isLocalizable )
      {
        LOGGER.log( Level.WARNING, "System Index operation against \"" +
            name + "\" failed: ", t );
      } else
      {
        // Non-localizable failures are logged as a single line with the original error attached as
        // the cause.
        LOGGER.log( Level.WARNING, getFailureReason( t, true ), error );
      }
    }
    return t;
  }

  /**
   * @param ex The exception to get the failure reason from.
   * @return The failure reason as a string which is non-null.
   */
  public static String getFailureReason( Throwable ex )
  {
    return getFailureReason( ex, false );
  }

  /**
   * @param ex The exception to get the failure reason from.
   * @param removeNewLines When true any new lines in the message will be removed.
   * @return The failure reason as a string which is non-null.
   */
  public static String getFailureReason( Throwable ex, boolean removeNewLines )
  {
    String reason;
    if( ex == null )
    {
      // A null throwable yields an empty reason rather than null.
      reason = "";
    } else if( ex instanceof Localizable )
    {
      reason = ( (Localizable)ex ).toString( null );
    } else
    {
      // Limits the dump to depth 1 so the reason stays short.
      reason = ThrowableUtil.dumpToString( ex, 1 );
    }
    // Covers a Localizable whose toString(null) returns null; ex cannot be null here because the
    // null case was set to "".
    if( reason == null )
    {
      reason = ex.toString();
    }
    if( removeNewLines )
    {
      // Only "\n" is removed, so any "\r" characters stay in the text.
      reason = reason.replace( "\n", "" );
    }
    return reason;
  }

}
