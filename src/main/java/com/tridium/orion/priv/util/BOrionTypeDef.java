package com.tridium.orion.priv.util;

import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.fox.OrionInput;
import com.tridium.orion.priv.fox.OrionOutput;
import com.tridium.orion.priv.model.DynamicOrionProperty;
import com.tridium.orion.priv.model.DynamicOrionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A representation of an Orion Type that can be serialized.
 * <p>
 * The encodings are:
 * <pre>
 *   <I>type-id</I>[;<I>dynamic-type-encoding</I>]
 * </pre>
 */
public final class BOrionTypeDef
  extends BSimple
{

  /**
   * Used only for NULL; dtype stays null.
   */
  private BOrionTypeDef() { typeId = BOrionTypeId.NULL; }
  
  private BOrionTypeDef( BOrionTypeId typeId )
  {
    this.typeId = typeId;
  }
  
  private BOrionTypeDef( DynamicOrionType type )
  {
    this.typeId = type.getOrionTypeId();
    this.dtype = type;
  }
  
  /**
   * Create special type database type for local types.
   * Returns NULL if given type id is NULL.
   */
  public static BOrionTypeDef make( BOrionTypeId typeId )
  {
    // Both a null reference and a null id map to the shared NULL instance.
    if( typeId == null || typeId.isNull() )
      return NULL;
    else
      return new BOrionTypeDef( typeId );
  }

  /**
   * Create a type definition.
   */
  public static BOrionTypeDef make( OrionType type )
  {
    // Dynamic types keep their full definition; any other type is reduced to its id.
    if( type instanceof DynamicOrionType )
      return new BOrionTypeDef( (DynamicOrionType)type );
    else
      return make( type.getOrionTypeId() );
  }

  /** get the type id */
  public BOrionTypeId getOrionTypeId() { return typeId; }

  /** get the local type */
  public OrionType getDynamicType() { return dtype; }
  
  // Serializable write
  public void encode( DataOutput out ) throws IOException
  {
    typeId.encode( out );
    // The type body follows only for dynamic ids, and read back only for those in decode, so both
    // sides must test isDynamic alike.
    if( typeId.isDynamic() ) out.writeUTF( encodeTypeToString( dtype ) );
  }

  // Serializable read
  public BObject decode( DataInput in ) throws IOException
  {
    try
    {
      BOrionTypeId typeId = (BOrionTypeId)BOrionTypeId.DEFAULT.decode( in );
      if( !typeId.isDynamic() ) return make( typeId );
      OrionType type = decodeTypeFromString( in.readUTF() );
      return make( type );
    }
    catch( IOException  ex ) { throw ex; }
    catch( Exception x )
    {
      // Runtime errors pass through unchanged; checked ones other than IO become OrionException.
      if( x instanceof RuntimeException ) throw (RuntimeException)x;
      throw new OrionException( "Encoding failed.", x );
    }
  }
  
  // BObject encodeToString
  @Override
  public String encodeToString() throws IOException
  {
    StringBuffer s = new StringBuffer( 256 );
    s.append( typeId.encodeToString() );
    if( typeId.isDynamic() ) s.append( ';' ).append( encodeTypeToString( dtype ) );
    return s.toString();
  }

  // BObject decodeFromString
  @Override
  public BObject decodeFromString( String s ) throws IOException
  {
    // Form is "id" or "id;type". The id before the semicolon is parsed but not used; the decoded
    // type supplies its own id.
    int semi = s.indexOf( ';' );
    if( semi == -1 ) return make( (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString( s ) );
    BOrionTypeId typeId = (BOrionTypeId)BOrionTypeId.DEFAULT.decodeFromString( s.substring( 0, semi ) );
    OrionType type = decodeTypeFromString( s.substring( semi + 1 ) );
    return make( type );
  }

  /**
   * Encode the given type as a string.
   * @param type the type.
   * @return a serialized form of the given type.
   */
  public String encodeTypeToString( OrionType type ) throws IOException
  {
    try
    {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream( 512 );
      // The stream is flushed but never closed; the byte array is read right after.
      OrionOutput out = new OrionOutput( bOut, null );
      out.writeType( type );
      out.flush();
      // we are just a decoration upon the type def, do not close the stream
      return new String( bOut.toByteArray(), "utf-8" );
    }
    catch( IOException  ex ) { throw ex; }
    catch( Exception x )
    {
      if( x instanceof RuntimeException ) throw (RuntimeException)x;
      throw new OrionException( "Encoding failed.", x );
    }
  }
  
  /**
   * Decode the given string as a type.
   * @param s the serialized form of the type.
   * @return the decoded type.
   */
  public OrionType decodeTypeFromString( String s ) throws IOException
   {
    try
    {
      ByteArrayInputStream bIn = new ByteArrayInputStream( s.getBytes( "utf-8" ) );
      OrionInput in = new OrionInput( bIn, null );
      OrionType type = in.readType();
      // we are just a decoration upon the type def, do not close the stream
      return type;
    }
    catch( IOException  ex ) { throw ex; }
    catch( Exception x )
    {
      if( x instanceof RuntimeException ) throw (RuntimeException)x;
      throw new OrionException( "Encoding failed.", x );
    }
  }

  /**
   * Two types are equal if their type ids are equal.
   */
  @Override
  public boolean equals( Object o )
  {
    // Only the type id is compared; two defs with the same id but different dynamic bodies are
    // equal.
    if( o instanceof BOrionTypeDef ) return typeId.equals( ((BOrionTypeDef)o).typeId );
    // A def also compares equal to a bare type id of the same value, though that id does not
    // compare back.
    return typeId.equals( o );
  }
  
  /**
   * Hash code is hash of type id.
   */
  @Override
  public int hashCode()
  {
    // Matches equals, which uses only the type id.
    return typeId.hashCode( );
  }

  // Builder approach
  /** create builder for dynamic class */
  public static Builder makeTypeBuilder( BOrionTypeId typeId )
  {
    // Only dynamic ids may be built; a static id throws OrionException.
    if( !typeId.isDynamic() ) throw new OrionException( "Cannot build a static type." );
    return new Builder( typeId );
  }
  
  /** builder */
  public static class Builder
  {
    /** construct with type id */
    public Builder( BOrionTypeId typeId )
    {
      this.typeId = typeId;
    }
    
    /** get builders TypeId */
    public BOrionTypeId getTypeId() { return typeId; }
    
    /** add the given Property to the type */
    public void addProperty( Property newProp )
    {
      props.add( new DynamicOrionProperty( newProp ) );
    }
    
    /** add the given Property to the type */
    public void addProperty(
      String name, Type type, BValue def )
    {
      addProperty( name, type, def, BFacets.NULL, 0 );
    }
    
    /** add the given Property to the type */
    public void addProperty(
      String name, Type type, BValue def, BFacets facets, int flags )
    {
      props.add( 
        new DynamicOrionProperty( name, type, def, facets, flags ) );
    }
    
    /** make the full definition and return it */
    public BOrionTypeDef makeTypeDef()
    {
      return make(
        new DynamicOrionType(
          typeId, BOrionTypeId.NULL, 2, (Property[])props.trim() ) );
    }
    
    private BOrionTypeId typeId;
    private Array<Property> props = new Array( Property.class );

  }

  /**
   * DEFAULT is the same object as NULL.
   */
  public static final BOrionTypeDef NULL = new BOrionTypeDef();
  public static final BOrionTypeDef DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrionTypeDef.class);
  @Override
  public Type getType() { return TYPE; }

  private BOrionTypeId typeId = BOrionTypeId.NULL;
  private DynamicOrionType dtype = null;
  
  // DEBUG
  public static void main( String[] args )
  {
    try
    {
      Builder b = makeTypeBuilder( BOrionTypeId.TEMPORARY );
      b.addProperty( "a", BInteger.TYPE, BInteger.DEFAULT );
      b.addProperty( "b", BInteger.TYPE, BInteger.DEFAULT );
      b.addProperty( "c", BInteger.TYPE, BInteger.DEFAULT );
      BOrionTypeDef td = b.makeTypeDef();
      System.out.println( "1 " + td );
            
      ByteArrayOutputStream bOut = new ByteArrayOutputStream( 1024 );
      DataOutputStream dOut = new DataOutputStream( bOut );
      td.encode( dOut );
      
      ByteArrayInputStream bIn = new ByteArrayInputStream( bOut.toByteArray() );
      DataInputStream dIn = new DataInputStream( bIn );
      BOrionTypeDef td2 = (BOrionTypeDef)DEFAULT.decode( dIn );
      System.out.println( "2 " + td2 );
    }
    catch( Exception e )
     { throw new RuntimeException( e ); }
  }
}
