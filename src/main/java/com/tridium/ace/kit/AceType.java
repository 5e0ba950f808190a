/*
 * Defines a component type from a kit catalog and derives filtered slot lists from getSlots.
 * newInstance first asks the framework registry for a type named "ace:Ace" plus the type name. If
 * that type is not registered or cannot be instantiated, it builds a BAceDynamicComp and loads it
 * from this definition. The lexicon and logger are interface constants shared by every
 * implementation.
 */
package com.tridium.ace.kit;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceDynamicComp;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.Lexicon;

public interface AceType
  extends Comparable<AceType>
{
  String getTypeName();

  String getKitName();

  CatalogKit getKit();

  default AceType   getJson()                   { return this; }


  //region properties and actions
  default List<AceSlot>             getProperties()
  {
    // Properties are every non-action slot, so configuration slots also appear here and can
    // overlap getConfigurationSlots.
    return getSlots().stream().filter( slot -> !slot.isAction()).collect(Collectors.toList());
  }

  default List<AceSlot>             getActions()
  {
    return getSlots().stream().filter( slot -> slot.isAction() ).collect( Collectors.toList() );
  }

  default List<AceSlot>             getConfigurationSlots()
  {
    return getSlots().stream().filter( slot -> slot.isConfiguration() ).collect( Collectors.toList() );
  }

  List<AceSlot>                     getSlots();

  AceSlot                           getSlot( String name );

  Integer                           getSlotIndex( String name );

  default BAceComponent             newInstance()
  {
    return newInstance( false );
  }

  default BAceComponent             newInstance( boolean online )
  {
    // try and find AceKit registered type
    try
    {
      // For a type named Ramp this looks up "ace:AceRamp". A missing type throws
      // TypeNotFoundException, and the code falls through to the dynamic component.
      Type componentType    = Sys.getType( "ace:Ace" + getTypeName() );
      log.finer( "New Instance: " + componentType.getTypeInfo().toString() );

      return (BAceComponent)componentType.getInstance();
    }
    catch( InstantiationError err )
    {
      // will go with dynamic type
      log.finer( "  Failed to create AceComponent: " + err.getLocalizedMessage() );
    }
    catch( TypeNotFoundException e )
    {
      // will go with dynamic type
    }

    // Only the dynamic component receives the online flag; a registered type is created the same
    // way either way.
    BAceDynamicComp c = new BAceDynamicComp( getTypeName(), getKitName() );
    c.loadFromAceType( this, online );
    return c;
  }


  default AceSlot                   getSlot( int slotId )
  {
    // Treats the slot id as a position in getSlots, so this returns the right slot only while ids
    // match list order. An id out of range throws IndexOutOfBoundsException.
    return getSlots().get( slotId );
  }



  //endregion

  void                              addFacet( String name, BIDataValue value );


  BFacets                           getFacets();
  
  Lexicon lex = Lexicon.make( "ace" );
  
  Logger log  = Logger.getLogger( AceType.class.getSimpleName() );
}
