/*
 * Declares the lookup contract for a set of kits and builds type resolution on top of get and each
 * kit's type lookup. A full type name is split at its first "::" into a kit part and a type part.
 * A missing kit or type is reported as an AceException with lexicon text, never as a null result.
 */
package com.tridium.ace.kit;

import com.tridium.ace.app.App;
import com.tridium.ace.sys.AceException;

import java.util.Collection;

import javax.baja.util.Lexicon;

public interface Catalog
{
  Collection<CatalogKit>            kits();

  CatalogKit                        get( String kitName );


  default boolean                   isEmpty()
  {
    return kits().isEmpty();
  }


  /**
   * Lookup type. If kit or type not found, throw exception.
   *
   * @param fullTypeName kitName::typeName
   */
  default AceType                   lookupType( String fullTypeName )
  {
    int index = fullTypeName.indexOf( "::" );
    // An index of -1 (no separator) or 0 (empty kit name) is rejected. For example, "kit::Ramp"
    // splits at index 3 into "kit" and "Ramp". The type part may be empty or may contain a further
    // "::".
    if( index <= 0 )
    {
      throw new AceException( lex.getText( "invalid type", new Object[] { fullTypeName } ) );
    }
    String kitName  = fullTypeName.substring( 0, index );
    String typeName = fullTypeName.substring( index + 2 );

    return lookupType( kitName, typeName );
  }

  default AceType                   lookupType( String kitName, String typeName )
  {
    CatalogKit kit    = get( kitName );

    if( kit == null )
      throw new AceException( lex.getText( "json.componentRegistryKitError", new Object[] { typeName, kitName } ) );

    // The kit is checked first, so the kit error message takes priority over the type error
    // message.
    AceType aceType   = kit.type( typeName );

    if( aceType == null )
      throw new AceException( lex.getText( "json.componentRegistryError", new Object[] { typeName, kitName } ) );

    return aceType;
  }

  void                              addDefaultApp( App app );

  App                               getDefaultApp();

  void                              addCatalogHeader( CatalogHeader header );

  CatalogHeader                     getCatalogHeader();


  Lexicon lex = Lexicon.make( "ace" );
}
