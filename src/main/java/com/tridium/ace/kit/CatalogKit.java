package com.tridium.ace.kit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Kit of Ace types; types keep insertion order and are also indexed by name.
 */
public class CatalogKit implements Kit
{
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  private CatalogKit()
  {
    name        = "";
    checksum    = 0;
    catalog     = null;
    displayName = "";
  }

  /**
   * Constructor
   */
  public CatalogKit( String name, String displayName, long checksum, Catalog kitRegistry )
  {
    this.name           = name;
    this.checksum       = checksum;
    this.catalog        = kitRegistry;
    this.displayName    = displayName;
  }

  public String name()
  {
    return name;
  }
  public String displayName()
  {
    return displayName;
  }

  @Override
  public String getName()
  {
    return name;
  }


///////////////////////////////////////////////////////////////////////////
// KitDef
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the list of this kit's types.
   */
  public Collection<AceType> types()
  {
    return types;
  }

  /**
   * Get the type definition for the specified name.
   */
  public AceType type( String name )
  {
    // Index is the type's position in the list, assigned when added.
    Integer index = typeIndices.get( name );
    if( index != null )
      return types.get( typeIndices.get( name ) );
    return null;
  }

  public Catalog getCatalog()
  {
    return catalog;
  }

  /**
   * Get the checksum for this kit definition.
   */
  public long getChecksum()
  {
    return checksum;
  }


  /**
   * Add AceType to Kit.
   *
   * @param aceType AceType to add.
   *
   * @throws TypeNameException Thrown if the type name already in the kit.
   */
  public void add( AceType aceType )
    throws TypeNameException
  {
    // look for duplicates of the same name
    if( this.typeIndices.get( aceType.getTypeName() ) != null )
      throw new TypeNameException( "Duplicate type name: " + aceType.getTypeName() );

    typeIndices.put( aceType.getTypeName(), types.size() );
    types.add( aceType );
  }


  /**
   * Index out of range throws IndexOutOfBoundsException.
   */
  public AceType lookupType( int typeIndex )
  {
    return types.get( typeIndex );
  }

  /**
   * Unknown name unboxes a null Integer and throws NullPointerException.
   */
  public int typeIndex( String typeName )
  {
    return typeIndices.get( typeName );
  }

  public String toString()
  {
    return name;
  }


///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private final String                displayName;
  private final String                name;
  private final long                  checksum;
  private final HashMap<String, Integer>   typeIndices = new HashMap<>();
  private final List<AceType>           types = new ArrayList<>();
  private final Catalog               catalog;
}
